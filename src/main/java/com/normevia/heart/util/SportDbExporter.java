/*
 * Copies the app's Sport.db database file into the public Downloads directory, overwriting any
 * Sport.db already there. The copy is a raw byte stream in 8 KB chunks, so it captures whatever is
 * on disk at call time.
 */
package com.normevia.heart.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("SdCardPath")
public class SportDbExporter {

    private Context context;

    public SportDbExporter(Context context) {
        this.context = context;
    }
    
    public void exportDatabase() {
        InputStream input = null;
        FileOutputStream output = null;
        // Must match the database name that ZeronerMyApplication.getDatabase uses.
        File dbFile = context.getDatabasePath("Sport.db"); //path to your database                               
        // The "/" child resolves to Downloads itself, and mkdirs creates that directory when it
        // does not exist yet.
        File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/" );
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        File file = new File(exportDir, "/Sport.db");                           
        try {
            // createNewFile returns false for an existing file, and the FileOutputStream below
            // then truncates it.
            file.createNewFile();
            output = new FileOutputStream(file);
            input = new FileInputStream(dbFile);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();                               
        } finally {
            // Each stream is closed only if it was opened, so a failure to open the database still
            // closes the output file.
            try {
				if (input != null)
					input.close();
				if (output != null)
        			output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

}
