/*
 * Wraps text into lines and draws text and image regions on a MIDP Graphics. wrapText picks one of
 * two single-pass wrappers, each measuring the growing line with the shared small system font and
 * cutting it once it reaches the width. drawWobbleText draws the whole string, or one character at
 * a time with a cyclic vertical offset taken from wobblePhase, and every piece goes through
 * drawOutlinedString. Image drawing clips to the target rectangle, calls drawRegion and then
 * resets the clip to the full screenWidth by screenHeight area.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display
{

	public Display()
	{
	}

    /**
     * word_x is the start of the current line, spc_x the latest space and next_x where the next
     * line begins. When the line up to char i reaches width, the cut goes after that space, or
     * before i if the line has no space past its start. E.g. if "hello world" reaches width at the
     * 'w' (i 6), spc_x is 5, so "hello " is emitted, and the last character flushes "world"
     * without measuring it. Empty input gives an empty array.
     */
    private static String[] wrapWords(String msg, int width, Font font)
    {
        int msg_len = msg.length();
        int word_x = 0;
        int next_x = 0;
        int spc_x = 0;
        boolean hypen = false;
        Vector lines = new Vector();
        for(int i = 0; i < msg_len; i++)
        {
            boolean flush = false;
            hypen = false;
            char ch = msg.charAt(i);
            if(i == msg_len - 1)
            {
                next_x = i + 1;
                flush = true;
            } else
            {
                if(ch == ' ')
                    spc_x = i;
                int strWidth = font.substringWidth(msg, word_x, (i - word_x) + 1);
                if(strWidth >= width)
                {
                    if(ch == ' ')
                    {
                        next_x = i + 1;
                    } else
                    {
                        if(spc_x <= word_x)
                        {
                            next_x = i;
                            hypen = true;
                        }
                        else
                            next_x = spc_x + 1;
                    }
                    flush = true;
                }
            }
            if(flush)
            {
                String str = msg.substring(word_x, next_x);
                // A mid-word cut gets a trailing space appended.
                if(hypen)
                    str = str + " ";
                lines.addElement(str);
                word_x = next_x;
            }
        }

        String rtn[] = new String[lines.size()];
        lines.copyInto(rtn);
        return rtn;
    }

    /**
     * Same scan as wrapWords but ignoring spaces: the line is always cut before the character that
     * made it reach width, so if "abcd" first reaches width at 'd', "abc" is emitted and the next
     * line starts with 'd'.
     */
    private static String[] wrapChars(String msg, int width, Font font)
    {
        int msg_len = msg.length();
        int word_x = 0;
        int next_x = 0;
        int spc_x = 0;
        Vector lines = new Vector();
        for(int i = 0; i < msg_len; i++)
        {
            boolean flush = false;
            if( i == msg_len - 1)
            {
                next_x = i + 1;
                flush = true;
            } else
            {
                int strWidth = font.substringWidth(msg, word_x, (i - word_x) + 1);
                if(strWidth >= width)
                {
                    next_x = i;
                    flush = true;
                }
            }
            if(flush)
            {
                String str = msg.substring(word_x, next_x);
                lines.addElement(str);
                word_x = next_x;
            }
        }

        String rtn[] = new String[lines.size()];
        lines.copyInto(rtn);
        return rtn;
    }

    public static String[] wrapText(String msg, int width, Font font, boolean wordWrap)
    {
        if(wordWrap)
            return wrapWords(msg, width, font);
        else
            return wrapChars(msg, width, font);
    }

    /**
     * A negative outline_color skips the outline; otherwise the string is first stamped at all
     * eight one-pixel neighbours, so the main colour drawn last sits on top.
     */
    private static void drawOutlinedString(Graphics g, String str, int x, int y, int color, int outline_color)
    {
        if(outline_color >= 0)
        {
            g.setColor(outline_color);
            g.drawString(str, x+1, y-1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x-1, y+1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x-1, y-1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x+1, y+1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x, y-1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x, y+1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x-1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x+1, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Characters take offsets -wobble, 0, wobble, 0 in turn, and the & 3 keeps the index in 0..3:
     * with wobblePhase 1 the third character (i 2) gets index 3, offset 0. Each x is the width of
     * the preceding text in the static font, so spacing matches an unsplit draw only when g uses
     * that font.
     */
    public static void drawWobbleText(Graphics g, String msg, int x, int y, int color, int outline_color, int wobble)
    {
        if(wobble == 0)
        {
            drawOutlinedString(g, msg, x, y, color, outline_color);
            return;
        }
        int len = msg.length();
        int x_ofs = 0;
        int offsets[] = {
            -wobble, 0, wobble, 0
        };
        for(int i = 0; i < len; i++)
        {
            String str = msg.substring(i, i + 1);
            x_ofs = font.substringWidth(msg, 0, i);
            drawOutlinedString(g, str, x + x_ofs, y + offsets[(i + wobblePhase) & 3], color, outline_color);
        }

    }

    public static int wobblePhase = 0;


    //display size
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Shared by both wrappers and by drawWobbleText for measuring.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static
    {
        int colorTable[] = {
    		0x00000000,
    		0x00FF0000,
    		0x0000FF00,
    		0x000000FF,
    		0x00FFFF00,
    		0x00FF00FF,
    		0x0000FFFF,
    		0x00FFFFFF,
    		0x00888888,
    		0x00123456
    	};
        new Random(System.currentTimeMillis());
    }

    /**
     * MIDP transforms 4 to 7 rotate by 90 or 270 degrees, so the drawn area is height wide and
     * width tall and the clip swaps the two. Afterwards the clip becomes the full screen, not
     * whatever clip the caller had.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y)
    {

			if(transform < 4)
			{
				graphics.setClip(x, y, width, height);
				graphics.clipRect(x, y, width, height);
			} else
			{
				graphics.setClip(x, y, height, width);
				graphics.clipRect(x, y, height, width);
			}
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    public static void drawAligned(Graphics graphics, Image image, int x, int y, int transform)
    {
        // Draws the whole image at (x, y), anchored top-left, with the given transform.
        drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }
}
