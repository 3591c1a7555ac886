// Stand-in for the SDK's ExternalException: an error of outside code, with that code's number.
package com.pelnenor.lang;

public class ExternalException extends RuntimeException {

	private final int code;

	public ExternalException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
