/*
 * Keeps one process-wide map from product id to the ProductInfo the game registered.
 * SSIAPManager.addProduct fills it, and findProduct looks products up by id.
 */
package kr.co.sysavan.ssiap;

import java.util.Hashtable;

import kr.co.sysavan.ssiap.model.ProductInfo;

/**
 * The products the game has named, by product id.
 */
public class ProductCatalog {
    private static final ProductCatalog instance = new ProductCatalog();
    /**
     * Hashtable locks on each call and rejects null keys and values, so adding a product whose
     * productId is null throws NullPointerException.
     */
    private final Hashtable<String, ProductInfo> products = new Hashtable<String, ProductInfo>();

    public static ProductCatalog getInstance() {
        return instance;
    }

    public void addProduct(ProductInfo product) {
        // A later product with the same id replaces the earlier one.
        products.put(product.productId, product);
    }

    /**
     * Null for a product the game never added.
     */
    public ProductInfo findProduct(String productId) {
        return products.get(productId);
    }
}
