package com.mivorio.dev603083.app924877;

final class Audio529528$18 implements Runnable {

    final Audio529528 audio;
    final AudioItem item;

    Audio529528$18(Audio529528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with all other fields blank, without any
        // fetched track details.
        audio.removeDialog(3);
        Audio529528.clearTrackInfo(audio);
        Audio529528.resetLoadingState(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio529528.bindTrackInfoViews(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
