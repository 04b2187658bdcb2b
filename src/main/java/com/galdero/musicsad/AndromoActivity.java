package com.galdero.musicsad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, makes the toolbar the action bar, adds the
 * common options and goes up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Finds the screen that up leads to among the app's activity classes.
     */
    public static class ParentNavigator {
        /**
         * True when one of the activity's parent classes is another screen of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity) {
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String className : classNames) {
                String name = activity.getPackageName() + "." + className;
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this build.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    /**
     * The toolbar's colours are handed on once the screen has laid out all of its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            int background = toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            if (getHandleCustomWindowColor() && background != -1) {
                getWindow().setStatusBarColor(background);
            }
            onToolbarSwatchReady(background, ThemeUtils.getForegroundColor(toolbar.getContext()));
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gets the toolbar's background colour, -1 when it has none, and its text colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int actionColor) {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Adds the options every screen has, unless hideCommonItems is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideCommonItems) {
        if (!hideCommonItems) {
            inflater.inflate(R.menu.common_options_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isParentReachable() ? ParentNavigator.getParentClass(this) : null;
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
