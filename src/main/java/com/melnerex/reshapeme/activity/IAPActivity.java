/*
 * Shows two unlock options, premium and function, as tappable rows that each start a purchase of
 * their product ID through the billing manager held by the application object. onCreate wires the
 * rows, then reads ownership once and marks each owned row with a green background and its bought
 * label. The marks are set only in onCreate, so they show the state when the screen opened. The
 * toolbar's home arrow navigates up to the parent activity.
 */
package com.melnerex.reshapeme.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;

public class IAPActivity extends AppCompatActivity {
    LinearLayout premiumLayout;
    LinearLayout functionLayout;
    TextView premiumUnlockText;
    TextView functionUnlockText;
    TextView premiumBoughtText;
    TextView functionBoughtText;

    /**
     * The application context is cast to ReshapeMe to reach its billing manager, which runs the
     * purchase flow against this activity.
     */
    private void purchase(String productId) {
        ((ReshapeMe) getApplicationContext()).getBillingManager().purchase(this, productId);
    }

    private void onUnlockPremiumClick(View v) {
        purchase(ReshapeMe.premiumSku);
    }

    private void onUnlockFunctionClick(View v) {
        purchase(ReshapeMe.functionSku);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReshapeMe application = (ReshapeMe) getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.iap);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        premiumLayout = findViewById(R.id.llUnlockPremium);
        premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnlockPremiumClick(v);
            }
        });
        functionLayout = findViewById(R.id.llUnlockFunction);
        functionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnlockFunctionClick(v);
            }
        });

        premiumBoughtText = findViewById(R.id.tvPremiumBought);
        functionBoughtText = findViewById(R.id.tvFunctionBought);

        premiumUnlockText = findViewById(R.id.tvUnlockPremium);
        functionUnlockText = findViewById(R.id.tvUnlockFunction);

        // Premium ownership is read from the billing manager after a null check, while function
        // ownership is read from the application itself, so the two rows can get their state from
        // different sources.
        if (application.getBillingManager() != null && application.getBillingManager().isPremiumPurchased()) {
            premiumLayout.setBackgroundColor(getResources().getColor(R.color.green_trans));
            premiumBoughtText.setVisibility(View.VISIBLE);
        }
        if(application.isFunctionOk()){
            functionLayout.setBackgroundColor(getResources().getColor(R.color.green_trans));
            functionBoughtText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes to the parent activity declared for this one rather than just
        // finishing it.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
