package com.mivorio.dev603083.app924877;

import android.widget.Toast;

final class Audio490750_ShowInfoError implements Runnable {
	final Audio490750 owner;

	Audio490750_ShowInfoError(Audio490750 audio490750) {
		super();
		owner = audio490750;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
