/*
 * Fills owner's info fields from a tag lookup, with the title and description taken from the item,
 * then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev603083.app924877;

final class Audio490750_TrackInfoCallback implements DialogCallback {
	final Audio490750 owner;
	final AudioItem item;

	Audio490750_TrackInfoCallback(Audio490750 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		// Forgets the item and the task before dialog 2 is shown.
		owner.resetLoadingState();
		owner.showDialog(2);
	}
}
