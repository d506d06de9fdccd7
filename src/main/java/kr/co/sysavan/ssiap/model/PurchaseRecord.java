/*
 * An immutable copy of one purchase as the storage returns it. UnconsumedItem keeps only its two
 * ids.
 */
package kr.co.sysavan.ssiap.model;

/**
 * One recorded purchase: the developer payload is the game's extra data, the market payload and
 * signature are what the store gave.
 */
public class PurchaseRecord {
    public final String purchaseId;
    public final String productId;
    public final String developerPayload;
    public final String marketPayload;
    public final String signature;

    /**
     * Fields are assigned in parameter order, and all five are Strings, so two swapped arguments
     * still compile.
     */
    public PurchaseRecord(String purchaseId, String productId, String developerPayload, String marketPayload, String signature) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.marketPayload = marketPayload;
        this.signature = signature;
    }
}
