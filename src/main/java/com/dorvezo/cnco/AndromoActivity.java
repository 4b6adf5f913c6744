/*
 * Base screen that sets each subclass's layout and toolbar in onCreate, turns on Up when the
 * screen names a reachable parent, and in onPostCreate works out the toolbar colours and hands
 * them to onToolbarSwatchReady. One second after creation it calls onDelayedAdLoad through a
 * handler, and onDestroy withdraws that pending call. Subclasses shape all this by overriding the
 * small hooks. With the defaults the toolbar is on but Up is off, because isParentReachable
 * returns false and the parent list is empty.
 */
package com.dorvezo.cnco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, offers Up navigation to the
 * parent screen, and calls the screen back once its colours are known and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity,
     * and the delayed ad call runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a named look of the app is in use. */
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        /** "material" is in use when the screen's theme has the material colour attributes. */
        public boolean isThemeActive(Context context, String theme) {
            // True only for the name material, in any letter case, and only when the current theme
            // resolves colorPrimary; any other name gives false without the theme being looked at.
            return "material".equalsIgnoreCase(theme)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /** Class names of the screens above this one; Up leads to the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Sets the screen's layout; called by onCreate before the screen's own code runs. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up; without a view of that id no
        // support action bar is set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // Up shows only when there is an action bar, the screen says its parent is reachable and
        // it names at least one parent; onOptionsItemSelected makes the same checks before acting
        // on Home.
        if (getSupportActionBar() != null && isParentReachable() && getParentClassNamesArray().length > 0)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // White is kept unless the theme names a toolbar theme; a resolved value of 0 means there
        // is none, so the accent colour of that toolbar theme is used only when it is set.
        int textColor = Color.WHITE;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            textColor = ThemeUtils.extractAccentColor(ThemeUtils.getThemeColors(this, toolbarTheme));
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), textColor);
        // Each creation posts one delayed call: 1000 ms later onDelayedAdLoad runs, unless
        // onDestroy has removed it first.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending ad call so onDelayedAdLoad never runs for a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called with the toolbar's colour and its text colour once the screen is created. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen is created, when ads may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screens' options menu; the flag asks for app-wide items, of which the app has none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            // Starts the first parent by class name; FLAG_ACTIVITY_CLEAR_TOP brings back an
            // existing instance of it and closes the screens above it, and this screen then
            // finishes.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
