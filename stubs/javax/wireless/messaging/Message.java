/*
 * Stand-in for the wireless messaging API (JSR 120) Message, which no registry serves: only the
 * member that classes.SmsSender calls, with the real API's shape.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
