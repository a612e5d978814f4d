package com.E.L.I.lab.dev3939.andapps074;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of every screen. The theme's action bar serves as the toolbar. onCreate sets the
 * screen's layout through its setContentView() hook, and onPostCreate, once the screen has built
 * its views, hands the toolbar's colour to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about an activity's theme.
     */
    public static class ActivityHelper {

        /**
         * True when the name of the activity's theme (else the app's) contains the given word, in
         * any case.
         */
        public boolean usesTheme(Activity activity, String theme) {
            int themeResId;
            try {
                themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                themeResId = activity.getApplicationInfo().theme;
            }
            if (themeResId == 0) {
                return false;
            }
            String name = activity.getResources().getResourceEntryName(themeResId);
            return name.toLowerCase(Locale.US).contains(theme.toLowerCase(Locale.US));
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** -1 for either colour means none: the screen falls back to its toolbar theme. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Class names of the screens above this one; the up button shows only when there are some. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** True lets the base colour the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(hasUpButton());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeAttributes.getColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // No image gives a swatch here, so the swatch is the toolbar's own colour.
            onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logScreenView();
    }

    /**
     * Stand-in: analytics are not rebuilt. The screen view is only written to the log.
     */
    private void logScreenView() {
        Log.d("AndromoActivity", getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's onCreateOptionsMenu once it has inflated its own items. The base has no
     * items of its own, so addOwnItems (every screen passes false) changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && hasUpButton()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasUpButton() {
        return isDetailActivity() || (isParentReachable() && getParentClassNamesArray().length > 0);
    }
}
