/*
 * Buffers each part in memory as it is added. writeTo copies the parts out and appends the closing
 * boundary, and getContentType gives the header naming the same boundary. Both must therefore come
 * from the same instance, and writeTo must come after the last addPart.
 */
package com.ibm.mobile.services.data.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Writes a multipart/form-data body: text parts in UTF-8 and file parts as bytes.
 */
class CLMultipartBuilder {

	private static final String CRLF = "\r\n";

	/**
	 * The prefix plus 32 hex characters from a random UUID with its dashes removed makes a
	 * boundary unlikely to occur inside file contents.
	 */
	private final String mBoundary = "----CLMultipart" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream mParts = new ByteArrayOutputStream();

	void addPart(String name, String value) throws IOException {
		head("form-data; name=\"" + name + "\"", "text/plain; charset=UTF-8");
		mParts.write(value.getBytes("UTF-8"));
		mParts.write(CRLF.getBytes("UTF-8"));
	}

	void addPart(String name, String fileName, InputStream data) throws IOException {
		head("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"", "application/octet-stream");
		byte[] buffer = new byte[4096];
		// Copies until read returns -1 at end of stream; the stream is not closed here.
		for (int n; (n = data.read(buffer)) > 0;) {
			mParts.write(buffer, 0, n);
		}
		mParts.write(CRLF.getBytes("UTF-8"));
	}

	private void head(String disposition, String contentType) throws IOException {
		// Each part starts with "--", the boundary, CRLF, its headers each ending in CRLF, then a
		// blank line before the body.
		mParts.write(("--" + mBoundary + CRLF + "Content-Disposition: " + disposition + CRLF + "Content-Type: "
				+ contentType + CRLF + CRLF).getBytes("UTF-8"));
	}

	Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
	}

	void writeTo(OutputStream out) throws IOException {
		mParts.writeTo(out);
		// The closing delimiter is the boundary with "--" on both sides, which ends the body.
		out.write(("--" + mBoundary + "--" + CRLF).getBytes("UTF-8"));
	}
}
