package com.ixveNix;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar and
 * offers Up when the parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The toolbar's colours are handed on once the subclass has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(
                    background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
    }

    /**
     * Sets the title shown in the action bar, or the window title without one.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Completes a subclass's options menu, whose own items are already inflated. The flag asks for
     * the base's default items; this program has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the screen for its parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the ad service when an ad that was held back is due; the stand-in never holds one back.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's background and text colours, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Tells whether the app's theme is the named one, e.g. "material" for AppTheme.Material.
     */
    public static class ThemeHelper {
        public boolean usesTheme(Activity activity, String themeName) {
            int theme = activity.getApplicationInfo().theme;
            return theme != 0 && activity.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(themeName.toLowerCase());
        }
    }

    /**
     * A parent is reachable when the theme is the named one and one of the screen's parent classes
     * is part of this app.
     */
    public static class ParentChecker extends ThemeHelper {
        public boolean isReachable(Activity activity, String themeName) {
            if (!usesTheme(activity, themeName)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }
}
