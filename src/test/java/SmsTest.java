/*
 * Opens gameSms purchase pages from the places the game offers them and checks what an unpaid send
 * and a paid answer change. The paid cases follow the switch in gameSms.smsResult: pages 6 to 10
 * advance the plan, page 11 also sets dialogShown, page 0 refills hp, and pages 1 to 5 give the
 * hero's upgrades.
 */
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

	private void toUnlockOffer() throws Exception {
		phone = Phone.toMainMenu(Phone.JAD);
		phone.toUnlockOffer();
	}

	@Test
	public void anUnlockSentHereAnswersUnpaidAndTheGameDoesNotGoOn() throws Exception {
		toUnlockOffer();
		// OK sends from state 0; the answer arrives on SmsSender's thread, so the test waits for
		// state 3.
		phone.press(Phone.FIRE);
		phone.waitFor(phone.midlet, "smsState", 3);
		// Any key in state 3 closes the page; nothing was granted, so planIndex stays at 2 on
		// screen 103.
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
		// smsState stays 0 and the page is closed, which in state 0 only the code-7 branch does,
		// so SmsSender never starts.
		phone.press(Phone.SOFT_RIGHT);
		assertFalse((Boolean) phone.get("gameSms", "showSms"));
		assertEquals(0, phone.getInt(phone.midlet, "smsState"));
	}

	@Test
	public void aPaidUnlockOpensTheNextStage() throws Exception {
		toUnlockOffer();
		phone.paid();
		phone.waitFor(phone.canvas(), "planIndex", 3);
		phone.waitFor("GameCanvas", "screenState", 4);
		// Pages 6 to 10 fall to the default case, advancePlan alone, so dialogShown stays false.
		assertFalse((Boolean) phone.get(phone.canvas(), "dialogShown"));
	}

	@Test
	public void aPaidUnlockOfAllStagesSkipsTheLaterOffers() throws Exception {
		toUnlockOffer();
		// Back closes the first offer, then Down and OK open page 11, whose grant sets dialogShown
		// before advancePlan.
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("gameSms", "showSms", 1);
		phone.paid();
		phone.waitFor(phone.canvas(), "planIndex", 3);
		assertTrue((Boolean) phone.get(phone.canvas(), "dialogShown"));
	}

	@Test
	public void aPaidReviveRefillsTheFallenHerosHp() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.toFirstBattle(true);
		final Object hero = phone.unit(-14);
		phone.set(hero, "hp", 1);
		phone.press(Phone.RIGHT);
		phone.waitFor("gameSms", "showSms", 1);
		assertEquals(0, phone.getInt(phone.midlet, "smsPage"));
		phone.paid();
		// Page 0 calls refillHp inside smsResult itself, so hp is already 20 before any key closes
		// the page.
		assertEquals(20, phone.getInt(hero, "hp"));
		phone.press(Phone.FIRE);
		phone.waitFor(phone.canvas(), "moveState", 0);
		assertTrue("the queen lives on", phone.getInt(hero, "hp") > 0);
		assertTrue(((java.util.Vector<?>) phone.get(phone.get(phone.canvas(), "mapView"), "heroes")).contains(hero));
	}

	/** Buys upgrade row `row` from the list that 1 opens on the map. */
	private void buy(int row, boolean paid) throws Exception {
		// '1' opens the list at screen 101; row Downs pick upgradeItems[row], which gameSms shows
		// as page row + 1.
		phone.press('1');
		phone.waitFor("GameCanvas", "screenState", 101);
		for (int i = 0; i < row; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		phone.waitFor("gameSms", "showSms", 1);
		assertEquals(row + 1, phone.getInt(phone.midlet, "smsPage"));
		if (paid) {
			phone.paid();
		} else {
			phone.press(Phone.FIRE);
			phone.waitFor(phone.midlet, "smsState", 3);
		}
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("gameSms", "showSms"));
		// A closed page may or may not leave the list open, so Back is pressed only while screen
		// 101 remains.
		if (phone.getInt("GameCanvas", "screenState") == 101) {
			phone.press(Phone.SOFT_RIGHT);
		}
		phone.waitFor("GameCanvas", "screenState", 2);
	}

	@Test
	public void theUpgradeListAnswersUnpaidAndEachPaidUpgradeGrantsItsOwn() throws Exception {
		phone = Phone.toMainMenu(null);
		phone.toStageFourBattle();
		Object hero = phone.get(phone.canvas(), "hero");
		int level = phone.getInt(hero, "level");
		int hp = phone.getInt(hero, "hp");
		int mp = phone.getInt(hero, "mp");
		int[] hpTable = (int[]) phone.get("BattleUnit", "bossHpTable");
		int[] mpTable = (int[]) phone.get("BattleUnit", "bossMpTable");

		buy(0, false);
		assertEquals("unpaid: no level", level, phone.getInt(hero, "level"));

		// Row 1 is page 2, which does hp += 15 and then savePlanProgress, which is why the save
		// read below holds hp + 15.
		buy(1, true);
		assertEquals(hp + 15, phone.getInt(hero, "hp"));
		buy(2, true);
		assertEquals(mp + 15, phone.getInt(hero, "mp"));
		Object saved = phone.type("SaveDataManager").newInstance();
		phone.call(saved, "open", "" + phone.getInt(hero, "kind"));
		assertEquals("kept by the save", hp + 15, (int) (Integer) phone.call("SaveDataManager", "getInt", "hp", -1));
		assertEquals(mp + 15, (int) (Integer) phone.call("SaveDataManager", "getInt", "mp", -1));
		phone.call(saved, "close");

		// Row 3 is page 4, refillHp; row 4 is page 5, which sets mp to bossMpTable[level], so mp
		// is zeroed first to make the change visible.
		buy(3, true);
		assertEquals("hp refilled to its table", hpTable[level], phone.getInt(hero, "hp"));
		phone.set(hero, "mp", 0);
		buy(4, true);
		assertEquals("mp refilled to its table", mpTable[level], phone.getInt(hero, "mp"));

		// At level 9 the list answers with screen 102 and no page; two Backs then leave it.
		phone.set(hero, "level", (byte) 9);
		phone.press('1');
		phone.press(Phone.FIRE);
		assertEquals("level 9 is the cap: no offer", 102, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(101, phone.getInt("GameCanvas", "screenState"));
		phone.press(Phone.SOFT_RIGHT);

		phone.set(hero, "level", (byte) 8);
		// Row 0 is page 1, where feedUnit takes the level from 8 to 9 before showMainMenu.
		buy(0, true);
		assertEquals("a level up", 9, phone.getInt(hero, "level"));
	}
}
