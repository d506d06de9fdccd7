/*
 * Reads and writes the version-1 layout of the purchase database. It has a history table keyed by
 * purchase id and a purchased table of quantities per product. The constructor opens the writable
 * database once and keeps it for the object's life, and finalize closes the helper when the object
 * is collected. recordHistory writes only history rows and nothing here changes the purchased
 * table, so getPurchasedItems returns whatever quantities are already stored there, each paired
 * with the shared foreverDate.
 */
package kr.co.sysavan.ssiap.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.billing.PurchaseModel;
import kr.co.sysavan.ssiap.model.PurchaseItem;
import kr.co.sysavan.sspatcher.Logger;

@Deprecated
public class LegacySqlitePurchaseStorage extends PurchaseStorage {
    /**
     * getWritableDatabase runs onCreate or onUpgrade first when needed, so both tables exist
     * before any query below.
     */
    public LegacySqlitePurchaseStorage(Context context) {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        helper.close();
        super.finalize();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        protected DatabaseHelper(Context context) {
            // Version 1 of the file that SqlitePurchaseStorage opens at version 3.
            super(context, "ssiapforgoogle.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The helper always passes version 1, so newVersion is 1 here and the first case does
            // nothing. The default branch drops both tables and recreates them empty, losing every
            // stored row.
            switch (newVersion) {
                case 1:
                    break;
                default:
                    Logger.d("DBForGoogleForComico", "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                    db.execSQL("DROP TABLE IF EXISTS history");
                    db.execSQL("DROP TABLE IF EXISTS purchased");
                    createTables(db);
                    break;
            }
        }

        /**
         * onCreate and the drop-and-recreate branch both use this, so they end with the same
         * two-table schema.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history("
                            + "_id TEXT PRIMARY KEY, "
                            + "state INTEGER, "
                            + "productId TEXT, "
                            + "developerPayload TEXT, "
                            + "purchaseTime INTEGER"
                            + ")"
            );
            db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");
        }
    }

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private static final String[] historyColumns = {"_id", "productId", "state", "purchaseTime",
            "developerPayload"};

    /**
     * replace keys on the _id primary key, so recording the same purchaseId again overwrites its
     * row instead of adding a second one. The state is stored as its enum ordinal.
     */
    public synchronized void recordHistory(String purchaseId, String productId,
                                           PurchaseModel.PurchaseState state, long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put("_id", purchaseId);
        values.put("productId", productId);
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        database.replace("history", null, values);
    }

    private static final String[] purchasedColumns = {"_id", "quantity"};

    /**
     * Returns an open cursor over every purchased row, with columns in purchasedColumns order. The
     * caller must close it.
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
        // Indexes 0 and 1 follow purchasedColumns: product id first, then quantity.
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
     * Empty because every write above is issued directly to the database.
     */
    @Override
    public void flush() {
    }
}
