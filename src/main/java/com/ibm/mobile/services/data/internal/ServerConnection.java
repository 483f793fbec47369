/*
 * Sends each storage-service request of one client over HTTP to a single base URL with a fixed
 * timeout: connecting and disconnecting a client, listing, downloading, uploading and deleting
 * files, and listing, uploading and deleting key-value entries. Every request method first calls
 * stop() to disconnect the connection kept from the previous request. It then builds the request
 * through the transport's builder, invokes it and keeps the resulting HttpURLConnection in
 * mHttpConn. It reads the whole body into memory and throws IBMDataFileException carrying the
 * status code for anything but 200. The result comes either from the JSON body (connect and the
 * two list calls) or from the JSON in the x-metadata or x-keyvalue response header, and
 * IOException and JSONException are both rewrapped as IBMDataFileException under
 * "com.ibm.cloud.network".
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.file.internal.CLConnectionResponse;
import com.ibm.mobile.services.data.file.internal.ICLConnectionBuilder;
import com.ibm.mobile.services.data.file.internal.ICLConnectionInvocation;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one base URL and timeout; because every request method begins with
 * stop(), starting a request disconnects whatever connection an earlier or concurrent request on
 * the same instance still holds.
 */
final class ServerConnection {
	/**
	 * Form and query parameter names shared by the requests; PARAM_PARAMETERS always carries a
	 * JSON string, either connection settings, file metadata or key-value data.
	 */
	private static final String PARAM_PARAMETERS = "params";
	private static final String PARAM_USERID = "userid";
	private static final String PARAM_CLIENTID = "clientid";
	private static final String PARAM_APPID = "appid";
	private static final String PARAM_STORAGE_TYPE = "storagetype";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_FILE = "file";
	/**
	 * Response headers holding the JSON that the file calls (x-metadata) and the key-value upload
	 * and delete calls (x-keyvalue) return; getResponseHeaderValue matches them without regard to
	 * case.
	 */
	private static final String METADATA_HEADER = "x-metadata";
	private static final String KEYVALUE_HEADER = "x-keyvalue";
	/**
	 * Sent unchanged as the User-Agent of every request.
	 */
	private static final String USER_AGENT_VALUE = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3 (.NET CLR 3.5.30729)";

	/**
	 * Base endpoint for every request; POST calls send to it as is, while GET and DELETE calls
	 * append query parameters to it.
	 */
	private final String mURL;
	/**
	 * Passed unchanged to each request builder's setTimeout, in whatever unit that builder uses.
	 */
	private final int mTimeout;
	/**
	 * Lock taken by stop() and by the request methods when they copy mHttpConn into a local
	 * variable.
	 */
	private final Object mHttpConnSync = new Object();
	/**
	 * Connection of the most recent request; it stays set after the request method returns and is
	 * cleared only by stop(), which every request method calls first.
	 */
	private HttpURLConnection mHttpConn;

	/**
	 * Stores the endpoint and timeout without contacting the server; the URL is parsed only when a
	 * request is built, so a malformed one surfaces then as MalformedURLException, an IOException,
	 * wrapped in IBMDataFileException.
	 */
	ServerConnection(String url, int timeout) {
		mURL = url;
		mTimeout = timeout;
	}

	/**
	 * Disconnects and forgets the stored connection under the lock; with nothing stored it does
	 * nothing, so calling it twice or before any request is harmless.
	 */
	void stop() {
		synchronized (mHttpConnSync) {
			if (mHttpConn != null) {
				mHttpConn.disconnect();
				mHttpConn = null;
			}
		}
	}

