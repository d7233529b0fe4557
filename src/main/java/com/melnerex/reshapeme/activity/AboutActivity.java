/*
 * Builds the about screen. It fills the layout with the app name and the installed version string,
 * installs the layout's toolbar as the action bar with white title text, and turns the toolbar's
 * home button into up navigation to the parent activity.
 */
package com.melnerex.reshapeme.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.reshapeme.R;

/**
 * Shows the app's name and version under a toolbar with a home button.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        String version;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the screen shows a question mark in place of the version.
            version = "?";
        }
        TextView name = findViewById(R.id.aboutName);
        name.setText(getString(R.string.app_name));
        TextView versionText = findViewById(R.id.aboutVersion);
        // about_version is a format string whose argument receives the version.
        versionText.setText(getString(R.string.about_version, version));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes up to the parent activity that the manifest declares for this screen.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
