/*
 * Base activity whose onCreate calls the page's setContentView, shows or hides the action bar and
 * schedules the ad callback on a Handler. onPostCreate reads colorPrimary from the theme, tints
 * the status bar when asked and passes the colour to the page, and onDestroy cancels the pending
 * ad call. Up navigation and ParentActivityChecker both rely on findParentClass, which picks the
 * first loadable name from the page's list.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout and action bar, leads Up to the parent the page
 * names, hands the page the action bar's colour, and asks the page for its ad a little after it
 * is drawn.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The page is drawn first; its ad is asked for this long after onCreate. */
    private static final long AD_LOAD_DELAY_MILLIS = 3000;

    /**
     * Tells whether a page can lead Up to its parent.
     */
    public static class ParentActivityChecker {
        /**
         * True when the activity is a page that names a parent this build has. The style is the
         * look the page is drawn in; every page passes "material", the app's only one, so it does
         * not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only the class lookup decides; an activity that is not a page is never reachable.
            return (activity instanceof MivorioActivity) && (((MivorioActivity) activity).findParentClass() != null);
        }
    }

    /**
     * Created with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** A detail page goes Up by closing, back to the page that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the action bar offers Up. */
    protected abstract boolean isParentReachable();

    /** Whether the page shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Class names of the page's parent, the first one this build has is used. */
    public abstract String[] getParentClassNamesArray();

    /** The page's name for analytics; this build sends none. */
    protected abstract String getActivityTitleForAnalytics();

    /** The page's kind for analytics; this build sends none. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes the action bar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the page's layout. */
    protected abstract void setContentView();

    /**
     * Called once the page is built with the action bar's colour and the colour for text on it;
     * -1 means none, and the page takes it from its theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Called a little after onCreate; pages load their ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Read after the page's setContentView, so an action bar the page installs there is the
        // one configured; it is null when neither the theme nor the page provides one, and then
        // nothing is changed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Cancelled in onDestroy, so a page closed within three seconds never gets
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the page's onCreate, so the page's views exist when it is told the colours.
        TypedArray values = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // -1 is returned when the theme does not set colorPrimary.
        int toolbarColor = values.getColor(0, -1);
        values.recycle();

        // Window.setStatusBarColor exists from API 21, hence the version check.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) && (Build.VERSION.SDK_INT >= 21)) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // The text colour passed is always -1, so pages take it from their theme.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The end of a page's onCreateOptionsMenu, after it filled the menu with the inflater. True
     * for hideMenu keeps the menu from showing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Returning false tells Android not to show the menu, so a true hideMenu hides it whatever
        // the page inflated.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = findParentClass();

            // Detail pages and pages without a loadable parent skip this and only finish,
            // returning to whatever is below them on the stack.
            if (!isDetailActivity() && (parentClass != null)) {
                // Back to the parent already on the stack, or a new one when there is none.
                startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Runs in both cases; with CLEAR_TOP and SINGLE_TOP an existing parent instance gets
            // onNewIntent rather than being recreated, and this page is closed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class getParentClassNamesArray() names that this build has, or null. */
    Class<?> findParentClass() {
        // A null array, or one with no loadable name, yields null, so Up only finishes the page.
        // Order matters: the first name that loads wins, even if later ones would load too.
        String[] classNames = getParentClassNamesArray();

        if (classNames != null) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // Not in this build; the next one is tried.
                }
            }
        }
        return null;
    }
}
