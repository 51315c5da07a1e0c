/*
 * Stores and reads links between purchases and purchased items in the SQLite table purchase_items
 * through Room. Writes run synchronously inside a transaction: saveItems inserts or replaces rows
 * and deleteAll empties the table. The two reads return RxJava Singles whose queries run at
 * subscription, mapping each row's three columns into a PurchaseItem. The insertion adapter and
 * delete statement are built once in the constructor and reused on every call.
 */
package tv.vhx.api.client.local.purchase;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.purchase.PurchaseItem;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PurchaseItemDao_Impl implements PurchaseItemDao {
    // Every query, write and transaction goes through this database.
    private final RoomDatabase __db;

    // Holds the compiled insert, and bind fills its three placeholders from each PurchaseItem.
    private final EntityInsertionAdapter<PurchaseItem> __insertionAdapterOfPurchaseItem;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PurchaseItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPurchaseItem = new EntityInsertionAdapter<PurchaseItem>(__db) {
            public String createQuery() {
                // A row that breaks a uniqueness constraint of the table replaces the stored row
                // instead of failing.
                return "INSERT OR REPLACE INTO `purchase_items` (`purchase_id`,`item_id`,`item_type`) VALUES (?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, PurchaseItem value) {
                // Placeholder indexes start at 1 and follow the column list: purchase_id, item_id,
                // item_type.
                stmt.bindLong(1, value.getPurchaseId());
                stmt.bindLong(2, value.getItemId());
                // A null item type is stored as SQL NULL, since bindString cannot take null.
                if (value.getItemType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getItemType());
                }
            }
        };
        // One compiled DELETE is shared across calls; acquire and release hand it out and take it
        // back.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                final String _query = "DELETE FROM purchase_items";
                return _query;
            }
        };
    }

    public void saveItems(PurchaseItem... items) {
        // Throws when called from inside a suspending (coroutine) transaction, where this blocking
        // write is not allowed.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All items go in one transaction: if any insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back every row of this call.
            __insertionAdapterOfPurchaseItem.insert(items);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is released only after the transaction ends, so it is returned even
            // when the delete fails.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    public Single<List<PurchaseItem>> getForPurchase(long purchaseId) {
        final String _sql = "SELECT * FROM purchase_items WHERE purchase_id = ?";
        // The id is bound now, but the query runs each time the Single is subscribed, and every
        // subscription reuses this statement.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, purchaseId);
        return RxRoom.createSingle(new Callable<List<PurchaseItem>>() {
            public List<PurchaseItem> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfPurchaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_id");
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
                    // No matching rows give an empty list, not an error.
                    final List<PurchaseItem> _result = new ArrayList<PurchaseItem>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PurchaseItem _item;
                        final long _tmpPurchaseId;
                        _tmpPurchaseId = _cursor.getLong(_cursorIndexOfPurchaseId);
                        final long _tmpItemId;
                        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                        final String _tmpItemType;
                        _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
                        _item = new PurchaseItem(_tmpPurchaseId,_tmpItemId,_tmpItemType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is released only when this callable is garbage collected.
                _statement.release();
            }
        });
    }

    public Single<PurchaseItem> getForItem(long itemId) {
        final String _sql = "SELECT * FROM purchase_items WHERE item_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        return RxRoom.createSingle(new Callable<PurchaseItem>() {
            public PurchaseItem call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfPurchaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_id");
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
                    final PurchaseItem _result;
                    // Only the first matching row is read; any further rows for the same item id
                    // are ignored.
                    if(_cursor.moveToFirst()) {
                        final long _tmpPurchaseId;
                        _tmpPurchaseId = _cursor.getLong(_cursorIndexOfPurchaseId);
                        final long _tmpItemId;
                        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                        final String _tmpItemType;
                        _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
                        _result = new PurchaseItem(_tmpPurchaseId,_tmpItemId,_tmpItemType);
                    } else {
                        _result = null;
                    }
                    if(_result == null) {
                        // No row makes the Single signal EmptyResultSetException as an error
                        // rather than emit null.
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    public static List<Class<?>> getRequiredConverters() {
        // The DAO needs no type converters; every column maps directly to a long or a String.
        return java.util.Collections.emptyList();
    }
}
