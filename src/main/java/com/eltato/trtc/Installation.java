/*
 * The first call writes a random UUID string to a file in getFilesDir(); every call, the first
 * included, returns the file's whole contents, so the id stays fixed until the app's files are
 * removed.
 */
package com.eltato.trtc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One random id per installation, written once to the app's files directory and read back on every
 * call.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * synchronized keeps two threads from both seeing no file and writing different ids.
	 */
	public static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			RandomAccessFile in = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			in.close();
			return new String(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
