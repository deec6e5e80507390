/*
 * Drives battles with key presses on an emulated phone and checks the game through fields that
 * Phone reads and sets by name: moveState, the cursor, units' hp, mp and places, and the map's
 * vectors. JUnit gives each test a fresh phone at the main menu and stops it afterwards.
 * toStageTwoBattle fills the shared hero and enemy fields, so it must run before
 * moveNextToTheEnemies and before any Check that reads them. Most tests set hp or mp directly so
 * that a single strike or spell decides the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battles, played with the keys. Stage 2's: the queen (kind -14) at (6,15) against two
 * enemies, -17 at (7,18) and -18 at (8,16), as its script leaves them.
 */
public class BattleTest {
	private Phone phone;
	/**
	 * Set by toStageTwoBattle, or by the stage-four test itself, and read by moveNextToTheEnemies
	 * and by the anonymous Checks.
	 */
	private Object hero;
	private Object enemy;

	@Before
	public void start() throws Exception {
		phone = Phone.toMainMenu(null);
	}

	private void toStageTwoBattle() throws Exception {
		phone.toFirstBattle(true);
		hero = phone.unit(-14);
		enemy = phone.unit(-17);
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	private int moveState() throws Exception {
		return phone.getInt(phone.canvas(), "moveState");
	}

	/** 移, then the cursor down-right twice and OK: the hero walks next to both enemies. */
	private void moveNextToTheEnemies() throws Exception {
		phone.press(Phone.DOWN);
		// The first Down, pressed from the idle state, picks 移; moveState 6 is that move's cursor.
		assertEquals(6, moveState());
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor(phone.canvas(), "moveState", 1);
		// (7,17) lies directly above -17 at (7,18), which is why 攻's cursor lands on (7,18) in the
		// attack test.
		assertEquals(7, phone.getInt(hero, "col"));
		assertEquals(17, phone.getInt(hero, "row"));
	}

	@Test
	public void aHeroMovesAndAttacksAndTheEnemysHpFalls() throws Exception {
		toStageTwoBattle();
		moveNextToTheEnemies();
		phone.press(Phone.UP);
		assertEquals("行 opens the action ring", 4, moveState());
		phone.press(Phone.UP);
		assertEquals("攻 puts the cursor on an enemy in reach", 7, moveState());
		assertEquals(7, phone.getInt(phone.canvas(), "cursorCol"));
		assertEquals(18, phone.getInt(phone.canvas(), "cursorRow"));
		phone.press(Phone.FIRE);
		phone.waitUntil("the enemy to be hurt", new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(enemy, "hp") < 10;
			}
		});
	}

	@Test
	public void restAndEndOfPhaseHandTheTurnToTheEnemiesWhoMoveAndAttack() throws Exception {
		toStageTwoBattle();
		phone.press(Phone.LEFT);
		assertEquals("休: the enemies' banner", 18, moveState());
		phone.waitUntil("an enemy's attack", new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(hero, "hp") < 20;
			}
		});
		// Once moveState is back at 0 the turn has returned; -17 has walked from row 18 up to row
		// 16, next to the queen at (6,15).
		phone.waitFor(phone.canvas(), "moveState", 0);
		assertEquals("-17 walked up to the hero", 16, phone.getInt(enemy, "row"));
		// Held in a final local so the anonymous Check can compare against the hp left after the
		// first attack.
		final int hp = phone.getInt(hero, "hp");
		phone.press(Phone.RIGHT);
		assertEquals("停: the enemies' banner", 18, moveState());
		phone.waitUntil("another attack", new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(hero, "hp") < hp;
			}
		});
		phone.waitFor(phone.canvas(), "moveState", 0);
	}

	@Test
	public void aPetNeedsManaThenStrikesAnEnemyInReach() throws Exception {
		toStageTwoBattle();
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		assertEquals(4, moveState());
		// With no mana the ring stays open at 4 and the first message line is
		// GameText.notEnoughMana, so the pet is refused.
		assertEquals(phone.get("GameText", "notEnoughMana"), ((String[]) phone.get(phone.canvas(), "msgLines"))[0]);
		phone.press(Phone.DOWN);
		assertEquals("返 leaves the ring", 0, moveState());
		moveNextToTheEnemies();
		// Set after the move so that the second try can pay for the pet.
		phone.set(hero, "mp", 10);
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		assertEquals("宠: the cursor on an enemy in reach", -3, moveState());
		phone.press(Phone.FIRE);
		assertEquals(14, moveState());
		phone.waitUntil("the pet's strike", new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(enemy, "hp") < 10;
			}
		});
	}

	/**
	 * Stage 4: the hero -6 walks up next to its ally -7, and a pet of kind 2, which strikes allies
	 * too, fells the ally, who leaves the map while the hero stays.
	 */
	@Test
	public void anAllyFelledByAPetOfKindTwoLeavesTheMap() throws Exception {
		phone.toStageFourBattle();
		hero = phone.get(phone.canvas(), "hero");
		final Object ally = phone.unit(-7);
		phone.press(Phone.DOWN);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor(phone.canvas(), "moveState", 1);
		// Kind 2 also strikes allies; with the ally at 1 hp a single strike fells it, and 10 mp
		// pays for that strike.
		phone.set(hero, "pet", (byte) 2);
		phone.set(hero, "mp", 10);
		phone.set(ally, "hp", 1);
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		assertEquals("宠: the cursor on the ally", 14, phone.getInt(phone.canvas(), "cursorRow"));
		phone.press(Phone.FIRE);
		// The fall raises a purchase page; the soft key closes it unpaid, so the ally stays
		// felled.
		phone.waitFor("gameSms", "showSms", 1);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitUntil("the ally to leave the map", new Phone.Check() {
			public boolean holds() throws Exception {
				return (Boolean) phone.get(ally, "removed");
			}
		});
		java.util.Vector<?> heroes = (java.util.Vector<?>) phone.get(phone.get(phone.canvas(), "mapView"), "heroes");
		assertEquals(1, heroes.size());
		assertTrue(heroes.contains(hero));
	}

	/** A blink of 16 frames and a second hit while hurt each end in the state they interrupted. */
	@Test
	public void aBlinkAndASecondHitEndInTheStateTheyInterrupted() throws Exception {
		toStageTwoBattle();
		// The state from before the blink, which both the blink and the hurt have to hand back.
		final int state = phone.getInt(enemy, "state");
		phone.call(enemy, "startBlink", (byte) 15);
		phone.waitUntil("the blink to end", new Phone.Check() {
			public boolean holds() throws Exception {
				return !(Boolean) phone.get(enemy, "actionPending");
			}
		});
		assertEquals(16, phone.getInt(enemy, "timer"));
		assertEquals(state, phone.getInt(enemy, "state"));
		// The second hit lands while the first hurt is still playing; the wait then needs the
		// state from before the blink.
		phone.call(enemy, "takeDamage", (byte) 1);
		phone.call(enemy, "takeDamage", (byte) 1);
		phone.waitUntil("the hurt to pass", new Phone.Check() {
			public boolean holds() throws Exception {
				return phone.getInt(enemy, "state") == state;
			}
		});
	}

	@Test
	public void aTrapIsPlacedAndSprungByAnEnemy() throws Exception {
		toStageTwoBattle();
		phone.set(hero, "mp", 10);
		phone.press(Phone.UP);
		phone.press(Phone.LEFT);
		assertEquals("陷: the trap cursor", -2, moveState());
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		// cellEffects is read as [col][row]: the enemy that springs the trap at [6][16] is then
		// found on column 6, row 16.
		final byte[][] traps = (byte[][]) phone.get(phone.get(phone.canvas(), "mapView"), "cellEffects");
		assertEquals("the queen's trap, down-left of her", 3, traps[6][16]);
		// Placing the trap used up all 10 mp set above.
		assertEquals(0, phone.getInt(hero, "mp"));
		phone.waitUntil("the trap to spring", new Phone.Check() {
			public boolean holds() throws Exception {
				return traps[6][16] == 0;
			}
		});
		assertEquals(6, phone.getInt(enemy, "col"));
		assertEquals(16, phone.getInt(enemy, "row"));
		phone.waitUntil("its effect", new Phone.Check() {
			public boolean holds() throws Exception {
				return (Boolean) phone.get(enemy, "burning");
			}
		});
	}

	@Test
	public void theLastEnemysDeathGivesVictory() throws Exception {
		toStageTwoBattle();
		final Object[] enemies = { enemy, phone.unit(-18) };
		// One hp each, so one attack kills; -17 dies first because 攻's cursor lands on it at
		// (7,18).
		phone.set(enemies[0], "hp", 1);
		phone.set(enemies[1], "hp", 1);
		moveNextToTheEnemies();
		for (int kill = 0; kill < 2; kill++) {
			// The second attack is made from moveState 0 with the hero still at (7,17), so -18 at
			// (8,16) must be in reach from there.
			phone.waitFor(phone.canvas(), "moveState", kill == 0 ? 1 : 0);
			phone.press(Phone.UP);
			phone.press(Phone.UP);
			phone.press(Phone.FIRE);
			final Object target = enemies[kill];
			phone.waitUntil("the enemy to die and go", new Phone.Check() {
				public boolean holds() throws Exception {
					return (Boolean) phone.get(target, "removed");
				}
			});
		}
		phone.waitFor("GameCanvas", "screenState", 6);
		assertTrue(((java.util.Vector<?>) phone.get(phone.get(phone.canvas(), "mapView"), "sprites")).isEmpty());
	}

	@Test
	public void theLastHerosDeathGivesDefeatAndOkReloadsTheStage() throws Exception {
		toStageTwoBattle();
		phone.set(hero, "hp", 1);
		// Right picks 停 and ends the turn; the enemies' attack then fells the queen, who has 1 hp.
		phone.press(Phone.RIGHT);
		phone.waitFor("gameSms", "showSms", 1);
		assertEquals("the revive offer", 0, phone.getInt(phone.midlet, "smsPage"));
		// The revive page is closed while gameSms is still in state 0, so refillHp never runs and
		// defeat screen 5 follows.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor("GameCanvas", "screenState", 5);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 2);
		phone.waitFor("GameCanvas", "inGameplay", 1);
		// OK on the defeat screen reloads stage 2, where the queen's hp is back at 20.
		assertEquals(2, phone.getInt(phone.canvas(), "planIndex"));
		assertEquals("the saved queen", 20, phone.getInt(phone.unit(-14), "hp"));
	}
}
