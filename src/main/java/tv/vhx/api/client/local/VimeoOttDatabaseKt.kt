@file:JvmName("VimeoOttDatabaseKt")

package tv.vhx.api.client.local

/**
 * Raise this with every schema change and add the matching migration to
 * VimeoOttDatabase.migrations.
 */
const val DATABASE_VERSION = 13
