/*
 * Keeps a SQLite database in the app's databases folder and can first replace it with a copy of
 * the asset of the same name. When copying is requested, the constructor compares the file on
 * disk, the name stored in shared preferences and the package's last update time. Any mismatch
 * deletes the file, has SQLiteOpenHelper create an empty one, overwrites it from the asset and
 * records the new name and time. open2 then opens the file once into the shared database field,
 * and close releases both that handle and the helper's own.
 */
package app.ui4;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.feed.TextFormat;
import app.network.AppUtils;

public final class AssetDatabaseHelper extends SQLiteOpenHelper {
    public SQLiteDatabase database;
    public final String name;
    public final String path;

    public AssetDatabaseHelper(AppApplication appApplication, String str, boolean z) {
        super(appApplication, str, null, 1);
        this.name = str;
        // The folder is the app data directory plus "/databases/", where SQLiteOpenHelper keeps
        // databases by name, so the copied file lands where the helper looks.
        this.path = TextFormat.concat(new StringBuilder(), appApplication.getApplicationInfo().dataDir, "/databases/");
        if (z) {
            // Copy the bundled database from assets when it is missing, was renamed or the app was updated.
            SharedPreferences sharedPreferences = appApplication.getSharedPreferences("assets-database", 0);
            String string = sharedPreferences.getString("copied-filename", "");
            long j = sharedPreferences.getLong("copied-app-update-time", 0L);
            // If the package lookup fails, j2 stays 0. A stored time of 0, which is also the
            // default, then counts as unchanged.
            long j2 = 0;
            try {
                j2 = appApplication.getPackageManager().getPackageInfo(appApplication.getPackageName(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("SQLiteDatabaseHelper", "Cannot find the app's install time", e);
            }
            // Copy when the file is missing, the stored name differs, or the update time differs.
            // On the first run the stored name is "" and the time is 0, so a name such as "x.db"
            // differs and the copy runs.
            if (!AppUtils.fileExists(AppUtils.joinPath(this.path, this.name)) || !str.equals(string) || j2 != j) {
                SQLiteDatabase.deleteDatabase(new File(AppUtils.joinPath(this.path, this.name)));
                // Opening through the helper after the delete creates the file and its folder;
                // closing it right away frees the file before it is overwritten.
                getReadableDatabase();
                close();
                String strJoinPath = AppUtils.joinPath(this.path, this.name);
                AppUtils.createDirectory(AppUtils.getParentDirectory(strJoinPath));
                try (InputStream inputStreamOpen = appApplication.getAssets().open(str);
                     OutputStream fileOutputStream = new FileOutputStream(strJoinPath)) {
                    // The copy uses 1 KB chunks and stops when read returns -1 at end of stream,
                    // or 0.
                    byte[] bArr = new byte[1024];
                    while (true) {
                        int i = inputStreamOpen.read(bArr);
                        if (i <= 0) {
                            break;
                        } else {
                            fileOutputStream.write(bArr, 0, i);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStreamOpen.close();
                    Log.i("SQLiteDatabaseHelper", "Database created");
                } catch (IOException unused) {
                    // The failure becomes an Error, which ordinary Exception handlers do not
                    // catch. The preferences stay unchanged, so the next construction tries the
                    // copy again.
                    throw new Error("ErrorCopyingDataBase");
                }
                // The previously recorded database is deleted only when it had a different name,
                // so renaming the asset leaves a single copy on disk.
                if (!string.isEmpty() && !string.equals(str)) {
                    SQLiteDatabase.deleteDatabase(new File(AppUtils.joinPath(this.path, string)));
                }
                // The name and time are recorded only after the copy succeeds; apply writes them
                // asynchronously.
                sharedPreferences.edit().putString("copied-filename", str).putLong("copied-app-update-time", j2).apply();
            }
        }
    }

    /**
     * Returns false for a null database or a null cursor. Otherwise it is true when sqlite_master
     * has a row whose tbl_name equals the bound name exactly.
     */
    public static boolean tableExists(SQLiteDatabase sQLiteDatabase, String str) {
        boolean z;
        if (sQLiteDatabase != null) {
            Cursor cursorRawQuery = sQLiteDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[]{String.valueOf(str)});
            z = false;
            if (cursorRawQuery != null) {
                try {
                    if (cursorRawQuery.getCount() > 0) {
                        z = true;
                    }
                } finally {
                    cursorRawQuery.close();
                }
            }
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Opens at most once: after the field is set, later calls only report it. Flag 268435456 is
     * SQLiteDatabase.CREATE_IF_NECESSARY, so the file is opened read-write and created if absent.
     */
    public final boolean open2() {
        if (this.database == null) {
            String strJoinPath = AppUtils.joinPath(this.path, this.name);
            if (AppUtils.fileExists(strJoinPath)) {
                Log.i("SQLiteDatabaseHelper", "Opening existing database");
            } else {
                Log.i("SQLiteDatabaseHelper", "Database does not exist: need to create a new database");
                AppUtils.createDirectory(AppUtils.getParentDirectory(strJoinPath));
            }
            this.database = SQLiteDatabase.openDatabase(strJoinPath, null, 268435456);
        }
        return this.database != null;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper, java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.close();
        }
        super.close();
    }

    /**
     * Does nothing, because the tables come from the copied asset rather than from SQL run here.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
    }

    /**
     * Does nothing, because the helper is always constructed with version 1.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }
}
