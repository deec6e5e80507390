/*
 * Loads a sprite sheet through GameCanvas.loadImage and draws one grid tile at a time through a
 * clip window.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	
	public Image image;
	public int tileWidth;
	public int tileHeight;
	public byte columns;
	public byte rows;
	
	public Sprite(String imagePath, int tileWidth, int tileHeight)
	{
		try
		{
			image = GameCanvas.loadImage(imagePath);
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		 	image.getWidth();
            image.getHeight();
            // Counts round up so a partial tile at the edge counts; a 50-pixel-wide image with
            // 16-pixel tiles gives 3 plus 1 = 4 columns.
            columns = (byte) (image.getWidth() / tileWidth);
	        rows = (byte)(image.getHeight() / tileHeight);
	        columns = (byte)((image.getWidth() / tileWidth));
	        if(image.getWidth() % tileWidth != 0)
	            columns++;
	        rows = (byte)((image.getHeight() / tileHeight));
	        if(image.getHeight() % tileHeight != 0)
	            rows++;
	        
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// row and column are 1-based
	public final void draw(Graphics g,int x,int y,int row,int column)
	{
		// The whole image is shifted so tile (row, column) lands at (x, y); row 2, column 3 with
		// 16x16 tiles draws it at x-32, y-16.
		g.setClip(x, y, tileWidth, tileHeight);
		g.drawImage(image, x-((column-1)*tileWidth) , y-((row-1)*tileHeight), 0);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
	}
	

}
