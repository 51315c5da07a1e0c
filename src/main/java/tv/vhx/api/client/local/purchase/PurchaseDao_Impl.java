/*
 * Stores Purchase rows in the purchases table and reads them back through Room and RxJava. Each
 * Purchase's thumbnail, package links and four additional-image thumbnails are flattened into 41
 * columns. Writes go through an insertion adapter, a deletion adapter, an update adapter and three
 * shared statements, each run in its own transaction. Reads are wrapped in Callables and run only
 * when the returned Single, Flowable or paging DataSource is subscribed or loaded. Every read
 * rebuilds the nested objects and turns a group of all-NULL columns back into a null sub-object,
 * so the bind order on the write side and the column names read back must stay in step. getInfo
 * also gathers related rows from the videos table through a batched IN query and returns them with
 * the purchase as a PurchaseInfo.
 */
package tv.vhx.api.client.local.purchase;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.paging.DataSource;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.purchase.PackageLinks;
import tv.vhx.api.models.purchase.Purchase;
import tv.vhx.api.models.purchase.PurchaseInfo;
import tv.vhx.api.models.video.DrmInfo;
import tv.vhx.api.models.video.Duration;
import tv.vhx.api.models.video.Metadata;
import tv.vhx.api.models.video.Video;
import tv.vhx.api.models.video.VideoLinks;
import tv.vhx.api.models.video.Widevine;
import tv.vhx.api.models.video.WidevineLinks;

/**
 * Implements PurchaseDao on a single RoomDatabase. The constructor builds every adapter and shared
 * statement once, and every later call on this instance reuses them. The two type converters are
 * plain fields, so the binding and reading code in this class, and nothing supplied from outside,
 * decides how dates and links are stored.
 */
@SuppressWarnings("unchecked")
public final class PurchaseDao_Impl implements PurchaseDao {
  /**
   * Database that every adapter, shared statement and query here runs against. The write methods
   * open, mark and end transactions directly on it. The read Callables pass it to DBUtil.query,
   * and the Flowable and paging sources use it to watch the purchases table for changes.
   */
  private final RoomDatabase __db;

  /**
   * Statement and binder behind both save overloads. OR ABORT means a row whose id already exists
   * makes the insert fail with a constraint error instead of replacing the stored row. The failure
   * propagates out of save, and save's finally block then ends the transaction without committing.
   */
  private final EntityInsertionAdapter<Purchase> __insertionAdapterOfPurchase;

  /**
   * Used only by delete(Purchase). Its statement has a single placeholder for id, so every other
   * field of the passed Purchase is ignored, and a Purchase holding stale data still removes the
   * stored row with the same id.
   */
  private final EntityDeletionOrUpdateAdapter<Purchase> __deletionAdapterOfPurchase;

  /**
   * Used by both update overloads. It rewrites all 41 columns of the row whose id matches and
   * binds the id twice: once as a new value in the SET list and once as the WHERE key.
   */
  private final EntityDeletionOrUpdateAdapter<Purchase> __updateAdapterOfPurchase;

