/*
 * Builds a plain list of screen titles from string resources and, on a tap, either opens the
 * matching screen after AdHelper's interstitial or runs the market link at once. The interstitial
 * is loaded when the list is created.
 */
package com.mivorio.dev603083.app924877;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's screens and its market link by title and opens the one chosen.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to SCREENS: a tapped row's position indexes both arrays, so both must keep the same
     * length and order.
     */
    private static final int[] TITLES = {
            R.string.Custompage866192_activity_title,
            R.string.Audio490746_activity_title,
            R.string.Audio490750_activity_title,
            R.string.Audio529528_activity_title,
            R.string.Market303337_title,
    };

    /** The screen each title opens; null stands for the market link. */
    private static final Class<?>[] SCREENS = {
            Custompage866192.class,
            Audio490746.class,
            Audio490750.class,
            Audio529528.class,
            null,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
        AdHelper.loadInterstitial(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // A null slot skips the ad: position 4, the market title, runs Market303337 directly.
        if (SCREENS[position] == null) {
            new Market303337().runIntent(this);
        } else {
            AdHelper.showInterstitial(this, new Runnable() {
                @Override
                public void run() {
                    // The screen starts only when AdHelper runs this Runnable; position is final
                    // so the anonymous class can read it.
                    startActivity(new Intent(HomeActivity.this, SCREENS[position]));
                }
            });
        }
    }
}
