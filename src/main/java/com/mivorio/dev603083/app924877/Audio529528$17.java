package com.mivorio.dev603083.app924877;

final class Audio529528$17 implements DialogCallback {

    final Audio529528 audio;
    final AudioItem item;

    Audio529528$17(Audio529528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown with the track details.
        audio.removeDialog(3);
        Audio529528.clearTrackInfo(audio);
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with title and description from the item and blank
        // artist, album and year.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio529528.bindTrackInfoViews(audio);
        // Set after the views are bound and before dialog 2 is shown.
        audio.trackInfoReady = true;
        Audio529528.resetLoadingState(audio);
        audio.showDialog(2);
    }
}
