/*
 * Holds one constant, so a PLAYER_TYPE extra of 0 maps to STREAM.
 */
package com.galrimex.via.vallen.kalhonahoo;

/**
 * How the player plays a track. STREAM stays first, so its ordinal matches the PLAYER_TYPE extra 0.
 */
public enum PlayerType {
	STREAM
}
