package com.galrimex.via.vallen.kalhonahoo;

/**
 * This listener passes fetched metadata for one item back to its Audio250784 instance.
 */
final class Audio250784$16 implements MetadataFetchTask.ErrorListener {
    final Audio250784 this$0;
    final AudioItem item;

    Audio250784$16(Audio250784 paramAudio, AudioItem paramAudioItem) {
        this$0 = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata) {
        Audio250784.access$3100(this$0, item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the returned string in lastBadHtml. Every other code is
        // ignored.
        switch (paramInt) {
            default:
                return;
            case -3:
            case -1:
                this$0.lastBadHtml = paramString;
        }
    }
}
