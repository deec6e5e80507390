/*
 * Plays the story from a new game through stages 0 to 2, and with every stage unlocked on to the
 * ending and back to the title. It tracks progress through planIndex, inGameplay, screenState and
 * the text box's lines, and hands Phone.page a Check that decides when paging stops. The last
 * three tests check loaders directly: sprite bounds built from a hand-written stream, a layout
 * with no objects, and a stream that yields a few bytes per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StoryTest {
	@Test
	public void aNewGamePagesThroughStageZerosScriptIntoStageOneAndTwo() throws Exception {
		final Phone phone = Phone.toMainMenu(null);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 4);
		String lore = ((String[]) phone.get("GameText", "worldLoreText"))[0];
		// Only the start is compared: the box's first line, once trimmed, must be a prefix of
		// worldLoreText[0].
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
		// Paging stops when inGameplay drops to 0 at stage 2's battle, whose first state is banner
		// 17.
		assertEquals("the heroes' turn banner", 17, phone.getInt(phone.canvas(), "moveState"));
		phone.stop();
	}

	@Test
	public void withAllStagesUnlockedEachVictoryLeadsOnToTheEndingAndTheTitle() throws Exception {
		final Phone phone = Phone.toMainMenu(null);
		phone.toUnlockOffer();
		// Back closes the first offer, then Down and OK open page 11, so the paid grant unlocks
		// every stage and the loop meets no further offer.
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
			// For stage 3 one skip is enough to reach the next planIndex; each later stage also
			// waits for moveState 0, skips again to victory screen 6 and confirms with OK.
			if (stage != 3) {
				phone.waitFor(phone.canvas(), "moveState", 0);
				phone.skip();
				phone.waitFor("GameCanvas", "screenState", 6);
				phone.press(Phone.FIRE);
			}
		}
		// After stage 8 comes screen 12 with the ending text; two OKs then lead back to the menu
		// at 3.
		phone.waitFor("GameCanvas", "screenState", 12);
		String ending = ((String[]) phone.get("GameText", "endingText"))[0];
		assertTrue("the ending", ending.startsWith(((String[]) phone.get(phone.get(phone.canvas(), "textBox"), "lines"))[0].trim()));
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("GameCanvas", "screenState", 3);
		phone.stop();
	}

	/**
	 * One rect 8 wide, held 10 left of the anchor in frame 0 and 6 right of it in frame 1, and
	 * one animation of both frames: the bounds that the animation is mirrored in run from -10 to
	 * 14.
	 */
	@Test
	public void partsLeftOfTheAnchorGiveTheBoundsThatAnAnimationIsMirroredIn() throws Exception {
		final Phone phone = Phone.toMainMenu(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 8, 8, 0, 2 });
		for (int dx : new int[] { -10, 6 }) {
			out.write(new byte[] { 0, 1, 0, 0, (byte) dx, 0 });
			out.write(new byte[8]);
		}
		out.write(new byte[] { 0, 1, 6, 2, 0, 1, 1, 1, 0 });
		Object sprite = phone.type("SpriteData").newInstance();
		phone.call(sprite, "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Frame 0 on its own: the rect starts at -10 and is 8 wide, so it ends at -10 + 8 = -2.
		assertArrayEquals(new int[] { -10, -2 }, (int[]) phone.call(sprite, "getBounds", 0));
		Object player = phone.type("AnimationPlayer").getConstructor(String.class, String.class).newInstance("/res/diao.dat", "/res/diao.png");
		phone.set(player, "spriteData", sprite);
		phone.call(player, "buildBounds");
		// Across both frames the left edge is -10 and the right edge 6 + 8 = 14, so the span is 24
		// and half of it is 12.
		assertArrayEquals("left edge, span, half span", new short[] { -10, 24, 12 }, (short[]) phone.get(player, "bounds"));
		phone.stop();
	}

	/** A layout of 2 x 2 cells with no ground and no objects on it: no cell can be stood on. */
	@Test
	public void aLayoutWithNoObjectsLeavesEveryCellEmpty() throws Exception {
		TileMap map = new TileMap(null);
		map.loadUnits("/res/noobjects.bin", 0, false);
		// Every cell's sprite entry is -128, Byte.MIN_VALUE, and every cell is blocked.
		assertArrayEquals(new byte[] { -128, -128, -128, -128 }, map.cellSprites);
		assertArrayEquals(new boolean[] { true, true, true, true }, map.cellBlocked);
	}

	/** A stream that hands out three bytes a call, as a jar's may for a large entry. */
	@Test
	public void aBlobHandedOutInPiecesIsReadWholeAndTheNextFieldFollowsIt() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 42 }) {
			public synchronized int read(byte[] b, int off, int len) {
				// With each read capped at 3 bytes, readBytes has to loop: the 8 bytes arrive as
				// 3, 3 and 2, and the short after them, 0 then 42, reads as 42 only if none of
				// those bytes was dropped or read twice.
				return super.read(b, off, Math.min(len, 3));
			}
		});
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, TileMap.readBytes(in, 8));
		assertEquals(42, in.readShort());
	}
}
