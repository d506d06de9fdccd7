/*
 * Keeps purchases in a version-3 SQLite database. A history table holds one row per purchase id,
 * and a purchased table caches, for each product, how many history rows are in the PURCHASED
 * state. recordPurchase and consume each change one history row and then recount that product's
 * PURCHASED rows to rewrite its purchased row, so the cache follows the history.
 * getPurchaseRecords reads the PURCHASED history rows, and getUnconsumedItems narrows them to
 * countable products that ProductCatalog knows.
 */
package kr.co.sysavan.ssiap.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kr.co.sysavan.ssiap.ProductCatalog;
import kr.co.sysavan.ssiap.billing.PurchaseModel;
import kr.co.sysavan.ssiap.billing.PurchaseModel.PurchaseState;
import kr.co.sysavan.ssiap.model.ProductInfo;
import kr.co.sysavan.ssiap.model.ProductType;
import kr.co.sysavan.ssiap.model.PurchaseItem;
import kr.co.sysavan.ssiap.model.PurchaseRecord;
import kr.co.sysavan.ssiap.model.UnconsumedItem;
import kr.co.sysavan.sspatcher.Logger;

public class SqlitePurchaseStorage extends PurchaseStorage {
    /**
     * Opening the writable database here runs onCreate or onUpgrade, so every later call sees the
     * version-3 schema.
     */
    public SqlitePurchaseStorage(Context context) {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        helper.close();
        super.finalize();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "ssiapforgoogle.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are cumulative, not exclusive. A version-1 file gets marketPayload and
            // then signature, while a version-2 file gets only signature. Each added column
            // defaults to an empty string, as in createTables.
            if (oldVersion < 2) {
                Logger.log("DBForGoogleV3", String.format(Locale.US, "db upgrade %d->%d", oldVersion, 2));
                db.execSQL("ALTER TABLE history ADD COLUMN marketPayload TEXT DEFAULT '' ");
            }
            if (oldVersion < 3) {
                Logger.log("DBForGoogleV3", String.format(Locale.US, "db upgrade %d->%d", oldVersion, 3));
                db.execSQL("ALTER TABLE history ADD COLUMN signature TEXT DEFAULT '' ");
            }
        }

        /**
         * Runs only for a new file, so it builds the full version-3 history table directly instead
         * of going through the upgrade steps.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history("
                            + "_id TEXT PRIMARY KEY, "
                            + "state INTEGER, "
                            + "productId TEXT, "
                            + "developerPayload TEXT, "
                            + "marketPayload TEXT DEFAULT '', "
                            + "signature TEXT DEFAULT '', "
                            + "purchaseTime INTEGER"
                            + ")"
            );
            db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");
        }
    }

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Cursor indexes in the methods below depend on this order: 2 is state, and 4 to 6 are
     * developerPayload, marketPayload and signature.
     */
    private static final String[] historyColumns = {
            "_id",
            "productId",
            "state",
            "purchaseTime",
            "developerPayload",
            "marketPayload",
            "signature"
    };

    /**
     * replace overwrites any row with the same purchase id, so recording a purchase again changes
     * its state and payloads instead of duplicating it.
     */
    private void writeHistory(String purchaseId, String productId, PurchaseModel.PurchaseState state,
                              long purchaseTime, String developerPayload, String marketPayload, String signature) {

        ContentValues values = new ContentValues();
        values.put("_id", purchaseId);
        values.put("productId", productId);
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        values.put("marketPayload", marketPayload);
        values.put("signature", signature);
        database.replace("history", null, values);
    }

    private void deleteHistory(String purchaseId) {
        database.delete("history", "_id=?", new String[] { purchaseId });
    }

    private static final String[] purchasedColumns = {"_id", "quantity"};

