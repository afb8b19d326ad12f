/*
 * Closes dialog 3 and shows a long toast saying the track info couldn't be read; no info dialog
 * follows.
 */
package com.mivorio.dev603083.app924877;

import android.widget.Toast;

final class Audio490750_ShowInfoError implements Runnable {
	final Audio490750 owner;

	Audio490750_ShowInfoError(Audio490750 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
