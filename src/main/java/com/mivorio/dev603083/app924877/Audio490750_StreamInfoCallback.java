/*
 * Passes a station lookup's result to owner.showStreamInfo. An error only records the page name,
 * and only when the page isn't a status page or can't be read.
 */
package com.mivorio.dev603083.app924877;

final class Audio490750_StreamInfoCallback implements StreamTrackInfoTask.ItemCallback {
	final Audio490750 owner;
	final AudioItem item;

	Audio490750_StreamInfoCallback(Audio490750 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemResult(StreamInfo result) {
		owner.showStreamInfo(item, result);
	}

	@Override
	public final void onItemError(String pageName, int errorCode) {
		if (errorCode == StreamTrackInfoTask.NOT_A_STATUS_PAGE || errorCode == StreamTrackInfoTask.PAGE_UNREADABLE)
			owner.lastBadPage = pageName;
	}
}
