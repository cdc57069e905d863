package classes;

import static classes.GameTestSupport.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the title side, played in order on one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void a_startShowsLanguagesThenMenuInTheChosenLanguage() throws Exception {
		toMainMenu(1, true);
		assertEquals(1, GameScreen.options[5]);
		assertEquals("Nouvelle partie", GameScreen.stringTable[2]);
		assertEquals(1, GameScreen.options[0]);
	}
}
