package com.mivorio.dev603083.app924877;

final class Audio490750_StreamInfoCallback implements StreamTrackInfoTask.ItemCallback {
	final Audio490750 owner;
	final AudioItem item;

	Audio490750_StreamInfoCallback(Audio490750 audio490750, AudioItem audioitem) {
		super();
		owner = audio490750;
		item = audioitem;
	}

	@Override
	public final void onItemResult(StreamInfo itemresult) {
		owner.setRingtoneWithPermissionAndShowInfo(item, itemresult);
	}

	@Override
	public final void onItemError(String s1, int i) {
		if (i == -3 || i == -1)
			owner.lastBadPage = s1;
	}
}
