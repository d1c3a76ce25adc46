/*
 * Keeps one SQLite database file open as an App Inventor non-visible component and runs SQL on it.
 * Execute sends each statement to Select, which turns the result into comma-separated text, or to
 * Other, which runs it and returns "done". Either one returns text starting with "ERROR: " if the
 * statement fails. Import and Export copy the whole database file from or to assets or external
 * storage, resolving names through Prepare and AbsoluteFileName, and report copy failures through
 * the ErrorOccurred event. The shared db handle is closed and reopened around an import, and
 * closed again in onDestroy.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.ReplForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

@DesignerComponent(version = TaifunSqlite.VERSION,
        description = "SQlite database extension. Version " + TaifunSqlite.VERSION +
                "i as of 2018-08-21 for App Inventor version nb170 and Companion version 2.47.",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://extensions.example/images/icon16.png",
        helpUrl = "https://extensions.example/sqlite.php"
)
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
@SimpleObject(external = true)
public class TaifunSqlite extends AndroidNonvisibleComponent
        implements Component, OnDestroyListener  {


    /**
     * Serves both as the component version in the designer annotation and as the SQLite user
     * version set on the database in the constructor.
     */
    public static final int VERSION = 1;

    private static final String LOG_TAG = "TaifunSqlite";
    /**
     * This name has no leading slash, so AbsoluteFileName puts it in the app's files folder, or in
     * the companion's databases folder on external storage.
     */
    private static final String DB_NAME = "TaifunSqlite.db";
    /**
     * The handle every query uses; Import replaces it with a new handle on the copied file.
     */
    private SQLiteDatabase db;
    private ComponentContainer container;
    private final Activity activity;
    /**
     * True when running inside the companion form; assets and the database file are then looked up
     * on external storage.
     */
    private  boolean isRepl = false;
    private boolean ignoreHeader;
    private static Context context;

    /**
     * Registering for destroy here lets onDestroy close the handle opened below.
     */
    public TaifunSqlite(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(this);
        if (this.form instanceof ReplForm) {
            isRepl = true;
        }
        this.activity = container.$context();
        this.container = container;
        context = container.$context();
        db = SQLiteDatabase.openOrCreateDatabase(AbsoluteFileName(DB_NAME), null);
        db.setVersion(VERSION);
        db.setLocale(Locale.getDefault());
        // With write-ahead logging off, committed changes go to the main database file and not to
        // a separate log file, so the single-file copies made by Import and Export include them.
        db.disableWriteAheadLogging();
        Log.d(LOG_TAG, "TaifunSqlite created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "Whether the header row of a select statement should be ignored")
    public boolean IgnoreHeader() {
        return ignoreHeader;
    }

    @DesignerProperty(editorType = "boolean",
            defaultValue = "false")
    @SimpleProperty
    public void IgnoreHeader(boolean ignoreHeader) {
        this.ignoreHeader = ignoreHeader;
    }

    @SimpleFunction(description = "Execute query in SQlite database.")
    public String Execute(String sql) {
        String strUpper = sql.trim().toUpperCase(Locale.US);
        // Only the first six characters after leading whitespace are checked. "select * from t"
        // becomes "SELECT" and is routed to Select, while a query starting with WITH is run by
        // Other and returns "done".
        String strQueryType = strUpper.substring(0, Math.min(6, strUpper.length()));
        if (strQueryType.contains("SELECT")) {
            Log.d(LOG_TAG, "select");
            return Select(sql);
        } else {
            Log.d(LOG_TAG, "other");
            return Other(sql);
        }
    }

    @SimpleFunction(description = "Import database.")
    public void Import(String fileName) {
        // The handle is closed while the database file is replaced and opened again on it below
        db.close();
        // A leading "//" means the file is taken from the app's assets
        if (fileName.startsWith("//") && isRepl == false) {
            fileName = fileName.substring(2);
            Log.d(LOG_TAG, "importing from assets: " + fileName);
            try {
                CopyDataBase(fileName);
                Log.d(LOG_TAG, "success");
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                ErrorOccurred(e.getMessage());
            }

        } else {
            String strCFileName = Prepare(fileName);
            Log.d(LOG_TAG, "importing from " + strCFileName);
            // In the companion a name with "//" also comes here, and Prepare maps it to the
            // AppInventor/assets folder on external storage.
            CopyFile(strCFileName, AbsoluteFileName(DB_NAME));
        }
        // The write-ahead setting is applied again because this is a new handle; the version and
        // locale from the constructor are not set here.
        db = SQLiteDatabase.openOrCreateDatabase(AbsoluteFileName(DB_NAME), null);
        db.disableWriteAheadLogging();
    }

    @SimpleFunction(description = "Export database.")
    public void Export(String fileName) {
        // Names with "//" point at the app's assets, which this component only reads.
        if (fileName.startsWith("//")) {
            Log.e(LOG_TAG, "Sorry, can't export to assets.");
            ErrorOccurred("Sorry, can't export to assets.");
        } else {
            String strCFileName = Prepare(fileName);
            Log.d(LOG_TAG, "exporting to " + strCFileName);
            // The database file is copied while the handle stays open.
            CopyFile(AbsoluteFileName(DB_NAME), strCFileName);
        }
    }

    @SimpleEvent(description = "Return error message (only for Import and Export methods).")
    public void ErrorOccurred(String message) {
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", message);
    }

    // Resolves a file name against assets or external storage and creates its parent folder
    private String Prepare(String strCFileName) {


        // Examples: "backup/a.db" becomes the storage root plus "/backup/a.db". "/backup/a.db"
        // gets the storage root put in front. A path that already begins with the root is kept
        // unchanged.
        File sdcard = Environment.getExternalStorageDirectory();
        if (strCFileName.startsWith("//")) {
            strCFileName = strCFileName.substring(2);
            if (isRepl) {
                strCFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + strCFileName;
            } else {
                strCFileName = form.getAssets().toString() + File.separator + strCFileName;
            }
        } else {
            if (strCFileName.startsWith("/")) {
                if (strCFileName.startsWith(sdcard.toString()) == false) {
                    strCFileName = sdcard + strCFileName;
                }
            } else {
                strCFileName = sdcard + File.separator + strCFileName;
            }
        }
        Log.d(LOG_TAG, "completeFilename=" + strCFileName);

        // Creating the parent folder lets a copy to a new location succeed. This runs for import
        // sources as well as export targets.
        File myFolder = new File(strCFileName).getParentFile();
        myFolder.mkdirs();

        return strCFileName;
    }

    private void CopyFile(String src, String dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            // Copies the whole source in one channel transfer, starting at offset zero, for the
            // size the source reports.
            outStream.getChannel().transferFrom(
                    inStream.getChannel(), 0, inStream.getChannel().size());
            Log.d(LOG_TAG, "success");
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            ErrorOccurred(e.getMessage());
        } finally {
            // Each close is tried on its own so that a failure on one stream does not stop the
            // other from closing; any exception here is dropped.
            try {
                inStream.close();
            } catch (Exception e) {
            }
            try {
                outStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the named asset over the database file.
     */
    private void CopyDataBase(String assetName) throws IOException {

        // Exceptions from opening, reading or writing propagate to Import, which turns them into
        // ErrorOccurred.
        InputStream myInput = form.getAssets().open(assetName);
        String outFileName = AbsoluteFileName(DB_NAME);
        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // The loop stops when read returns zero or less, so the whole asset is copied in chunks of
        // up to 1024 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Flushing and closing errors are ignored once all the bytes have been written.
        try {
            myOutput.flush();
        } catch (Exception e) {
        }
        try {
            myOutput.close();
        } catch (Exception e) {
        }
        try {
            myInput.close();
        } catch (Exception e) {
        }
    }

    private String Select(String strQuery) {
        Cursor cur = null;
        try {
            String strResult = "";
            int intColumns;
            int intType;
            int i = 0;

            cur = db.rawQuery(strQuery, null);
            String[] strColNames = cur.getColumnNames();
            intColumns = strColNames.length;
            // The header row lists the column names. For columns id and name it becomes "id,name"
            // plus a newline, after the trailing comma is cut off.
            if (!ignoreHeader) {
                for (i = 0; i < intColumns; i++) {
                    strResult = strResult + cur.getColumnName(i) + ",";
                }
                strResult = strResult.substring(0, strResult.length() - 1) + "\n";
            }

            while (cur.moveToNext()) {
                for (i = 0; i < intColumns; i++) {
                    // A NULL value adds only its separator, so a row with columns 1, NULL and 2
                    // gives "1,,2".
                    if (cur.getString(i) == null) {
                        strResult = strResult + ",";
                    } else {
                        intType = cur.getType(i);
                        // Floating-point values are written through getDouble, so 3 stored as
                        // REAL appears as "3.0".
                        if (intType == Cursor.FIELD_TYPE_FLOAT) {
                            strResult = strResult + cur.getDouble(i) + ",";
                        } else {
                            // Values containing a comma, a double quote or a newline are
                            // wrapped in double quotes with their quotes doubled, so x,"y"
                            // becomes "x,""y""".
                            if (cur.getString(i).matches("(?s).*[,\"\n\r].*")) {
                                strResult = strResult + "\"" + cur.getString(i).replace("\"", "\"\"") + "\",";
                            } else {
                                strResult = strResult + cur.getString(i) + ",";
                            }
                        }
                    }
                }
                // Cuts the row's trailing comma and ends the row with a newline.
                strResult = strResult.substring(0, strResult.length() - 1) + "\n";
            }
            Log.d(LOG_TAG, "success: " + strQuery + "\r\n" + strResult);
            // Only the last newline is removed. A header and one row with values 1 and "a,b"
            // therefore give "id,name" plus a newline plus 1,"a,b". A query with no rows and
            // IgnoreHeader set returns an empty string.
            if (strResult.length() > 0) {
                strResult = strResult.substring(0, strResult.length() - 1);
            }
            return strResult;
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private String Other(String strQuery) {
        try {
            // execSQL runs one statement and returns no rows, so a successful call can only report
            // "done".
            db.execSQL(strQuery);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
            return "ERROR: " + e.getMessage();

        }
        Log.d(LOG_TAG, "success: " + strQuery);
        return "done";
    }

    private String AbsoluteFileName(String strName) {
        File private_root;

        // Names starting with a slash are treated as relative to the external storage root, not to
        // the private folder.
        if (strName.startsWith("/")) {
            return Environment.getExternalStorageDirectory().getPath() + strName;
        }

        private_root = activity.getFilesDir();
        // In the companion the file goes to AppInventor/databases on external storage instead of
        // the files folder, and the folder is created if it is missing.
        if (isRepl) {
            String strPath = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/databases/";
            private_root = new File(strPath);

            if (!private_root.exists()) {
                private_root.mkdirs();
            }
        }
        return private_root.getPath() + "/" + strName;
    }

    /**
     * Closes the database handle when the form is destroyed, including any handle reopened by
     * Import.
     */
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        db.close();
    }


}
