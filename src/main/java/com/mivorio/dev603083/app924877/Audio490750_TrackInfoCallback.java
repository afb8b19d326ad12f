package com.mivorio.dev603083.app924877;

final class Audio490750_TrackInfoCallback implements DialogCallback {
	final Audio490750 owner;
	final AudioItem item;

	Audio490750_TrackInfoCallback(Audio490750 audio490750, AudioItem audioitem) {
		super();
		owner = audio490750;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetLoadingState();
		owner.showDialog(2);
	}
}
