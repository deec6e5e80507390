/*
 * Stand-in for the JSR 120 (Wireless Messaging API) interface that a phone supplies and that
 * MicroEmulator does not serve: only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
