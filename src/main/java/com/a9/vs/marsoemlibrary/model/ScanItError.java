/*
 * Failure kinds passed to ScanItResponseListener.onFailure. toString returns the readable message
 * instead of the constant name, so ERROR_TIMEOUT prints "Timeout error".
 */
package com.a9.vs.marsoemlibrary.model;

public enum ScanItError {

	ERROR_NO_MATCH("No match found"),
	ERROR_NO_CONNECTION("No network connection error"),
	ERROR_NETWORK("Network error"),
	ERROR_AUTH_FAILED("Auth failed"),
	ERROR_SERVER("Server error"),
	ERROR_CLIENT("Client error"),
	ERROR_TIMEOUT("Timeout error"),
	ERROR_UNKNOWN("Unknown error"),
	ERROR_NOT_INITIALIZED("Not Initialized");

	String message;

	ScanItError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
