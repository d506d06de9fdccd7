/*
 * Keeps only the two ids that SSIAPManager.consumePurchases needs to consume a purchase at the
 * store and in the storage.
 */
package kr.co.sysavan.ssiap.model;

/**
 * A recorded purchase of a consumable that is still to be consumed.
 */
public class UnconsumedItem {
    public final String purchaseId;
    public final String productId;

    public UnconsumedItem(PurchaseRecord purchaseRecord) {
        this.purchaseId = purchaseRecord.purchaseId;
        this.productId = purchaseRecord.productId;
    }
}
