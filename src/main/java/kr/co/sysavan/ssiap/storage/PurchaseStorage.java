/*
 * Base for purchase stores. Subclasses must list purchased items and implement flush, and may
 * override getUnconsumedItems, which throws IllegalStateException by default. The static
 * dateFormat and foreverDate are shared by every subclass.
 */
package kr.co.sysavan.ssiap.storage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.model.PurchaseItem;
import kr.co.sysavan.ssiap.model.UnconsumedItem;

public abstract class PurchaseStorage {
    public abstract Collection<PurchaseItem> getPurchasedItems();
    public abstract void flush();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final Date foreverDate = new Date(3000, 12, 31);

    public ArrayList<UnconsumedItem> getUnconsumedItems() {
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }
}
