/*
 * Opens the store page named by the Market209070_sublink resource, choosing Amazon's app or web
 * link, an alternate market's URI, or Google Play's market and web URLs, depending on which market
 * MarketUtils reports.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.widget.Toast;

public class Market209070 {
	public void runIntent( final Context context ) {
		String sublink = context.getApplicationContext().getResources().getString( R.string.Market209070_sublink );
		if ( MarketUtils.isAmazonMarket() ) {
			String asin = MarketUtils.getAmazonId( sublink );
			// An empty ASIN leaves nothing to link to, so a short toast is shown instead.
			if ( asin.length() > 0 ) {
				MarketUtils.openMarketLink( context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin );
			} else {
				Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
			}
		} else if ( MarketUtils.isAlternateMarket() ) {
			String slimBrowserURI = MarketUtils.getAlternateMarketUri( context, sublink );
			// A null or empty URI opens nothing and shows no message.
			if ( slimBrowserURI != null && !slimBrowserURI.equals( "" ) ) {
				MarketUtils.openMarketLink( context, slimBrowserURI, slimBrowserURI );
			}
		} else {
			String inAppUrl = "market://" + sublink;
			String browserUrl = "http://play.google.com/store/";
			if ( sublink.startsWith( "details?" ) || sublink.startsWith( "developer?" ) ) {
				browserUrl += "apps/";
			} else if ( sublink.startsWith( "dev?" ) ) {
				browserUrl = "https://play.google.com/store/apps/";
			}
			browserUrl += sublink;
			MarketUtils.openMarketLink( context, inAppUrl, browserUrl );
		}
	}
}
