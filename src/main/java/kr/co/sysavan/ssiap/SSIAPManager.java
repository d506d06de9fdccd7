/*
 * A caller runs initialize with a store, then startSetup connects billing before products,
 * purchases or restores are asked for. Each request calls StoreBilling and turns a
 * BillingException into a failed listener result. Purchases and restores are verified before they
 * are written to the storage. Purchase and restore share the requestInProgress gate, which only
 * finishRequest reopens. Settings holds static values that are read when they are used.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.co.sysavan.ssiap.billing.BillingException;
import kr.co.sysavan.ssiap.billing.PurchaseModel;
import kr.co.sysavan.ssiap.billing.StoreBilling;
import kr.co.sysavan.ssiap.model.ProductInfo;
import kr.co.sysavan.ssiap.model.PurchaseItem;
import kr.co.sysavan.ssiap.model.UnconsumedItem;
import kr.co.sysavan.ssiap.storage.SqlitePurchaseStorage;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

/**
 * In-app purchases over one store: product details, purchases recorded in SqlitePurchaseStorage,
 * consumption and restore. Listeners are called on the caller's thread.
 */
public class SSIAPManager {
    /**
     * Only GoogleStoreV3 and AmazonStore change how StoreBilling is built, and only GoogleStoreV3
     * purchases are verified; the other two stores get identical billing flags.
     */
    public enum Store {
        GoogleStoreV3,
        AmazonStore,
        Xiaomi,
        Alipay
    }

    /**
     * The fields are static, so every manager shares them; isVerified reads publicKey on each
     * call, so a change applies to the next purchase.
     */
    public static class Settings {
        /** Base64 X.509 RSA key that Google purchases are verified with. */
        public static String publicKey;
        public static String xiaomiAppId;
        public static String xiaomiAppKey;
        public static boolean debugMode;
        /** Set when a restore fails. */
        public static boolean restoreFailed;
    }

    /**
     * purchase reports SUCCESS or one of the three errors; restorePurchases reports SUCCESS,
     * SUCCESS_BUT_NO_PURCHASED_ITEM or ERROR.
     */
    public enum Result {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_PURCHASE_CANCEL,
        ERROR_PURCHASED_ALREADY,
        ERROR
    }

    public interface ProductInfoListener {
        /**
         * On a store failure success is false and products is null; on success products is a map
         * sorted by product id.
         */
        void onResult(boolean success, Map<String, ProductInfo> products);
    }

    public interface PurchaseListener {
        /**
         * The boolean a listener returns is never read here.
         */
        boolean onResult(Result result);
    }

    public interface ConsumeListener {
        /**
         * Called once; between them the two lists hold every given item.
         */
        boolean onResult(boolean result, Collection<UnconsumedItem> success, Collection<UnconsumedItem> failure);
    }

    /**
     * Null until initialize. Each initialize replaces it with a manager over new storage and
     * billing, which drops the earlier activity and request flag.
     */
    private static SSIAPManager instance;

    private final Store store;
    private final SqlitePurchaseStorage storage;
    private final StoreBilling billing;
    private Activity activity;
    /** True from a purchase or restore until finishRequest; another request meanwhile is refused. */
    private boolean requestInProgress = false;

    private SSIAPManager(Application app, Store store) {
        this.store = store;
        this.storage = new SqlitePurchaseStorage(app);
        // The first flag is true only for GoogleStoreV3, and the second for GoogleStoreV3 and
        // AmazonStore; for example, AmazonStore builds StoreBilling(false, true).
        this.billing = new StoreBilling(store == Store.GoogleStoreV3, store == Store.GoogleStoreV3 || store == Store.AmazonStore);
    }

    public static void initialize(Application app, Store store) {
        instance = new SSIAPManager(app, store);
    }