    /**
     * A zero count removes the product's row instead of storing zero, so this path only ever
     * writes quantities above zero.
     */
    private void writePurchased(String productId, int count) {
        if (count == 0) {
            database.delete("purchased", "_id=?", new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", productId);
            values.put("quantity", count);
            database.replace("purchased", null, values);
        }
    }

    /**
     * Synchronized so that the write and the recount after it are not interleaved with another
     * recordPurchase or consume on this instance. For example, if a product already has one
     * PURCHASED row, recording a second PURCHASED purchase returns 2 and stores quantity 2.
     */
    public synchronized int recordPurchase(String purchaseId, String productId, PurchaseModel.PurchaseState state, long purchaseTime, String developerPayload, String marketPayload, String signature) {
        int count = 0;
        writeHistory(purchaseId, productId, state, purchaseTime, developerPayload, marketPayload, signature);
        Cursor cursor = database.query("history", historyColumns, "productId=?", new String[] { productId }, null, null, null, null);
        // With no cursor, the history row is already written but the purchased count is not
        // refreshed, and 0 is returned.
        if (cursor == null) {
            return count;
        }
        try {
            while (cursor.moveToNext()) {
                // Column 2 is state per historyColumns, and rows in any other state are not
                // counted.
                PurchaseModel.PurchaseState purchaseState = PurchaseState.fromValue(cursor.getInt(2));
                if (purchaseState == PurchaseState.PURCHASED) {
                    ++count;
                }
            }
            writePurchased(productId, count);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Deletes the purchase's history row, then recounts as recordPurchase does. A product with two
     * PURCHASED rows drops to quantity 1, and consuming its last one removes its purchased row. An
     * unknown purchaseId deletes nothing but still rewrites the current count.
     */
    public synchronized void consume(String purchaseId, String productId) {
        int count = 0;
        deleteHistory(purchaseId);
        Cursor cursor = database.query("history", historyColumns, "productId=?", new String[] { productId }, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                PurchaseModel.PurchaseState purchaseState = PurchaseState.fromValue(cursor.getInt(2));
                if (purchaseState == PurchaseState.PURCHASED) {
                    ++count;
                }
            }
            writePurchased(productId, count);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryPurchased() {
        return database.query(
                "purchased",
                purchasedColumns,
                null,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public Collection<PurchaseItem> getPurchasedItems() {
        ArrayList<PurchaseItem> ret = new ArrayList<PurchaseItem>();
        Cursor c = queryPurchased();
        while (c.moveToNext()) {
            ret.add(new PurchaseItem(
                    c.getString(0), //sku
                    c.getInt(1), //quantity
                    foreverDate
            ));
        }
        c.close();
        return ret;
    }

    /**
     * Scans every history row and keeps only PURCHASED ones, so consumed purchases, whose rows
     * were deleted, and rows in other states are absent.
     */
    public Collection<PurchaseRecord> getPurchaseRecords() {
        ArrayList<PurchaseRecord> ret = new ArrayList<PurchaseRecord>();
        Cursor c = database.query("history", historyColumns, null, null, null, null, null);
        while (c.moveToNext()) {
            PurchaseModel.PurchaseState purchaseState = PurchaseState.fromValue(c.getInt(2));
            if (purchaseState == PurchaseState.PURCHASED) {
                ret.add(new PurchaseRecord(
                        c.getString(0), //purchaseId
                        c.getString(1), //productId
                        c.getString(4), //developerPayload
                        c.getString(5), //marketPayload
                        c.getString(6)  //signature
                ));
            }
        }
        c.close();
        return ret;
    }

    /**
     * Empties both tables but keeps the schema and the open database.
     */
    public void clearAll() {
        database.delete("history", null, null);
        database.delete("purchased", null, null);
    }

    /**
     * Products missing from ProductCatalog or not of type COUNTABLE_ITEM are skipped, so the
     * result is a subset of getPurchaseRecords.
     */
    @Override
    public ArrayList<UnconsumedItem> getUnconsumedItems() {
        ArrayList<UnconsumedItem> ret = new ArrayList<UnconsumedItem>();
        for (PurchaseRecord purchaseRecord : getPurchaseRecords()) {
            ProductInfo productInfo = ProductCatalog.getInstance().findProduct(purchaseRecord.productId);
            if (productInfo != null && productInfo.productType == ProductType.COUNTABLE_ITEM) {
                ret.add(new UnconsumedItem(purchaseRecord));
            }
        }
        return ret;
    }

    /**
     * Empty because every write above goes straight to the database.
     */
    @Override
    public void flush() {
    }
}
