package com.galrimex.via.vallen.kalhonahoo;

final class Audio250790$17 implements TrackInfoListener {

    Audio250790$17(Audio250790 audio250790, AudioItem audioitem) {
        super();
        owner = audio250790;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo tinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Fields are reset first so nothing from an earlier track survives.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // When tinfo is null, artist, album and year are blank, but title and description still
        // come from the item.
        if(tinfo != null) {
            owner.trackInfoArtist = tinfo.artist;
            owner.trackInfoAlbum = tinfo.album;
            owner.trackInfoYear = tinfo.year;
        } else {
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are bound before showingTrackInfo is set and the panel updated.
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoPanel();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio250790 owner;
}
