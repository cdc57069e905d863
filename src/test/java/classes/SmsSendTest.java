/*
 * Drives the send-to-a-friend form and reads the file that org.microemu.cldc.sms.Connection
 * appends each sent message to. startGame points the sms.outbox property at a fresh temporary path
 * before the game starts. The tests run in name order: b finds the number that a typed still in
 * the field and only a's line in the file, and c begins on the failure screen that b left.
 */
package classes;

import static classes.GameTestSupport.*;
import static org.junit.Assert.*;

import brat2.Brat2;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Send to a friend (main menu item 5): the stand-in message centre records what is sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsSendTest {
	static File outbox;

	@BeforeClass
	public static void startGame() throws Exception {
		outbox = File.createTempFile("sms-outbox", ".txt");
		// Only a unique name is needed, so the file is deleted and is created by the first send,
		// which then holds a's line alone.
		outbox.delete();
		outbox.deleteOnExit();
		System.setProperty("sms.outbox", outbox.getPath());
		start();
		toMainMenu(0, false);
	}

	static OptionsForm openForm() throws Exception {
		choose(5);
		waitFor("the form", () -> state() == 8 && get(GameScreen.instance, "optionsForm") != null);
		OptionsForm form = (OptionsForm)get(GameScreen.instance, "optionsForm");
		waitFor("the form shown", form::isShown);
		return form;
	}

	/**
	 * Calls commandAction directly with the private sendCommand, in the way the device does when
	 * the user picks the command.
	 */
	static void send(OptionsForm form, String number) throws Exception {
		form.textField.setString(number);
		form.commandAction((Command)get(form, "sendCommand"), form);
	}

	@Test
	public void a_sendingToANumberRecordsTheMessage() throws Exception {
		send(openForm(), "+4912345");
		waitFor("sent", () -> state() == 10);
		// Each send appends one line: the address, a tab and the text. State 10 is the sent
		// screen.
		assertEquals(Arrays.asList("sms://+4912345\t" + Brat2.instance.extraContent),
				Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8));
		press(SOFT_LEFT);
		waitFor("the menu", () -> state() == 3);
	}

	@Test
	public void b_anEmptyNumberIsNotSent() throws Exception {
		OptionsForm form = openForm();
		assertEquals("+4912345", form.textField.getString());
		send(form, "");
		waitFor("not sent", () -> state() == 11);
		assertEquals(1, Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8).size());
	}

	@Test
	public void c_backOnTheFormReturnsToTheMenu() throws Exception {
		press(SOFT_LEFT);
		waitFor("the menu", () -> state() == 3);
		OptionsForm form = openForm();
		form.commandAction((Command)get(form, "backCommand"), form);
		waitFor("the menu", () -> state() == 3 && GameScreen.canvas.isShown());
	}

	@Test
	public void d_theLinkHandsTheJadsAddressToTheHost() throws Exception {
		StringBuffer shown = new StringBuffer();
		// MicroEmulator reports the platform request through its message listeners. Item 7 should
		// produce text ending in a space and the jad's linkUrl.
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> shown.append(text));
		choose(7);
		waitFor("the request", () -> shown.toString().endsWith(" " + Brat2.instance.linkUrl));
	}
}
