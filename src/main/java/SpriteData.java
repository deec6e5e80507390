/*
 * Reads a binary animation set and draws its frames. load fills a rectangle table, frames made of
 * four-byte parts that each point to a rectangle with flip flags and a signed offset, and
 * sequences listing frame ids with an anchor byte and up to four offsets. getFrameId maps a
 * sequence and step to a frame, getBounds measures a frame horizontally, and both draw methods
 * place each part through Display.drawImageRegion, skipping parts fully off screen. load does not
 * set image, so it must be assigned before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{
	public short partOffsets[];
	public byte anchors[];
	public short rects[]; 
	public Image image;
	public byte frameData[][];
	public byte frameParts[][];
	public short frameLengths[];
	public int unitCount;
	

	
	public final void load(DataInputStream dis)
	throws Exception
	{
		// All shorts are big-endian; the first one is read and discarded.
		int unk =  dis.readUnsignedShort();
		unitCount = dis.readUnsignedShort();
		int rectCount = dis.readUnsignedShort();
		rects = new short[rectCount * 4];
		//x y width height
		for(int i = 0; i < rectCount; i++)
		{
			// Each rectangle is four unsigned bytes: x, y, width, height.
			rects[i * 4] = (short)(dis.readByte() & 0xFF);
			rects[i * 4 + 1] = (short)(dis.readByte() & 0xFF);
			rects[i * 4 + 2] = (short)(dis.readByte() & 0xFF);
			rects[i * 4 + 3] = (short)(dis.readByte() & 0xFF);
		}

		int frameCount = dis.readUnsignedShort();
		frameParts = new byte[frameCount][];
		for(int i = 0; i < frameCount; i++)
		{
			// Frame record: one discarded byte, a part count, four bytes per part (rect index,
			// flags, x offset, y offset), then eight more bytes.
			int unk1 = dis.readUnsignedByte();
			// Read elemets for each frame
			int partCount = dis.readUnsignedByte();
			frameParts[i] = new byte[partCount * 4];
			frameParts[i] = TileMap.readBytes(dis, partCount * 4);
			// two 4-byte blocks that are read but not kept
			TileMap.readBytes(dis, 4);
			TileMap.readBytes(dis, 4);

			
		}

		int sequenceCount = dis.readUnsignedShort();
		frameLengths = new short[sequenceCount];
		frameData = new byte[sequenceCount][];
		
		
		
		anchors = new byte[sequenceCount];
		partOffsets = new short[sequenceCount * 4];
		for(int i = 0; i < sequenceCount; i++)
		{
			// Sequence record: its length in bytes, a step count, two bytes per step whose first
			// is the frame id, then the anchor byte.
			int recordLength = dis.readUnsignedByte();
			int frameDataLength = dis.readUnsignedByte();
			frameLengths[i] = (short)frameDataLength;
			frameData[i] = new byte[frameDataLength * 2];
			
			frameData[i] = readBytesOf(dis, frameDataLength * 2);
			anchors[i] = (byte) dis.readUnsignedByte();
			
			// the rest of the record holds short offsets
			int offsetCount = ((recordLength -1) - (frameDataLength * 2) - 1) / 2;
			for(int offsetIndex = 0; offsetIndex < offsetCount ; offsetIndex++)
			{
				
				partOffsets[i * 4 + offsetIndex] = dis.readShort();
			}

			
		}
	}

	private static byte[] readBytesOf(DataInputStream dis, int length) throws Exception
	{
		return TileMap.readBytes(dis, length);
	}
	
	/**
	 * Returns -1 for a sequence or step out of range, otherwise the unsigned first byte of the
	 * step's pair; step 3 reads frameData[frame][6].
	 */
	public final int getFrameId(int frame, int step)
	{
		if(frame < 0 || frame >= frameLengths.length)
			return -1;
		if(step < 0 || step >= frameLengths[frame])
			return -1;
		else
			return frameData[frame][step << 1] & 0xFF;
	}

	/**
	 * Returns {min, max}: the smallest part x offset and the largest x offset plus width. Parts {x
	 * -5, w 10} and {x 3, w 4} give {-5, 7}; a frame with no parts gives {0, 0}.
	 */
	public final int[] getBounds(int frame)
	{
		int bounds[] = new int[2];
		byte parts[] = frameParts[frame];
		int min = 0;
		int max = 0;
		for(int j = 0; j < parts.length; j += 4)
		{
			int rectBase = (parts[j] & 0xFF) << 2;
			short sw = rects[rectBase + 2];
			int value = parts[j + 2];
			if(j == 0)
			{
				min = value;
				max = value + sw;
			} else
			{
				if(min > value)
					min = value;
				if(max < value + sw)
					max = value + sw;
			}
		}

		bounds[0] = min;
		bounds[1] = max;
		return bounds;
	}

	
	/**
	 * Lays out parts as drawFrame does, then draws each at a mirrored x, span - (xo + sw) +
	 * minLeft + 2 * xDraw - halfSpan - 17, with the horizontal transform inverted. E.g. xDraw 100,
	 * xo 110, sw 20, span 40, minLeft -10, halfSpan 20 gives 63. The off-screen test still uses
	 * the unmirrored xo.
	 */
	public final void drawFrameAt(Graphics g,int xDraw,int yDraw,boolean flipX, boolean flipY,int frame,int minLeft,int span,int halfSpan)
	{
		byte parts[] = frameParts[frame];
		for(int i = 0; i < parts.length; i += 4)
		{
			int rectBase = (parts[i] & 0xFF) << 2;
			int flags = parts[i + 1] & 0xFF;
			int sx = rects[rectBase];
			int sy = rects[rectBase + 1];
			int sw = rects[rectBase + 2];
			int sh = rects[rectBase + 3];
			boolean partFlipX = flipX ^ (flags & 1) != 0;
			boolean partFlipY = flipY ^ (flags & 2) != 0;
			int xo = (xDraw+ (flipX ? -parts[i + 2] : parts[i + 2]));
			int yo = (yDraw+ (flipY ? -parts[i + 3] : parts[i + 3]));
			
			xo -= partFlipX ? sw : 0;
			yo -= partFlipY ? sh : 0;
			int flip = flipIndex(!partFlipX, partFlipY);
			
			// mirrored x position inside the given area
			int drawX = (span - (xo + sw) + minLeft) + xDraw - halfSpan + xDraw - 17;
			if(yo > Display.screenHeight || yo + sh < 0 || xo > Display.screenWidth || xo + sw < 0)
				continue;

			
			
			drawPart(g, sx, sy, sw, sh, flip, drawX, yo);
			
		}

	}

	
	public final void drawFrame(Graphics g, int x,int y,boolean flipX,boolean flipY,int frame)
	{
		
		byte parts[] = frameParts[frame];
		int xStartPart = 0;
		int rectBase;
		for(int i = 0; i < parts.length; i += 4)
		{
			 rectBase = (parts[i] & 0xFF) << 2;
			int flags = parts[i + 1] & 0xFF;
			int sx = rects[rectBase];
			int sy = rects[rectBase + 1];
			int sw = rects[rectBase + 2];
			int sh = rects[rectBase + 3];
			// Part flag bit 0 toggles the horizontal flip and bit 1 the vertical flip, on top of
			// the frame's flip.
			boolean partFlipX = flipX ^ (flags & 1) != 0;
			boolean partFlipY = flipY ^ (flags & 2) != 0;
			int xo = x + (flipX ? -parts[i + 2] : parts[i + 2]);
			int yo = y + (flipY ? -parts[i + 3] : parts[i + 3]);
			// A flipped part also moves back by its size so it mirrors around the origin: offset
			// 5, width 10 at x 100 with flipX covers 85 to 95 instead of 105 to 115.
			xo -= partFlipX ? sw : 0;
			yo -= partFlipY ? sh : 0;
			int flip = flipIndex(partFlipX, partFlipY);
			if(yo > Display.screenHeight || yo + sh < 0 || xo > Display.screenWidth || xo + sw < 0)
				continue;

			drawPart(g, sx, sy, sw, sh, flip, xo, yo);
			
		}

	}

	/**
	 * MIDP transform numbers: 0 none, 2 mirror, 1 mirror plus 180 rotation (a vertical flip), 3
	 * rotation by 180 (both flips).
	 */
	private static int flipIndex(boolean flipX, boolean flipY)
	{
		if(!flipX && !flipY)
			return 0;
		if(flipX && !flipY)
			return 2;
		if(!flipX && flipY)
			return 1;
		else
			return 3;
	}

    private void drawPart(Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y)
    {
        Display.drawImageRegion(graphics, image, srcX, srcY, width, height, transform, x, y);
    }

}
