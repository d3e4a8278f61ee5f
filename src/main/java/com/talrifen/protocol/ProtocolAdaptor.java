/*
 * Abstract contract for a pluggable protocol: it is set up from a file path and key/value
 * parameters, reports its protocol name and HTTP headers, and encodes or decodes byte ranges.
 */
package com.talrifen.protocol;

import java.util.Map;

public abstract class ProtocolAdaptor {
	public abstract boolean initialize(String filePath);
	
	public abstract boolean setParam(String key, String value);
	
	public abstract String getUsingProtocol();
	
	public abstract Map<String, String> getHTTPHeaders();
	
	public abstract byte[] encode(byte[] body, int start, int end);
	
	public abstract byte[] decode(byte[] body, int start, int end);
}
