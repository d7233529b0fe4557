// Stand-in for the store's billing service client (not rebuilt here). It connects to no store and
// starts no purchase flow, so every product stays unbought; only a test's own setPurchased call
// marks one bought.
package app.ui.resources;

import android.app.Activity;

import com.melnerex.reshapeme.ReshapeMe;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {
    private final Set<String> purchased = new HashSet<>();

    public BillingManager(ReshapeMe app) {
    }

    public void start() {
    }

    public void release() {
    }

    public void attach(Activity activity) {
    }

    public void refresh(Activity activity) {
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
    }
}