    public static SSIAPManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        // purchase falls back to this activity when it is given none.
        this.activity = activity;
    }

    public void startSetup() {
        // The manager keeps no connection state of its own; connecting is left entirely to
        // StoreBilling.
        billing.connect();
    }

    /**
     * Ids the store doesn't sell are left out of the answer.
     */
    public void requestProductInfos(List<String> productIds, ProductInfoListener listener) {
        Map<String, StoreBilling.Product> details;
        try {
            details = billing.getProducts(productIds);
        } catch (BillingException e) {
            Logger.log("SSIAPManager", "requestProductInfos", e);
            // Failure is reported with a null map, not an empty one, so a listener must check
            // success before it reads products.
            listener.onResult(false, null);
            return;
        }
        // TreeMap keeps ascending id order, so coin_100 comes before no_ads whatever order the
        // store returned them in.
        Map<String, ProductInfo> products = new TreeMap<String, ProductInfo>();
        for (StoreBilling.Product detail : details.values()) {
            // The product id doubles as the sku, and the type stays null; nothing is added to
            // ProductCatalog here.
            ProductInfo product = new ProductInfo(detail.productId, detail.productId, detail.title, detail.description, null);
            // Micros are kept as their decimal text without division; for example, 1990000 becomes
            // "1990000".
            product.priceMicros = String.valueOf(detail.priceMicros);
            product.currencyCode = detail.currencyCode;
            products.put(detail.productId, product);
        }
        listener.onResult(true, products);
    }

    public void addProduct(ProductInfo product) {
        ProductCatalog.getInstance().addProduct(product);
    }

    /**
     * The extra data goes to the store and the storage as developer payload. A null activity uses
     * the one given to setActivity.
     */
    public void purchase(String productId, PurchaseListener listener, Activity activity, JSONObject extraData) {
        // A refused call leaves the flag alone, so the request already running still holds it.
        if (requestInProgress) {
            listener.onResult(Result.ERROR);
            return;
        }
        // The flag is set before the store call and stays set on every path below, success or
        // failure. Only finishRequest clears it, so callers must call that after each result.
        requestInProgress = true;
        // Without extra data the payload is the empty string, never null.
        String developerPayload = extraData != null ? extraData.toString() : "";
        StoreBilling.Purchase purchase;
        try {
            purchase = billing.purchase(activity != null ? activity : this.activity, productId, developerPayload);
        } catch (BillingException e) {
            int code = e.getError().code;
            Logger.log("SSIAPManager", "purchase " + productId + ": " + e.getMessage());
            // Any store code other than these two, including ones not named here, ends as a plain
            // ERROR.
            listener.onResult(code == StoreBilling.RESULT_USER_CANCELED ? Result.ERROR_PURCHASE_CANCEL
                    : code == StoreBilling.RESULT_ITEM_ALREADY_OWNED ? Result.ERROR_PURCHASED_ALREADY : Result.ERROR);
            return;
        }
        // Verification happens before recording, so a purchase that fails it is reported as ERROR
        // and is never written to the storage.
        if (!isVerified(purchase)) {
            Logger.log("SSIAPManager", "purchase " + productId + ": signature does not verify");
            listener.onResult(Result.ERROR);
            return;
        }
        // The purchase is recorded first, so it is already in the storage when the listener hears
        // SUCCESS.
        record(purchase);
        listener.onResult(Result.SUCCESS);
    }

    public void finishRequest() {
        requestInProgress = false;
    }

    /**
     * Only GoogleStoreV3 signs purchases; there the data must verify against Settings.publicKey.
     */
    private boolean isVerified(StoreBilling.Purchase purchase) {
        // Purchases from every other store pass with no signature check.
        if (store != Store.GoogleStoreV3) {
            return true;
        }
        try {
            // The key is decoded from Settings.publicKey on each call as Base64 of an X.509 key. A
            // missing or malformed key throws and lands in the catch below, which gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(Settings.publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers purchase.data as UTF-8 bytes, so the data must arrive exactly
            // as the store signed it.
            verifier.update(purchase.data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.log("SSIAPManager", "verify", e);
            // Any failure in parsing, decoding or verifying counts as unverified instead of
            // propagating.
            return false;
        }
    }

    private void record(StoreBilling.Purchase purchase) {
        // The state is always PURCHASED; the store's data and signature are kept next to the
        // developer payload.
        storage.recordPurchase(purchase.purchaseId, purchase.productId, PurchaseModel.PurchaseState.PURCHASED,
                purchase.purchaseTime, purchase.developerPayload, purchase.data, purchase.signature);
    }

    public ArrayList<UnconsumedItem> getUnconsumedPurchases() {
        return storage.getUnconsumedItems();
    }

    /**
     * Consumes each item at the store, then in the storage. The result is true when none failed.
     */
    public void consumePurchases(Collection<UnconsumedItem> items, ConsumeListener listener) {
        ArrayList<UnconsumedItem> success = new ArrayList<UnconsumedItem>();
        ArrayList<UnconsumedItem> failure = new ArrayList<UnconsumedItem>();
        // Items are handled in order, and a failure on one does not stop the rest.
        for (UnconsumedItem item : items) {
            try {
                // The store consume runs first, so an item the store refuses is never marked
                // consumed in the storage.
                billing.consume(item.purchaseId);
                storage.consume(item.purchaseId, item.productId);
                success.add(item);
            } catch (BillingException e) {
                // Only BillingException is caught here; an exception from the storage ends the
                // loop, and the listener is then never called.
                Logger.log("SSIAPManager", "consume " + item.productId, e);
                failure.add(item);
            }
        }
        // An empty collection gives true with two empty lists.
        listener.onResult(failure.isEmpty(), success, failure);
    }

    /**
     * Records what the store says is owned, leaving out Google purchases that do not verify.
     */
    public void restorePurchases(PurchaseListener listener) {
        // Restore shares the purchase gate, so it is refused while a purchase waits for
        // finishRequest, and the other way round.
        if (requestInProgress) {
            listener.onResult(Result.ERROR);
            return;
        }
        requestInProgress = true;
        List<StoreBilling.Purchase> owned;
        try {
            owned = billing.getOwnedPurchases();
        } catch (BillingException e) {
            Logger.log("SSIAPManager", "restorePurchases", e);
            // This is the only place in the class that touches the flag, and nothing here clears
            // it.
            Settings.restoreFailed = true;
            listener.onResult(Result.ERROR);
            return;
        }
        for (StoreBilling.Purchase purchase : owned) {
            // Unverified purchases are skipped without a result of their own, but they still count
            // in owned below.
            if (isVerified(purchase)) {
                record(purchase);
            }
        }
        // The result depends on the store's list, not on what was recorded. An empty list gives
        // SUCCESS_BUT_NO_PURCHASED_ITEM, while a list whose purchases all failed verification
        // still gives SUCCESS.
        listener.onResult(owned.isEmpty() ? Result.SUCCESS_BUT_NO_PURCHASED_ITEM : Result.SUCCESS);
    }

    public Iterable<String> getPurchasedProductIds() {
        // Each call builds a new list with one sku per purchased item, in the storage's order.
        ArrayList<String> ret = new ArrayList<String>();
        for (PurchaseItem item : storage.getPurchasedItems()) {
            ret.add(item.sku);
        }
        return ret;
    }
}
