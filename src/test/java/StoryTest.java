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
}
