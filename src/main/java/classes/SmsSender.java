/*
 * Sends one text message on a background thread. send builds an sms address and starts a thread
 * whose run opens the connection, switches the display to the game canvas, sends, and reports the
 * outcome by scheduling game step 10 on success or 11 on any failure (switching to the game canvas
 * there too), clearing the form's sending flag in both cases.
 */
package classes;

import brat2.Brat2;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private final OptionsForm owner;
	private MessageConnection connection = null;
	private String address;
	private String text;

	public SmsSender(OptionsForm owner) {
		this.owner = owner;
	}

	public final synchronized void send(String number, String text) {
		this.address = "sms://" + number;
		this.text = text;
		new Thread(this).start();
	}

	public final synchronized void run() {
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.
					newMessage("text");
			message.setAddress(address);
			GameScreen.instance.scheduleSteps(null, new byte[]{9}, (byte) 9);
			GameScreen.canvas.setScreen(GameScreen.instance);
			Display.getDisplay(Brat2.instance).setCurrent(GameScreen.canvas);
			// Pauses 200 ms after the display switch, before the send blocks this thread.
			Thread.sleep(200);
			// a missing text fails here and takes the error path
			text.length();
			message.setPayloadText(text);
			connection.send(message);
			if (connection != null) connection.close();
		} catch (Throwable e) {
			try {
				if (connection != null) connection.close();
			} catch (Throwable closing) {
			}
			owner.sending = false;
			GameScreen.canvas.setScreen(GameScreen.instance);
			Display.getDisplay(Brat2.instance).setCurrent(GameScreen.canvas);
			GameScreen.instance.scheduleSteps(new byte[]{8, 9}, new byte[]{11}, (byte) 11);
			return;
		}
		owner.sending = false;
		GameScreen.instance.scheduleSteps(new byte[]{8, 9}, new byte[]{10}, (byte) 10);
	}
}
