/*
 * Stand-in for the io.socket client library that CoreService was written against
 * (not served by any registry here). Acknowledgement of a received event; the app
 * never calls it, and this replacement always passes null.
 */
package io.socket;

/**
 * Declares no ack method, unlike the io.socket library's IOAcknowledge, which has ack(Object...
 * args).
 */
public interface IOAcknowledge {
}
