/*
 * Wraps text into lines no wider than width using Display.wrapText and splits them into pages of
 * linesPerPage lines. paint draws the current page with the chosen alignment and style, plus arrow
 * sprites when other pages exist. turnPage moves between pages; setStyle, centerX and centerY
 * adjust the result after construction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	
	public String[] lines;
	
	
	public int originX;
	
	
	public int originY;
	
	
	public int width;
	
	
	public int lineHeight;
	
	
	public int linesPerPage;
	
	
	public int pageCount;
	
	
	public int currentPage;
	

	public int textColor = 0xffffff;
	
	
	public Font font;
	
	
	public byte alignment;
	
	
	public int shadowColor = -1;
	
	
	public int effectStyle = 0;
	
	public int drawCount;
	
	public TextPager( String[] lines, int originX, int originY, 
			int width, int lineHeight, int linesPerPage, Font font ) {
		initLayout( originX, originY, width, lineHeight, linesPerPage, font );
		
		Vector wrappedLines = new Vector();
		for( int i = 0; i < lines.length; i++ ) {
			// Empty strings are kept as blank lines without going through wrapText.
			if( lines[i].length() == 0 ) {
				wrappedLines.addElement( lines[i] );
				continue;
			}
			String[] subLines = null;
			subLines = Display.wrapText( lines[i], width, this.font, true );
			
			for( int j = 0; j < subLines.length; j++ ) {
				wrappedLines.addElement( subLines[j] );
			}
		}
		
		this.lines = new String[wrappedLines.size()];
		wrappedLines.copyInto( this.lines );
		
		updatePageCount();
	}
	
	public TextPager( String text, int originX, int originY, 
			int width, int lineHeight, int linesPerPage, Font font ) {
		initLayout( originX, originY, width, lineHeight, linesPerPage, font );
		
		this.lines = Display.wrapText( text, width, this.font, true );

		updatePageCount();
	}
	
	private void initLayout( int originX, int originY, int width, int lineHeight, int linesPerPage, Font font ) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.lineHeight = lineHeight;
		this.linesPerPage = linesPerPage;
		this.font = font;
	}
	
	private void updatePageCount() {
		// This is ceiling division: 7 lines at 3 per page give 2 remainder 1, so 3 pages. No lines
		// gives 0 pages, and a linesPerPage of 0 throws ArithmeticException. The page is always
		// reset to 0.
		pageCount = lines.length / linesPerPage;
		if( ( lines.length % linesPerPage ) != 0 ) {
			pageCount++;
		}
		currentPage = 0;
	}
	
	
	public final void setStyle( byte alignment, int textColor, int shadowColor, int effectStyle ) {
		this.alignment = alignment;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.effectStyle = effectStyle;
	}
	
	
	private int contentHeight() {
		if( lines == null ) {
			return 0;
		}
		// Only one page's height counts: 2 lines of 20 pixels with 5 per page give 40.
		int visibleLines = lines.length < linesPerPage ? lines.length : linesPerPage;
		return lineHeight * visibleLines;
	}
	
	
	public final void centerX() {
		// Example: a screen width of 240 and a box width of 200 put originX at 20.
		originX = ( Display.screenWidth - width ) >> 1;
	}
	
	
	public final void centerY() {
		originY = ( Display.screenHeight - contentHeight() ) >> 1;
	}
	
	
	public final void turnPage( int direction ) {
		// The sign is ignored. Only 1 moves back and 6 moves forward, each stopping at the first
		// or last page; any other value does nothing.
		switch( Math.abs( direction ) ) {
		case 1:
			if( currentPage > 0 ) { 
				currentPage--;
			}
			break;
		case 6:
			if( currentPage < pageCount - 1 ) {
				currentPage++;
			}
		}
	}
	
	
	public final boolean isLastPage() {
		if( currentPage >= pageCount - 1 ) {
			return true;
		}
		return false;
	}
	
	
	public final void paint( Graphics g ) {
		// This counts every call, including calls that draw nothing.
		drawCount++;
		if( lines == null ) {
			return;
		}
		
		g.setFont( font );
		for( int i = 0; i < linesPerPage; i++ ) {
			int lineIndex = currentPage * linesPerPage + i;
			// The last page may be partial, so slots past the end are skipped.
			if( lineIndex >= lines.length ) {
				continue;
			}
			int x = originX;
			// Alignment 1 is right and 3 is centre; any other value draws left-aligned at originX.
			// Widths are measured with Display.font, not this pager's font.
			switch( alignment ) {
			case 1: // right align
				x += width - Display.font.stringWidth( lines[lineIndex] );
				break;
			case 3: // center align
				x += ( width - Display.font.stringWidth( lines[lineIndex] ) ) >> 1;
				break;
			}
			int y = originY + lineHeight * i;
			
			Display.drawWobbleText( g, lines[lineIndex], x, y,
					textColor, shadowColor, effectStyle);
		}
		
		// One arrow sits just below the page when later pages exist, and another sits slightly
		// higher when earlier pages exist.
		if( currentPage < pageCount - 1 ) {
			GameCanvas.arrowSprite.draw( g, 112, originY + lineHeight * linesPerPage + 2, 1, 2 );
		}
		if( currentPage > 0 ) {
			GameCanvas.arrowSprite.draw( g, 112, originY + lineHeight * linesPerPage - 6, 1, 3 );
		}
	}
}
