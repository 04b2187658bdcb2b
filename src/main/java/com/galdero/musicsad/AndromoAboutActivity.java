package com.galdero.musicsad;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Find toolbar
        toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional; without it, whatever action bar the theme supplies is
        // configured below.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Set up toolbar
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();

            supportActionBar.setDisplayUseLogoEnabled(false);

            supportActionBar.setDisplayShowTitleEnabled(true);

            supportActionBar.setDisplayHomeAsUpEnabled(true);

            supportActionBar.setHomeButtonEnabled(true);

            // The title is the about_dialog_title format string filled with the app_name string.
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView appVersion = findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version name is substituted first, then the whole result is parsed as HTML so
            // markup in the resource renders as styled text.
            final Spanned html = Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this)));
            appVersion.setText(html);
        }

        final TextView appDeveloper = findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The name is wrapped in bold tags, which fromHtml turns into bold text; the view is
            // then forced visible.
            final Spanned html = Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Example Developer</b>"));
            appDeveloper.setText(html);
            appDeveloper.setVisibility(View.VISIBLE);
        }

        final TextView buildVersion = findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version,
                    "5.0.8/428"));
        }

        final TextView copyright = findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright,
                    "2017"));
        }

        // These visibility choices override the layout: the separator is shown, and the notice,
        // logo, banner and custom text are hidden.
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        final View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        final View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        final TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * The up button finishes this activity; every item, home included, is still passed to the
     * superclass and its result returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                break;
            }

            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
