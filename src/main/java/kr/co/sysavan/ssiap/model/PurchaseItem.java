/*
 * An immutable row of purchase data; SSIAPManager.getPurchasedProductIds reads only its sku.
 */
package kr.co.sysavan.ssiap.model;

import java.util.Date;

/**
 * A purchased product with the number of purchases held and until when they hold.
 */
public class PurchaseItem {
    public final String sku;
    public final int quantity;
    public final Date date;

    public PurchaseItem(String sku, int quantity, Date date) {
        this.sku = sku;
        this.quantity = quantity;
        this.date = date;
    }
}
