/*
 * A holder whose identity, texts and type are final and set once by the constructor. Price and
 * currency are public mutable fields that are filled in afterwards.
 */
package kr.co.sysavan.ssiap.model;

/**
 * A product: its id, store sku, texts and type, and the store's price in micros ("1990000" for
 * 1.99) with its currency code once the store has told them.
 */
public class ProductInfo {
    public final String productId;
    public final String sku;
    public final String title;
    public final String description;
    /**
     * May be null, because SSIAPManager.requestProductInfos builds products without a type.
     */
    public final ProductType productType;
    /**
     * Null until set; SSIAPManager fills it with the store's micros as decimal text.
     */
    public String priceMicros;
    public String currencyCode;

    public ProductInfo(String productId, String sku, String title, String description, ProductType productType) {
        this.productId = productId;
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.productType = productType;
    }
}
