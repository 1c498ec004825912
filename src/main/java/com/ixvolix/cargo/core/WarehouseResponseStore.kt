package com.ixvolix.cargo.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-local read-through persistence for warehouse GET responses.
 *
 * Rows are partitioned by a non-reversible [scope] derived from the warehouse base URL, the
 * signed-in user id and the token. Storage is bounded to at most [MAX_ROWS] newest rows no older
 * than [MAX_AGE_MS].
 */
class WarehouseResponseStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "amb_warehouse_read_cache.db", null, 1) {

    data class Entry(val key: String, val path: String, val at: Long, val code: Int, val body: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS responses (scope TEXT NOT NULL, k TEXT NOT NULL, path TEXT NOT NULL, " +
                "saved_at INTEGER NOT NULL, code INTEGER NOT NULL, body TEXT NOT NULL, PRIMARY KEY(scope,k))"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_responses_age ON responses(saved_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema version change discards all stored responses.
        db.execSQL("DROP TABLE IF EXISTS responses")
        onCreate(db)
    }

    /** Rows for [scope] at or after the recency cutoff, newest first, bounded to [MAX_ROWS]. */
    suspend fun read(scope: String): List<Entry> = withContext(Dispatchers.IO) {
        // Rows older than the cutoff are skipped even if no write has pruned them yet.
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        val list = ArrayList<Entry>()
        // Any database failure is swallowed and leaves whatever rows were read, possibly none.
        runCatching {
            readableDatabase.query(
                "responses", arrayOf("k", "path", "saved_at", "code", "body"),
                "scope=? AND saved_at>=?", arrayOf(scope, cutoff.toString()), null, null,
                "saved_at DESC", MAX_ROWS.toString()
            ).use { c ->
                while (c.moveToNext()) {
                    list.add(Entry(c.getString(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4)))
                }
            }
        }
        list
    }

    /** Stores [entry] in [scope], then prunes expired rows and caps the table at [MAX_ROWS]. */
    suspend fun write(scope: String, entry: Entry): Unit = withContext(Dispatchers.IO) {
        // A failed write or prune is dropped silently, so callers cannot rely on a later read
        // seeing it.
        runCatching {
            val db = writableDatabase
            // The (scope,k) primary key makes a repeated key overwrite its earlier row instead of
            // adding one.
            db.compileStatement("INSERT OR REPLACE INTO responses(scope,k,path,saved_at,code,body) VALUES (?,?,?,?,?,?)").apply {
                try {
                    bindString(1, scope); bindString(2, entry.key); bindString(3, entry.path)
                    bindLong(4, entry.at); bindLong(5, entry.code.toLong()); bindString(6, entry.body)
                    executeInsert()
                } finally { close() }
            }
            val cutoff = System.currentTimeMillis() - MAX_AGE_MS
            db.delete("responses", "saved_at<?", arrayOf(cutoff.toString()))
            // LIMIT -1 means no limit in SQLite, so every row after the 120 newest is deleted. The
            // cap applies to the whole table, not to each scope.
            db.execSQL("DELETE FROM responses WHERE rowid IN (SELECT rowid FROM responses ORDER BY saved_at DESC LIMIT -1 OFFSET $MAX_ROWS)")
        }
    }

    /**
     * Deletes this scope's rows for the exact [paths] plus, for each "/"-suffixed term, every
     * path starting with it.
     */
    suspend fun invalidate(scope: String, paths: Set<String>): Unit = withContext(Dispatchers.IO) {
        // An empty set returns before the database is opened.
        if (paths.isEmpty()) return@withContext Unit
        runCatching {
            val db = writableDatabase
            db.beginTransaction()
            try {
                for (p in paths) {
                    if (p.endsWith("/")) {
                        // Prefix match: "/a/" also removes "/a/b" and "/a/b/c". LIKE wildcards and
                        // SQLite's ASCII case folding apply to p.
                        db.delete("responses", "scope=? AND path LIKE ?", arrayOf(scope, "$p%"))
                    } else {
                        db.delete("responses", "scope=? AND path=?", arrayOf(scope, p))
                    }
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        Unit
    }

    /** Erases every scope. */
    suspend fun eraseAll(): Unit = withContext(Dispatchers.IO) { runCatching { writableDatabase.delete("responses", null, null) } }

    companion object {
        private const val MAX_ROWS = 120
        /**
         * 12 hours, which is 43,200,000 ms.
         */
        private const val MAX_AGE_MS = 12L * 60 * 60 * 1000

        fun scope(base: String, userId: Int, token: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest("$base|$userId|$token".toByteArray(Charsets.UTF_8))
            // Negative bytes print unsigned, so -1 becomes "ff". The result is always 64 hex
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
