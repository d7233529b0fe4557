// Stand-in for the store's purchase tracker (not rebuilt here); it tracks nothing.
package app.ui.resources;

public class PurchaseTracker {
}
