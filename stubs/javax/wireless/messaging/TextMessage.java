/*
 * Stand-in for the wireless messaging API (JSR 120) TextMessage, which no registry serves: only the
 * member that classes.SmsSender calls, with the real API's shape.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
