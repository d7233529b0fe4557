/*
 * Application object that owns the single BillingManager and the usage quota that gates saving.
 * onCreate starts billing, then loads the quota state from the PREFS_IAP preferences; activities
 * reach all of this by casting their application context.
 */
package com.melnerex.reshapeme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.ui.resources.BillingManager;
import app.ui.resources.PurchaseTracker;

import android.app.Application;

public class ReshapeMe extends Application {

    @SuppressLint("StaticFieldLeak")
    public static PurchaseTracker purchaseTracker;
    public static String premiumSku = "reshapeme_premium";
    public static String functionSku = "reshapeme_function";

    public Context appContext;
    public boolean functionOk;
    public int limitedCallCount;
    private BillingManager billingManager;

    public BillingManager getBillingManager() {return billingManager;}
    public boolean isFunctionOk () {return functionOk;}
    public void attachActivity(Activity activity) {
        billingManager.attach(activity);
    }
    /**
     * Counts every call, allowed or not, and stores the new count at once. With functionOk false,
     * calls one to four return true; from the fifth, where the count reaches 5, every call returns
     * false.
     */
    public boolean canUseFunction() {
        SharedPreferences preferences = getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE);
        limitedCallCount++;
        preferences.edit().putInt("nb_limited_call", limitedCallCount).apply();
        return functionOk || limitedCallCount < 5;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        purchaseTracker = new PurchaseTracker();
        billingManager = new BillingManager(this);
        billingManager.start();

        SharedPreferences preferences = getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE);
        // Defaults to true, so unless the preference holds false the quota never blocks.
        functionOk = preferences.getBoolean("function_ok", true);
        limitedCallCount = preferences.getInt("nb_limited_call", 0);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        billingManager.release();
    }
}
