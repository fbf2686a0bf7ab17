package com.galrimex.via.vallen.kalhonahoo;

final class Audio250790$18 implements Runnable {

    Audio250790$18(Audio250790 audio250790, AudioItem audioitem) {
        super();
        owner = audio250790;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same outcome as a null tinfo in Audio250790$17, except that the panel is updated right
        // after the reset, before the fields are filled and before showingTrackInfo is set.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoPanel();
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio250790 owner;
}
