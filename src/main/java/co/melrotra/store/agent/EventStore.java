package co.melrotra.store.agent;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store for the event log and a small key/value meta table. The database is opened in
 * WAL mode and starts with synchronous=FULL.
 */
final class EventStore {
  private final SQLiteDatabase db;
  private final SQLiteStatement eventInsert;
  private final SQLiteStatement metaInsert;
  // Whether the connection currently runs with synchronous=NORMAL (otherwise FULL); the pragma
  // is only issued when the requested state differs.
  private boolean normalSync = false;

  EventStore(File dir) {
    dir.mkdirs();
    db = SQLiteDatabase.openDatabase(
        new File(dir, "events.db").getPath(), null,
        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
            | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
    // Matches the initial normalSync = false, so setSynchronous has a correct starting state to
    // compare against.
    runRawQuery("PRAGMA synchronous = FULL");
    // incremental auto_vacuum returns deleted pages to the OS; it can only be enabled before the
    // first table is created, so set it at creation time only (existing dbs keep what they had
    // until they are next vacuumed)
    boolean existed;
    // This must be checked before CREATE TABLE runs, because afterwards the table always exists
    // and a new file can no longer be told apart.
    Cursor ec = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'events'", null);
    try { existed = ec.moveToFirst(); } finally { ec.close(); }
    if (!existed) db.execSQL("PRAGMA auto_vacuum = INCREMENTAL");
    // With INSERT OR IGNORE, the id primary key and UNIQUE (device, seq) are what make a repeated
    // event a silent no-op.
    db.execSQL("CREATE TABLE IF NOT EXISTS events ("
        + "id TEXT PRIMARY KEY, device TEXT NOT NULL, seq INTEGER NOT NULL, type TEXT NOT NULL, json TEXT NOT NULL, "
        + "t INTEGER, ord TEXT, cust TEXT, "
        + "UNIQUE (device, seq))");
    db.execSQL("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
    // Compiled before the migration below, because putMeta uses it inside that transaction.
    metaInsert = db.compileStatement("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)");
    // Older events.db files lack the t/ord/cust columns: add them in place and record in meta
    // the rowid range that a backfill has to cover.
    Set<String> cols = new HashSet<>();
    Cursor tc = db.rawQuery("PRAGMA table_info(events)", null);
    try { while (tc.moveToNext()) cols.add(tc.getString(1)); } finally { tc.close(); }
    // Only "t" is checked. The three columns are added in one transaction, so they appear together
    // or not at all.
    if (!cols.contains("t")) {
      db.beginTransaction();
      try {
        db.execSQL("ALTER TABLE events ADD COLUMN t INTEGER");
        db.execSQL("ALTER TABLE events ADD COLUMN ord TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN cust TEXT");
        // Stays 0 on an empty table. With MAX(rowid) = 1200 the meta value is {"at":0,"to":1200}.
        long snapshot = 0;
        Cursor mc = db.rawQuery("SELECT MAX(rowid) FROM events", null);
        try { if (mc.moveToFirst() && !mc.isNull(0)) snapshot = mc.getLong(0); } finally { mc.close(); }
        putMeta("backfill", "{\"at\":0,\"to\":" + snapshot + "}");
        db.setTransactionSuccessful();
      } finally { db.endTransaction(); }
    }
    // The indexes must come after the migration because they reference ord and cust.
    db.execSQL("CREATE INDEX IF NOT EXISTS events_ord ON events (ord) WHERE ord IS NOT NULL");
    db.execSQL("CREATE INDEX IF NOT EXISTS events_cust ON events (cust) WHERE cust IS NOT NULL");
    // On a newly created db, rebuild the file once so the auto_vacuum mode takes effect.
    if (!existed) db.execSQL("VACUUM");
    // New rows leave t, ord and cust NULL. The partial indexes skip such rows.
    eventInsert = db.compileStatement("INSERT OR IGNORE INTO events (id, device, seq, type, json) VALUES (?, ?, ?, ?, ?)");
  }

  /**
   * Bind a JSON-array of parameters to a prepared statement. Shared by the statement batch
   * and the queries so both follow the same conventions: JSON null → SQL NULL,
   * integral number → INTEGER, other number → REAL, boolean → 1/0, everything else TEXT by
   * its string form. Null-safe: a missing/null array binds nothing.
   */
  private static void bindArgs(SQLiteProgram stmt, JSONArray args) {
    if (args == null) return;
    for (int j = 0; j < args.length(); j++) {
      Object a = args.opt(j);
      // Parameters are 1-based in SQLite, hence j + 1. Double and other non-integral Number types
      // bind as REAL.
      if (a == null || a == JSONObject.NULL) stmt.bindNull(j + 1);
      else if (a instanceof Integer || a instanceof Long) stmt.bindLong(j + 1, ((Number) a).longValue());
      else if (a instanceof Number) stmt.bindDouble(j + 1, ((Number) a).doubleValue());
      else if (a instanceof Boolean) stmt.bindLong(j + 1, (Boolean) a ? 1L : 0L);
      else stmt.bindString(j + 1, a.toString());
    }
  }

  /** Compile a per-call SELECT with positional args bound via the factory hook → cursor. */
  private Cursor queryWithArgs(String sql, String paramsJson) throws JSONException {
    final JSONArray args = new JSONArray(paramsJson);
    // rawQuery only takes String arguments, so values are bound in the cursor factory to keep
    // their INTEGER/REAL/NULL types.
    return db.rawQueryWithFactory((d, e, sq, q) -> {
      bindArgs(q, args);
      return new SQLiteCursor(e, sq, q);
    }, sql, null, null);
  }

  /** Run a pragma statement that returns rows. */
  private void runRawQuery(String sql) {
    Cursor c = db.rawQuery(sql, null);
    try { c.moveToFirst(); } finally { c.close(); }
  }

  /** Toggle per-connection synchronous mode (no-op when already in the requested state). */
  private void setSynchronous(boolean normal) {
    if (normal != normalSync) {
      runRawQuery(normal ? "PRAGMA synchronous = NORMAL" : "PRAGMA synchronous = FULL");
      normalSync = normal;
    }
  }

  /** Insert a JSON array of events in one transaction; returns the JSON array of inserted ids.
   *  Duplicates (same id, or same (device, seq)) are ignored. A non-negative [resume] runs
   *  with synchronous=FULL and is stored as the "seq" meta value in the same transaction as the
   *  rows; a negative resume runs with synchronous=NORMAL and stores no sequence. */
  synchronized String insertEvents(String eventsJson, long resume) throws JSONException {
    // This runs before beginTransaction, so the mode applies to the whole batch.
    setSynchronous(resume < 0);
    JSONArray arr = new JSONArray(eventsJson);
    JSONArray inserted = new JSONArray();
    db.beginTransaction();
    try {
      for (int i = 0; i < arr.length(); i++) {
        // A missing field or non-object entry throws here, and the transaction rolls back: no rows
        // and no "seq" are stored.
        JSONObject ev = arr.getJSONObject(i);
        eventInsert.bindString(1, ev.getString("id"));
        eventInsert.bindString(2, ev.getString("device"));
        eventInsert.bindLong(3, ev.getLong("seq"));
        eventInsert.bindString(4, ev.getString("type"));
        eventInsert.bindString(5, ev.toString());
        // Returns -1 when OR IGNORE skipped the row, which is how duplicates are kept out of the
        // result.
        long rowid = eventInsert.executeInsert();
        eventInsert.clearBindings();
        if (rowid != -1) inserted.put(ev.getString("id"));
      }
      // resume = 0 is stored. Only negative values skip it.
      if (resume >= 0) {
        metaInsert.bindString(1, "seq");
        metaInsert.bindString(2, Long.toString(resume));
        metaInsert.executeInsert();
        metaInsert.clearBindings();
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return inserted.toString();
  }

  synchronized void close() { db.close(); }

  /** Run a query whose first column holds JSON text; returns those values joined into a JSON array. */
  synchronized String queryJson(String sql, String paramsJson) throws JSONException {
    StringBuilder sb = new StringBuilder("[");
    // The first column is appended verbatim. A NULL becomes the text "null", and non-JSON text
    // makes the result invalid JSON.
    Cursor c = queryWithArgs(sql, paramsJson);
    try {
      boolean first = true;
      while (c.moveToNext()) {
        if (!first) sb.append(',');
        first = false;
        sb.append(c.getString(0));
      }
    } finally {
      c.close();
    }
    return sb.append(']').toString();
  }

  /** Highest sequence known for a device: the larger of its stored events and the "seq" meta value. */
  synchronized long lastSeq(String device) {
    // MAX over no rows yields one NULL row, mapped to 0 below.
    Cursor c = db.rawQuery("SELECT MAX(seq) FROM events WHERE device = ?", new String[]{device});
    long max;
    try {
      max = c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
    } finally {
      c.close();
    }
    // "seq" is one value for all devices. With device max 40 and stored 57 the result is 57. A
    // non-numeric stored value throws NumberFormatException.
    String stored = getMeta("seq");
    return Math.max(max, stored != null ? Long.parseLong(stored) : 0L);
  }

  /** All events as a JSON array of full event objects, in a deterministic order suitable for export. */
  synchronized String getAllEvents() {
    StringBuilder sb = new StringBuilder("[");
    // Ordering by (device, seq) follows the UNIQUE key, so repeated exports of the same data come
    // out identical.
    Cursor c = db.rawQuery("SELECT json FROM events ORDER BY device, seq", null);
    try {
      boolean first = true;
      while (c.moveToNext()) {
        if (!first) sb.append(',');
        first = false;
        sb.append(c.getString(0));
      }
    } finally {
      c.close();
    }
    return sb.append(']').toString();
  }

  synchronized String getMeta(String key) {
    Cursor c = db.rawQuery("SELECT v FROM meta WHERE k = ?", new String[]{key});
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  synchronized void putMeta(String key, String value) {
    metaInsert.bindString(1, key);
    metaInsert.bindString(2, value);
    metaInsert.executeInsert();
    metaInsert.clearBindings();
  }

  /** All result rows as a JSON array of arrays — values typed by SQLite: integer→number,
   *  real→number, text→string, anything else→JSON null. */
  synchronized String queryRows(String sql, String paramsJson) throws JSONException {
    JSONArray rows = new JSONArray();
    Cursor c = queryWithArgs(sql, paramsJson);
    try {
      int columnCount = c.getColumnCount();
      while (c.moveToNext()) {
        JSONArray row = new JSONArray();
        for (int i = 0; i < columnCount; i++) {
          switch (c.getType(i)) {
            // BLOB and NULL both fall to the default branch and become JSON null.
            case Cursor.FIELD_TYPE_INTEGER: row.put(c.getLong(i)); break;
            case Cursor.FIELD_TYPE_FLOAT: row.put(c.getDouble(i)); break;
            case Cursor.FIELD_TYPE_STRING: row.put(c.getString(i)); break;
            default: row.put(JSONObject.NULL); break;
          }
        }
        rows.put(row);
      }
    } finally {
      c.close();
    }
    return rows.toString();
  }

  /** Execute a JSON array of [sql, args] statements; returns the JSON array of affected row
   *  counts. Mode "none" runs without a transaction; otherwise one transaction is used, with
   *  synchronous=FULL for "full" and NORMAL for any other mode. */
  synchronized String executeBatch(String statementsJson, String mode) throws JSONException {
    JSONArray statements = new JSONArray(statementsJson);
    JSONArray counts = new JSONArray();
    // In "none" mode each statement commits on its own, so a failure leaves earlier statements
    // applied.
    boolean noTransaction = "none".equals(mode);
    if (!noTransaction) {
      // Any mode other than "full" (including null) selects NORMAL.
      setSynchronous(!"full".equals(mode));
      db.beginTransaction();
    }
    try {
      for (int i = 0; i < statements.length(); i++) {
        JSONArray entry = statements.getJSONArray(i);
        SQLiteStatement stmt = db.compileStatement(entry.getString(0));
        try {
          // A missing second element gives null, which binds no parameters.
          bindArgs(stmt, entry.optJSONArray(1));
          counts.put(stmt.executeUpdateDelete());
        } finally {
          // Each statement is closed even when binding or execution throws, so failed entries
          // don't leak statements.
          stmt.close();
        }
      }
      if (!noTransaction) db.setTransactionSuccessful();
    } finally {
      if (!noTransaction) db.endTransaction();
    }
    return counts.toString();
  }
}
