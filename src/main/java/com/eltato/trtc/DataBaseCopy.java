/*
 * Copies bundled SQLite files from the APK assets to the app's database path. Each file has one
 * check and copy pair, and every pair goes through exists and copy with one name used as both the
 * asset name and the target file name. Callers check first and copy only when the file is missing,
 * because copy overwrites whatever is already there.
 */
package com.eltato.trtc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the databases bundled in the assets where SQLiteOpenHelper opens them,
 * getDatabasePath(name). A file that is already there is kept, so an update stays.
 */
public class DataBaseCopy {
	private final Context context;

	public DataBaseCopy(Context context) {
		this.context = context;
	}

	public boolean checkDataBase() {
		return exists("trtc_people_count1.sqlite");
	}

	public void copyDataBase() throws IOException {
		copy("trtc_people_count1.sqlite");
	}

	public boolean checkKDataBase() {
		return exists("krtc_people_count1.sqlite");
	}

	public void copyKDataBase() throws IOException {
		copy("krtc_people_count1.sqlite");
	}

	public boolean checkTHSRDataBase() {
		return exists("thsr_people_count1.sqlite");
	}

	public void copyTHSRDataBase() throws IOException {
		copy("thsr_people_count1.sqlite");
	}

	public boolean checkTRADataBase() {
		return exists("tra_people_count1.sqlite");
	}

	public void copyTRADataBase() throws IOException {
		copy("tra_people_count1.sqlite");
	}

	public boolean checkPingSqlite() {
		return exists("ping.sqlite");
	}

	public void copypingSqlite() throws IOException {
		copy("ping.sqlite");
	}

	/**
	 * Presence alone decides; the file's size and contents are not looked at.
	 */
	private boolean exists(String name) {
		return context.getDatabasePath(name).exists();
	}

	private void copy(String name) throws IOException {
		File target = context.getDatabasePath(name);
		// FileOutputStream does not create missing directories, so the databases directory is made
		// first.
		target.getParentFile().mkdirs();
		InputStream input = context.getAssets().open(name);
		OutputStream output = new FileOutputStream(target);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read.
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		output.flush();
		output.close();
		input.close();
	}
}
