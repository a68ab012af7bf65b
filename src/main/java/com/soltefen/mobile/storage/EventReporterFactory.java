/*
 * Builds an EventReporter backed by an SQLiteOpenHelper over the soltefen_events.db file. create
 * wraps the helper in DatabaseEventReporter, which opens the database for each writeEvents call,
 * maps every EventRecord to one row through toValues, and then closes it. Each batch is one
 * transaction: either every row that inserted stays, or after an error none do and 0 is returned.
 */
package com.soltefen.mobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltefen.mobile.events.model.Payload;
import com.soltefen.mobile.events.records.EventRecord;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;

/**
 * Creates the EventReporter that saves pending events in the SDK's SQLite database, one row per
 * event.
 */
public class EventReporterFactory {

    private static final Logger LOG = LogFactory.getLogger(EventReporterFactory.class);

    static final String DATABASE_NAME = "soltefen_events.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this is higher than the file's stored version, so a
     * schema change needs both a higher number here and steps in onUpgrade.
     */
    static final int DATABASE_VERSION = 1;
    static final String TABLE_EVENTS = "events";

    private final Context context;

    public EventReporterFactory(Context context) {
        this.context = context;
    }

    public EventReporter create() {
        // The application context keeps the helper from holding on to an Activity; the given
        // context is used only when it has no application context.
        return new DatabaseEventReporter(new EventsDatabase(context.getApplicationContext() != null
                ? context.getApplicationContext() : context));
    }

    /**
     * The events table: session, type name, version, key name, uuid, time, batch flag, data and
     * payload bytes.
     */
    private static class EventsDatabase extends SQLiteOpenHelper {

        EventsDatabase(Context context) {
            // A null cursor factory means the platform's default cursors are used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not exist yet. AUTOINCREMENT ids never reuse those of
            // deleted rows. Only type, version, timestamp and batched are required; the other
            // columns may hold NULL.
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id TEXT, "
                    + "type TEXT NOT NULL, "
                    + "version INTEGER NOT NULL, "
                    + "encryption_key TEXT, "
                    + "uuid TEXT, "
                    + "timestamp INTEGER NOT NULL, "
                    + "batched INTEGER NOT NULL, "
                    + "data BLOB, "
                    + "payload BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists so far.
        }
    }

    /**
     * Writes all events in one transaction and closes the database afterwards, since it runs as
     * the app terminates.
     */
    private static class DatabaseEventReporter implements EventReporter {

        private final EventsDatabase database;

        DatabaseEventReporter(EventsDatabase database) {
            this.database = database;
        }

        @Override
        public synchronized int writeEvents(Collection<EventRecord> events) {
            // Null or empty input returns 0 without opening the database.
            if (events == null || events.isEmpty()) {
                return 0;
            }
            int written = 0;
            try {
                // May create the file on first use, running onCreate. It fails with an
                // SQLException when the database cannot be opened.
                SQLiteDatabase db = database.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (EventRecord event : events) {
                        // insert returns -1 for a row it could not add instead of throwing, so
                        // that row is only left out of the count while the others still commit.
                        if (db.insert(TABLE_EVENTS, null, toValues(event)) != -1) {
                            written++;
                        }
                    }
                    // Without this mark, endTransaction rolls everything back. The mark is skipped
                    // when an exception leaves the loop.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException | IllegalStateException e) {
                LOG.log('e', "failed saving events", e);
                // An exception rolled the transaction back, so no row was kept and 0 is reported
                // even if some inserts had succeeded.
                written = 0;
            } finally {
                // Closed after every call, so each call opens the database anew.
                database.close();
            }
            return written;
        }

        private static ContentValues toValues(EventRecord event) {
            ContentValues values = new ContentValues();
            values.put("session_id", event.getSessionId());
            // Stored by enum constant name, so renaming a constant changes what later rows
            // contain.
            values.put("type", event.getType().name());
            values.put("version", event.getVersion());
            values.put("encryption_key", event.getEncryptionKey());
            values.put("uuid", event.getUuid());
            values.put("timestamp", event.getTimestamp());
            // SQLite has no boolean type, so the flag is stored as 1 or 0.
            values.put("batched", event.isBatched() ? 1 : 0);
            values.put("data", bytesOf(event.getData()));
            values.put("payload", bytesOf(event.getPayload()));
            return values;
        }

        private static byte[] bytesOf(Payload payload) {
            // A missing payload becomes a SQL NULL in its BLOB column.
            return payload != null ? payload.getBytes() : null;
        }
    }
}
