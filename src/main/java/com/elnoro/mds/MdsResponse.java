package com.elnoro.mds;

import android.util.Base64;

public class MdsResponse {
	private final int statusCode;
	private final String body;
	
	public MdsResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public MdsResponse(int statusCode, byte[] stream) {
		this.statusCode = statusCode;
		this.body = makeStreamBody(stream);
	}

	public int getStatusCode() {
		return this.statusCode;
	}
	
	public String getBody() {
		return this.body;
	}

	public String toJsonString() {
		// Body is inserted unquoted, so it must already be valid JSON (an object, array, number or
		// quoted string) or the result will not parse.
		return "{\"Status\": " + statusCode + ", \"Body\":" + body + "}"; 
	}

	private String makeStreamBody(byte[] stream) {
		// NO_WRAP keeps line breaks out of the Base64 text, which is embedded in a JSON string.
		String streamEncoded = Base64.encodeToString(stream, Base64.NO_WRAP);
		return "{\"ByteStream\": \"" + streamEncoded + "\"}";
	}
}
