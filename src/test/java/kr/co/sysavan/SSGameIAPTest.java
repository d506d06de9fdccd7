/*
 * Robolectric tests that drive SSGameIAP through StoreBilling and read results from the handler
 * call log and from SqlitePurchaseStorage. setUp registers two products, makes queued results run
 * inline and sets up the Google configuration with a key generated for the class. Tests that buy
 * pass its private half to StoreBilling.pay.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import kr.co.sysavan.ssiap.SSIAPManager;
import kr.co.sysavan.ssiap.billing.StoreBilling;
import kr.co.sysavan.ssiap.model.PurchaseRecord;
import kr.co.sysavan.ssiap.storage.SqlitePurchaseStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPTest {
    /**
     * One pair serves the whole class, so every test signs and verifies with the same key.
     */
    static KeyPair keys = newKeys();

    static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String publicKey(KeyPair pair) {
        // getEncoded gives the X.509 form, and NO_WRAP keeps it on one line; this matches what
        // isVerified decodes.
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Before
    public void setUp() throws Exception {
        Activity act = Game.start();
        // StoreBilling state left by earlier tests is cleared before the products are added.
        StoreBilling.reset();
        // Prices are in micros, so 1990000 is later reported as 1.99.
        StoreBilling.addProduct("coin_100", "100 Coins", "A bag of coins", 1990000, "USD");
        StoreBilling.addProduct("no_ads", "No Ads", "Removes the ads", 2990000, "KRW");
        SSGameIAP.setApplication(RuntimeEnvironment.getApplication());
        SSGameIAP.setActivity(act);
        // Each queued result runs at once on the test thread, so handler calls are recorded before
        // the next line.
        SSGameIAP.setQueueMessage(Runnable::run);
        SSGameIAP.setUnityHandler(Game.handler(SSGameIAP.SSGameIAPUnityHandler.class));
        // The field is static and one test adds to it, so each test starts from a fresh empty
        // payload.
        SSGameIAP.mExtraData = new JSONObject();
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle(publicKey(keys)));
    }

    void buy(String productId, int itemType) {
        SSGameIAP.purchaseItem(productId, productId, "", itemType);
        // Runs the work posted to the main looper, so the purchase completes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Collection<PurchaseRecord> records() {
        // A new storage over the same application reads what the code under test wrote.
        return new SqlitePurchaseStorage(RuntimeEnvironment.getApplication()).getPurchaseRecords();
    }

    @Test
    public void startsIapForEachStoreAndNoneLeavesItOff() {
        // Reinitializing replaces the Google setup; the config from createForXiaomi is checked
        // here only through the two Settings ids.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForXiaomi("app-id", "app-key"));
        assertEquals("app-id", SSIAPManager.Settings.xiaomiAppId);
        assertEquals("app-key", SSIAPManager.Settings.xiaomiAppKey);
        SSGameIAP.requestProducts("[\"no_ads\"]");
        // One call for the one id shows that the product request still reached the handler.
        assertEquals(1, Game.calls.size());

        // With a null config, products are not reported, yet purchase and restore still answer,
        // each with 3.
        SSGameIAP.initializeSSGameIAP(null);
        Game.calls.clear();
        SSGameIAP.requestProducts("[\"no_ads\"]");
        assertTrue(Game.calls.isEmpty());
        buy("no_ads", 2);
        SSGameIAP.restoreNonConsumableItems();
        assertEquals(Arrays.asList("onPurchaseProductResult[no_ads, 3]", "onRestoreProductResult[[], 3]"), Game.calls);
    }

    @Test
    public void productInfoGivesPriceFromMicrosAndLeavesOutUnknownIds() {
        SSGameIAP.requestProducts("[\"coin_100\",\"no_ads\",\"unknown\"]");
        String country = Locale.getDefault().getCountry();
        // The unknown id produces no call. 2990000 reads as 2.99 even for KRW, so the division by
        // a million ignores the currency, and the last field is the default locale's country.
        assertEquals(Arrays.asList(
                "onProductInfoResult[coin_100, 100 Coins, A bag of coins, 1.99, USD, " + country + "]",
                "onProductInfoResult[no_ads, No Ads, Removes the ads, 2.99, KRW, " + country + "]"), Game.calls);
    }

    @Test
    public void paidPurchaseIsRecordedWithItsReceipt() throws Exception {
        // Each queued task is marked after it runs: the first task made no handler call, and the
        // next one made the result call.
        SSGameIAP.setQueueMessage(r -> { r.run(); Game.calls.add("queued"); });
        StoreBilling.pay(keys.getPrivate());
        // This extra data becomes the developer payload asserted below.
        SSGameIAP.mExtraData.put("userKey", "u1");
        buy("no_ads", 2);
        assertEquals(Arrays.asList("queued", "onPurchaseProductResult[no_ads, 1]", "queued"), Game.calls);
        PurchaseRecord record = records().iterator().next();
        assertEquals("no_ads", record.productId);
        // The payload is stored as the JSON text of mExtraData.
        assertEquals("{\"userKey\":\"u1\"}", record.developerPayload);
        assertFalse(record.signature.isEmpty());

        assertEquals("{\"userKey\":\"u1\"}", SSGameIAP.getLatestPurchaseValidationJson());
        assertEquals("{\"userKey\":\"u1\"}", SSGameIAP.getPurchaseValidationJson());
        // Clearing empties only what getLatestPurchaseValidationJson returns.
        SSGameIAP.clearLatestPurchaseValidationJson();
        assertEquals("", SSGameIAP.getLatestPurchaseValidationJson());
    }

    @Test
    public void cancelGivesNoneAndNothingIsRecorded() {
        // No StoreBilling.pay call comes before this purchase; the result is 0, and nothing is
        // recorded.
        buy("coin_100", 1);
        assertEquals(Arrays.asList("onPurchaseProductResult[coin_100, 0]"), Game.calls);
        assertTrue(records().isEmpty());
        assertEquals("", SSGameIAP.getPurchaseValidationJson());
    }

    @Test
    public void consumablesAreConsumedBeforeTheNextPurchase() {
        StoreBilling.pay(keys.getPrivate());
        buy("coin_100", 1);
        buy("coin_100", 1);
        assertEquals(Arrays.asList("onPurchaseProductResult[coin_100, 1]", "onPurchaseProductResult[coin_100, 1]"), Game.calls);
        // No record is left after two successful buys, so the consumable was removed from the
        // storage each time.
        assertTrue(records().isEmpty());
    }

    @Test
    public void consumableIsBoughtAgainOnStoresWithoutConsume() {
        // This store skips verification, so pay gets no key, and both purchases stay as two
        // records.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForAlipay());
        StoreBilling.pay(null);
        buy("coin_100", 1);
        buy("coin_100", 1);
        assertEquals(Arrays.asList("onPurchaseProductResult[coin_100, 1]", "onPurchaseProductResult[coin_100, 1]"), Game.calls);
        assertEquals(2, records().size());
    }

    @Test
    public void ownedNonConsumableCountsAsPurchased() {
        StoreBilling.pay(keys.getPrivate());
        buy("no_ads", 2);
        buy("no_ads", 2);
        // Buying an owned item again still reports 1, and the item is recorded only once.
        assertEquals(Arrays.asList("onPurchaseProductResult[no_ads, 1]", "onPurchaseProductResult[no_ads, 1]"), Game.calls);
        assertEquals(1, records().size());
    }

    @Test
    public void itemTypeWithoutMappingIsRefused() {
        // Item type 0 is refused before anything reaches the handler, and the call returns false.
        assertFalse(SSGameIAP.purchaseItemInternal("coin_100", "", "", 0));
        assertTrue(Game.calls.isEmpty());
    }

    @Test
    public void purchaseWhoseSignatureFailsIsNotRecorded() {
        // A new pair signs with a key that does not match the configured public key, so
        // verification fails with result 3 and nothing is stored.
        StoreBilling.pay(newKeys().getPrivate());
        buy("no_ads", 2);
        assertEquals(Arrays.asList("onPurchaseProductResult[no_ads, 3]"), Game.calls);
        assertTrue(records().isEmpty());
    }

    @Test
    public void restoreListsOwnedNonConsumables() {
        // A restore with nothing bought reports an empty list.
        SSGameIAP.restoreNonConsumableItems();
        StoreBilling.pay(keys.getPrivate());
        buy("no_ads", 2);
        // The storage is emptied, so the second restore can only get no_ads back from the store.
        new SqlitePurchaseStorage(RuntimeEnvironment.getApplication()).clearAll();
        SSGameIAP.restoreNonConsumableItems();
        assertEquals(Arrays.asList("onRestoreProductResult[[], 2]", "onPurchaseProductResult[no_ads, 1]",
                "onRestoreProductResult[[\"no_ads\"], 2]"), Game.calls);
    }
}
