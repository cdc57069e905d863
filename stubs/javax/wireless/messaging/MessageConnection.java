/*
 * Stand-in for the wireless messaging API (JSR 120) MessageConnection, which no registry serves:
 * only the members that classes.SmsSender calls, with the real API's shapes.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException, InterruptedIOException;
}
