/*
 * Declares the Room database that caches API entities and analytics events, and builds it on
 * request. create() reuses the file name stored in preferences. With no stored name, it adopts an
 * existing database file or defaults to "vimeo-ott.db", records that name, and only then allows
 * destructive migration. The migrations array upgrades step by step from version 3 to
 * DATABASE_VERSION, so Room can chain them for any older schema in that range.
 */
package tv.vhx.api.client.local

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.local.AnalyticsPlatformEventDao
import tv.vhx.api.analytics.local.AnalyticsVideoEventDao
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.migrations.Migration_10_to_11
import tv.vhx.api.client.local.migrations.Migration_11_to_12
import tv.vhx.api.client.local.migrations.Migration_12_to_13
import tv.vhx.api.client.local.migrations.Migration_3_to_4
import tv.vhx.api.client.local.migrations.Migration_4_to_5
import tv.vhx.api.client.local.migrations.Migration_5_to_6
import tv.vhx.api.client.local.migrations.Migration_6_to_7
import tv.vhx.api.client.local.migrations.Migration_7_to_8
import tv.vhx.api.client.local.migrations.Migration_8_to_9
import tv.vhx.api.client.local.migrations.Migration_9_to_10
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.util.Branded

/**
 * Raising this needs a matching Migration in the array, or databases opened by stored name fail to
 * open, since that path has no destructive fallback.
 */
const val DATABASE_VERSION = 13

/**
 * Room database for caching API data
 */
@Database(
    entities = [CollectionEntity::class, CollectionRelationshipEntity::class,
                ProductEntity::class,
                VideoEntity::class, VideoRelationshipEntity::class,
                VideoFileEntity::class, OfflineVideoEntity::class,
                SubtitleEntity::class, OfflineSubtitleEntity::class,
                MetadataEntity::class, PlayStateEntity::class,
                ItemRelationshipEntity::class,
                PurchaseEntity::class, PurchaseItemEntity::class,
                AnalyticsPlatformEventEntity::class, AnalyticsVideoEventEntity::class],
    version = DATABASE_VERSION,
    exportSchema = false
)

@TypeConverters(
    Converters::class
)
abstract class VimeoOttDatabase : RoomDatabase() {

    /**
     * Room generates the implementation behind each DAO accessor.
     */
    abstract fun collections(): CollectionDao
    abstract fun collectionsEmbedded(): CollectionEmbeddedDao
    abstract fun products(): ProductDao
    abstract fun items(): ItemRelationshipDao
    abstract fun videos(): VideoDao
    abstract fun videoFiles(): VideoFileDao
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun subtitles(): SubtitleDao
    abstract fun offlineSubtitles(): OfflineSubtitleDao
    abstract fun metadata(): MetadataDao
    abstract fun playStates(): PlayStateDao
    abstract fun purchases(): PurchaseDao
    abstract fun purchaseItems(): PurchaseItemDao
    abstract fun analyticsPlatformEvents(): AnalyticsPlatformEventDao
    abstract fun analyticsVideoEvents(): AnalyticsVideoEventDao

    companion object {

        /**
         * Each entry upgrades one version and Room applies them in sequence, so a version-3
         * database passes through all ten to reach 13.
         */
        val migrations: Array<Migration> = arrayOf(
            Migration_3_to_4,
            Migration_4_to_5,
            Migration_5_to_6,
            Migration_6_to_7,
            Migration_7_to_8,
            Migration_8_to_9,
            Migration_9_to_10,
            Migration_10_to_11,
            Migration_11_to_12,
            Migration_12_to_13
        )

        /**
         * Find the name of an existing database file, or null if there is none
         */
        private fun existingDatabaseName(): String? {
            // The file named after Branded.iconName wins. Otherwise this takes the first ".db"
            // file in list order that is not "vhx.db" and contains neither "google" nor
            // "evernote". It returns null when nothing qualifies.
            val databaseList = VHXApplication.context.databaseList()
            val existing = databaseList.firstOrNull() { it == "${Branded.iconName}.db" }
            if (existing == null) {
                return databaseList
                    .firstOrNull { it.endsWith(".db") && it != "vhx.db" && !it.contains("google") && !it.contains("evernote") }
            }
            return existing
        }

        /**
         * Create an instance of the database to use
         * @return The created database
         */
        fun create(): VimeoOttDatabase {
            var builder: RoomDatabase.Builder<VimeoOttDatabase>? = null

            val name = VHXApplication.preferences.databaseName

            // A stored name is opened with migrations only, so a missing upgrade step makes Room
            // throw instead of wiping data.
            if (name != null) {
                builder = Room.databaseBuilder(
                    VHXApplication.context,
                    VimeoOttDatabase::class.java,
                    name
                ).addMigrations(*migrations)
            }

            // build() never returns null, so the run block runs only when no name was stored.
            return builder?.build() ?: run {
                // Saving the name before building sends later calls down the branch above, which
                // has no destructive fallback.
                VHXApplication.preferences.databaseName = existingDatabaseName() ?: "vimeo-ott.db"

                Room.databaseBuilder(
                    VHXApplication.context,
                    VimeoOttDatabase::class.java,
                    VHXApplication.preferences.databaseName
                )
                    .addMigrations(*migrations)
                    .fallbackToDestructiveMigration()
                    .build()
            }
        }

    }
}
