// Stand-in for the store's billing service client (not rebuilt here). It connects to no store and
// starts no purchase flow, so every product stays unbought; only a test's own setPurchased call
// marks one bought. Like a store, it reports the function unlock to the app when started, on
// refresh and when a test changes a purchase.
package app.ui.resources;

import android.app.Activity;
import android.content.Context;

import com.melnerex.reshapeme.ReshapeMe;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {
    private final Set<String> purchased = new HashSet<>();
    private final ReshapeMe app;

    public BillingManager(ReshapeMe app) {
        this.app = app;
    }

    public void start() {
        report();
    }

    public void release() {
    }

    public void attach(Activity activity) {
    }

    public void refresh(Activity activity) {
        report();
    }

    public boolean isPremiumPurchased() {
        return purchased.contains(ReshapeMe.premiumSku);
    }

    /** No store here: starts no flow and leaves the product unbought. */
    public void purchase(Activity activity, String productId) {
    }

    /** For tests only. */
    public void setPurchased(String productId, boolean bought) {
        if (bought)
            purchased.add(productId);
        else
            purchased.remove(productId);
        report();
    }

    private void report() {
        boolean functionOk = purchased.contains(ReshapeMe.functionSku);
        app.getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE).edit().putBoolean("function_ok", functionOk).apply();
        app.functionOk = functionOk;
    }
}
