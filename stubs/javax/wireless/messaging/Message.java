/*
 * Stand-in for the JSR 120 (Wireless Messaging API) interface that a phone supplies and that
 * MicroEmulator does not serve: only the members the game calls. No class here implements it, so
 * a send through Connector.open("sms://...") fails in the emulator and a purchase answers unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
