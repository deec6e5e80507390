/*
 * Starts the game at its main menu and walks its rows with key presses, checking menuSel,
 * screenState and the MusicPlayer and GameCanvas flags. Some tests stop the phone and start a new
 * one from the old one to show what survives a restart. @After stops whichever phone is current,
 * so every test must leave the phone field set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The main menu's rows, from the keys a player presses. */
public class MenuTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	private int row() throws Exception {
		return phone.getInt(phone.canvas(), "menuSel");
	}

	@Test
	public void helpShowsItsPagesAndBackReturnsToTheMenu() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.press(Phone.DOWN);
		// Row 1, continue, is skipped when nothing is saved; the continue test shows Down landing
		// on row 1 once a save exists.
		assertEquals("continue is skipped with no save", 2, row());
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 8);
		Object pages = phone.get(phone.canvas(), "textBox");
		String[] help = (String[]) phone.get("GameText", "helpLines");
		assertTrue(((String[]) phone.get(pages, "lines")).length >= help.length);
		// On this screen the help fits one page: Down stays on the last page.
		phone.press(Phone.DOWN);
		assertEquals(phone.getInt(pages, "pageCount") - 1, phone.getInt(pages, "currentPage"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("GameCanvas", "screenState", 3);
	}

	@Test
	public void soundAndDirectionSchemeAreKeptAcrossARestart() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 8);
		assertFalse((Boolean) phone.get("MusicPlayer", "muted"));
		// Help and this row's screen are both screenState 8; here OK flips muted, and Right then
		// OK flip invertControls to true and back to false.
		phone.press(Phone.FIRE);
		assertTrue((Boolean) phone.get("MusicPlayer", "muted"));
		phone.press(Phone.RIGHT);
		assertTrue((Boolean) phone.get("GameCanvas", "invertControls"));
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("GameCanvas", "invertControls"));
		phone.stop();

		// The new phone is started from the old one, and the flags read after screenState -1 match
		// what was set before the stop.
		phone = Phone.start(null, phone);
		phone.waitFor("GameCanvas", "screenState", -1);
		assertTrue("sound off is loaded", (Boolean) phone.get("MusicPlayer", "muted"));
		assertFalse("the second scheme is loaded", (Boolean) phone.get("GameCanvas", "invertControls"));
	}

	@Test
	public void moreGamesRowShowsOnlyWithItsUrl() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		// Without the JAD both row 1 and row 4 are skipped, so three Downs from row 0 go to 2,
		// then 3, then 5.
		assertEquals("no URL: row 4 is skipped", 5, row());
		phone.stop();

		// Phone.JAD supplies the URL, so the same three Downs go to 2, 3 and 4.
		phone = Phone.toMainMenu(Phone.JAD);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(4, row());
		phone.press(Phone.FIRE);
		assertFalse("the URL is handed to the phone and the game ends", (Boolean) phone.get("GameCanvas", "running"));
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.press(Phone.UP);
		// Up from row 0 wraps round to the last row, 6.
		assertEquals(6, row());
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 7);
		// 7 asks for confirmation; Back returns to the menu at 3, and a second OK there asks
		// again.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("GameCanvas", "screenState", 3);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 7);
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("GameCanvas", "running"));
	}

	@Test
	public void continueBringsBackTheSavedStageAndItsHeroesLevels() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.toUnlockOffer();
		phone.paid();
		phone.waitFor(phone.canvas(), "planIndex", 3);
		phone.waitFor("GameCanvas", "screenState", 4);
		// Paying for the unlock has moved the game to planIndex 3, which the next run finds saved.
		phone.stop();

		phone = Phone.toMainMenu(null, phone);
		assertTrue((Boolean) phone.get(phone.canvas(), "recordSaved"));
		phone.press(Phone.FIRE);
		// With a save present, OK on row 0 first asks about the new game (screenState 9) instead
		// of starting one.
		assertEquals("a new game warns that the save goes", 9, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("GameCanvas", "screenState", 3);
		phone.press(Phone.DOWN);
		assertEquals(1, row());
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 4);
		assertEquals(3, phone.getInt(phone.canvas(), "planIndex"));
		assertEquals("the saved level, not the default 1", 3, phone.getInt(phone.unit(-5), "level"));
	}

	@Test
	public void thePauseMenuResumesShowsHelpAndQuitsTheBattle() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.toFirstBattle(false);
		// The left soft key pauses; Down then OK opens help at 8, and Back returns to screen 2
		// with the pause menu still open, so Up then OK resumes.
		phone.press(Phone.SOFT_LEFT);
		assertTrue((Boolean) phone.get("GameCanvas", "paused"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("游戏帮助", 8, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertFalse("返回游戏", (Boolean) phone.get("GameCanvas", "paused"));
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals("退出战斗 asks first", 7, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 3);
	}
}
