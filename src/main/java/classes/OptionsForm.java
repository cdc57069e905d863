/*
 * The send-to-a-friend form: the friend's number, a send command that keeps the number in the
 * record store named "" and sends the descriptor's text to it, and a back command to the menu.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class OptionsForm extends Form implements CommandListener {
	TextField textField;
	/**
	 * Set on the first send press and never cleared in this class; while it is true, further send
	 * presses do nothing.
	 */
	boolean sending;
	private final Command sendCommand;
	private final Command backCommand;

	OptionsForm(String title) {
		super(title);
		// Holds the friend's number: at most 20 characters, with the phone-number input
		// constraint.
		textField = new TextField(GameScreen.stringTable[44], "", 20, TextField.PHONENUMBER);
		append(textField);
		sendCommand = new Command(GameScreen.stringTable[48], Command.OK, 1);
		backCommand = new Command(GameScreen.stringTable[GameScreen.backKey], Command.BACK, 1);
		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			GameScreen.instance.showMenu();
		} else if (c == sendCommand && !sending) {
			sending = true;
			String number = textField.getString();
			try {
				// Deleting the store first means it then holds only this number as its single
				// record; the exception thrown when no such store exists yet is ignored.
				RecordStore.deleteRecordStore("");
			} catch (RecordStoreException e) {
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// writeUTF puts a two-byte length before the encoded number, so the record reads
				// back with readUTF.
				new DataOutputStream(bytes).writeUTF(number);
				RecordStore store = RecordStore.openRecordStore("", true);
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
				store.closeRecordStore();
			} catch (Exception e) {
			}
			// The text sent is the descriptor's Extra-Content property that the MIDlet read at
			// start.
			new SmsSender(this).send(number, Brat2.instance.extraContent);
		}
	}
}