	/**
	 * Returns the first value of the header whose name matches case-insensitively, or null when no
	 * key matches. The null key, under which HttpURLConnection lists the status line, is skipped.
	 * The loop stops at the first matching key, so a match with an empty value list also gives
	 * null.
	 */
	private static String getResponseHeaderValue(HttpURLConnection conn, String name) {
		String headerValue = null;
		Map<String, List<String>> map = conn.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			String key = entry.getKey();
			if (key != null && key.equalsIgnoreCase(name)) {
				List<String> values = entry.getValue();
				if (!values.isEmpty()) {
					headerValue = values.get(0);
				}
				break;
			}
		}
		return headerValue;
	}

	/**
	 * Registers a client by posting the provider's type, the user and app ids and the provider's
	 * connection parameters as a form, and returns the client id with the optional MQTT host and
	 * port from the JSON reply.
	 */
	ConnectResult connect(IBMDataStorageProvider provider, String userId, String appId) throws IBMDataFileException {
		try {
			// Ends any connection left by the previous request before this request's connection is
			// stored in mHttpConn.
			stop();

			// A null map is allowed and sends an empty JSON object; each entry is copied as is,
			// and a value org.json rejects raises JSONException, which is rewrapped right away.
			Map<String, Object> params = provider.getConnectionParameters();
			JSONObject json = new JSONObject();
			if (params != null) {
				try {
					Set<String> keys = params.keySet();
					for (String key : keys) {
						json.put(key, params.get(key));
					}
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}

			// The capacity matches the four pairs added, and the order they are added in is the
			// order they take in the encoded body.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair(PARAM_STORAGE_TYPE, provider.getType()));
			nameValuePairs.add(new BasicNameValuePair(PARAM_USERID, userId));
			nameValuePairs.add(new BasicNameValuePair(PARAM_APPID, appId));
			nameValuePairs.add(new BasicNameValuePair(PARAM_PARAMETERS, json.toString()));
			// The entity form-encodes the four pairs and derives the length from the encoded
			// bytes. For example, type "x", user "u", app "a" and no parameters give
			// "storagetype=x&userid=u&appid=a&params=%7B%7D", which is 44 bytes.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			// Encoding and type headers reported by the entity are copied onto the request only
			// when present, while Content-Length is always set from the entity length.
			Header contentEncoding = entity.getContentEncoding();
			Header contentType = entity.getContentType();
			long length = entity.getContentLength();

			// Each request gets a new builder from the transport that CLClientManager returns, and
			// all request settings go through it.
			ICLConnectionBuilder connectionBuilder = CLClientManager.getHttpTransport().newBuilder();
			connectionBuilder.setUrl(new URL(mURL));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("POST");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			connectionBuilder.setHeader("Content-Length", Long.toString(length));
			if (contentEncoding != null) {
				connectionBuilder.setHeader(contentEncoding.getName(), contentEncoding.getValue());
			}
			if (contentType != null) {
				connectionBuilder.setHeader(contentType.getName(), contentType.getValue());
			}
			connectionBuilder.setContentStreamData(entity.getContent());
			ICLConnectionInvocation invocation = connectionBuilder.build();
			// A null invocation or response is reported with a localized message from ResBundle
			// instead of a cause exception.
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			// Failures the transport records on the response, instead of throwing them, are
			// rethrown here wrapped, before any body or status is looked at.
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			// Stored only after all three checks pass, so a failure above leaves mHttpConn null
			// from the earlier stop(); a stop() issued while the body is being read disconnects
			// this connection.
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			// The local copy taken under the lock keeps one reference for the status checks below
			// even if stop() clears the field in the meantime.
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			// Starts as an empty array so a response without a stream still yields a non-null
			// body; for connect that empty body is not valid JSON and ends in the JSONException
			// branch.
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					// Reads in 4096-byte chunks until end of stream, holding the whole body in
					// memory; the finally block closes the stream even when a read throws.
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// Without a connection no status is available, so the check is skipped and the body is
			// parsed as if the call had succeeded.
			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				// Only 200 counts as success, and any other code, including 201 or 204, throws
				// with that code attached. The message is the body decoded with the UTF8 charset
				// alias when there is one, otherwise the reason text of the status line.
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
			}

			try {
				// clientId is required, so a reply without it throws JSONException, while a
				// missing MQTTHOST gives null and a missing MQTTPORT gives 0; for example
				// {"clientId":"c1"} gives client c1, host null, port 0.
				JSONObject obj = new JSONObject(new String(result, "UTF-8"));
				ConnectResult cResult = new ConnectResult();
				cResult.mClientId = obj.getString("clientId");
				cResult.mMQTTHost = obj.optString("MQTTHOST", null);
				cResult.mMQTTPort = obj.optInt("MQTTPORT", 0);
				return cResult;
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
		} catch (IOException e) {
			// Covers URL parsing, form encoding, transport and stream I/O and reading the status,
			// all reported as IBMDataFileException with the IOException as cause.
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Posts only the client id as a form; on success the reply body is read and dropped and
	 * nothing is returned, while a non-200 status throws with the body as message.
	 */
	void disconnect(String clientId) throws IBMDataFileException {
		try {
			stop();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENTID, clientId));
			// Same form encoding as in connect with one pair, so a client id "c 1" is sent as
			// clientid=c+1, 12 bytes, which becomes the Content-Length below.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			Header contentEncoding = entity.getContentEncoding();
			Header contentType = entity.getContentType();
			long length = entity.getContentLength();

			ICLConnectionBuilder connectionBuilder = CLClientManager.getHttpTransport().newBuilder();
			connectionBuilder.setUrl(new URL(mURL));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("POST");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			connectionBuilder.setHeader("Content-Length", Long.toString(length));
			if (contentEncoding != null) {
				connectionBuilder.setHeader(contentEncoding.getName(), contentEncoding.getValue());
			}
			if (contentType != null) {
				connectionBuilder.setHeader(contentType.getName(), contentType.getValue());
			}
			connectionBuilder.setContentStreamData(entity.getContent());
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			// Kept after this method returns; the next request's stop() disconnects it.
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// The status is checked only when a connection exists; with none the method returns
			// normally as if it had succeeded.
			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
			}
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Lists a client's file metadata with a GET whose query carries type=metadatas and the client
	 * id, turning each element of the JSON array reply into a CLFile in reply order.
	 */
	List<IBMDataFile> getMetadatas(String clientId) throws IBMDataFileException {
		try {
			stop();

			// Uri.Builder percent-encodes each appended value, so a client id "c 1" ends the query
			// as type=metadatas&clientid=c%201 when the base URL has no query of its own.
			Uri.Builder builder = Uri.parse(mURL).buildUpon();
			builder.appendQueryParameter(PARAM_TYPE, "metadatas");
			builder.appendQueryParameter(PARAM_CLIENTID, clientId);
			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(builder.build().toString()));
			connectionBuilder.setTimeout(mTimeout);
			// A GET request carries no body, so no content stream, type or length is set.
			connectionBuilder.setMethod("GET");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// As in connect, without a connection the body is parsed unchecked.
			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
			}

			try {
				// The body must be a JSON array of objects; a non-array body, an empty body or a
				// non-object element throws JSONException, while [] gives an empty list.
				JSONArray array = new JSONArray(new String(result, "UTF-8"));
				ArrayList<IBMDataFile> files = new ArrayList<IBMDataFile>();
				for (int i = 0; i < array.length(); i++) {
					files.add(CLFile.fromJSON(array.getJSONObject(i)));
				}
				return files;
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Fetches one file: the file's JSON goes in the query, the reply body is the raw contents, and
	 * the metadata comes from the x-metadata header; the returned CLFile is a new object, not the
	 * argument.
	 */
	IBMDataFile downloadFile(String clientId, IBMDataFile file) throws IBMDataFileException {
		try {
			stop();

			Uri.Builder builder = Uri.parse(mURL).buildUpon();
			builder.appendQueryParameter(PARAM_TYPE, PARAM_FILE);
			builder.appendQueryParameter(PARAM_CLIENTID, clientId);
			try {
				// file must be a CLFile, since the cast throws ClassCastException for any other
				// IBMDataFile; its whole JSON form is percent-encoded into the params value.
				builder.appendQueryParameter(PARAM_PARAMETERS, ((CLFile) file).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(builder.build().toString()));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("GET");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
				// Metadata is read from the header because the body holds the file bytes; a
				// missing header leaves json null for the parse below.
				String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
				try {
					CLFile downloaded = CLFile.fromJSON(new JSONObject(json));
					// The downloaded bytes are attached to the object parsed from the header, so
					// the result pairs the server's metadata with these contents.
					downloaded.setContents(result);
					return downloaded;
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			// Reached only when the transport returned no connection, so no status or header could
			// be read and the caller gets null instead of an exception.
			return null;
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Posts a multipart body with the client id, the file's JSON metadata and its contents, and
	 * returns the metadata the server reports in the x-metadata header; the reply body only serves
	 * as an error message.
	 */
	IBMDataFile uploadFile(String clientId, IBMDataFile file) throws IBMDataFileException {
		try {
			stop();

			CLMultipartBuilder builder = new CLMultipartBuilder();
			builder.addPart(PARAM_CLIENTID, clientId);
			try {
				// As in downloadFile, the cast requires a CLFile.
				builder.addPart(PARAM_PARAMETERS, ((CLFile) file).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
			// The file part's name is the text after the last slash: docs/a.txt gives a.txt, a.txt
			// without a slash stays a.txt, and docs/ gives an empty name.
			String path = file.getPath();
			int index = path.lastIndexOf('/');
			String name;
			if (index >= 0) {
				name = path.substring(index + 1);
			} else {
				name = path;
			}
			builder.addPart(PARAM_FILE, name, new ByteArrayInputStream(file.getContents()));
			Header contentTypeHeader = builder.getContentType();
			// The whole multipart body is written into memory and sent from a byte array, with the
			// Content-Type header the multipart builder reported.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			builder.writeTo(out);

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(mURL));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("POST");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			connectionBuilder.setHeader(contentTypeHeader.getName(), contentTypeHeader.getValue());
			connectionBuilder.setContentStreamData(new ByteArrayInputStream(out.toByteArray()));
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
				String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
				try {
					// The stored file's metadata comes from the response header, and this method
					// attaches no contents to it, unlike downloadFile.
					return CLFile.fromJSON(new JSONObject(json));
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			return null;
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Deletes a file with a DELETE whose query holds the client id and the file's JSON, without
	 * the type parameter the GET calls send, and returns the metadata from the x-metadata header.
	 */
	IBMDataFile deleteFile(String clientId, IBMDataFile file) throws IBMDataFileException {
		try {
			stop();

			Uri.Builder builder = Uri.parse(mURL).buildUpon();
			builder.appendQueryParameter(PARAM_CLIENTID, clientId);
			try {
				// As in downloadFile, the cast requires a CLFile and the JSON is percent-encoded
				// into the query.
				builder.appendQueryParameter(PARAM_PARAMETERS, ((CLFile) file).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(builder.build().toString()));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("DELETE");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// A non-200 status throws before the header is read; with no connection the method
			// returns null.
			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
				String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
				try {
					return CLFile.fromJSON(new JSONObject(json));
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			return null;
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Lists a client's key-value entries with a GET using type=keyvalues, converting each element
	 * of the JSON array reply through CLKeyValue.fromJSON in reply order.
	 */
	List<IBMDataKeyValue> getKeyValues(String clientId) throws IBMDataFileException {
		try {
			stop();

			Uri.Builder builder = Uri.parse(mURL).buildUpon();
			builder.appendQueryParameter(PARAM_TYPE, "keyvalues");
			builder.appendQueryParameter(PARAM_CLIENTID, clientId);

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(builder.build().toString()));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("GET");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// As in getMetadatas, without a connection the body is parsed unchecked.
			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
			}

			try {
				// Same rules as the metadata list: the body must be an array of objects, and []
				// gives an empty list.
				JSONArray array = new JSONArray(new String(result, "UTF-8"));
				ArrayList<IBMDataKeyValue> keyValues = new ArrayList<IBMDataKeyValue>();
				for (int i = 0; i < array.length(); i++) {
					keyValues.add(CLKeyValue.fromJSON(array.getJSONObject(i)));
				}
				return keyValues;
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Posts the client id and the entry's JSON as a hand-built form body and returns the entry the
	 * server reports in the x-keyvalue header.
	 */
	IBMDataKeyValue uploadKeyValue(String clientId, IBMDataKeyValue keyValue) throws IBMDataFileException {
		try {
			stop();

			
			// HashMap iteration order is unspecified, so the two pairs may appear in either order
			// in the body.
			Map<String, String> postParms = new HashMap<String, String>();
			postParms.put(PARAM_CLIENTID, clientId);
			
			try {
				postParms.put(PARAM_PARAMETERS, keyValue.toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
			
			 StringBuffer postData = new StringBuffer();
			 Set<String> keys = postParms.keySet();
		        // Only values are encoded, with URLEncoder in UTF-8, and the keys are the fixed
		        // parameter names; client id "c 1" and JSON {"k":"v"} give clientid=c+1 and
		        // params=%7B%22k%22%3A%22v%22%7D joined by an ampersand.
		        for(String key : keys) {
		            if (postData.length() > 0) {
		            	postData.append('&');
		            }
		            String value = postParms.get(key);
		            postData.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
		        }

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(mURL));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("POST");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			// The form text is sent as UTF-8 bytes, and only User-Agent and Connection headers are
			// set for this POST.
			connectionBuilder.setContentStreamData(new ByteArrayInputStream(postData.toString().getBytes("UTF8")));
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
				// The stored entry is parsed from the x-keyvalue header, and the body is used only
				// for the error message above.
				String json = getResponseHeaderValue(httpConn, KEYVALUE_HEADER);
				try {
					return CLKeyValue.fromJSON(new JSONObject(json));
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			// Null only when the transport gave no connection.
			return null;
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}

	/**
	 * Deletes an entry with a DELETE carrying the client id and the entry's JSON in the query, and
	 * returns the entry reported in the x-keyvalue header.
	 */
	IBMDataKeyValue deleteKeyValue(String clientId, IBMDataKeyValue keyValue) throws IBMDataFileException {
		try {
			stop();

			Uri.Builder builder = Uri.parse(mURL).buildUpon();
			builder.appendQueryParameter(PARAM_CLIENTID, clientId);
			try {
				// The JSON is percent-encoded by Uri.Builder, the same way as the file JSON in
				// deleteFile.
				builder.appendQueryParameter(PARAM_PARAMETERS, keyValue.toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
			ICLConnectionBuilder connectionBuilder = transport.newBuilder();
			connectionBuilder.setUrl(new URL(builder.build().toString()));
			connectionBuilder.setTimeout(mTimeout);
			connectionBuilder.setMethod("DELETE");
			connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE);
			connectionBuilder.setHeader("Connection", "Keep-Alive");
			ICLConnectionInvocation invocation = connectionBuilder.build();
			if (invocation == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(8));
			}
			CLConnectionResponse response = invocation.invoke();
			if (response == null) {
				throw new IBMDataFileException("com.ibm.cloud.network", ResBundle.getString(9));
			}
			Exception error = response.getError();
			if (error != null) {
				throw new IBMDataFileException("com.ibm.cloud.network", error);
			}
			InputStream is = response.getResponse();
			mHttpConn = response.getConnection();
			HttpURLConnection httpConn;
			synchronized (mHttpConnSync) {
				httpConn = mHttpConn;
			}
			byte[] result = new byte[0];
			if (is != null) {
				try {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					result = bytesOut.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			if (httpConn != null) {
				int statusCode = httpConn.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK) {
					String msg;
					if (result != null && result.length > 0) {
						msg = new String(result, "UTF8");
					} else {
						msg = httpConn.getResponseMessage();
					}
					throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
				}
				// A non-200 status throws before this header is read, so the parsed entry only
				// ever comes from a successful reply.
				String json = getResponseHeaderValue(httpConn, KEYVALUE_HEADER);
				try {
					return CLKeyValue.fromJSON(new JSONObject(json));
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			return null;
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	

	/**
	 * Filled only by connect from the JSON reply; fields are package-private and set directly,
	 * with no validation beyond the JSON parsing there.
	 */
	final static class ConnectResult {
		String mClientId;
		String mMQTTHost;
		int mMQTTPort;
	}
}
