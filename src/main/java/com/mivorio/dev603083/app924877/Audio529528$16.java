package com.mivorio.dev603083.app924877;

final class Audio529528$16 implements StreamTrackInfoTask.ItemCallback {

    final Audio529528 audio;
    final AudioItem item;

    Audio529528$16(Audio529528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResult(StreamInfo itemResult) {
        Audio529528.showTrackInfo(audio, item, itemResult);
    }

    @Override
    public final void onItemError(String pageName, int errorCode) {
        // Only error codes -3 and -1 record the page; other errors are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        audio.lastBadPage = pageName;
    }
}
