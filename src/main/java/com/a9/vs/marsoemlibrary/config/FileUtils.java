package com.a9.vs.marsoemlibrary.config;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * All three methods are static synchronized, so they share the class lock and concurrent calls run
 * one at a time.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

    /**
     * Reads from {@link InputStream} to {@link String}. Closes the stream when reading is done.
     * @param is {@link InputStream}
     * @return  The content of the {@link InputStream} or null if an error happened.
     */
    public static synchronized String readFromInputStream(InputStream is) {
		try {
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try {
				// Bytes are always decoded as UTF-8, whatever the source encoding. An empty stream
				// yields "", not null.
				final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed even when reading fails, so callers must not reuse it
				// afterwards.
				is.close();
			}
			return writer.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
		return null;
    }

	/**
     * Reads from {@link InputStream} to byte array. Closes the stream when reading is done.
     * @param is {@link InputStream}
     * @return  The content of the {@link InputStream} in byte array or null if an error happened.
     */
	public static synchronized byte[] readFromInputStreamToByteArray(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				int n;
				while ((n = is.read(buffer)) != -1) {
					baos.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed here as well, including after a read error.
				is.close();
			}
			return baos.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
		return null;
	}

	/**
	 * Utility method for writing a string into the file.
	 *
	 * @param destFile destination {@link File} instance
	 * @param text the string to write to the file
	 */
	public static synchronized void writeToFile(File destFile, String text) {
		try {
			// This replaces any existing content. getBytes() uses the platform default charset,
			// and failures are only printed, so the caller cannot detect them.
			FileOutputStream fos = new FileOutputStream(destFile);
			try {
				fos.write(text.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
