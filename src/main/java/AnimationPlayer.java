/*
 * Plays a sprite's animations: a constructor loads sprite data from a resource, attaches an image
 * and precomputes each animation's horizontal bounds, setAction chooses an animation, and each
 * draw or drawFlipped call paints the current frame and counts one tick toward the next frame.
 * flags[0] is the mirror argument of every draw and also negates xOffset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

	public SpriteData spriteData;
	
	public boolean[] flags;
	
	public int startFrame;
	
	public int animIndex;
	
	public int frameIndex;
	
	public int frameId;
	
	public int xOffset;
	
	public int tick;
	
	public byte frameTicks;
	
	public short[] bounds;
	
	/**
	 * setAction sets this to 1, and it drops by one on each tick spent on frame 0 until it reaches
	 * 0.
	 */
	public int repeatsLeft = -1;
	
	public AnimationPlayer( String spritePath, Image image ) {
		flags = new boolean[4];
		try {
			spriteData = new SpriteData();
			// A load failure is printed and swallowed, which can leave spriteData partly filled
			// and bounds null.
			DataInputStream dis =  new DataInputStream(spritePath.getClass().getResourceAsStream(spritePath));
		
			spriteData.load(dis);
			dis.close();
			spriteData.image = image;
			spriteData.image.getWidth();
			spriteData.image.getHeight();
			
			setStartFrame(0);
			buildBounds();
		} catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	public AnimationPlayer( String spritePath, String imagePath ) {
		flags = new boolean[4];
		try {
			spriteData = new SpriteData();
			DataInputStream dis =  new DataInputStream(spritePath.getClass().getResourceAsStream(spritePath));
		
			spriteData.load(dis);
			dis.close();
			spriteData.image = GameCanvas.loadImage(imagePath);
			spriteData.image.getWidth();
			spriteData.image.getHeight();
			
			setStartFrame(0);
			buildBounds();
		} catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	// For each animation, stores the smallest left edge of its frames, the span to the largest right edge, and half that span.
	private void buildBounds() {
		int offs = 0;
		bounds = new short[spriteData.frameLengths.length * 3];
	
		int min = 0;
		int max = 0;
		for(int anim = 0; anim < spriteData.frameLengths.length; anim++){
			for(int i = 0; i < spriteData.frameLengths[anim]; i++) {
				
				int id = spriteData.getFrameId(anim, i);
				int[] rect = spriteData.getBounds(id);
				if(i == 0) {
					min = rect[0];
					max = rect[1];
				} else {
					if(min > rect[0]) {
						min = rect[0];
					}
					if(max < rect[1]) {
						max = rect[1];
					}
				}
				
			}
			// Example: frame rects [-10, 20] and [-4, 30] give -10, span 40 and half 20, stored
			// from index anim*3. An animation with no frames reuses the previous animation's min
			// and max.
			bounds[offs + 0] = (short)min;
			bounds[offs + 1] = (short)(max - min);
			bounds[offs + 2] = (short)(bounds[offs + 1] >> 1);
			offs += 3;
		}
		
	}

	
	public final void releaseImage() {
		spriteData.image = null;
	}
	
	private void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
		tick = 0;
	}
	
	/**
	 * Reselecting the playing animation does not restart it. Because animIndex starts at 0,
	 * setAction(0) on a new player leaves frameId at 0.
	 */
	public final void setAction( int animIndex ) {
		if( animIndex == this.animIndex )
			return;
		repeatsLeft = 1;
		this.animIndex = animIndex;
		frameIndex = 0;
		frameTicks = 0;
		frameId = spriteData.getFrameId( this.animIndex, frameIndex );
		updateMirror();
	}
	
	private void updateMirror() {
		try{
			byte[] anchors;
			// xOffset changes only when bit 0 of the animation's anchor byte is set. It then takes
			// the first of the animation's four partOffsets entries.
			if( ( ( anchors = spriteData.anchors )[animIndex] & 1) != 0) {
				xOffset = spriteData.partOffsets[animIndex << 2];
				if( flags[0] ) {
					xOffset = -xOffset;
				}
			}
		} catch( Exception e ){
			e.printStackTrace();
			
		}
	}
	
	public final void draw( Graphics g, int x, int y, int frameIndex ) {
		spriteData.drawFrame( g, x, y, flags[0], false, frameIndex );
	}	
	
	
	/**
	 * Returns true only on the tick that wraps from the last frame to frame 0. Mid-frame ticks
	 * return false before frameId is refreshed.
	 */
	public final boolean draw( Graphics g, int x, int y ) {
		boolean playAgain = false;
		
		if( frameIndex == 0 ) {
			
			if( repeatsLeft != 0 ) {
				repeatsLeft--;
			}
		}
		try{
			spriteData.drawFrame( g, x, y, flags[0], false, frameId );
			frameTicks++;
			// Each frame has two frameData entries, and the second is its length in ticks;
			// frameIndex 2 reads entry 5.
			if( frameTicks >= spriteData.frameData[animIndex][( frameIndex << 1 ) + 1] ){
				frameIndex++;
				if( frameIndex > spriteData.frameLengths[animIndex] - 1 ) {
					frameIndex = 0;
					playAgain = true;
				}	
			}else
				{return false;}
		frameId = spriteData.getFrameId( animIndex, frameIndex );
		frameTicks = 0;
		} catch( Exception e ){
			e.printStackTrace();
		}
		return playAgain;
	}
	
	public final boolean drawFlipped( Graphics g, int x, int y ) {
		boolean playAgain = false;
		if( frameIndex == 0 ) {
			if ( repeatsLeft != 0 ) {
				repeatsLeft--;
			}
		}
		// Unlike draw, the result depends on repeatsLeft having reached 0 rather than on a wrap,
		// and it is decided before this tick advances.
		if( repeatsLeft == 0 ) {
			playAgain = true;
		}
		int boundsOffset = animIndex * 3;
		try {
			spriteData.drawFrameAt( g, x, y, flags[0], false, frameId, 
				bounds[boundsOffset + 0], bounds[boundsOffset + 1], bounds[boundsOffset + 2]);

			frameTicks++;
			if( frameTicks >= spriteData.frameData[animIndex][( frameIndex << 1 ) + 1] ){
			frameIndex++;
			if( frameIndex > spriteData.frameLengths[animIndex] - 1 ) {
				frameIndex = 0;
			}
			}else
				{return false;}
			frameId = spriteData.getFrameId( animIndex, frameIndex );
			frameTicks = 0;
		} catch( Exception e ){
			e.printStackTrace();
		}
		return playAgain;
	}
}
