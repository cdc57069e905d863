/*
 * Stand-in for the phone network's message centre, for running the game in MicroEmulator (which
 * has no sms support): its Connector.open("sms://...") creates org.microemu.cldc.sms.Connection and
 * calls openConnection of org.microemu.microedition.io.ConnectionImplementation (the deprecated
 * org.microemu.cldc.ClosedConnection is its older choice). An address without a number is refused;
 * each message sent is appended as one line (address, a tab, the text) to the file named by the
 * system property sms.outbox (default sms-outbox.txt in the current directory) and printed.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		String number = name.substring(name.indexOf(':') + 1);
		if (number.indexOf(':') >= 0) {
			number = number.substring(0, number.indexOf(':'));
		}
		if (!number.startsWith("//") || number.length() == 2) {
			throw new IllegalArgumentException("no number in " + name);
		}
		return this;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		Text message = (Text) msg;
		String line = message.address + "\t" + message.text;
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
		try {
			out.write(line + "\n");
		} finally {
			out.close();
		}
		System.out.println("sms sent: " + line);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String address;
		String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String data) {
			this.text = data;
		}
	}
}
