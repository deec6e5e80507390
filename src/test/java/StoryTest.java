import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	@Test
	public void aNewGamePagesThroughStageZerosScriptIntoStageOneAndTwo() throws Exception {
		final Phone phone = Phone.toMainMenu(null);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 4);
		String lore = ((String[]) phone.get("GameText", "worldLoreText"))[0];
		assertTrue("the lore text", lore.startsWith(((String[]) phone.get(phone.get(phone.canvas(), "textBox"), "lines"))[0].trim()));
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "inGameplay", 1);
		assertEquals(0, phone.getInt(phone.canvas(), "planIndex"));
		phone.page(new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(phone.canvas(), "planIndex") == 1;
			}
		});
		phone.waitFor("GameCanvas", "inGameplay", 1);
		assertTrue("stage 1's script runs", phone.get(phone.canvas(), "commandQueue") != null);
		phone.page(new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(phone.canvas(), "planIndex") == 2;
			}
		});
		phone.waitFor("GameCanvas", "inGameplay", 1);
		phone.page(new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt("GameCanvas", "inGameplay") == 0;
			}
		});
		assertEquals("the heroes' turn banner", 17, phone.getInt(phone.canvas(), "moveState"));
		phone.stop();
	}

	@Test
	public void withAllStagesUnlockedEachVictoryLeadsOnToTheEndingAndTheTitle() throws Exception {
		final Phone phone = Phone.toMainMenu(null);
		phone.toUnlockOffer();
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.paid();
		for (int stage = 3; stage <= 8; stage++) {
			phone.waitFor(phone.canvas(), "planIndex", stage);
			phone.page(new Phone.Check() {
				public boolean holds() throws Exception {
					return phone.getInt("GameCanvas", "inGameplay") == 1;
				}
			});
			phone.skip();
			if (stage != 3) {
				phone.waitFor(phone.canvas(), "moveState", 0);
				phone.skip();
				phone.waitFor("GameCanvas", "screenState", 6);
				phone.press(Phone.FIRE);
			}
		}
		phone.waitFor("GameCanvas", "screenState", 12);
		String ending = ((String[]) phone.get("GameText", "endingText"))[0];
		assertTrue("the ending", ending.startsWith(((String[]) phone.get(phone.get(phone.canvas(), "textBox"), "lines"))[0].trim()));
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 3);
		phone.stop();
	}
}
