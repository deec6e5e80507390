/*
 * Plays through the opening screens to the main menu and checks that row 0 is selected and the
 * arrow sprite has loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosSoundQuestionAndCoverLeadToTheMainMenu() throws Exception {
		Phone phone = Phone.toMainMenu(null);
		assertEquals(0, phone.getInt(phone.canvas(), "menuSel"));
		assertNotNull(phone.get("GameCanvas", "arrowSprite"));
		phone.stop();
	}
}
