package com.galrimex.via.vallen.kalhonahoo;

final class TrackDownloadListener
        implements MetadataFetchTask.ErrorListener {
    final Audio250787 owner;
    final AudioItem item;

    TrackDownloadListener(Audio250787 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackinfo) {
        // The fetched metadata is forwarded to the owner together with the item it was requested
        // for.
        Audio250787.access$3100(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the message in metadataError. All other codes are ignored.
        switch (i) {
            default:
                break;

            case -1:
            case -3:
                owner.metadataError = s;
                break;
        }
    }
}
