/*
 * Gives the tests the app's on-device database folder and a way to clear barcode.db from it, so
 * every test starts before any database copy exists.
 */
package me.qrcode.barcode.scanner.reader;

import java.io.File;

/**
 * The device's part: the fixed database folder a phone has once the helper opened the database.
 */
public final class PhoneSetup {

    public static final File DATABASE_DIR =
            new File("/data/data/me.qrcode.barcode.scanner.reader/databases");

    private PhoneSetup() {
    }

    /** Makes the folder and removes a database copied by an earlier run. */
    public static void freshDatabaseFolder() {
        DATABASE_DIR.mkdirs();
        new File(DATABASE_DIR, "barcode.db").delete();
    }
}
