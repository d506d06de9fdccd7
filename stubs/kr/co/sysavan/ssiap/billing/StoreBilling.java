/*
 * STAND-IN, not a real store. The billing services of the four stores that SSIAPManager serves
 * (Google Play v3, Amazon, Xiaomi, Alipay) are not rebuilt here: this one plain in-memory store
 * answers for all of them from what its caller gave it. It sells the products its caller lists,
 * keeps what was bought as owned until it is consumed where the store holds purchases (Google,
 * Amazon; Xiaomi and Alipay hold none), and answers unpaid (the purchase is
 * cancelled) until a test's own call to pay() sets it to pay. For Google it then signs each
 * purchase's data (SHA1withRSA, Base64) with the private key that test hands it.
 */
package kr.co.sysavan.ssiap.billing;

import android.app.Activity;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreBilling {
    public static final int RESULT_SERVICE_DISCONNECTED = -1;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static class Product {
        public String productId;
        public String title;
        public String description;
        public long priceMicros;
        public String currencyCode;
    }

    public static class Purchase {
        public String purchaseId;
        public String productId;
        public long purchaseTime;
        public String developerPayload;
        /** The purchase as the store's JSON. */
        public String data;
        /** Base64 signature of data; empty where the store signs nothing. */
        public String signature = "";
    }

    private static final Map<String, Product> products = new LinkedHashMap<String, Product>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static boolean paying = false;
    private static PrivateKey signingKey = null;
    private static int orders = 0;

    public static synchronized void addProduct(String productId, String title, String description, long priceMicros, String currencyCode) {
        Product product = new Product();
        product.productId = productId;
        product.title = title;
        product.description = description;
        product.priceMicros = priceMicros;
        product.currencyCode = currencyCode;
        products.put(productId, product);
    }

    /**
     * For tests only: from now on purchases are paid, and signed with key where the store signs.
     */
    public static synchronized void pay(PrivateKey key) {
        paying = true;
        signingKey = key;
    }

    /**
     * Forgets products, owned purchases and payment: an empty store that answers unpaid.
     */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paying = false;
        signingKey = null;
    }

    private final boolean signsPurchases;
    private final boolean holdsPurchases;
    private boolean connected = false;

    public StoreBilling(boolean signsPurchases, boolean holdsPurchases) {
        this.signsPurchases = signsPurchases;
        this.holdsPurchases = holdsPurchases;
    }

    public void connect() {
        connected = true;
    }

    private void checkConnected() throws BillingException {
        if (!connected) {
            throw new BillingException(RESULT_SERVICE_DISCONNECTED, "Billing service is not connected");
        }
    }

    /**
     * The listed products among productIds; unknown ids are left out.
     */
    public Map<String, Product> getProducts(List<String> productIds) throws BillingException {
        checkConnected();
        Map<String, Product> ret = new LinkedHashMap<String, Product>();
        synchronized (StoreBilling.class) {
            for (String productId : productIds) {
                if (products.containsKey(productId)) {
                    ret.put(productId, products.get(productId));
                }
            }
        }
        return ret;
    }

    /**
     * A real store shows its purchase screen over activity; this one asks nobody.
     */
    public Purchase purchase(Activity activity, String productId, String developerPayload) throws BillingException {
        checkConnected();
        synchronized (StoreBilling.class) {
            if (!products.containsKey(productId)) {
                throw new BillingException(RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + productId);
            }
            for (Purchase p : owned.values()) {
                if (p.productId.equals(productId)) {
                    throw new BillingException(RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + productId);
                }
            }
            if (!paying) {
                throw new BillingException(RESULT_USER_CANCELED, "User canceled");
            }
            Purchase purchase = new Purchase();
            purchase.purchaseId = "order." + (++orders);
            purchase.productId = productId;
            purchase.purchaseTime = System.currentTimeMillis();
            purchase.developerPayload = developerPayload;
            try {
                // Google Play's v3 purchase data also carries packageName, purchaseState and
                // purchaseToken, but this JSON holds only these four fields. Likewise, consume()
                // below takes this purchaseId, whereas Google consumes by purchaseToken.
                purchase.data = new JSONObject()
                        .put("orderId", purchase.purchaseId)
                        .put("productId", productId)
                        .put("purchaseTime", purchase.purchaseTime)
                        .put("developerPayload", developerPayload)
                        .toString();
                if (signsPurchases && signingKey != null) {
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(signingKey);
                    signer.update(purchase.data.getBytes("UTF-8"));
                    purchase.signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                }
            } catch (Exception e) {
                throw new BillingException(RESULT_ERROR, "Purchase failed", e);
            }
            if (holdsPurchases) {
                owned.put(purchase.purchaseId, purchase);
            }
            return purchase;
        }
    }

    public List<Purchase> getOwnedPurchases() throws BillingException {
        checkConnected();
        synchronized (StoreBilling.class) {
            return new ArrayList<Purchase>(owned.values());
        }
    }

    public void consume(String purchaseId) throws BillingException {
        checkConnected();
        synchronized (StoreBilling.class) {
            if (owned.remove(purchaseId) == null) {
                throw new BillingException(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchaseId);
            }
        }
    }
}
