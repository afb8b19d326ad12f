/*
 * Closes dialog 3, forgets the pending lookup and shows dialog 2 with only the item's own title
 * and description.
 */
package com.mivorio.dev603083.app924877;

final class Audio490750_ShowItemInfo implements Runnable {
	final Audio490750 owner;
	final AudioItem item;

	Audio490750_ShowItemInfo(Audio490750 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetLoadingState();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and station fields stay blank, because no lookup supplied them.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
