package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * The Class MessageAdapter is a class that converts a 
 * {@link Message} into JSON request or response.
 * It is important to note that this only handles request/response data, 
 * but not the underlying HTTP headers.
 */
public final class MessageAdapter implements Adapter<Message> {

	/** The Constant TAG for the logger. */
	private static final String TAG = "MessageAdapter";

	/** 
	 * @see com.ibm.mobile.services.data.internal.Adapter#incoming(java.io.InputStream)
	 */
	@Override
	public Message incoming(InputStream is) throws IBMDataException {
		// A null stream yields a null Message rather than an exception, so callers must check the
		// result.
		Message message = null;
		if (is != null) {
			try {
				final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				final StringBuilder json = new StringBuilder();
				String line;
				// readLine strips line breaks, so lines are joined with nothing between them. In
				// JSON a raw line break can only be whitespace between tokens, so the parsed
				// result is the same.
				while ((line = rd.readLine()) != null) {
					json.append(line);
				}
				Log.d(TAG, String.format("Incoming JSON: %s", json));
				final String strJSON = json.toString().trim();
				final JSONObject jsonObject;
				// An empty or whitespace-only body becomes an empty JSONObject, so
				// Message.fromJSON receives {} instead of a parse error.
				if (strJSON.length() <= 0) {
					jsonObject = new JSONObject();
				} else{
					jsonObject = new JSONObject(strJSON);
				}
				message = Message.fromJSON(jsonObject);
			} catch (IBMDataException e) {
				throw e;
			} catch (Exception e) {
				throw new IBMDataException(e);
			} finally {
				// The stream is always closed, so callers cannot reuse it. A close failure is
				// thrown from finally and replaces any exception already in flight.
				try {
					is.close();
				} catch (Exception e) {
					throw new IBMDataException(e);
				}
			}
		}
		return message;
	}

	/**
	 * @see com.ibm.mobile.services.data.internal.Adapter#outgoing(java.io.OutputStream, java.lang.Object)
	 */
	@Override
	public void outgoing(OutputStream os, Message msg) throws IBMDataException {
		BufferedWriter w = null;
		if (os != null) {
			try {
				final String strJSON = msg.toJSON().toString();
				Log.d(TAG, String.format("Outgoing JSON: %s", strJSON));
				// Closing this writer in finally also closes os, so the caller must not write to
				// os afterwards.
				w = new BufferedWriter(new OutputStreamWriter(os));
				w.write(strJSON);
				w.flush();
			} catch (Exception e) {
				throw new IBMDataException(e);
			} finally {
				try {
					if (w != null) {
						w.close();
					}
				} catch (Exception e) {
					throw new IBMDataException(e);
				}
			}
		}
	}
}
