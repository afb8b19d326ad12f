package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass builds its views in setContentView(), the base sets up the
 * toolbar, the Up arrow to the parent screen, the toolbar colours and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether one of the parent screens named by getParentClassNamesArray() can be opened.
     */
    static final class ParentHelper {
        boolean isReachable(Activity activity, String style) {
            // style names the look of the Up arrow; every screen asks for "material"
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (findParent(activity, name) != null) {
                    return true;
                }
            }
            return false;
        }

        static Class<?> findParent(Activity activity, String name) {
            try {
                Class<?> parent = Class.forName(name);
                return parent == activity.getClass() ? null : parent;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    private boolean swatchSent;

    /** Sets the screen's layout; called by onCreate before the subclass's own onCreate body runs. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called once the toolbar colour is known and the screen's views exist; -1 means no colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
    }

    /** Called after the screen is shown, so it can load its ads again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!swatchSent && toolbar != null) {
            swatchSent = true;
            int toolbarColor = resolveColor(this, R.attr.colorPrimary);
            int controlColor = resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
            if (getHandleCustomWindowColor() && toolbarColor != -1) {
                getWindow().getDecorView().setBackgroundColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, controlColor);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    private static int resolveColor(android.content.Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // the base adds no items of its own
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                Class<?> parent = ParentHelper.findParent(this, name);
                if (parent != null) {
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
