package me.qrcode.barcode.scanner.reader.utility;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt database copied from assets. onCreate and onUpgrade stay empty because the
 * barcode_detail table comes with the copied file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The path is fixed to this package name. If the installed package differs, checkDatabase,
     * copyDatabase and openDatabase all look in the wrong folder.
     */
    @SuppressLint("SdCardPath")
    private static String DATABASE_PATH = "/data/data/me.qrcode.barcode.scanner.reader/databases/";

    static String DATABASE_NAME = "barcode.db";

    private SQLiteDatabase database;

    private final Context context;

    public DatabaseHelper(Context context) {
        // onUpgrade does nothing, so raising this version changes no data.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    /**
     * Any SQLiteException counts as "missing". The probe handle is closed before returning.
     */
    private boolean checkDatabase() {
        SQLiteDatabase tempDatabase = null;
        try {
            tempDatabase =
                SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException ignored) {

        }

        if (tempDatabase != null) {
            tempDatabase.close();
        }
        return tempDatabase != null;
    }

    // Copies the bundled database from the assets into the app's database folder.
    private void copyDatabase() throws IOException {
        InputStream inputStream = context.getAssets().open(DATABASE_NAME);
        String outFileName = DATABASE_PATH + DATABASE_NAME;
        OutputStream outputStream = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, so the file is copied in 1024-byte chunks until then.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * If no row matches, the cursor is empty and moveToFirst leaves it unpositioned, so check
     * getCount before reading.
     */
    public Cursor getItemById(String id) {
        Cursor cursor =
            database.rawQuery("select * from barcode_detail where id =?", new String[] { id });
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Copies only when no openable file exists. An existing database is never overwritten, so a
     * changed asset does not reach installed copies.
     */
    public void createDatabase() throws IOException {

        boolean dbExist = checkDatabase();
        if (!dbExist) {
            // Opening through the helper creates the databases folder and file, so
            // FileOutputStream has somewhere to write. It is closed before the copy replaces it.
            database = this.getReadableDatabase();
            database.close();
            try {
                copyDatabase();
            } catch (IOException e) {
                // An Error is not caught by catch (Exception) handlers.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Rows are unique only by this (type, result) check. contentValues must carry the same type
     * and result, or the check and the insert disagree.
     */
    public void insertIfAbsent(ContentValues contentValues, String type, String result) {
        Cursor cursor =
            database.rawQuery("select id from barcode_detail where type =? and result =?",
                new String[] { type, result });

        if (cursor == null || cursor.getCount() <= 0) {
            database.insert("barcode_detail", null, contentValues);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Must run before any query, insert or delete, and after createDatabase, which leaves no open
     * handle.
     */
    public void openDatabase() {

        database = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,
            SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void deleteById(String id) {
        database.delete("barcode_detail", "id =?", new String[] { id });
    }

    /**
     * Newest rows first, by descending id.
     */
    public Cursor getAllItems() {

        Cursor cursor =
            database.rawQuery("select * from barcode_detail ORDER BY id DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public void deleteAll() {
        database.execSQL("delete from barcode_detail");
    }
}
