import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The dialogue font, in its plainest form: text is drawn with the Graphics' current font and
 * colour, so the glyph stream is not read and no font file has to ship.
 */
public final class BitmapFont {

	/**
	 * The stream is never read here, so it is left at whatever position it was handed in.
	 */
	public BitmapFont(DataInputStream dis) {
	}

	public final void draw(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}
}
