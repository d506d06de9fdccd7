/*
 * Checks SqlitePurchaseStorage's bookkeeping and its upgrade from LegacySqlitePurchaseStorage's
 * database. Products are registered in ProductCatalog before recording. recordPurchase returns the
 * sku's held quantity after the write: gem goes to 1 and then 2, while a canceled purchase returns
 * 0. Both tests open storage on the same Robolectric application context.
 */
package kr.co.sysavan.ssiap.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssiap.ProductCatalog;
import kr.co.sysavan.ssiap.billing.PurchaseModel.PurchaseState;
import kr.co.sysavan.ssiap.model.ProductInfo;
import kr.co.sysavan.ssiap.model.ProductType;
import kr.co.sysavan.ssiap.model.PurchaseItem;
import kr.co.sysavan.ssiap.model.PurchaseRecord;
import kr.co.sysavan.ssiap.model.UnconsumedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStorageTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Flattens held items into sorted sku-x-quantity strings, so comparisons do not depend on
     * query order.
     */
    static List<String> items(PurchaseStorage storage) {
        List<String> ret = new ArrayList<>();
        for (PurchaseItem item : storage.getPurchasedItems()) {
            ret.add(item.sku + "x" + item.quantity);
        }
        ret.sort(null);
        return ret;
    }

    @Test
    public void recordsCountsAndConsumesPurchases() {
        ProductCatalog.getInstance().addProduct(new ProductInfo("gem", "gem", "Gem", "", ProductType.COUNTABLE_ITEM));
        ProductCatalog.getInstance().addProduct(new ProductInfo("vip", "vip", "VIP", "", ProductType.SINGLE_PERMANENCY_ITEM));
        SqlitePurchaseStorage storage = new SqlitePurchaseStorage(context);
        assertEquals(1, storage.recordPurchase("p1", "gem", PurchaseState.PURCHASED, 1L, "dev1", "market1", "sig1"));
        assertEquals(2, storage.recordPurchase("p2", "gem", PurchaseState.PURCHASED, 2L, "dev2", "market2", "sig2"));
        assertEquals(1, storage.recordPurchase("p3", "vip", PurchaseState.PURCHASED, 3L, "dev3", "market3", "sig3"));
        // A canceled purchase returns 0 and adds neither a held item nor a record, which is why
        // only three records exist.
        assertEquals(0, storage.recordPurchase("p4", "old", PurchaseState.CANCELED, 4L, "", "", ""));
        assertEquals(List.of("gemx2", "vipx1"), items(storage));
        assertEquals(3, storage.getPurchaseRecords().size());
        List<String> unconsumed = new ArrayList<>();
        for (UnconsumedItem item : storage.getUnconsumedItems()) {
            unconsumed.add(item.purchaseId);
        }
        // Only the two gem purchases are listed as unconsumed; the vip purchase is not.
        assertEquals(List.of("p1", "p2"), unconsumed);

        // Each consume lowers gem by one, and at zero the sku drops out of the list entirely.
        storage.consume("p1", "gem");
        assertEquals(List.of("gemx1", "vipx1"), items(storage));
        storage.consume("p2", "gem");
        assertEquals(List.of("vipx1"), items(storage));
        // clearAll empties both the purchase records and the held items.
        storage.clearAll();
        assertTrue(storage.getPurchaseRecords().isEmpty());
        assertTrue(items(storage).isEmpty());
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        // The legacy class writes a version-one history row, which yields no held item.
        LegacySqlitePurchaseStorage legacy = new LegacySqlitePurchaseStorage(context);
        legacy.recordHistory("p1", "vip", PurchaseState.PURCHASED, 1L, "dev1");
        assertTrue(items(legacy).isEmpty());

        // Opening the current storage upgrades the same database; the old row survives with an
        // empty market payload and signature, hence the two trailing spaces.
        SqlitePurchaseStorage storage = new SqlitePurchaseStorage(context);
        PurchaseRecord record = storage.getPurchaseRecords().iterator().next();
        assertEquals("p1 vip dev1  ", record.purchaseId + " " + record.productId + " " + record.developerPayload
                + " " + record.marketPayload + " " + record.signature);
        // A new vip purchase returns 2, counting the upgraded p1 row, and the legacy instance now
        // also reads vipx2 from the upgraded database.
        assertEquals(2, storage.recordPurchase("p2", "vip", PurchaseState.PURCHASED, 2L, "dev2", "m", "s"));
        assertEquals(List.of("vipx2"), items(legacy));
    }
}
