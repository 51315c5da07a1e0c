package tv.vhx.api.analytics.local

import androidx.room.Dao

@Dao
interface AnalyticsPlatformEventDao

@Dao
interface AnalyticsVideoEventDao
