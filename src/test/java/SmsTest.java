import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Purchases by SMS. The emulator has no SMS handler, so a send answers unpaid; only the test's own
 * call of smsResult(true) stands for a paid answer.
 */
public class SmsTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** Wins stage 2's battle with the skip and opens the unlock offer that follows. */
	private void toUnlockOffer() throws Exception {
		phone = Phone.toMainMenu(Phone.JAD);
		phone.toFirstBattle(false);
		phone.skip();
		phone.waitFor("GameCanvas", "screenState", 6);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 103);
		phone.press(Phone.FIRE);
		phone.waitFor("gameSms", "showSms", 1);
	}

	@Test
	public void anUnlockSentHereAnswersUnpaidAndTheGameDoesNotGoOn() throws Exception {
		toUnlockOffer();
		phone.press(Phone.FIRE);
		phone.waitFor(phone.midlet, "smsState", 3);
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("gameSms", "showSms"));
		assertEquals(103, phone.getInt("GameCanvas", "screenState"));
		assertEquals(2, phone.getInt(phone.canvas(), "planIndex"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("GameCanvas", "screenState", 3);
	}

	@Test
	public void backClosesTheOfferWithoutSending() throws Exception {
		toUnlockOffer();
		phone.press(Phone.SOFT_RIGHT);
		assertFalse((Boolean) phone.get("gameSms", "showSms"));
		assertEquals(0, phone.getInt(phone.midlet, "smsState"));
	}

	@Test
	public void aPaidUnlockOpensTheNextStage() throws Exception {
		toUnlockOffer();
		phone.call(phone.midlet, "smsResult", true);
		phone.waitFor(phone.canvas(), "planIndex", 3);
		phone.waitFor("GameCanvas", "screenState", 4);
		assertFalse((Boolean) phone.get(phone.canvas(), "dialogShown"));
	}

	@Test
	public void aPaidUnlockOfAllStagesSkipsTheLaterOffers() throws Exception {
		toUnlockOffer();
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("gameSms", "showSms", 1);
		phone.call(phone.midlet, "smsResult", true);
		phone.waitFor(phone.canvas(), "planIndex", 3);
		assertTrue((Boolean) phone.get(phone.canvas(), "dialogShown"));
	}
}
