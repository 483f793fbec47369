/*
 * Static helpers for reading and writing UTF-8 text streams, parsing JSON text, copying bytes and
 * closing resources without throwing. loadLibrary first tries the normal native-library load, and
 * on failure extracts the ABI-specific library from the class loader into the app cache and loads
 * that file.
 */
package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IBMBaaSUtils {

	private static final String TAG = IBMBaaSUtils.class.getName();

	/**
	 * Private so that only the static methods are used.
	 */
	private IBMBaaSUtils() {

	}

	public static JSONObject parseJsonStream(InputStream is)
			throws JSONException, IOException {
		String jsonString = readStream(is);
		// Logs the whole stream text at verbose level before parsing.
		Log.v(TAG, jsonString);
		return parseJson(jsonString);
	}
	
	public static JSONObject parseJson(String jsonText) throws JSONException {
		JSONTokener jt = new JSONTokener(jsonText);
		return new JSONObject(jt);
	}

	/**
	 * readLine drops line terminators and each line gets "\n", so "a\r\nb" becomes "a\nb\n". The
	 * stream is not closed here; the caller owns it.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	public static void writeToStream(String string, OutputStream os)
			throws IOException {
		// The writer is flushed, not closed, so os stays open for the caller.
		OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
		writer.append(string);
		writer.flush();
	}

	/**
	 * Null entries are skipped and any failure is only logged, so every resource gets a close
	 * attempt.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Throwable t) {
					Log.v(TAG, "Unable to close stream", t);
				}
			}
		}
	}

	/**
	 * Reads in 4 KB chunks until end of stream and returns the total bytes written, e.g. 10000 for
	 * a 10,000-byte input.
	 */
	public static long copy(InputStream input, OutputStream output)
			throws IOException {
		final int EOF = -1;
		byte[] buffer = new byte[4 * 1024];
		long count = 0;
		int n = 0;
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void loadLibrary(String libraryName, Context context)
			throws IOException {
		Log.v(TAG, "Attempting to load native library " + libraryName);
		InputStream resourceAsStream = null;
		OutputStream tempFileStream = null;
		try {
			Log.v(TAG, "Load native library " + libraryName);
			System.loadLibrary(libraryName);
		} catch (UnsatisfiedLinkError e) {
			Log.v(TAG, "Unable to load native library " + libraryName
					+ " using regular method, attempting to load as resource",
					e);

			// For library "foo" on ABI "armeabi-v7a" this gives "libs/armeabi-v7a/libfoo.so".
			String mapLibraryName = "libs/" + Build.CPU_ABI + "/"
					+ System.mapLibraryName(libraryName);
			Log.v(TAG, "Library " + libraryName + " maps to " + mapLibraryName
					+ " attempting to extract from class loader and load from temp folder");
			resourceAsStream = IBMBaaSUtils.class.getClassLoader()
					.getResourceAsStream(mapLibraryName);
			File tempFile = new File(context.getCacheDir(), libraryName + ".so");
			tempFile.deleteOnExit();
			Log.v(TAG, "Writing library to " + tempFile);
			tempFileStream = new FileOutputStream(tempFile);
			long size = copy(resourceAsStream, tempFileStream);
			Log.v(TAG, "Library size is " + size);
			tempFileStream.flush();
			// Closed before System.load so the whole file is written first; the later closeQuietly
			// call still runs.
			tempFileStream.close();
			System.load(tempFile.getAbsolutePath());
		} finally {
			// Runs on both paths; streams left null by the first path are skipped.
			closeQuietly(resourceAsStream, tempFileStream);
		}
	}
}
