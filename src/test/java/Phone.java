import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator with no display and presses keys as a player
 * would. The game's classes are those of the emulator's MIDlet class loader, so every field is
 * reached through it.
 */
final class Phone {
	/** MicroEmulator's key codes on its default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** The JAD template: its properties, URL_ECAP_GMG among them. */
	static final String JAD = "src/main/jad/tactics.jad";

	/**
	 * Starts Main, with the JAD's properties when jad is not null, over the record store of a
	 * phone that ran before (none: an empty one), as when the player starts the game again. The
	 * game reads the store only after its logos.
	 */
	static Phone start(String jad, Phone before) throws Exception {
		// The manager is taken before Headless.main starts a new emulator and set on it
		// afterwards, so the saves survive the restart.
		RecordStoreManager store = before == null ? null : MIDletBridge.getRecordStoreManager();
		// 240 by 320 is the screen that gameSms and the menus draw for.
		List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320"));
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad);
		}
		args.add("Main");
		Headless.main(args.toArray(new String[0]));
		if (store != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// A failed start leaves either no MIDlet or a different one current.
		if (midlet == null || !midlet.getClass().getName().equals("Main")) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		return new Phone(midlet);
	}

	/** Starts Main, waits out the logos and answers the sound question and the cover. */
	static Phone toMainMenu(String jad) throws Exception {
		return toMainMenu(jad, null);
	}

	static Phone toMainMenu(String jad, Phone before) throws Exception {
		Phone phone = start(jad, before);
		phone.waitFor("GameCanvas", "screenState", -1);
		// The question is drawn just before its music player is made; a key needs both.
		while (phone.get(phone.canvas(), "bgm") == null) {
			Thread.sleep(50);
		}
		phone.press(FIRE);
		phone.waitFor("GameCanvas", "screenState", 13);
		phone.press(FIRE);
		phone.waitFor("GameCanvas", "screenState", 3);
		return phone;
	}

	Class<?> type(String name) throws ClassNotFoundException {
		// The MIDlet's loader must be used. Classes from the test's own loader would be other
		// copies, and their statics would not reach the game.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Object canvas() throws Exception {
		return get(midlet, "gc");
	}

	/** A field of a game object, or a static one when target is a class name. */
	Object get(Object target, String name) throws Exception {
		Field f = field(target, name);
		// Static fields take a null target.
		return f.get(target instanceof String ? null : target);
	}

	void set(Object target, String name, Object value) throws Exception {
		Field f = field(target, name);
		f.set(target instanceof String ? null : target, value);
	}

	/** A number, or a boolean as 1 or 0. */
	int getInt(Object target, String name) throws Exception {
		Object value = get(target, name);
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return ((Number) value).intValue();
	}

	Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods are matched by name and argument count only, taking the first one found
				// from the class upward.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// Callers pass (byte) where a byte is taken, because reflection does not
					// narrow an Integer.
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Field field(Object target, String name) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Presses and releases a key, as the phone's keypad does, waits for the display's events to
	 * be handled, then lets a frame pass.
	 */
	void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		final CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the pending key events, so the countdown marks the key as
		// handled.
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		// The await gives up after 5 s without failing, and the test goes on.
		handled.await(5, TimeUnit.SECONDS);
		Thread.sleep(120);
	}

	/** The game's own shortcut past a script or a battle: '0' pressed four times in a row. */
	void skip() throws Exception {
		// After a pause of a second, a first press only restarts the count.
		Thread.sleep(1100);
		// Five presses: the first may only restart the count, and the next four make the shortcut.
		for (int i = 0; i < 5; i++) {
			press('0');
		}
	}

	/**
	 * From the main menu, a new game played with skips until the battle of stage 2 starts; with
	 * its script paged through, its enemies come on the map.
	 */
	void toFirstBattle(boolean pageScript) throws Exception {
		// Fire on new game shows the lore (screenState 4); Fire again starts stage 0.
		press(FIRE);
		waitFor("GameCanvas", "screenState", 4);
		press(FIRE);
		// Stages 0 and 1 are always skipped. Stage 2 is skipped unless its script is to be paged.
		for (int stage = 0; stage < 3; stage++) {
			waitFor(canvas(), "planIndex", stage);
			waitFor("GameCanvas", "inGameplay", 1);
			if (stage < 2 || !pageScript) {
				skip();
			}
		}
		// inGameplay drops to 0 when the script ends and the battle begins.
		page(new Check() {
			public boolean holds() throws Exception {
				return getInt("GameCanvas", "inGameplay") == 0;
			}
		});
		waitFor(canvas(), "moveState", 0);
	}

	/**
	 * Pages a script's dialogue until the check holds (90 s at most): Down turns to a message's
	 * next page, the centre key goes on from its last one.
	 */
	void page(Check until) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!until.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script did not get there");
			}
			// Both keys are pressed each round, so one of them moves on whichever page a message
			// is on.
			press(DOWN);
			press(FIRE);
			Thread.sleep(200);
		}
	}

	/** From the main menu: stage 2's battle won with the skip, then the offer to unlock stage 3. */
	void toUnlockOffer() throws Exception {
		toFirstBattle(false);
		skip();
		// Victory is 6, the unlock offer is 103, and Fire there opens its SMS page.
		waitFor("GameCanvas", "screenState", 6);
		press(FIRE);
		waitFor("GameCanvas", "screenState", 103);
		press(FIRE);
		waitFor("gameSms", "showSms", 1);
	}

	/** The paid answer that the emulator never gives: the test's own call. */
	void paid() throws Exception {
		// Called on the test thread rather than on SmsSender's.
		call(midlet, "smsResult", true);
	}

	/** From the main menu to the heroes' first turn in stage 4, stage 3 unlocked by a paid answer. */
	void toStageFourBattle() throws Exception {
		toUnlockOffer();
		paid();
		waitFor(canvas(), "planIndex", 3);
		waitFor("GameCanvas", "screenState", 4);
		press(FIRE);
		press(FIRE);
		waitFor("GameCanvas", "inGameplay", 1);
		skip();
		waitFor(canvas(), "planIndex", 4);
		waitFor("GameCanvas", "inGameplay", 1);
		skip();
		waitFor(canvas(), "moveState", 0);
	}

	/** The unit of a kind on the map. */
	Object unit(int kind) throws Exception {
		// findEntity takes a byte, so the kind is narrowed first.
		return call(get(canvas(), "mapView"), "findEntity", (byte) kind);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for a field to hold the value, then lets a frame be drawn. */
	void waitFor(final Object target, final String name, final int value) throws Exception {
		waitUntil(name + " to be " + value, new Check() {
			public boolean holds() throws Exception {
				return getInt(target, name) == value;
			}
		});
	}

	/** Waits up to 20 s for the check to hold, then lets a frame be drawn. */
	void waitUntil(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what);
			}
			Thread.sleep(50);
		}
		// A player sees the screen before pressing on: let it paint.
		Thread.sleep(200);
	}

	void stop() throws Exception {
		// A MIDlet that has already ended has no context, and destroyApp is skipped.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}
}
