/*
 * Hosts the app's navigation drawer and turns each drawer choice into an activity launch. For the
 * three editing entries it writes a mode string into the static BitmapHolder.mode before opening
 * the gallery, so later screens read the chosen kind of editing from that field rather than from
 * the Intent. Creation initialises BackgroundController, wires the drawer toggle and item
 * listener, and attaches this activity to the application's billing manager.
 */
package com.melnerex.reshapeme;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.reshapeme.activity.AboutActivity;
import com.melnerex.reshapeme.activity.GalleryActivity;
import com.melnerex.reshapeme.activity.IAPActivity;
import com.melnerex.reshapeme.activity.PolicyActivity;
import com.melnerex.reshapeme.activity.SettingActivity;

import data.BitmapHolder;

import imaging.BackgroundController;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Delegates to the billing manager owned by the application object; the cast throws
     * ClassCastException unless the application object is a ReshapeMe.
     */
    public void refreshPurchases() {
        ((ReshapeMe) getApplicationContext()).getBillingManager().refresh(MainActivity.this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for any item id not matched below, in which case nothing is started but the
        // drawer still closes.
        Intent navigationIntent = null;
        int itemId = item.getItemId();

        // These are separate ifs, but resource ids are distinct, so at most one branch sets the
        // intent.
        if (itemId == R.id.nav_face) {
            navigationIntent = new Intent(MainActivity.this, GalleryActivity.class);
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "face";
        }
        // Body and hair ask the billing manager to refresh before the gallery opens; face does
        // not.
        if (itemId == R.id.nav_body) {
            refreshPurchases();
            navigationIntent = new Intent(MainActivity.this, GalleryActivity.class);
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "body";
        }
        if (itemId == R.id.nav_hair) {
            refreshPurchases();
            navigationIntent = new Intent(MainActivity.this, GalleryActivity.class);
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "hair";
        }
        if (itemId == R.id.nav_iap) {
            navigationIntent = new Intent(MainActivity.this, IAPActivity.class);
        }
        if (itemId == R.id.nav_setting) {
                navigationIntent = new Intent(MainActivity.this, SettingActivity.class);
        }
        if (itemId == R.id.nav_about) {
            navigationIntent = new Intent(MainActivity.this, AboutActivity.class);
        }
        if (itemId == R.id.nav_privacy) {
            navigationIntent = new Intent(MainActivity.this, PolicyActivity.class);
        }
        // setFlags replaces any earlier flags, so every target, not only the gallery, is launched
        // with FLAG_ACTIVITY_NEW_TASK.
        if (navigationIntent != null) {
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(navigationIntent);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled, so NavigationView shows it as the selected
        // item.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so its setup is in place before the layout is inflated.
        BackgroundController.init(this);

        setContentView(R.layout.activity_main);

        // Set up the navigation drawer.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView nav = findViewById(R.id.nav_view);

        // A null toolbar ties the toggle to the activity's own action bar; syncState then matches
        // the indicator to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        nav.setNavigationItemSelectedListener(this);

        ReshapeMe app = (ReshapeMe) getApplicationContext();
        // BodyActivity attaches itself the same way in its own onCreate.
        app.attachActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the first one right after onCreate.
        BackgroundController.recreateIfChanged(this);
    }
}
