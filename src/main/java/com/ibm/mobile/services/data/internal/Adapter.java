package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the messages of a Connection.
 */
public interface Adapter<T> {
	public T incoming(InputStream in) throws IBMDataException;

	public void outgoing(OutputStream out, T message) throws IBMDataException;
}
