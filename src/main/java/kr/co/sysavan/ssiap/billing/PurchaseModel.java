/*
 * Holds the purchase state that the storage keeps as a number.
 */
package kr.co.sysavan.ssiap.billing;

public class PurchaseModel {
    /**
     * Stored by its ordinal; fromValue reads it back.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState fromValue(int value) {
            // Numbers follow declaration order, PURCHASED 0 to REFUNDED 2. Any other number throws
            // ArrayIndexOutOfBoundsException, and reordering the constants changes what stored
            // rows mean.
            return values()[value];
        }
    }
}