  /**
   * Shared compiled statement for updateExpirationDate. Each call acquires it, binds the date and
   * the id, executes it and releases it in a finally block, so the statement can be reused by the
   * next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateExpirationDate;

  /**
   * Statement for delete(long), which removes a row by key alone. Unlike the deletion adapter, it
   * needs no Purchase object, only the id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Statement with no arguments used by deleteAll. It empties the whole table in one execution
   * instead of deleting row by row.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Wires each adapter and shared statement to the given database. createQuery on each one
   * supplies its SQL text when Room first needs the compiled statement, so constructing this
   * object runs no query. The converter fields they use are initialised earlier in construction,
   * because Java field initialisers run before the constructor body.
   */
  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter. Its 41 placeholders are filled by position, so bind must assign slots 1 to
    // 41 in exactly the order of the column list returned by createQuery. Reordering columns in
    // one place but not the other would write values into the wrong columns without any error.
    this.__insertionAdapterOfPurchase = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the slot numbers used in bind. id is slot 1, name and
        // description are 2 and 3, and the five dates are 4 to 8. expiresInDays, purchaseType and
        // videosCount are 9 to 11. The main thumbnail is 12 to 16 and the package links are 17 to
        // 21. The four additional thumbnails take 22 to 41, five slots each.
        return "INSERT OR ABORT INTO `purchases` (`id`,`name`,`description`,`createdAt`,`updatedAt`,`purchasedAt`,`expiresAt`,`lastApiSync`,`expiresInDays`,`purchaseType`,`videosCount`,`small`,`medium`,`large`,`source`,`blurred`,`self`,`site`,`homePage`,`videos`,`customers`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // id comes from a getter whose result bindLong takes directly, with no null check.
        // expiresInDays in slot 9 and videosCount in slot 11 are bound the same way. The read
        // paths in turn read all three columns without testing for NULL.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        // The date fields use the DateTypeConverter field to become nullable Longs. A null from
        // the converter is stored as NULL. For expiresAt and lastApiSync, NULL matters later,
        // because getExpiredPurchases treats those NULLs specially.
        final Long _tmp;
        _tmp = __dateTypeConverter.toLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __dateTypeConverter.toLong(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // purchasedAt goes into slot 6 with the same conversion. The reads turn it back with
        // toDate after first testing the column for NULL.
        final Long _tmp_2;
        _tmp_2 = __dateTypeConverter.toLong(value.getPurchasedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        // expiresAt goes into slot 7. When it is stored as NULL, getExpiredPurchases stops
        // comparing against it and uses lastApiSync plus expiresInDays instead.
        final Long _tmp_3;
        _tmp_3 = __dateTypeConverter.toLong(value.getExpiresAt());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        // lastApiSync goes into slot 8. It is the starting point that getExpiredPurchases measures
        // expiresInDays from whenever expiresAt is NULL.
        final Long _tmp_4;
        _tmp_4 = __dateTypeConverter.toLong(value.getLastApiSync());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_4);
        }
        // getExpiredPurchases multiplies this column by 86400000, so it is read as a number of
        // days. For example, 7 becomes a window of 604,800,000 ms after lastApiSync.
        stmt.bindLong(9, value.getExpiresInDays());
        if (value.getPurchaseType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPurchaseType());
        }
        stmt.bindLong(11, value.getVideosCount());
        // Both a null thumbnail and a thumbnail whose five fields are all null end up as five NULL
        // columns. Every read path rebuilds a Thumbnail only when at least one of those columns is
        // non-NULL. A Thumbnail whose fields are all null therefore comes back as a null
        // Thumbnail.
        final Thumbnail _tmpThumbnail = value.getThumbnail();
        if (_tmpThumbnail != null) {
          // Each of the five sizes is tested separately. A thumbnail with only a large URL stores
          // NULL, NULL, text, NULL, NULL in slots 12 to 16.
          if (_tmpThumbnail.getSmall() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpThumbnail.getSmall());
          }
          if (_tmpThumbnail.getMedium() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpThumbnail.getMedium());
          }
          if (_tmpThumbnail.getLarge() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpThumbnail.getLarge());
          }
          if (_tmpThumbnail.getSource() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpThumbnail.getSource());
          }
          if (_tmpThumbnail.getBlurred() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpThumbnail.getBlurred());
          }
        }  else {
          // With no thumbnail, slots 12 to 16 are still bound explicitly. The statement is filled
          // by position and every placeholder needs a value for this row.
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
        // Each Link passes through LinkTypeConverter.toString before it is bound. The converter
        // decides the stored text, and a null result from it becomes NULL in the column.
        final PackageLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp_5;
          // self goes into slot 17 and site into slot 18. The reads pass the stored text back
          // through toLink in the same column order.
          _tmp_5 = __linkTypeConverter.toString(_tmpLinks.getSelf());
          if (_tmp_5 == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmp_5);
          }
          final String _tmp_6;
          _tmp_6 = __linkTypeConverter.toString(_tmpLinks.getSite());
          if (_tmp_6 == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmp_6);
          }
          final String _tmp_7;
          // homePage, videos and customers fill slots 19 to 21. Reads rebuild PackageLinks in the
          // order self, site, homePage, videos, customers, which matches these slots.
          _tmp_7 = __linkTypeConverter.toString(_tmpLinks.getHomePage());
          if (_tmp_7 == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmp_7);
          }
          final String _tmp_8;
          _tmp_8 = __linkTypeConverter.toString(_tmpLinks.getVideos());
          if (_tmp_8 == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmp_8);
          }
          final String _tmp_9;
          _tmp_9 = __linkTypeConverter.toString(_tmpLinks.getCustomers());
          if (_tmp_9 == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmp_9);
          }
        }  else {
          // With no links object, slots 17 to 21 become NULL. On reading, five NULL link columns
          // give a null PackageLinks.
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
        // AdditionalImages spans slots 22 to 41 as four five-slot groups in the order 1by1, 2by3,
        // 16by6, 16by14. Each group is cleared on its own when its thumbnail is missing, so one
        // absent group does not disturb the others.
        final AdditionalImages _tmpAdditionalImages = value.getAdditionalImages();
        if (_tmpAdditionalImages != null) {
          // The 1by1 group takes slots 22 to 26, in the order small, medium, large, source,
          // blurred, matching the main thumbnail's layout.
          final Thumbnail _tmpThumbnail_1 = _tmpAdditionalImages.getAspectRatio1by1();
          if (_tmpThumbnail_1 != null) {
            if (_tmpThumbnail_1.getSmall() == null) {
              stmt.bindNull(22);
            } else {
              stmt.bindString(22, _tmpThumbnail_1.getSmall());
            }
            if (_tmpThumbnail_1.getMedium() == null) {
              stmt.bindNull(23);
            } else {
              stmt.bindString(23, _tmpThumbnail_1.getMedium());
            }
            if (_tmpThumbnail_1.getLarge() == null) {
              stmt.bindNull(24);
            } else {
              stmt.bindString(24, _tmpThumbnail_1.getLarge());
            }
            if (_tmpThumbnail_1.getSource() == null) {
              stmt.bindNull(25);
            } else {
              stmt.bindString(25, _tmpThumbnail_1.getSource());
            }
            if (_tmpThumbnail_1.getBlurred() == null) {
              stmt.bindNull(26);
            } else {
              stmt.bindString(26, _tmpThumbnail_1.getBlurred());
            }
          }  else {
            stmt.bindNull(22);
            stmt.bindNull(23);
            stmt.bindNull(24);
            stmt.bindNull(25);
            stmt.bindNull(26);
          }
          // The 2by3 group takes slots 27 to 31. Its position in the column list places it right
          // after the 1by1 group.
          final Thumbnail _tmpThumbnail_2 = _tmpAdditionalImages.getAspectRatio2by3();
          if (_tmpThumbnail_2 != null) {
            if (_tmpThumbnail_2.getSmall() == null) {
              stmt.bindNull(27);
            } else {
              stmt.bindString(27, _tmpThumbnail_2.getSmall());
            }
            if (_tmpThumbnail_2.getMedium() == null) {
              stmt.bindNull(28);
            } else {
              stmt.bindString(28, _tmpThumbnail_2.getMedium());
            }
            if (_tmpThumbnail_2.getLarge() == null) {
              stmt.bindNull(29);
            } else {
              stmt.bindString(29, _tmpThumbnail_2.getLarge());
            }
            if (_tmpThumbnail_2.getSource() == null) {
              stmt.bindNull(30);
            } else {
              stmt.bindString(30, _tmpThumbnail_2.getSource());
            }
            if (_tmpThumbnail_2.getBlurred() == null) {
              stmt.bindNull(31);
            } else {
              stmt.bindString(31, _tmpThumbnail_2.getBlurred());
            }
          }  else {
            stmt.bindNull(27);
            stmt.bindNull(28);
            stmt.bindNull(29);
            stmt.bindNull(30);
            stmt.bindNull(31);
          }
          // The 16by6 group takes slots 32 to 36.
          final Thumbnail _tmpThumbnail_3 = _tmpAdditionalImages.getAspectRatio16by6();
          if (_tmpThumbnail_3 != null) {
            if (_tmpThumbnail_3.getSmall() == null) {
              stmt.bindNull(32);
            } else {
              stmt.bindString(32, _tmpThumbnail_3.getSmall());
            }
            if (_tmpThumbnail_3.getMedium() == null) {
              stmt.bindNull(33);
            } else {
              stmt.bindString(33, _tmpThumbnail_3.getMedium());
            }
            if (_tmpThumbnail_3.getLarge() == null) {
              stmt.bindNull(34);
            } else {
              stmt.bindString(34, _tmpThumbnail_3.getLarge());
            }
            if (_tmpThumbnail_3.getSource() == null) {
              stmt.bindNull(35);
            } else {
              stmt.bindString(35, _tmpThumbnail_3.getSource());
            }
            if (_tmpThumbnail_3.getBlurred() == null) {
              stmt.bindNull(36);
            } else {
              stmt.bindString(36, _tmpThumbnail_3.getBlurred());
            }
          }  else {
            stmt.bindNull(32);
            stmt.bindNull(33);
            stmt.bindNull(34);
            stmt.bindNull(35);
            stmt.bindNull(36);
          }
          // The 16by14 group takes slots 37 to 41, the last slots of the insert statement.
          final Thumbnail _tmpThumbnail_4 = _tmpAdditionalImages.getAspectRatio16by14();
          if (_tmpThumbnail_4 != null) {
            if (_tmpThumbnail_4.getSmall() == null) {
              stmt.bindNull(37);
            } else {
              stmt.bindString(37, _tmpThumbnail_4.getSmall());
            }
            if (_tmpThumbnail_4.getMedium() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpThumbnail_4.getMedium());
            }
            if (_tmpThumbnail_4.getLarge() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpThumbnail_4.getLarge());
            }
            if (_tmpThumbnail_4.getSource() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpThumbnail_4.getSource());
            }
            if (_tmpThumbnail_4.getBlurred() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpThumbnail_4.getBlurred());
            }
          }  else {
            stmt.bindNull(37);
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
          }
        }  else {
          // With no AdditionalImages, the whole 20-slot range is cleared. On reading, a row with
          // all 20 columns NULL gives a null AdditionalImages. An AdditionalImages whose four
          // thumbnails are all null is stored the same way and also comes back as null.
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
        }
      }
    };
    // Deletion adapter. It matches rows by id alone, so a Purchase whose other fields differ from
    // the stored row still removes that row. A Purchase whose id is not stored deletes nothing and
    // raises no error.
    this.__deletionAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `purchases` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // Its statement has only slot 1, so nothing else of the Purchase is read here.
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter. Its bind fills the 41 SET slots exactly as the insert adapter does, then
    // fills slot 42 for the WHERE id. Any change to the column layout must be made in both binders
    // and both column lists.
    this.__updateAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw. A Purchase whose id has no stored row matches
        // nothing, and handle then reports 0 for it instead of raising an error.
        return "UPDATE OR ABORT `purchases` SET `id` = ?,`name` = ?,`description` = ?,`createdAt` = ?,`updatedAt` = ?,`purchasedAt` = ?,`expiresAt` = ?,`lastApiSync` = ?,`expiresInDays` = ?,`purchaseType` = ?,`videosCount` = ?,`small` = ?,`medium` = ?,`large` = ?,`source` = ?,`blurred` = ?,`self` = ?,`site` = ?,`homePage` = ?,`videos` = ?,`customers` = ?,`additional_aspect_ratio_1_1_small` = ?,`additional_aspect_ratio_1_1_medium` = ?,`additional_aspect_ratio_1_1_large` = ?,`additional_aspect_ratio_1_1_source` = ?,`additional_aspect_ratio_1_1_blurred` = ?,`additional_aspect_ratio_2_3_small` = ?,`additional_aspect_ratio_2_3_medium` = ?,`additional_aspect_ratio_2_3_large` = ?,`additional_aspect_ratio_2_3_source` = ?,`additional_aspect_ratio_2_3_blurred` = ?,`additional_aspect_ratio_16_6_small` = ?,`additional_aspect_ratio_16_6_medium` = ?,`additional_aspect_ratio_16_6_large` = ?,`additional_aspect_ratio_16_6_source` = ?,`additional_aspect_ratio_16_6_blurred` = ?,`additional_aspect_ratio_16_14_small` = ?,`additional_aspect_ratio_16_14_medium` = ?,`additional_aspect_ratio_16_14_large` = ?,`additional_aspect_ratio_16_14_source` = ?,`additional_aspect_ratio_16_14_blurred` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // Slot 1 rewrites id with the object's own id, so the key does not change. The row to
        // update is chosen by slot 42, bound at the end of this method.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        // Same conversion and NULL rule as the insert adapter. The two bind bodies must agree for
        // slots 1 to 41, or an update would store values in different columns than an insert.
        final Long _tmp;
        _tmp = __dateTypeConverter.toLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __dateTypeConverter.toLong(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = __dateTypeConverter.toLong(value.getPurchasedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = __dateTypeConverter.toLong(value.getExpiresAt());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = __dateTypeConverter.toLong(value.getLastApiSync());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_4);
        }
        stmt.bindLong(9, value.getExpiresInDays());
        if (value.getPurchaseType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPurchaseType());
        }
        stmt.bindLong(11, value.getVideosCount());
        // Thumbnail slots 12 to 16 follow the insert rule. Updating with a null thumbnail
        // therefore overwrites a stored thumbnail with five NULLs, and later reads return null for
        // it.
        final Thumbnail _tmpThumbnail = value.getThumbnail();
        if (_tmpThumbnail != null) {
          if (_tmpThumbnail.getSmall() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpThumbnail.getSmall());
          }
          if (_tmpThumbnail.getMedium() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpThumbnail.getMedium());
          }
          if (_tmpThumbnail.getLarge() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpThumbnail.getLarge());
          }
          if (_tmpThumbnail.getSource() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpThumbnail.getSource());
          }
          if (_tmpThumbnail.getBlurred() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpThumbnail.getBlurred());
          }
        }  else {
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
        // Link slots 17 to 21. A null links object clears all five stored links on update.
        final PackageLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp_5;
          _tmp_5 = __linkTypeConverter.toString(_tmpLinks.getSelf());
          if (_tmp_5 == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmp_5);
          }
          final String _tmp_6;
          _tmp_6 = __linkTypeConverter.toString(_tmpLinks.getSite());
          if (_tmp_6 == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmp_6);
          }
          final String _tmp_7;
          _tmp_7 = __linkTypeConverter.toString(_tmpLinks.getHomePage());
          if (_tmp_7 == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmp_7);
          }
          final String _tmp_8;
          _tmp_8 = __linkTypeConverter.toString(_tmpLinks.getVideos());
          if (_tmp_8 == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmp_8);
          }
          final String _tmp_9;
          _tmp_9 = __linkTypeConverter.toString(_tmpLinks.getCustomers());
          if (_tmp_9 == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmp_9);
          }
        }  else {
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
        // Additional images again fill slots 22 to 41 in four groups. Keeping this order aligned
        // with the SET list is what keeps each image URL in its own column.
        final AdditionalImages _tmpAdditionalImages = value.getAdditionalImages();
        if (_tmpAdditionalImages != null) {
          final Thumbnail _tmpThumbnail_1 = _tmpAdditionalImages.getAspectRatio1by1();
          if (_tmpThumbnail_1 != null) {
            if (_tmpThumbnail_1.getSmall() == null) {
              stmt.bindNull(22);
            } else {
              stmt.bindString(22, _tmpThumbnail_1.getSmall());
            }
            if (_tmpThumbnail_1.getMedium() == null) {
              stmt.bindNull(23);
            } else {
              stmt.bindString(23, _tmpThumbnail_1.getMedium());
            }
            if (_tmpThumbnail_1.getLarge() == null) {
              stmt.bindNull(24);
            } else {
              stmt.bindString(24, _tmpThumbnail_1.getLarge());
            }
            if (_tmpThumbnail_1.getSource() == null) {
              stmt.bindNull(25);
            } else {
              stmt.bindString(25, _tmpThumbnail_1.getSource());
            }
            if (_tmpThumbnail_1.getBlurred() == null) {
              stmt.bindNull(26);
            } else {
              stmt.bindString(26, _tmpThumbnail_1.getBlurred());
            }
          }  else {
            stmt.bindNull(22);
            stmt.bindNull(23);
            stmt.bindNull(24);
            stmt.bindNull(25);
            stmt.bindNull(26);
          }
          final Thumbnail _tmpThumbnail_2 = _tmpAdditionalImages.getAspectRatio2by3();
          if (_tmpThumbnail_2 != null) {
            if (_tmpThumbnail_2.getSmall() == null) {
              stmt.bindNull(27);
            } else {
              stmt.bindString(27, _tmpThumbnail_2.getSmall());
            }
            if (_tmpThumbnail_2.getMedium() == null) {
              stmt.bindNull(28);
            } else {
              stmt.bindString(28, _tmpThumbnail_2.getMedium());
            }
            if (_tmpThumbnail_2.getLarge() == null) {
              stmt.bindNull(29);
            } else {
              stmt.bindString(29, _tmpThumbnail_2.getLarge());
            }
            if (_tmpThumbnail_2.getSource() == null) {
              stmt.bindNull(30);
            } else {
              stmt.bindString(30, _tmpThumbnail_2.getSource());
            }
            if (_tmpThumbnail_2.getBlurred() == null) {
              stmt.bindNull(31);
            } else {
              stmt.bindString(31, _tmpThumbnail_2.getBlurred());
            }
          }  else {
            stmt.bindNull(27);
            stmt.bindNull(28);
            stmt.bindNull(29);
            stmt.bindNull(30);
            stmt.bindNull(31);
          }
          final Thumbnail _tmpThumbnail_3 = _tmpAdditionalImages.getAspectRatio16by6();
          if (_tmpThumbnail_3 != null) {
            if (_tmpThumbnail_3.getSmall() == null) {
              stmt.bindNull(32);
            } else {
              stmt.bindString(32, _tmpThumbnail_3.getSmall());
            }
            if (_tmpThumbnail_3.getMedium() == null) {
              stmt.bindNull(33);
            } else {
              stmt.bindString(33, _tmpThumbnail_3.getMedium());
            }
            if (_tmpThumbnail_3.getLarge() == null) {
              stmt.bindNull(34);
            } else {
              stmt.bindString(34, _tmpThumbnail_3.getLarge());
            }
            if (_tmpThumbnail_3.getSource() == null) {
              stmt.bindNull(35);
            } else {
              stmt.bindString(35, _tmpThumbnail_3.getSource());
            }
            if (_tmpThumbnail_3.getBlurred() == null) {
              stmt.bindNull(36);
            } else {
              stmt.bindString(36, _tmpThumbnail_3.getBlurred());
            }
          }  else {
            stmt.bindNull(32);
            stmt.bindNull(33);
            stmt.bindNull(34);
            stmt.bindNull(35);
            stmt.bindNull(36);
          }
          final Thumbnail _tmpThumbnail_4 = _tmpAdditionalImages.getAspectRatio16by14();
          if (_tmpThumbnail_4 != null) {
            if (_tmpThumbnail_4.getSmall() == null) {
              stmt.bindNull(37);
            } else {
              stmt.bindString(37, _tmpThumbnail_4.getSmall());
            }
            if (_tmpThumbnail_4.getMedium() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpThumbnail_4.getMedium());
            }
            if (_tmpThumbnail_4.getLarge() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpThumbnail_4.getLarge());
            }
            if (_tmpThumbnail_4.getSource() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpThumbnail_4.getSource());
            }
            if (_tmpThumbnail_4.getBlurred() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpThumbnail_4.getBlurred());
            }
          }  else {
            stmt.bindNull(37);
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
          }
        }  else {
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
        }
        // Slot 42 is the WHERE key. Both slot 1 and slot 42 come from value.getId(), so updating a
        // Purchase with id 7 rewrites row 7 in place and leaves its id as 7.
        stmt.bindLong(42, value.getId());
      }
    };
    // Changes only the expiresAt column and leaves every other column of the row as it was.
    // Argument 1 is the converted date and argument 2 is the id.
    this.__preparedStmtOfUpdateExpirationDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purchases SET expiresAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Removes one row by id. delete(long) uses it when only the key is at hand.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchases WHERE id = ?";
        return _query;
      }
    };
    // Removes every row of the table. deleteAll runs it in its own transaction.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchases";
        return _query;
      }
    };
  }

  /**
   * Shared by every binder and read in this class to move Date values to and from the Long stored
   * in the date columns. It is a field initialiser, so it is set before the constructor body runs
   * and before any binder can be called.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  /**
   * Turns Link values into the text stored in link columns and back. Every purchase link column
   * and the six video link columns go through it. The Widevine href column is the exception: the
   * relation fetch wraps it directly with new Link.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Inserts one Purchase in its own transaction and returns the row id SQLite reports for the
   * insert. If a row with the same id exists, the insert throws, and the finally block ends the
   * transaction without marking it successful, so nothing is committed.
   */
  @Override
  public long save(final Purchase purchase) {
    // Room's check that this blocking method is not used from inside a suspending transaction.
    // Every write method here calls it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPurchase.insertAndReturnId(purchase);
      // Marked successful only after the insert returns. Any exception skips this line, and
      // endTransaction then rolls back instead of committing.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts all given purchases in one transaction and returns their row ids in argument order. If
   * any insert fails, the whole call is rolled back, including rows inserted earlier in the same
   * call. An empty array inserts nothing and returns an empty array.
   */
  @Override
  public long[] save(final Purchase... purchases) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfPurchase.insertAndReturnIdsArray(purchases);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the stored row whose id equals purchase.getId() in its own transaction. The count of
   * deleted rows returned by handle is discarded, so a missing row and a deleted row look the same
   * to the caller.
   */
  @Override
  public void delete(final Purchase purchase) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPurchase.handle(purchase);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates the row with the purchase's id and returns how many rows changed: 1 when the id exists
   * and 0 when it does not.
   */
  @Override
  public int update(final Purchase purchase) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The running total starts at zero so the result of handle becomes the return value. The
      // array overload uses the same pattern with handleMultiple.
      int _total = 0;
      _total += __updateAdapterOfPurchase.handle(purchase);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates every given purchase in one transaction. handleMultiple adds up the per-row counts, so
   * three purchases of which two exist return 2. An exception during any row rolls back all of
   * them.
   */
  @Override
  public int update(final Purchase... purchases) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfPurchase.handleMultiple(purchases);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Changes only expiresAt for one id. A null expirationDate stores NULL, which moves that
   * purchase onto the lastApiSync rule in getExpiredPurchases. An id with no stored row changes
   * nothing and raises no error.
   */
  @Override
  public void updateExpirationDate(final long purchaseId, final Date expirationDate) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding, so this call owns the shared statement from here until the release
    // in the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateExpirationDate.acquire();
    int _argIndex = 1;
    final Long _tmp;
    // The converter output decides the binding. A null Long binds NULL and any other value binds
    // as an integer in placeholder 1.
    _tmp = __dateTypeConverter.toLong(expirationDate);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    // Placeholder 2 is the id in the WHERE clause. The numbering matches the order of placeholders
    // in this statement's SQL.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, purchaseId);
    __db.beginTransaction();
    try {
      // The number of rows changed is returned by executeUpdateDelete but ignored here, so the
      // caller cannot tell whether the id existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, whether it succeeded or failed, so
      // the shared statement is always handed back.
      __preparedStmtOfUpdateExpirationDate.release(_stmt);
    }
  }

  /**
   * Deletes the row with this id, if there is one, in its own transaction. Unlike
   * delete(Purchase), it needs only the key.
   */
  @Override
  public void delete(final long purchaseId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction begins. Binding touches only the statement, not the
    // database.
    _stmt.bindLong(_argIndex, purchaseId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Removes every purchase row in one transaction. After the commit, Room's invalidation tracking
   * sees the purchases table change, which re-runs getAllAsFlowable subscribers and invalidates
   * paging sources built from getPurchasesDataSource.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns a Single that loads the purchase with this id each time it is subscribed. It emits the
   * rebuilt Purchase, or fails with EmptyResultSetException when no row has that id.
   */
  @Override
  public Single<Purchase> get(final long purchaseId) {
    final String _sql = "SELECT * FROM purchases WHERE id = ?";
    // The query and its bound id are prepared when get is called and reused by every subscription
    // to the returned Single. The Callable below only executes it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, purchaseId);
    return RxRoom.createSingle(new Callable<Purchase>() {
      @Override
      public Purchase call() throws Exception {
        // Runs without an explicit transaction and without the cursor-copy option. The finally
        // block below closes the cursor whatever happens during mapping.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up by name once per run. A missing column throws at this
          // point instead of silently reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastApiSync");
          final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresInDays");
          final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseType");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
          final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(_cursor, "homePage");
          final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
          final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(_cursor, "customers");
          final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          // Holds either the rebuilt Purchase or null. The null case is turned into an error after
          // the if/else.
          final Purchase _result;
          // Only the first row is mapped. The delete and update adapters treat id as the row key,
          // so this query is expected to match at most one row.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final Date _tmpCreatedAt;
            final Long _tmp;
            // Each date column is read as a nullable Long, so a NULL reaches
            // DateTypeConverter.toDate as null instead of being read as 0 by getLong.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
            final Date _tmpUpdatedAt;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
            final Date _tmpPurchasedAt;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfPurchasedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfPurchasedAt);
            }
            _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
            final Date _tmpExpiresAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpiresAt);
            }
            _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
            final Date _tmpLastApiSync;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastApiSync)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastApiSync);
            }
            _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
            final long _tmpExpiresInDays;
            // expiresInDays and videosCount are read without a NULL test. The binders always store
            // them from the Purchase getters.
            _tmpExpiresInDays = _cursor.getLong(_cursorIndexOfExpiresInDays);
            final String _tmpPurchaseType;
            _tmpPurchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            final Thumbnail _tmpThumbnail;
            // The thumbnail is rebuilt only if at least one of its five columns is non-NULL. Only
            // medium set gives a Thumbnail with four null fields and one URL. All five NULL gives
            // a null thumbnail.
            if (!(_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            }  else  {
              _tmpThumbnail = null;
            }
            final PackageLinks _tmpLinks;
            // Same any-column test for the five link columns. Once any one of them is set, every
            // column, NULL or not, is passed to LinkTypeConverter.toLink, which then decides the
            // Link for each.
            if (!(_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers))) {
              final Link _tmpSelf;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
              final Link _tmpSite;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_6);
              final Link _tmpHomePage;
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfHomePage);
              _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
              final Link _tmpVideos;
              final String _tmp_8;
              _tmp_8 = _cursor.getString(_cursorIndexOfVideos);
              _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
              final Link _tmpCustomers;
              final String _tmp_9;
              _tmp_9 = _cursor.getString(_cursorIndexOfCustomers);
              _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
              _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
            }  else  {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // The outer test covers all 20 additional-image columns, so AdditionalImages is null
            // only when every group is empty. The inner tests then decide each of the four
            // thumbnails on its own.
            if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
              final Thumbnail _tmpAspectRatio1by1;
              // The 1by1 group comes first. A row with only the 2by3 group filled gives an
              // AdditionalImages whose 1by1 thumbnail is null and whose 2by3 thumbnail is set.
              if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1))) {
                final String _tmpSmall_1;
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
                final String _tmpMedium_1;
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
                final String _tmpLarge_1;
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
                final String _tmpSource_1;
                _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
                final String _tmpBlurred_1;
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
              }  else  {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              // The 2by3 group is tested on its own five columns, independent of the other three
              // groups.
              if (!(_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }  else  {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              // The 16by6 group, read from its own five columns.
              if (!(_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }  else  {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              // The 16by14 group, the last of the four.
              if (!(_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }  else  {
                _tmpAspectRatio16by14 = null;
              }
              // Arguments follow the order 1by1, 2by3, 16by6, 16by14, the same order as the slot
              // groups used when binding.
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }  else  {
              _tmpAdditionalImages = null;
            }
            // The constructor's argument order differs from the column order: the thumbnail comes
            // fourth, right after description. This call must follow the Purchase constructor, not
            // the SELECT list.
            _result = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
          } else {
            _result = null;
          }
          // Turns the no-row case into an error, so the Single fails instead of emitting null,
          // which RxJava does not allow as a value.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup, the mapping or the
          // empty-result check throws.
          _cursor.close();
        }
      }

      // Returns the query to Room's pool when the Callable is garbage collected. Any number of
      // subscriptions may run this Callable, so there is no single earlier point after which the
      // query is known to be unused.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Loads every purchase each time the Single is subscribed. An empty table gives an empty list,
   * not an error, which differs from get.
   */
  @Override
  public Single<List<Purchase>> getAll() {
    final String _sql = "SELECT * FROM purchases";
    // The query has no bind arguments, and the same query object serves every subscription of the
    // returned Single.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        // Each subscription opens its own cursor on the shared query. The list built from it
        // reflects the table at the moment the Callable runs, not when getAll was called.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastApiSync");
          final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresInDays");
          final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseType");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
          final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(_cursor, "homePage");
          final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
          final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(_cursor, "customers");
          final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          // Sized from the cursor's row count, so the list does not have to grow while rows are
          // added.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once. There is
          // no ORDER BY, so the list order is whatever order SQLite returns.
          while(_cursor.moveToNext()) {
            final Purchase _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final Date _tmpCreatedAt;
            final Long _tmp;
            // The same nullable-Long read for dates as in get, repeated for each row.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
            final Date _tmpUpdatedAt;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
            final Date _tmpPurchasedAt;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfPurchasedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfPurchasedAt);
            }
            _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
            final Date _tmpExpiresAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpiresAt);
            }
            _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
            final Date _tmpLastApiSync;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastApiSync)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastApiSync);
            }
            _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
            final long _tmpExpiresInDays;
            _tmpExpiresInDays = _cursor.getLong(_cursorIndexOfExpiresInDays);
            final String _tmpPurchaseType;
            _tmpPurchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            final Thumbnail _tmpThumbnail;
            // Same per-row thumbnail rule as in get: any non-NULL column among the five builds a
            // Thumbnail.
            if (!(_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            }  else  {
              _tmpThumbnail = null;
            }
            final PackageLinks _tmpLinks;
            // Links are rebuilt under the same any-column rule and passed through toLink column by
            // column.
            if (!(_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers))) {
              final Link _tmpSelf;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
              final Link _tmpSite;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_6);
              final Link _tmpHomePage;
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfHomePage);
              _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
              final Link _tmpVideos;
              final String _tmp_8;
              _tmp_8 = _cursor.getString(_cursorIndexOfVideos);
              _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
              final Link _tmpCustomers;
              final String _tmp_9;
              _tmp_9 = _cursor.getString(_cursorIndexOfCustomers);
              _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
              _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
            }  else  {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // Same twenty-column test for AdditionalImages as in get, followed by one five-column
            // test per group.
            if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
              final Thumbnail _tmpAspectRatio1by1;
              if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1))) {
                final String _tmpSmall_1;
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
                final String _tmpMedium_1;
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
                final String _tmpLarge_1;
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
                final String _tmpSource_1;
                _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
                final String _tmpBlurred_1;
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
              }  else  {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              if (!(_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }  else  {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              if (!(_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }  else  {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              if (!(_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }  else  {
                _tmpAspectRatio16by14 = null;
              }
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }  else  {
              _tmpAdditionalImages = null;
            }
            // Built with the same argument order as in get. Thumbnail comes fourth and
            // AdditionalImages last.
            _item = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after the whole list is built, or after any exception during
          // mapping.
          _cursor.close();
        }
      }

      // Releases the shared query back to Room's pool once this Callable can no longer run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the full list when subscribed and again whenever Room sees the purchases table change,
   * re-running the Callable each time. Writes made through this class, such as save, update or
   * deleteAll, therefore produce a fresh emission after they commit.
   */
  @Override
  public Flowable<List<Purchase>> getAllAsFlowable() {
    final String _sql = "SELECT * FROM purchases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query is not wrapped in a transaction. The string array names the tables
    // whose changes trigger a re-run, here only purchases.
    return RxRoom.createFlowable(__db, false, new String[]{"purchases"}, new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        // Every re-run repeats the mapping from scratch, so each emission is a new list of new
        // Purchase objects instead of an edited earlier list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastApiSync");
          final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresInDays");
          final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseType");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
          final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(_cursor, "homePage");
          final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
          final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(_cursor, "customers");
          final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          // Sized for the current run's row count, which may differ between emissions as rows are
          // saved or deleted.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          // Rows are mapped one by one, with the same rules as getAll.
          while(_cursor.moveToNext()) {
            final Purchase _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final Date _tmpCreatedAt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
            final Date _tmpUpdatedAt;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
            final Date _tmpPurchasedAt;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfPurchasedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfPurchasedAt);
            }
            _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
            final Date _tmpExpiresAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpiresAt);
            }
            _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
            final Date _tmpLastApiSync;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastApiSync)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastApiSync);
            }
            _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
            final long _tmpExpiresInDays;
            _tmpExpiresInDays = _cursor.getLong(_cursorIndexOfExpiresInDays);
            final String _tmpPurchaseType;
            _tmpPurchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            final Thumbnail _tmpThumbnail;
            // Main thumbnail rule: any non-NULL column among small, medium, large, source and
            // blurred builds a Thumbnail.
            if (!(_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            }  else  {
              _tmpThumbnail = null;
            }
            final PackageLinks _tmpLinks;
            // Link rule: any non-NULL column among the five rebuilds PackageLinks.
            if (!(_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers))) {
              final Link _tmpSelf;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
              final Link _tmpSite;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_6);
              final Link _tmpHomePage;
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfHomePage);
              _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
              final Link _tmpVideos;
              final String _tmp_8;
              _tmp_8 = _cursor.getString(_cursorIndexOfVideos);
              _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
              final Link _tmpCustomers;
              final String _tmp_9;
              _tmp_9 = _cursor.getString(_cursorIndexOfCustomers);
              _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
              _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
            }  else  {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // The twenty-column test decides whether AdditionalImages exists. The four inner tests
            // decide each of its thumbnails.
            if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
              final Thumbnail _tmpAspectRatio1by1;
              if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1))) {
                final String _tmpSmall_1;
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
                final String _tmpMedium_1;
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
                final String _tmpLarge_1;
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
                final String _tmpSource_1;
                _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
                final String _tmpBlurred_1;
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
              }  else  {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              if (!(_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }  else  {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              if (!(_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }  else  {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              if (!(_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }  else  {
                _tmpAspectRatio16by14 = null;
              }
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }  else  {
              _tmpAdditionalImages = null;
            }
            // Same constructor order as in get, independent of the SELECT column order.
            _item = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed before the list is emitted, so no cursor stays open between emissions.
          _cursor.close();
        }
      }

      // Hands the query back to Room's pool once the Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a paging factory. Each DataSource it creates reads the purchases table in pages with
   * LIMIT and OFFSET. When the table changes, that DataSource is invalidated and the paging
   * library asks this factory for a new one.
   */
  @Override
  public DataSource.Factory<Integer, Purchase> getPurchasesDataSource() {
    final String _sql = "SELECT * FROM purchases";
    // Acquired once when the factory is built and shared by every DataSource the factory later
    // creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Purchase>() {
      // Called by the paging library for each new generation of data. The table name passed here
      // ties invalidation to writes on purchases, and false means the page queries are not wrapped
      // in a transaction.
      @Override
      public LimitOffsetDataSource<Purchase> create() {
        return new LimitOffsetDataSource<Purchase>(__db, _statement, false, "purchases") {
          // Maps one page's cursor into Purchases. LimitOffsetDataSource opens and owns that
          // cursor, so this method does not close it.
          @Override
          protected List<Purchase> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
            final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(cursor, "purchasedAt");
            final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAt");
            final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(cursor, "lastApiSync");
            final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(cursor, "expiresInDays");
            final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(cursor, "purchaseType");
            final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(cursor, "videosCount");
            final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(cursor, "small");
            final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(cursor, "medium");
            final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(cursor, "large");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
            final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(cursor, "blurred");
            final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(cursor, "self");
            final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(cursor, "site");
            final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(cursor, "homePage");
            final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(cursor, "videos");
            final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(cursor, "customers");
            final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_1_1_small");
            final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_1_1_medium");
            final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_1_1_large");
            final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_1_1_source");
            final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_1_1_blurred");
            final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_2_3_small");
            final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_2_3_medium");
            final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_2_3_large");
            final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_2_3_source");
            final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_2_3_blurred");
            final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_6_small");
            final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_6_medium");
            final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_6_large");
            final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_6_source");
            final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_6_blurred");
            final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_14_small");
            final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_14_medium");
            final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_14_large");
            final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_14_source");
            final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(cursor, "additional_aspect_ratio_16_14_blurred");
            // Capacity equals this page's row count, not the size of the whole table.
            final List<Purchase> _result = new ArrayList<Purchase>(cursor.getCount());
            // Walks only the rows of the current page, in the order the limited query returns
            // them.
            while(cursor.moveToNext()) {
              final Purchase _item;
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              _tmpName = cursor.getString(_cursorIndexOfName);
              final String _tmpDescription;
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
              final Date _tmpCreatedAt;
              final Long _tmp;
              // Dates use the same nullable read as the Single queries, so a NULL stays null.
              if (cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfCreatedAt);
              }
              _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
              final Date _tmpUpdatedAt;
              final Long _tmp_1;
              if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getLong(_cursorIndexOfUpdatedAt);
              }
              _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
              final Date _tmpPurchasedAt;
              final Long _tmp_2;
              if (cursor.isNull(_cursorIndexOfPurchasedAt)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getLong(_cursorIndexOfPurchasedAt);
              }
              _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
              final Date _tmpExpiresAt;
              final Long _tmp_3;
              if (cursor.isNull(_cursorIndexOfExpiresAt)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = cursor.getLong(_cursorIndexOfExpiresAt);
              }
              _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
              final Date _tmpLastApiSync;
              final Long _tmp_4;
              if (cursor.isNull(_cursorIndexOfLastApiSync)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = cursor.getLong(_cursorIndexOfLastApiSync);
              }
              _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
              final long _tmpExpiresInDays;
              _tmpExpiresInDays = cursor.getLong(_cursorIndexOfExpiresInDays);
              final String _tmpPurchaseType;
              _tmpPurchaseType = cursor.getString(_cursorIndexOfPurchaseType);
              final int _tmpVideosCount;
              _tmpVideosCount = cursor.getInt(_cursorIndexOfVideosCount);
              final Thumbnail _tmpThumbnail;
              // Same any-column thumbnail rule as the other reads, applied to the page cursor.
              if (!(cursor.isNull(_cursorIndexOfSmall) && cursor.isNull(_cursorIndexOfMedium) && cursor.isNull(_cursorIndexOfLarge) && cursor.isNull(_cursorIndexOfSource) && cursor.isNull(_cursorIndexOfBlurred))) {
                final String _tmpSmall;
                _tmpSmall = cursor.getString(_cursorIndexOfSmall);
                final String _tmpMedium;
                _tmpMedium = cursor.getString(_cursorIndexOfMedium);
                final String _tmpLarge;
                _tmpLarge = cursor.getString(_cursorIndexOfLarge);
                final String _tmpSource;
                _tmpSource = cursor.getString(_cursorIndexOfSource);
                final String _tmpBlurred;
                _tmpBlurred = cursor.getString(_cursorIndexOfBlurred);
                _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
              }  else  {
                _tmpThumbnail = null;
              }
              final PackageLinks _tmpLinks;
              // Links are rebuilt when any of the five link columns is non-NULL.
              if (!(cursor.isNull(_cursorIndexOfSelf) && cursor.isNull(_cursorIndexOfSite) && cursor.isNull(_cursorIndexOfHomePage) && cursor.isNull(_cursorIndexOfVideos) && cursor.isNull(_cursorIndexOfCustomers))) {
                final Link _tmpSelf;
                final String _tmp_5;
                _tmp_5 = cursor.getString(_cursorIndexOfSelf);
                _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
                final Link _tmpSite;
                final String _tmp_6;
                _tmp_6 = cursor.getString(_cursorIndexOfSite);
                _tmpSite = __linkTypeConverter.toLink(_tmp_6);
                final Link _tmpHomePage;
                final String _tmp_7;
                _tmp_7 = cursor.getString(_cursorIndexOfHomePage);
                _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
                final Link _tmpVideos;
                final String _tmp_8;
                _tmp_8 = cursor.getString(_cursorIndexOfVideos);
                _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
                final Link _tmpCustomers;
                final String _tmp_9;
                _tmp_9 = cursor.getString(_cursorIndexOfCustomers);
                _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
                _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
              }  else  {
                _tmpLinks = null;
              }
              final AdditionalImages _tmpAdditionalImages;
              // The twenty-column AdditionalImages test, then one test per group.
              if (!(cursor.isNull(_cursorIndexOfSmall_1) && cursor.isNull(_cursorIndexOfMedium_1) && cursor.isNull(_cursorIndexOfLarge_1) && cursor.isNull(_cursorIndexOfSource_1) && cursor.isNull(_cursorIndexOfBlurred_1) && cursor.isNull(_cursorIndexOfSmall_2) && cursor.isNull(_cursorIndexOfMedium_2) && cursor.isNull(_cursorIndexOfLarge_2) && cursor.isNull(_cursorIndexOfSource_2) && cursor.isNull(_cursorIndexOfBlurred_2) && cursor.isNull(_cursorIndexOfSmall_3) && cursor.isNull(_cursorIndexOfMedium_3) && cursor.isNull(_cursorIndexOfLarge_3) && cursor.isNull(_cursorIndexOfSource_3) && cursor.isNull(_cursorIndexOfBlurred_3) && cursor.isNull(_cursorIndexOfSmall_4) && cursor.isNull(_cursorIndexOfMedium_4) && cursor.isNull(_cursorIndexOfLarge_4) && cursor.isNull(_cursorIndexOfSource_4) && cursor.isNull(_cursorIndexOfBlurred_4))) {
                final Thumbnail _tmpAspectRatio1by1;
                if (!(cursor.isNull(_cursorIndexOfSmall_1) && cursor.isNull(_cursorIndexOfMedium_1) && cursor.isNull(_cursorIndexOfLarge_1) && cursor.isNull(_cursorIndexOfSource_1) && cursor.isNull(_cursorIndexOfBlurred_1))) {
                  final String _tmpSmall_1;
                  _tmpSmall_1 = cursor.getString(_cursorIndexOfSmall_1);
                  final String _tmpMedium_1;
                  _tmpMedium_1 = cursor.getString(_cursorIndexOfMedium_1);
                  final String _tmpLarge_1;
                  _tmpLarge_1 = cursor.getString(_cursorIndexOfLarge_1);
                  final String _tmpSource_1;
                  _tmpSource_1 = cursor.getString(_cursorIndexOfSource_1);
                  final String _tmpBlurred_1;
                  _tmpBlurred_1 = cursor.getString(_cursorIndexOfBlurred_1);
                  _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
                }  else  {
                  _tmpAspectRatio1by1 = null;
                }
                final Thumbnail _tmpAspectRatio2by3;
                if (!(cursor.isNull(_cursorIndexOfSmall_2) && cursor.isNull(_cursorIndexOfMedium_2) && cursor.isNull(_cursorIndexOfLarge_2) && cursor.isNull(_cursorIndexOfSource_2) && cursor.isNull(_cursorIndexOfBlurred_2))) {
                  final String _tmpSmall_2;
                  _tmpSmall_2 = cursor.getString(_cursorIndexOfSmall_2);
                  final String _tmpMedium_2;
                  _tmpMedium_2 = cursor.getString(_cursorIndexOfMedium_2);
                  final String _tmpLarge_2;
                  _tmpLarge_2 = cursor.getString(_cursorIndexOfLarge_2);
                  final String _tmpSource_2;
                  _tmpSource_2 = cursor.getString(_cursorIndexOfSource_2);
                  final String _tmpBlurred_2;
                  _tmpBlurred_2 = cursor.getString(_cursorIndexOfBlurred_2);
                  _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
                }  else  {
                  _tmpAspectRatio2by3 = null;
                }
                final Thumbnail _tmpAspectRatio16by6;
                if (!(cursor.isNull(_cursorIndexOfSmall_3) && cursor.isNull(_cursorIndexOfMedium_3) && cursor.isNull(_cursorIndexOfLarge_3) && cursor.isNull(_cursorIndexOfSource_3) && cursor.isNull(_cursorIndexOfBlurred_3))) {
                  final String _tmpSmall_3;
                  _tmpSmall_3 = cursor.getString(_cursorIndexOfSmall_3);
                  final String _tmpMedium_3;
                  _tmpMedium_3 = cursor.getString(_cursorIndexOfMedium_3);
                  final String _tmpLarge_3;
                  _tmpLarge_3 = cursor.getString(_cursorIndexOfLarge_3);
                  final String _tmpSource_3;
                  _tmpSource_3 = cursor.getString(_cursorIndexOfSource_3);
                  final String _tmpBlurred_3;
                  _tmpBlurred_3 = cursor.getString(_cursorIndexOfBlurred_3);
                  _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
                }  else  {
                  _tmpAspectRatio16by6 = null;
                }
                final Thumbnail _tmpAspectRatio16by14;
                if (!(cursor.isNull(_cursorIndexOfSmall_4) && cursor.isNull(_cursorIndexOfMedium_4) && cursor.isNull(_cursorIndexOfLarge_4) && cursor.isNull(_cursorIndexOfSource_4) && cursor.isNull(_cursorIndexOfBlurred_4))) {
                  final String _tmpSmall_4;
                  _tmpSmall_4 = cursor.getString(_cursorIndexOfSmall_4);
                  final String _tmpMedium_4;
                  _tmpMedium_4 = cursor.getString(_cursorIndexOfMedium_4);
                  final String _tmpLarge_4;
                  _tmpLarge_4 = cursor.getString(_cursorIndexOfLarge_4);
                  final String _tmpSource_4;
                  _tmpSource_4 = cursor.getString(_cursorIndexOfSource_4);
                  final String _tmpBlurred_4;
                  _tmpBlurred_4 = cursor.getString(_cursorIndexOfBlurred_4);
                  _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
                }  else  {
                  _tmpAspectRatio16by14 = null;
                }
                _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
              }  else  {
                _tmpAdditionalImages = null;
              }
              // Same argument order as the other reads. Changing the Purchase constructor means
              // changing every one of these calls.
              _item = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
              _result.add(_item);
            }
            // The page's list goes back to LimitOffsetDataSource, which passes it on to the paging
            // library.
            return _result;
          }
        };
      }
    };
  }

  /**
   * Returns purchases judged expired against the database clock at the moment the query runs. A
   * row is expired when its expiresAt lies before now, or, when expiresAt is NULL, when the time
   * since lastApiSync exceeds expiresInDays. Each subscription re-evaluates "now".
   */
  @Override
  public Single<List<Purchase>> getExpiredPurchases() {
    // strftime('%s','now') gives whole seconds, and multiplying by 1000 turns them into
    // milliseconds, so stored times must be milliseconds for the comparisons to make sense.
    // Example: expiresAt NULL and expiresInDays 30 give a limit of 30 × 86400000 = 2,592,000,000
    // ms. A lastApiSync 31 days old is 2,678,400,000 ms ago, which exceeds that limit, so the row
    // is returned.
    final String _sql = "\n"
            + "        SELECT * FROM purchases\n"
            + "        WHERE strftime('%s','now') * 1000 > expiresAt\n"
            + "        OR (expiresAt IS NULL AND strftime('%s','now') * 1000 - lastApiSync > expiresInDays * 86400000)\n"
            + "    ";
    // A NULL expiresAt makes the first comparison NULL, which is why the second rule exists. If
    // lastApiSync is also NULL, the subtraction is NULL too and the row is not returned.
    // expiresInDays 0 returns any row whose lastApiSync lies in the past.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        // The query runs without a transaction, so the clock value is taken once for the whole
        // statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastApiSync");
          final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresInDays");
          final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseType");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
          final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(_cursor, "homePage");
          final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
          final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(_cursor, "customers");
          final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          // An empty result gives an empty list, not an error, so callers can iterate it directly.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          // Each expired row is mapped with the same rules as getAll.
          while(_cursor.moveToNext()) {
            final Purchase _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final Date _tmpCreatedAt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
            final Date _tmpUpdatedAt;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
            final Date _tmpPurchasedAt;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfPurchasedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfPurchasedAt);
            }
            _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
            final Date _tmpExpiresAt;
            final Long _tmp_3;
            // expiresAt can be NULL for rows chosen by the lastApiSync rule. Those rows come back
            // with a null expiresAt Date.
            if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpiresAt);
            }
            _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
            final Date _tmpLastApiSync;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastApiSync)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastApiSync);
            }
            _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
            final long _tmpExpiresInDays;
            _tmpExpiresInDays = _cursor.getLong(_cursorIndexOfExpiresInDays);
            final String _tmpPurchaseType;
            _tmpPurchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            final Thumbnail _tmpThumbnail;
            // Same any-column thumbnail rule as in the other reads.
            if (!(_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            }  else  {
              _tmpThumbnail = null;
            }
            final PackageLinks _tmpLinks;
            // Link columns are rebuilt under the same any-column rule.
            if (!(_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers))) {
              final Link _tmpSelf;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
              final Link _tmpSite;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_6);
              final Link _tmpHomePage;
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfHomePage);
              _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
              final Link _tmpVideos;
              final String _tmp_8;
              _tmp_8 = _cursor.getString(_cursorIndexOfVideos);
              _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
              final Link _tmpCustomers;
              final String _tmp_9;
              _tmp_9 = _cursor.getString(_cursorIndexOfCustomers);
              _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
              _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
            }  else  {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // Same twenty-column AdditionalImages test as elsewhere.
            if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
              final Thumbnail _tmpAspectRatio1by1;
              if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1))) {
                final String _tmpSmall_1;
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
                final String _tmpMedium_1;
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
                final String _tmpLarge_1;
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
                final String _tmpSource_1;
                _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
                final String _tmpBlurred_1;
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
              }  else  {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              if (!(_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }  else  {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              if (!(_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }  else  {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              if (!(_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }  else  {
                _tmpAspectRatio16by14 = null;
              }
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }  else  {
              _tmpAdditionalImages = null;
            }
            // Same constructor order as the other reads.
            _item = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed after the list is complete, or when mapping throws.
          _cursor.close();
        }
      }

      // Hands the query back to Room's pool when the Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Single with one PurchaseInfo: the purchase with this id plus its related video rows.
   * Both are read inside one transaction. It fails with EmptyResultSetException when no purchase
   * has this id.
   */
  @Override
  public Single<PurchaseInfo> getInfo(final long purchaseId) {
    final String _sql = "SELECT * FROM purchases WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, purchaseId);
    return RxRoom.createSingle(new Callable<PurchaseInfo>() {
      @Override
      public PurchaseInfo call() throws Exception {
        // The transaction covers both the purchase query and the video fetch, so both reads see
        // the same state of the database.
        __db.beginTransaction();
        try {
          // Unlike the other reads, this one passes true for DBUtil's cursor-copy option. The
          // cursor is walked twice below: once to collect keys and once to build the result.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _cursorIndexOfPurchasedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedAt");
            final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
            final int _cursorIndexOfLastApiSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastApiSync");
            final int _cursorIndexOfExpiresInDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresInDays");
            final int _cursorIndexOfPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseType");
            final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
            final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
            final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
            final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
            final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
            final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
            final int _cursorIndexOfHomePage = CursorUtil.getColumnIndexOrThrow(_cursor, "homePage");
            final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
            final int _cursorIndexOfCustomers = CursorUtil.getColumnIndexOrThrow(_cursor, "customers");
            final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
            final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
            final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
            final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
            final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
            final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
            final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
            final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
            final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
            final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
            final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
            final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
            final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
            final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
            final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
            final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
            final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
            final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
            final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
            final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
            // Maps each purchase id to the list that will receive its videos. LongSparseArray keys
            // on primitive longs, so ids need no boxing.
            final LongSparseArray<ArrayList<Video>> _collectionVideos = new LongSparseArray<ArrayList<Video>>();
            // The first pass only collects keys. No Purchase is built yet, because the relation
            // fetch must run before any PurchaseInfo is assembled.
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<Video> _tmpVideosCollection = _collectionVideos.get(_tmpKey);
              // A list is created only the first time an id appears, so repeated ids share one
              // list.
              if (_tmpVideosCollection == null) {
                _tmpVideosCollection = new ArrayList<Video>();
                _collectionVideos.put(_tmpKey, _tmpVideosCollection);
              }
            }
            // Puts the cursor back before the first row after the key pass. The mapping below then
            // positions it again with moveToFirst.
            _cursor.moveToPosition(-1);
            // Fills the lists in place. Afterwards, each key's list holds the videos rows whose id
            // equals that key, and keys with no match keep their empty list.
            __fetchRelationshipvideosAstvVhxApiModelsVideoVideo(_collectionVideos);
            final PurchaseInfo _result;
            // Only the first row becomes the result, as in get.
            if(_cursor.moveToFirst()) {
              final Purchase _tmpPurchase;
              // Purchase is null only when every one of the 41 columns is NULL. Otherwise the full
              // Purchase is rebuilt with the same rules as get.
              if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfPurchasedAt) && _cursor.isNull(_cursorIndexOfExpiresAt) && _cursor.isNull(_cursorIndexOfLastApiSync) && _cursor.isNull(_cursorIndexOfExpiresInDays) && _cursor.isNull(_cursorIndexOfPurchaseType) && _cursor.isNull(_cursorIndexOfVideosCount) && _cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred) && _cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers) && _cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                final long _tmpId;
                // From here the mapping repeats get's, including the nullable date reads and the
                // constructor argument order.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                final Date _tmpCreatedAt;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
                }
                _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
                final Date _tmpUpdatedAt;
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
                }
                _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
                final Date _tmpPurchasedAt;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPurchasedAt)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getLong(_cursorIndexOfPurchasedAt);
                }
                _tmpPurchasedAt = __dateTypeConverter.toDate(_tmp_2);
                final Date _tmpExpiresAt;
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfExpiresAt);
                }
                _tmpExpiresAt = __dateTypeConverter.toDate(_tmp_3);
                final Date _tmpLastApiSync;
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfLastApiSync)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfLastApiSync);
                }
                _tmpLastApiSync = __dateTypeConverter.toDate(_tmp_4);
                final long _tmpExpiresInDays;
                _tmpExpiresInDays = _cursor.getLong(_cursorIndexOfExpiresInDays);
                final String _tmpPurchaseType;
                _tmpPurchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
                final int _tmpVideosCount;
                _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
                final Thumbnail _tmpThumbnail;
                // Thumbnail rule unchanged: any of the five columns set builds a Thumbnail.
                if (!(_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
                  final String _tmpSmall;
                  _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
                  final String _tmpMedium;
                  _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
                  final String _tmpLarge;
                  _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
                  final String _tmpSource;
                  _tmpSource = _cursor.getString(_cursorIndexOfSource);
                  final String _tmpBlurred;
                  _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
                  _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
                }  else  {
                  _tmpThumbnail = null;
                }
                final PackageLinks _tmpLinks;
                // Package links are rebuilt when any of the five link columns is set.
                if (!(_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfVideos) && _cursor.isNull(_cursorIndexOfCustomers))) {
                  final Link _tmpSelf;
                  final String _tmp_5;
                  _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
                  _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
                  final Link _tmpSite;
                  final String _tmp_6;
                  _tmp_6 = _cursor.getString(_cursorIndexOfSite);
                  _tmpSite = __linkTypeConverter.toLink(_tmp_6);
                  final Link _tmpHomePage;
                  final String _tmp_7;
                  _tmp_7 = _cursor.getString(_cursorIndexOfHomePage);
                  _tmpHomePage = __linkTypeConverter.toLink(_tmp_7);
                  final Link _tmpVideos;
                  final String _tmp_8;
                  _tmp_8 = _cursor.getString(_cursorIndexOfVideos);
                  _tmpVideos = __linkTypeConverter.toLink(_tmp_8);
                  final Link _tmpCustomers;
                  final String _tmp_9;
                  _tmp_9 = _cursor.getString(_cursorIndexOfCustomers);
                  _tmpCustomers = __linkTypeConverter.toLink(_tmp_9);
                  _tmpLinks = new PackageLinks(_tmpSelf,_tmpSite,_tmpHomePage,_tmpVideos,_tmpCustomers);
                }  else  {
                  _tmpLinks = null;
                }
                final AdditionalImages _tmpAdditionalImages;
                // AdditionalImages follows the same twenty-column test as the other reads.
                if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                  final Thumbnail _tmpAspectRatio1by1;
                  if (!(_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1))) {
                    final String _tmpSmall_1;
                    _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
                    final String _tmpMedium_1;
                    _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
                    final String _tmpLarge_1;
                    _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
                    final String _tmpSource_1;
                    _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
                    final String _tmpBlurred_1;
                    _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
                    _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
                  }  else  {
                    _tmpAspectRatio1by1 = null;
                  }
                  final Thumbnail _tmpAspectRatio2by3;
                  if (!(_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2))) {
                    final String _tmpSmall_2;
                    _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
                    final String _tmpMedium_2;
                    _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
                    final String _tmpLarge_2;
                    _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
                    final String _tmpSource_2;
                    _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
                    final String _tmpBlurred_2;
                    _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
                    _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
                  }  else  {
                    _tmpAspectRatio2by3 = null;
                  }
                  final Thumbnail _tmpAspectRatio16by6;
                  if (!(_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3))) {
                    final String _tmpSmall_3;
                    _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
                    final String _tmpMedium_3;
                    _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
                    final String _tmpLarge_3;
                    _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
                    final String _tmpSource_3;
                    _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
                    final String _tmpBlurred_3;
                    _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
                    _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
                  }  else  {
                    _tmpAspectRatio16by6 = null;
                  }
                  final Thumbnail _tmpAspectRatio16by14;
                  if (!(_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
                    final String _tmpSmall_4;
                    _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
                    final String _tmpMedium_4;
                    _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
                    final String _tmpLarge_4;
                    _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
                    final String _tmpSource_4;
                    _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
                    final String _tmpBlurred_4;
                    _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
                    _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
                  }  else  {
                    _tmpAspectRatio16by14 = null;
                  }
                  _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
                }  else  {
                  _tmpAdditionalImages = null;
                }
                _tmpPurchase = new Purchase(_tmpId,_tmpName,_tmpDescription,_tmpThumbnail,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurchasedAt,_tmpExpiresAt,_tmpLastApiSync,_tmpExpiresInDays,_tmpPurchaseType,_tmpVideosCount,_tmpLinks,_tmpAdditionalImages);
              }  else  {
                _tmpPurchase = null;
              }
              // Looks up the list filled by the relation fetch, using the id column of the current
              // row. If no entry exists, a new empty list is used, so PurchaseInfo.videos is set
              // to a list in every case.
              ArrayList<Video> _tmpVideosCollection_1 = _collectionVideos.get(_cursor.getLong(_cursorIndexOfId));
              if (_tmpVideosCollection_1 == null) {
                _tmpVideosCollection_1 = new ArrayList<Video>();
              }
              // PurchaseInfo is filled through its public fields, not a constructor. purchase and
              // videos are the only fields this method sets.
              _result = new PurchaseInfo();
              _result.purchase = _tmpPurchase;
              _result.videos = _tmpVideosCollection_1;
            } else {
              _result = null;
            }
            // Throwing here skips setTransactionSuccessful. The read-only transaction still ends
            // in the outer finally block.
            if (_result == null) {
              throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
            }
            // Reached only once a result exists. The transaction held only reads, so marking it
            // successful commits no changes.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          // The outer finally ends the transaction after the inner finally has closed the cursor,
          // keeping the cursor's lifetime inside the transaction.
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Single with the number of purchase rows. COUNT(*) gives one row even for an empty
   * table, so an empty table yields 0 rather than an error.
   */
  @Override
  public Single<Integer> count() {
    final String _sql = "SELECT COUNT(*) FROM purchases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // Column 0 is the only column of the COUNT query. A NULL there would become null and
          // then an EmptyResultSetException, the same shape as the other single-row reads.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if (_result == null) {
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

  /**
   * Loads the videos-table rows whose id is one of the map's keys and appends each as a Video to
   * that key's list. It returns without querying when the map is empty. Maps larger than a single
   * batch are split and handled through recursive calls.
   */
  private void __fetchRelationshipvideosAstvVhxApiModelsVideoVideo(
      final LongSparseArray<ArrayList<Video>> _map) {
    // An empty map runs no query and leaves every list as it was.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite accepts at most 999 bind arguments, so larger maps are fetched in batches
    if (_map.size() > 999) {
      // Example: 2,500 keys are sent as batches of 999, 999 and then 502. Each recursive call gets
      // at most 999 keys and so takes the direct query path below.
      LongSparseArray<ArrayList<Video>> _tmpInnerMap = new LongSparseArray<ArrayList<Video>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        // Each batch holds the outer map's own list objects, so videos added during a recursive
        // call land in the lists the caller passed in.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // When a batch reaches 999 keys it is run, and a fresh map is started, since the full one
        // has already been handed to the recursive call.
        if(_tmpIndex == 999) {
          __fetchRelationshipvideosAstvVhxApiModelsVideoVideo(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<Video>>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the remainder. With exactly 1,998 keys the counter is 0 here, so no empty batch is
      // run.
      if(_tmpIndex > 0) {
        __fetchRelationshipvideosAstvVhxApiModelsVideoVideo(_tmpInnerMap);
      }
      // The batched calls did all the work, so the direct query path below is skipped for the
      // oversized map.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The columns are listed by name. Each read below still guards against a missing column by
    // checking for index -1.
    _stringBuilder.append("SELECT `id`,`name`,`description`,`createdAt`,`updatedAt`,`title`,`status`,`uri`,`isDrmEnabled`,`isFree`,`shortDescription`,`isCommentingEnabled`,`isLiveStream`,`liveStatus`,`scheduledAt`,`small`,`medium`,`large`,`source`,`blurred`,`video_linkscomments`,`video_linksfiles`,`video_linksself`,`video_linkssite`,`video_linksvideoPage`,`video_linksadvertising`,`seconds`,`formatted`,`merchant`,`assetId`,`href`,`metadata_seasonName`,`metadata_seriesName`,`metadata_seasonNumber`,`metadata_episodeNumber`,`metadata_playlistName`,`metadata_movieName`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred` FROM `videos` WHERE `id` IN (");
    final int _inputSize = _map.size();
    // Appends one ? per key, separated by commas; three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of keys, because no other parameter comes before them.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's index order, which for LongSparseArray is ascending key order.
    // The order does not change which rows match.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // A plain read without its own transaction. When called from getInfo, it runs inside that
    // method's transaction.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is found with the non-throwing lookup. If it were missing, no row could be
      // matched to a list, so the method returns with all lists unchanged.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The same column as the key, looked up again to fill the Video's own id.
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "description");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndex(_cursor, "updatedAt");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "title");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "status");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndex(_cursor, "uri");
      final int _cursorIndexOfDrmEnabled = CursorUtil.getColumnIndex(_cursor, "isDrmEnabled");
      final int _cursorIndexOfFree = CursorUtil.getColumnIndex(_cursor, "isFree");
      final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndex(_cursor, "shortDescription");
      final int _cursorIndexOfCommentingEnabled = CursorUtil.getColumnIndex(_cursor, "isCommentingEnabled");
      final int _cursorIndexOfLiveStream = CursorUtil.getColumnIndex(_cursor, "isLiveStream");
      final int _cursorIndexOfLiveStatus = CursorUtil.getColumnIndex(_cursor, "liveStatus");
      final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndex(_cursor, "scheduledAt");
      final int _cursorIndexOfSmall = CursorUtil.getColumnIndex(_cursor, "small");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndex(_cursor, "medium");
      final int _cursorIndexOfLarge = CursorUtil.getColumnIndex(_cursor, "large");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndex(_cursor, "source");
      final int _cursorIndexOfBlurred = CursorUtil.getColumnIndex(_cursor, "blurred");
      final int _cursorIndexOfComments = CursorUtil.getColumnIndex(_cursor, "video_linkscomments");
      final int _cursorIndexOfFiles = CursorUtil.getColumnIndex(_cursor, "video_linksfiles");
      final int _cursorIndexOfSelf = CursorUtil.getColumnIndex(_cursor, "video_linksself");
      final int _cursorIndexOfSite = CursorUtil.getColumnIndex(_cursor, "video_linkssite");
      final int _cursorIndexOfVideoPage = CursorUtil.getColumnIndex(_cursor, "video_linksvideoPage");
      final int _cursorIndexOfAdvertising = CursorUtil.getColumnIndex(_cursor, "video_linksadvertising");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndex(_cursor, "seconds");
      final int _cursorIndexOfFormatted = CursorUtil.getColumnIndex(_cursor, "formatted");
      final int _cursorIndexOfMerchant = CursorUtil.getColumnIndex(_cursor, "merchant");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndex(_cursor, "assetId");
      final int _cursorIndexOfHref = CursorUtil.getColumnIndex(_cursor, "href");
      final int _cursorIndexOfSeasonName = CursorUtil.getColumnIndex(_cursor, "metadata_seasonName");
      final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndex(_cursor, "metadata_seriesName");
      final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndex(_cursor, "metadata_seasonNumber");
      final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndex(_cursor, "metadata_episodeNumber");
      final int _cursorIndexOfPlaylistName = CursorUtil.getColumnIndex(_cursor, "metadata_playlistName");
      final int _cursorIndexOfMovieName = CursorUtil.getColumnIndex(_cursor, "metadata_movieName");
      final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_small");
      final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_medium");
      final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_large");
      final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_source");
      final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_blurred");
      final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_small");
      final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_medium");
      final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_large");
      final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_source");
      final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_blurred");
      final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_small");
      final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_medium");
      final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_large");
      final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_source");
      final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_blurred");
      final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_small");
      final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_medium");
      final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_large");
      final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_source");
      final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_blurred");
      // Each result row is matched back to its list by id. A row whose id is not among the keys is
      // skipped.
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        ArrayList<Video> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final Video _item_1;
          final long _tmpId;
          // Every scalar read checks its index first. An absent column gives the type's default
          // (0, null or false), and the matching setter further down is then not called.
          if (_cursorIndexOfId != -1) {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          } else  {
            _tmpId = 0;
          }
          final String _tmpName;
          if (_cursorIndexOfName != -1) {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          } else  {
            _tmpName = null;
          }
          final String _tmpDescription;
          if (_cursorIndexOfDescription != -1) {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          } else  {
            _tmpDescription = null;
          }
          // Dates use the nullable read only when the column exists. An absent column gives a null
          // Date without touching the cursor.
          final Date _tmpCreatedAt;
          final Long _tmp;
          if (_cursorIndexOfCreatedAt != -1) {
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp);
          } else  {
            _tmpCreatedAt = null;
          }
          final Date _tmpUpdatedAt;
          final Long _tmp_1;
          if (_cursorIndexOfUpdatedAt != -1) {
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_1);
          } else  {
            _tmpUpdatedAt = null;
          }
          final String _tmpTitle;
          if (_cursorIndexOfTitle != -1) {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          } else  {
            _tmpTitle = null;
          }
          final String _tmpStatus;
          if (_cursorIndexOfStatus != -1) {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          } else  {
            _tmpStatus = null;
          }
          final String _tmpUri;
          if (_cursorIndexOfUri != -1) {
            _tmpUri = _cursor.getString(_cursorIndexOfUri);
          } else  {
            _tmpUri = null;
          }
          // Stored integers become booleans through != 0, so 1 reads as true and 0 as false.
          // isFree, isCommentingEnabled and isLiveStream use the same test.
          final boolean _tmpDrmEnabled;
          if (_cursorIndexOfDrmEnabled != -1) {
            _tmpDrmEnabled = _cursor.getInt(_cursorIndexOfDrmEnabled) != 0;
          } else  {
            _tmpDrmEnabled = false;
          }
          final boolean _tmpFree;
          if (_cursorIndexOfFree != -1) {
            _tmpFree = _cursor.getInt(_cursorIndexOfFree) != 0;
          } else  {
            _tmpFree = false;
          }
          final String _tmpShortDescription;
          if (_cursorIndexOfShortDescription != -1) {
            _tmpShortDescription = _cursor.getString(_cursorIndexOfShortDescription);
          } else  {
            _tmpShortDescription = null;
          }
          final boolean _tmpCommentingEnabled;
          if (_cursorIndexOfCommentingEnabled != -1) {
            _tmpCommentingEnabled = _cursor.getInt(_cursorIndexOfCommentingEnabled) != 0;
          } else  {
            _tmpCommentingEnabled = false;
          }
          final boolean _tmpLiveStream;
          if (_cursorIndexOfLiveStream != -1) {
            _tmpLiveStream = _cursor.getInt(_cursorIndexOfLiveStream) != 0;
          } else  {
            _tmpLiveStream = false;
          }
          final String _tmpLiveStatus;
          if (_cursorIndexOfLiveStatus != -1) {
            _tmpLiveStatus = _cursor.getString(_cursorIndexOfLiveStatus);
          } else  {
            _tmpLiveStatus = null;
          }
          // scheduledAt is read like the other dates: a present but NULL column gives a null Date.
          final Date _tmpScheduledAt;
          final Long _tmp_2;
          if (_cursorIndexOfScheduledAt != -1) {
            if (_cursor.isNull(_cursorIndexOfScheduledAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfScheduledAt);
            }
            _tmpScheduledAt = __dateTypeConverter.toDate(_tmp_2);
          } else  {
            _tmpScheduledAt = null;
          }
          final Thumbnail _tmpThumbnail;
          // Unlike the purchase reads, each test here also treats a missing column as NULL. The
          // thumbnail exists if any present column holds a value.
          if (!(_cursorIndexOfSmall == -1 || _cursor.isNull(_cursorIndexOfSmall)) || !(_cursorIndexOfMedium == -1 || _cursor.isNull(_cursorIndexOfMedium)) || !(_cursorIndexOfLarge == -1 || _cursor.isNull(_cursorIndexOfLarge)) || !(_cursorIndexOfSource == -1 || _cursor.isNull(_cursorIndexOfSource)) || !(_cursorIndexOfBlurred == -1 || _cursor.isNull(_cursorIndexOfBlurred))) {
            final String _tmpSmall;
            if (_cursorIndexOfSmall != -1) {
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
            } else  {
              _tmpSmall = null;
            }
            final String _tmpMedium;
            if (_cursorIndexOfMedium != -1) {
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            } else  {
              _tmpMedium = null;
            }
            final String _tmpLarge;
            if (_cursorIndexOfLarge != -1) {
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
            } else  {
              _tmpLarge = null;
            }
            final String _tmpSource;
            if (_cursorIndexOfSource != -1) {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            } else  {
              _tmpSource = null;
            }
            final String _tmpBlurred;
            if (_cursorIndexOfBlurred != -1) {
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
            } else  {
              _tmpBlurred = null;
            }
            _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
          }  else  {
            _tmpThumbnail = null;
          }
          // Video links span six columns prefixed video_links. Once any of them holds a value,
          // every present column, NULL or not, goes through LinkTypeConverter.toLink.
          final VideoLinks _tmpLinks;
          if (!(_cursorIndexOfComments == -1 || _cursor.isNull(_cursorIndexOfComments)) || !(_cursorIndexOfFiles == -1 || _cursor.isNull(_cursorIndexOfFiles)) || !(_cursorIndexOfSelf == -1 || _cursor.isNull(_cursorIndexOfSelf)) || !(_cursorIndexOfSite == -1 || _cursor.isNull(_cursorIndexOfSite)) || !(_cursorIndexOfVideoPage == -1 || _cursor.isNull(_cursorIndexOfVideoPage)) || !(_cursorIndexOfAdvertising == -1 || _cursor.isNull(_cursorIndexOfAdvertising))) {
            final Link _tmpComments;
            if (_cursorIndexOfComments == -1) {
              _tmpComments = null;
            } else {
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfComments);
              _tmpComments = __linkTypeConverter.toLink(_tmp_3);
            }
            final Link _tmpFiles;
            if (_cursorIndexOfFiles == -1) {
              _tmpFiles = null;
            } else {
              final String _tmp_4;
              _tmp_4 = _cursor.getString(_cursorIndexOfFiles);
              _tmpFiles = __linkTypeConverter.toLink(_tmp_4);
            }
            final Link _tmpSelf;
            if (_cursorIndexOfSelf == -1) {
              _tmpSelf = null;
            } else {
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_5);
            }
            final Link _tmpSite;
            if (_cursorIndexOfSite == -1) {
              _tmpSite = null;
            } else {
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_6);
            }
            final Link _tmpVideoPage;
            if (_cursorIndexOfVideoPage == -1) {
              _tmpVideoPage = null;
            } else {
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfVideoPage);
              _tmpVideoPage = __linkTypeConverter.toLink(_tmp_7);
            }
            final Link _tmpAdvertising;
            if (_cursorIndexOfAdvertising == -1) {
              _tmpAdvertising = null;
            } else {
              final String _tmp_8;
              _tmp_8 = _cursor.getString(_cursorIndexOfAdvertising);
              _tmpAdvertising = __linkTypeConverter.toLink(_tmp_8);
            }
            _tmpLinks = new VideoLinks(_tmpComments,_tmpFiles,_tmpSelf,_tmpSite,_tmpVideoPage,_tmpAdvertising);
          }  else  {
            _tmpLinks = null;
          }
          final Duration _tmpDuration;
          // Duration exists if seconds or formatted holds a value. seconds falls back to 0 only
          // when its column is absent.
          if (!(_cursorIndexOfSeconds == -1 || _cursor.isNull(_cursorIndexOfSeconds)) || !(_cursorIndexOfFormatted == -1 || _cursor.isNull(_cursorIndexOfFormatted))) {
            final long _tmpSeconds;
            if (_cursorIndexOfSeconds != -1) {
              _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
            } else  {
              _tmpSeconds = 0;
            }
            final String _tmpFormatted;
            if (_cursorIndexOfFormatted != -1) {
              _tmpFormatted = _cursor.getString(_cursorIndexOfFormatted);
            } else  {
              _tmpFormatted = null;
            }
            _tmpDuration = new Duration(_tmpSeconds,_tmpFormatted);
          }  else  {
            _tmpDuration = null;
          }
          final DrmInfo _tmpDrmInfo;
          // DrmInfo exists if merchant, assetId or href holds a value. Merchant alone gives a
          // DrmInfo with a null Widevine.
          if (!(_cursorIndexOfMerchant == -1 || _cursor.isNull(_cursorIndexOfMerchant)) || !(_cursorIndexOfAssetId == -1 || _cursor.isNull(_cursorIndexOfAssetId)) || !(_cursorIndexOfHref == -1 || _cursor.isNull(_cursorIndexOfHref))) {
            final String _tmpMerchant;
            if (_cursorIndexOfMerchant != -1) {
              _tmpMerchant = _cursor.getString(_cursorIndexOfMerchant);
            } else  {
              _tmpMerchant = null;
            }
            final String _tmpAssetId;
            if (_cursorIndexOfAssetId != -1) {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            } else  {
              _tmpAssetId = null;
            }
            final Widevine _tmpWidevine;
            // Widevine, its links object and the Link are each built only when href holds a value.
            // The three identical tests read the same cell, so they agree: either the whole chain
            // exists or Widevine is null.
            if (!(_cursorIndexOfHref == -1 || _cursor.isNull(_cursorIndexOfHref))) {
              final WidevineLinks _tmpLinks_1;
              if (!(_cursorIndexOfHref == -1 || _cursor.isNull(_cursorIndexOfHref))) {
                final Link _tmpHref;
                if (!(_cursorIndexOfHref == -1 || _cursor.isNull(_cursorIndexOfHref))) {
                  final String _tmpHref_1;
                  if (_cursorIndexOfHref != -1) {
                    _tmpHref_1 = _cursor.getString(_cursorIndexOfHref);
                  } else  {
                    _tmpHref_1 = null;
                  }
                  // href is wrapped directly with new Link, unlike the other link columns, which
                  // pass through LinkTypeConverter.
                  _tmpHref = new Link(_tmpHref_1);
                }  else  {
                  _tmpHref = null;
                }
                _tmpLinks_1 = new WidevineLinks(_tmpHref);
              }  else  {
                _tmpLinks_1 = null;
              }
              _tmpWidevine = new Widevine(_tmpLinks_1);
            }  else  {
              _tmpWidevine = null;
            }
            // DrmInfo's arguments run merchant, Widevine, assetId, so assetId comes last even
            // though it is read before the Widevine chain.
            _tmpDrmInfo = new DrmInfo(_tmpMerchant,_tmpWidevine,_tmpAssetId);
          }  else  {
            _tmpDrmInfo = null;
          }
          // Six metadata columns. metadata_seasonNumber and metadata_episodeNumber are read as
          // strings and passed to Metadata.General that way.
          final Metadata.General _tmpMetadata;
          if (!(_cursorIndexOfSeasonName == -1 || _cursor.isNull(_cursorIndexOfSeasonName)) || !(_cursorIndexOfSeriesName == -1 || _cursor.isNull(_cursorIndexOfSeriesName)) || !(_cursorIndexOfSeasonNumber == -1 || _cursor.isNull(_cursorIndexOfSeasonNumber)) || !(_cursorIndexOfEpisodeNumber == -1 || _cursor.isNull(_cursorIndexOfEpisodeNumber)) || !(_cursorIndexOfPlaylistName == -1 || _cursor.isNull(_cursorIndexOfPlaylistName)) || !(_cursorIndexOfMovieName == -1 || _cursor.isNull(_cursorIndexOfMovieName))) {
            final String _tmpSeasonName;
            if (_cursorIndexOfSeasonName != -1) {
              _tmpSeasonName = _cursor.getString(_cursorIndexOfSeasonName);
            } else  {
              _tmpSeasonName = null;
            }
            final String _tmpSeriesName;
            if (_cursorIndexOfSeriesName != -1) {
              _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            } else  {
              _tmpSeriesName = null;
            }
            final String _tmpSeasonNumber;
            if (_cursorIndexOfSeasonNumber != -1) {
              _tmpSeasonNumber = _cursor.getString(_cursorIndexOfSeasonNumber);
            } else  {
              _tmpSeasonNumber = null;
            }
            final String _tmpEpisodeNumber;
            if (_cursorIndexOfEpisodeNumber != -1) {
              _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            } else  {
              _tmpEpisodeNumber = null;
            }
            final String _tmpPlaylistName;
            if (_cursorIndexOfPlaylistName != -1) {
              _tmpPlaylistName = _cursor.getString(_cursorIndexOfPlaylistName);
            } else  {
              _tmpPlaylistName = null;
            }
            final String _tmpMovieName;
            if (_cursorIndexOfMovieName != -1) {
              _tmpMovieName = _cursor.getString(_cursorIndexOfMovieName);
            } else  {
              _tmpMovieName = null;
            }
            _tmpMetadata = new Metadata.General(_tmpSeasonName,_tmpSeriesName,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpPlaylistName,_tmpMovieName);
          }  else  {
            _tmpMetadata = null;
          }
          final AdditionalImages _tmpAdditionalImages;
          // Additional images use the same any-of-twenty rule as the purchase reads, plus the
          // missing-column guard.
          if (!(_cursorIndexOfSmall_1 == -1 || _cursor.isNull(_cursorIndexOfSmall_1)) || !(_cursorIndexOfMedium_1 == -1 || _cursor.isNull(_cursorIndexOfMedium_1)) || !(_cursorIndexOfLarge_1 == -1 || _cursor.isNull(_cursorIndexOfLarge_1)) || !(_cursorIndexOfSource_1 == -1 || _cursor.isNull(_cursorIndexOfSource_1)) || !(_cursorIndexOfBlurred_1 == -1 || _cursor.isNull(_cursorIndexOfBlurred_1)) || !(_cursorIndexOfSmall_2 == -1 || _cursor.isNull(_cursorIndexOfSmall_2)) || !(_cursorIndexOfMedium_2 == -1 || _cursor.isNull(_cursorIndexOfMedium_2)) || !(_cursorIndexOfLarge_2 == -1 || _cursor.isNull(_cursorIndexOfLarge_2)) || !(_cursorIndexOfSource_2 == -1 || _cursor.isNull(_cursorIndexOfSource_2)) || !(_cursorIndexOfBlurred_2 == -1 || _cursor.isNull(_cursorIndexOfBlurred_2)) || !(_cursorIndexOfSmall_3 == -1 || _cursor.isNull(_cursorIndexOfSmall_3)) || !(_cursorIndexOfMedium_3 == -1 || _cursor.isNull(_cursorIndexOfMedium_3)) || !(_cursorIndexOfLarge_3 == -1 || _cursor.isNull(_cursorIndexOfLarge_3)) || !(_cursorIndexOfSource_3 == -1 || _cursor.isNull(_cursorIndexOfSource_3)) || !(_cursorIndexOfBlurred_3 == -1 || _cursor.isNull(_cursorIndexOfBlurred_3)) || !(_cursorIndexOfSmall_4 == -1 || _cursor.isNull(_cursorIndexOfSmall_4)) || !(_cursorIndexOfMedium_4 == -1 || _cursor.isNull(_cursorIndexOfMedium_4)) || !(_cursorIndexOfLarge_4 == -1 || _cursor.isNull(_cursorIndexOfLarge_4)) || !(_cursorIndexOfSource_4 == -1 || _cursor.isNull(_cursorIndexOfSource_4)) || !(_cursorIndexOfBlurred_4 == -1 || _cursor.isNull(_cursorIndexOfBlurred_4))) {
            final Thumbnail _tmpAspectRatio1by1;
            // The 1by1 group is decided by its five columns alone.
            if (!(_cursorIndexOfSmall_1 == -1 || _cursor.isNull(_cursorIndexOfSmall_1)) || !(_cursorIndexOfMedium_1 == -1 || _cursor.isNull(_cursorIndexOfMedium_1)) || !(_cursorIndexOfLarge_1 == -1 || _cursor.isNull(_cursorIndexOfLarge_1)) || !(_cursorIndexOfSource_1 == -1 || _cursor.isNull(_cursorIndexOfSource_1)) || !(_cursorIndexOfBlurred_1 == -1 || _cursor.isNull(_cursorIndexOfBlurred_1))) {
              final String _tmpSmall_1;
              if (_cursorIndexOfSmall_1 != -1) {
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
              } else  {
                _tmpSmall_1 = null;
              }
              final String _tmpMedium_1;
              if (_cursorIndexOfMedium_1 != -1) {
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
              } else  {
                _tmpMedium_1 = null;
              }
              final String _tmpLarge_1;
              if (_cursorIndexOfLarge_1 != -1) {
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
              } else  {
                _tmpLarge_1 = null;
              }
              final String _tmpSource_1;
              if (_cursorIndexOfSource_1 != -1) {
                _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
              } else  {
                _tmpSource_1 = null;
              }
              final String _tmpBlurred_1;
              if (_cursorIndexOfBlurred_1 != -1) {
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
              } else  {
                _tmpBlurred_1 = null;
              }
              _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
            }  else  {
              _tmpAspectRatio1by1 = null;
            }
            final Thumbnail _tmpAspectRatio2by3;
            // The 2by3 group, with its own five-column test.
            if (!(_cursorIndexOfSmall_2 == -1 || _cursor.isNull(_cursorIndexOfSmall_2)) || !(_cursorIndexOfMedium_2 == -1 || _cursor.isNull(_cursorIndexOfMedium_2)) || !(_cursorIndexOfLarge_2 == -1 || _cursor.isNull(_cursorIndexOfLarge_2)) || !(_cursorIndexOfSource_2 == -1 || _cursor.isNull(_cursorIndexOfSource_2)) || !(_cursorIndexOfBlurred_2 == -1 || _cursor.isNull(_cursorIndexOfBlurred_2))) {
              final String _tmpSmall_2;
              if (_cursorIndexOfSmall_2 != -1) {
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
              } else  {
                _tmpSmall_2 = null;
              }
              final String _tmpMedium_2;
              if (_cursorIndexOfMedium_2 != -1) {
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
              } else  {
                _tmpMedium_2 = null;
              }
              final String _tmpLarge_2;
              if (_cursorIndexOfLarge_2 != -1) {
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
              } else  {
                _tmpLarge_2 = null;
              }
              final String _tmpSource_2;
              if (_cursorIndexOfSource_2 != -1) {
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
              } else  {
                _tmpSource_2 = null;
              }
              final String _tmpBlurred_2;
              if (_cursorIndexOfBlurred_2 != -1) {
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
              } else  {
                _tmpBlurred_2 = null;
              }
              _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
            }  else  {
              _tmpAspectRatio2by3 = null;
            }
            final Thumbnail _tmpAspectRatio16by6;
            // The 16by6 group, tested the same way.
            if (!(_cursorIndexOfSmall_3 == -1 || _cursor.isNull(_cursorIndexOfSmall_3)) || !(_cursorIndexOfMedium_3 == -1 || _cursor.isNull(_cursorIndexOfMedium_3)) || !(_cursorIndexOfLarge_3 == -1 || _cursor.isNull(_cursorIndexOfLarge_3)) || !(_cursorIndexOfSource_3 == -1 || _cursor.isNull(_cursorIndexOfSource_3)) || !(_cursorIndexOfBlurred_3 == -1 || _cursor.isNull(_cursorIndexOfBlurred_3))) {
              final String _tmpSmall_3;
              if (_cursorIndexOfSmall_3 != -1) {
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
              } else  {
                _tmpSmall_3 = null;
              }
              final String _tmpMedium_3;
              if (_cursorIndexOfMedium_3 != -1) {
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
              } else  {
                _tmpMedium_3 = null;
              }
              final String _tmpLarge_3;
              if (_cursorIndexOfLarge_3 != -1) {
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
              } else  {
                _tmpLarge_3 = null;
              }
              final String _tmpSource_3;
              if (_cursorIndexOfSource_3 != -1) {
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
              } else  {
                _tmpSource_3 = null;
              }
              final String _tmpBlurred_3;
              if (_cursorIndexOfBlurred_3 != -1) {
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
              } else  {
                _tmpBlurred_3 = null;
              }
              _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
            }  else  {
              _tmpAspectRatio16by6 = null;
            }
            final Thumbnail _tmpAspectRatio16by14;
            // The 16by14 group closes out the four.
            if (!(_cursorIndexOfSmall_4 == -1 || _cursor.isNull(_cursorIndexOfSmall_4)) || !(_cursorIndexOfMedium_4 == -1 || _cursor.isNull(_cursorIndexOfMedium_4)) || !(_cursorIndexOfLarge_4 == -1 || _cursor.isNull(_cursorIndexOfLarge_4)) || !(_cursorIndexOfSource_4 == -1 || _cursor.isNull(_cursorIndexOfSource_4)) || !(_cursorIndexOfBlurred_4 == -1 || _cursor.isNull(_cursorIndexOfBlurred_4))) {
              final String _tmpSmall_4;
              if (_cursorIndexOfSmall_4 != -1) {
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
              } else  {
                _tmpSmall_4 = null;
              }
              final String _tmpMedium_4;
              if (_cursorIndexOfMedium_4 != -1) {
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
              } else  {
                _tmpMedium_4 = null;
              }
              final String _tmpLarge_4;
              if (_cursorIndexOfLarge_4 != -1) {
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
              } else  {
                _tmpLarge_4 = null;
              }
              final String _tmpSource_4;
              if (_cursorIndexOfSource_4 != -1) {
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
              } else  {
                _tmpSource_4 = null;
              }
              final String _tmpBlurred_4;
              if (_cursorIndexOfBlurred_4 != -1) {
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
              } else  {
                _tmpBlurred_4 = null;
              }
              _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
            }  else  {
              _tmpAspectRatio16by14 = null;
            }
            // Arguments follow the same group order as everywhere else in this class: 1by1, 2by3,
            // 16by6, 16by14.
            _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
          }  else  {
            _tmpAdditionalImages = null;
          }
          // Video is created empty and filled through setters. Scalar setters run only for columns
          // that exist, so a missing column leaves whatever value the Video constructor set.
          _item_1 = new Video();
          if (_cursorIndexOfId != -1) {
            _item_1.setId(_tmpId);
          }
          if (_cursorIndexOfName != -1) {
            _item_1.setName(_tmpName);
          }
          if (_cursorIndexOfDescription != -1) {
            _item_1.setDescription(_tmpDescription);
          }
          if (_cursorIndexOfCreatedAt != -1) {
            _item_1.setCreatedAt(_tmpCreatedAt);
          }
          if (_cursorIndexOfUpdatedAt != -1) {
            _item_1.setUpdatedAt(_tmpUpdatedAt);
          }
          if (_cursorIndexOfTitle != -1) {
            _item_1.setTitle(_tmpTitle);
          }
          if (_cursorIndexOfStatus != -1) {
            _item_1.setStatus(_tmpStatus);
          }
          if (_cursorIndexOfUri != -1) {
            _item_1.setUri(_tmpUri);
          }
          if (_cursorIndexOfDrmEnabled != -1) {
            _item_1.setDrmEnabled(_tmpDrmEnabled);
          }
          if (_cursorIndexOfFree != -1) {
            _item_1.setFree(_tmpFree);
          }
          if (_cursorIndexOfShortDescription != -1) {
            _item_1.setShortDescription(_tmpShortDescription);
          }
          if (_cursorIndexOfCommentingEnabled != -1) {
            _item_1.setCommentingEnabled(_tmpCommentingEnabled);
          }
          if (_cursorIndexOfLiveStream != -1) {
            _item_1.setLiveStream(_tmpLiveStream);
          }
          if (_cursorIndexOfLiveStatus != -1) {
            _item_1.setLiveStatus(_tmpLiveStatus);
          }
          if (_cursorIndexOfScheduledAt != -1) {
            _item_1.setScheduledAt(_tmpScheduledAt);
          }
          // The embedded objects are always set, whether null or not, because each one was already
          // decided above.
          _item_1.setThumbnail(_tmpThumbnail);
          _item_1.setLinks(_tmpLinks);
          _item_1.setDuration(_tmpDuration);
          _item_1.setDrmInfo(_tmpDrmInfo);
          _item_1.setMetadata(_tmpMetadata);
          _item_1.setAdditionalImages(_tmpAdditionalImages);
          // Appends to the list object from the caller's map, which is how results reach getInfo
          // and the outer call of a batched fetch.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed whether mapping finished or threw, and also after the early return
      // when the key column is missing.
      _cursor.close();
    }
  }

  /**
   * Reports that this class needs no converters supplied from outside. DateTypeConverter and
   * LinkTypeConverter are created in its own fields.
   */
  public static List<Class<?>> getRequiredConverters() {
    return java.util.Collections.emptyList();
  }
}
