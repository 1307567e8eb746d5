package com.welroro.isk.milepost.distance.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt SQLite database shipped in assets under DB_NAME. The file is copied into the
 * app's database folder when it is missing or cannot be opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public SQLiteDatabase database;
    public SQLiteDatabase getDb(){return database;}
    public static String DB_NAME = "lhs_master.db";
    private static final String TAG = "LHS_Milepost";
    /**
     * Schema version for SQLiteOpenHelper. Because onUpgrade is empty, raising it leaves an
     * existing file as it is.
     */
    private static int DB_NUM = 4;
    public final Context myContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_NUM);
        this.myContext = context;
        // The copy runs inside the constructor, so creating the helper may do file I/O on the
        // calling thread.
        createDataBase();
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */

    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Opening through the helper creates the database folder and file for the copy to
            // overwrite. Closing releases the file before it is written.
            this.getReadableDatabase();
            this.close();
            copyDataBase();
            Log.e(TAG, "createDatabase database created");
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */

    private boolean checkDataBase() {
        // Check that the file exists - if not - recreate by copying
        File dbFile = myContext.getDatabasePath(DB_NAME);
        // A missing file is already copied here, before the open test below.
        if (!dbFile.exists()){
            copyDataBase();
        }

        SQLiteDatabase checkDb = null;

        try{
            String myPath = myContext.getDatabasePath(DB_NAME).getPath();
            checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLException e){
            Log.e(this.getClass().toString(), "Error while checking db");
        }
        //Android does not like resource leaks, everything should
        // be closed
        if(checkDb != null){
            checkDb.close();
        }
        // True only if the file opened read-only. The handle is closed first so it does not leak.
        return checkDb != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */

    private void copyDataBase() {
        Log.v(TAG,"copyDataBase() - start");
        try {
            //Open your local db as the input stream
            InputStream myInput = myContext.getAssets().open(DB_NAME);
            String outFileName = myContext.getDatabasePath(DB_NAME).getPath();

            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Ends when read returns -1 at end of stream; a result of 0 also ends the loop.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (Exception ex) {
            // Errors are logged with their stack trace and not rethrown, so callers get no signal
            // that the copy did not complete.
            Log.e(TAG, "copyDataBase(): " + ex);
            StackTraceElement[] e = ex.getStackTrace();
            for (StackTraceElement element : e) {
                Log.e(TAG, element.toString());
            }
        }
        Log.v(TAG,"copyDataBase() - end");
    }

    /**
     * Opens read-write on first use and caches the handle. Later calls return that same handle.
     */
    public SQLiteDatabase openDataBase() throws SQLException {
        if (database == null) {
            createDataBase();
            String myPath = myContext.getDatabasePath(DB_NAME).getPath();
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
