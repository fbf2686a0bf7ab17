package com.galrimex.via.vallen.kalhonahoo;

final class Audio250790$16 implements TrackMetadataLoader.DownloadCallback {

    Audio250790$16(Audio250790 audio250790, AudioItem audioitem) {
        super();
        owner = audio250790;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackMetadata trackmeta) {
        owner.showTrackInfo(item, trackmeta);
    }

    @Override
    public final void onStatusChanged(String badHtml, int code) {
        // Only codes -3 and -1 keep the HTML on the owner; every other code is ignored.
        switch(code) {
        default:
            return;

        case -3: 
            owner.lastBadHtml = badHtml;
            return;

        case -1: 
            owner.lastBadHtml = badHtml;
            return;
        }
    }

    final AudioItem item;
    final Audio250790 owner;
}
