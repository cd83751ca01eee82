/*
 * Stand-in for the io.socket client library that CoreService was written against
 * (not served by any registry here): the error handed to IOCallback.onError.
 */
package io.socket;

public class SocketIOException extends Exception {

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
