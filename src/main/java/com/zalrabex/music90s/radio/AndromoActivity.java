/*
 * Gives station screens a common lifecycle. onCreate has the subclass set its content view,
 * installs the layout's toolbar as the action bar with the Up arrow governed by isParentReachable,
 * and schedules onDelayedAdLoad one second later on the main thread. onPostCreate then reports a
 * toolbar with no colors. onOptionsItemSelected handles Up by starting the first parent class
 * name. onDestroy cancels the pending ad load. Subclasses change behavior by overriding the small
 * hook methods, most of which default to doing nothing or returning false.
 */
package com.zalrabex.music90s.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every station screen: it lets the station set its content view, then sets up the
 * layout's toolbar, Up navigation to the parent screen and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLISECS = 1000;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the delayed
     * runnable later runs there too.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the Up arrow can lead somewhere: the activity names a parent screen.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String navStyle) {
            // The result depends only on the activity's parent class names: an AndromoActivity
            // returning one name gives true, and any other Activity gives false.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since findViewById only finds views of the layout
        // the subclass has just set; without a toolbar view in that layout, no action bar is
        // installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow follows isParentReachable, which is false unless a subclass
                    // overrides it, independently of getParentClassNamesArray.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Fires onDelayedAdLoad 1000 ms after creation; onDestroy removes it, so it never runs on
        // a destroyed activity when the screen closes sooner.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLISECS);
    }

    /**
     * Runs after the subclass's onCreate has returned, when its views are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The station has inflated its own menu already; the flag would add an "add feed" item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAddFeedItem) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * -1 stands for "no color" in both arguments.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                // Only the first parent is used; FLAG_ACTIVITY_CLEAR_TOP reuses that screen if it
                // is already in the task and removes the screens above it.
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishes even when there is no parent, so Up then behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
