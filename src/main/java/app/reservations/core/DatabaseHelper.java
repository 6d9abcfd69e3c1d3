package app.reservations.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one SQLite database. The tables are made by SettingsStore.initDatabase,
 * SyncTriggers and DbUpgrader, so creating and upgrading here do nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "reservations.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
