/*
 * Draws a character-grid terminal screen with a one-line status bar below it, keeping the
 * characters in a two-dimensional buffer and repainting only changed areas. The screen-editing
 * methods change the buffer or the cursor and som positions, then record the affected cells
 * through invalidate. updateDisplay turns the accumulated rectangle into one repaint request, and
 * paint draws the status bar, every row, the cursor and the som marker. resizeCanvas must have
 * run, with the canvas displayable, before anything is painted, since it sets the metrics and
 * shapes that drawing and invalidation use.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

// This is the workhorse of the emulator.  It implements the
// text-mode rendering of the screen, with a status bar at the
// bottom showing a message and the current mode.
class ICL7181Canvas extends Canvas
  {
    Font font;
    /**
     * Shapes are relative to a cell's top-left corner; drawCursor translates to the cell before
     * drawing them.
     */
    Rectangle2D.Double cursorT, cursorB;
    Rectangle2D.Double statusBar;
    /**
     * A 2-pixel vertical dash that drawSom repeats every 4 pixels down a cell to form a dotted
     * bar; halfSom is its 1-pixel tail.
     */
    Line2D som;
    Line2D halfSom;
    int screenWidth, screenHeight;    // Number of chars on screen
    int screenBorderX, screenBorderY; // number of pixels around screen
    int lineHeight, lineAscend;	      // vertical extent of a line
    int statusHeight;		      // extent of the status bar
    int modeWidth;                    // width of the mode string
    int charWidth;                    // Width of 1 character 
    RenderingHints hints;
    /**
     * Only meaningful while dirty is true; when dirty is false the next invalidate replaces it
     * instead of merging into it.
     */
    Rectangle dirtyRect;
    boolean dirty;	              // is there anything we need to draw?
    /**
     * Indexed [row][column], so [y][x].
     */
    char screenBuffer[][];

    int cursorX, cursorY;
    int somX, somY;
    String statusLine;
    /**
     * Indexes modeStr, so it must stay between typeMode and sendMode; it starts at typeMode (0).
     */
    int mode;

    static final int typeMode=0;
    static final int recvMode=1;
    static final int sendMode=2;

    static final char modeStr[][] = { {'T','Y','P','E'},
    				      {'R','E','C','V'},
    				      {'S','E','N','D'} };

    // Creates a new canvas with the given screen size in characters,
    // border in pixels and font size.
    public ICL7181Canvas(int sw, int sh, int sbx, int sby, int size)
    {
      super();
      font = new Font("Monospaced", Font.PLAIN, size);

      screenWidth = sw;
      screenHeight = sh;
      screenBorderX = sbx;
      screenBorderY = sby;
      hints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
				 RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      hints.put(RenderingHints.KEY_FRACTIONALMETRICS,
		RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

      screenBuffer = new char[screenHeight][screenWidth];

      // setup default cursor values
      somY = somX = 0;
      cursorY = cursorX = 0;
      dirtyRect = new Rectangle(0,0,0,0);
      statusLine = "";
      dirty = false;
    }

    // Sets the status line at the bottom of the canvas
    public void setStatus(String msg)
    {
      statusLine = msg;
      invalidateStatus();
      updateDisplay();
    }

    public void setMode(int mode)
    {
      // Because mode starts at 0, setMode(typeMode) before any other call changes nothing and
      // repaints nothing.
      if (mode == this.mode)
        return;
      this.mode = mode;
      invalidateMode();
      updateDisplay();
    }


    public void paint(Graphics g0)
    {
      // Draws through its own Graphics from getGraphics rather than g0, and disposes it at the
      // end.
      Graphics2D g = (Graphics2D)getGraphics();

      g.setFont(font);
      g.setRenderingHints(hints);

      drawStatus(g);
      g.setColor(Color.green);

      // drawChars takes a baseline, so the first row sits one ascent below the border; with border
      // 10 and ascent 12 its baseline is 22, and each later row is lineHeight lower.
      int y = screenBorderY+lineAscend;
      for (int j = 0 ; j < screenHeight ; j++)
        {
	  g.drawChars(screenBuffer[j], 0, screenWidth, screenBorderX, y);
	  y += lineHeight;
	}

      drawCursor(g);

      drawSom(g);
      g.dispose();
    }

    void drawStatus(Graphics2D g)
    {
      // statusBar is built at the origin, so the bar is filled after translating to the bottom
      // strip, and the translation is undone before the text is drawn.
      int y = getHeight()-statusHeight;

      g.translate(0,y);
      g.setColor(Color.gray);
      g.fill(statusBar);
      g.translate(0, -y);
      g.setColor(Color.black);
      int textY = y+(lineAscend-1);
      g.drawChars(statusLine.toCharArray(), 0, statusLine.length(),
		  screenBorderX, textY);
      g.setColor(Color.orange);
      // modeWidth is the border plus four characters, so the mode text ends one border width from
      // the right edge.
      g.drawChars(modeStr[mode], 0, 4, getWidth()-modeWidth, textY);
    }

    // Draws the cursor
    void drawCursor(Graphics2D g)
    {
      int x = screenBorderX + cursorX*charWidth;
      int y = screenBorderY + cursorY*lineHeight;

      g.translate(x,y);
      g.draw(cursorT);
      g.draw(cursorB);
      g.translate(-x,-y);
    }

    void drawSom(Graphics2D g)
    {
      int x = screenBorderX + somX*charWidth;
      // The extra pixel matches the one-pixel downward offset that invalidate uses.
      int y = screenBorderY + somY*lineHeight+1;

      g.translate(x,y);
      int h = lineHeight;
      // With lineHeight 14, h runs 14, 10, 6, 2: three full dashes and then the half dash. With 15
      // it runs 15, 11, 7, 3, -1: four dashes and no half dash.
      while (h > 2)
        {
          g.draw(som);
          g.translate(0,4);
	  h -= 4;
	  // y follows each translate so the final translate returns to the original origin.
	  y += 4;
	}
      if (h==2)
	g.draw(halfSom);
      g.translate(-x,-y);
    }


    // Calculates the correct width of the window so we have exactly
    // screenWidth chars on the line
    public void resizeCanvas()
    {
      Graphics2D g = (Graphics2D)getGraphics();
      // getGraphics gives null while the canvas is not displayable, so this must be called again
      // once it is.
      if (g == null)
        return;
      int width = 0;
      int height = 0;

      g.setFont(font);
      g.setRenderingHints(hints);

      FontRenderContext frc = g.getFontRenderContext();
      // The sample text has both an ascender and a descender, and getHeight includes leading.
      LineMetrics lm = font.getLineMetrics("lg", frc);
      lineHeight = (int)(lm.getHeight());
      lineAscend = (int)(lm.getAscent());
      statusHeight = lineHeight;

      // The font is monospaced, so the width of one glyph gives the width of every cell.
      Rectangle2D rect2d = g.getFont().getStringBounds("w", 0, 1, frc);
      g.dispose();
      width = (int)(rect2d.getWidth()*screenWidth)+2*screenBorderX;
      // One leading is removed because the last row needs no gap below it; for example status 15,
      // 24 rows of 15, leading 1 and border 5 give 15+360-1+10 = 384.
      height = statusHeight+lineHeight*screenHeight
           			  -(int)(lm.getLeading())+2*screenBorderY;
      setSize(width, height);

      charWidth = (int)(rect2d.getWidth());
      modeWidth = screenBorderX + 4*charWidth;

      // The cursor is two one-pixel bars at the top and bottom of the cell, inset one pixel at
      // each side.
      cursorT = new Rectangle2D.Double(1, 1, charWidth-2, 1);
      cursorB = new Rectangle2D.Double(1, lineHeight-1, charWidth-2, 1);
      som = new Line2D.Double(0, 0, 0, 2);
      halfSom = new Line2D.Double(0, 0, 0, 1);
      statusBar =
        new Rectangle2D.Double(0, 0, width-1, statusHeight-1);
      // The buffer starts as zero chars, so it is filled with spaces here and the whole screen is
      // marked dirty.
      clearScreen();
      updateDisplay();
    }

    // Adds the area dirty area to the area of the Canvas that is
    // "dirty" and in need of a repaint
    void invalidate(int rx1, int ry1, int rx2, int ry2)
    {
      // Cells span rx1 up to but not including rx2. For example (3,2,4,3) with border 5, charWidth
      // 8 and lineHeight 15 gives x 29, y 36 and a size of 8 by 15.
      Rectangle nd = new Rectangle(screenBorderX + charWidth*rx1,
      				   screenBorderY + lineHeight*ry1+1,
				   charWidth*(rx2-rx1),
				   lineHeight*(ry2-ry1));
      if (dirty)
        dirtyRect.add(nd);
      else
        dirtyRect = nd;
      dirty = true;
    }

    // Adds the status line area as "Dirty"
    void invalidateStatus()
    {
      Rectangle nd = new Rectangle(0, getHeight()-statusHeight,
      				   getWidth(), statusHeight);
      if (dirty)
        dirtyRect.add(nd);
      else
        dirtyRect = nd;
      dirty = true;
    }

    // Adds the mode string as "Dirty"
    void invalidateMode()
    {
      Rectangle nd = new Rectangle(getWidth()-modeWidth,
      				   getHeight()-statusHeight,
				   modeWidth, statusHeight);
      if (dirty)
        dirtyRect.add(nd);
      else
        dirtyRect = nd;
      dirty = true;
    }

    // If the canvas is "dirty" it is repainted.  Repainting is
    // limited to the smallest possible area encompassing everything
    // that is dirty
    public void updateDisplay()
    {
      if (dirty)
        {
          // Asks AWT to repaint the merged area within 1 ms; clearing dirty makes the next
          // invalidate start a fresh rectangle.
          repaint(1, (int)(dirtyRect.getX()),
	             (int)(dirtyRect.getY()),
		     (int)(dirtyRect.getWidth()),
		     (int)(dirtyRect.getHeight()));
	  dirty = false;
	}
    }

   /* Screen changing methods */

    public void clearScreen() 
    {
      for (int j = 0; j < screenHeight ; j++)
        for (int i=0 ; i < screenWidth ; i++)
          screenBuffer[j][i] = ' ';
      invalidate(0, 0, screenWidth, screenHeight);
    }

    public int getCursorX() { return cursorX; }
    public int getCursorY() { return cursorY; }
    public int getSomX() { return somX; }
    public int getSomY() { return somY; }

    public void setCursorPos(int x, int y)
    {
      // Both the old and the new cell are marked, so the cursor is erased where it was and drawn
      // where it now is.
      invalidate(cursorX, cursorY, cursorX+1, cursorY+1);
      cursorX = x;
      cursorY = y;
      invalidate(cursorX, cursorY, cursorX+1, cursorY+1);
    }

    public void setSomPos(int x, int y)
    {
      invalidate(somX, somY , somX+1 , somY+1);
      somX = x;
      somY = y;
      invalidate(somX, somY , somX+1 , somY+1);
    }

    public void setCharAt(char c, int x, int y)
    {
      // There is no bounds check; a position outside the grid throws
      // ArrayIndexOutOfBoundsException.
      screenBuffer[y][x] = c;
      invalidate(x, y, x+1, y+1);
    }
    public char getCharAt(int x, int y)
    {
      return screenBuffer[y][x];
    }

    public void clearLineFrom(int x, int y) 
    {
      for (int j=x ; j < screenWidth ; j++)
        screenBuffer[y][j] = ' ';
      invalidate(x, y, screenWidth, y+1);
    }

    public void clearScreenFrom(int x, int y) 
    {
      // Only the first row starts at x; every later row is cleared from column 0.
      for (int j = y; j < screenHeight ; j++)
        for (int i=(j==y?x:0) ; i < screenWidth ; i++)
          screenBuffer[j][i] = ' ';
      invalidate(0, y, screenWidth, screenHeight);
    }

    public void insertCharAt(char c, int x, int y)
    {
      // Shifts right starting from the end so nothing is overwritten before it is copied; the last
      // character of the row is lost.
      for (int i=screenWidth-1 ; i > x ; i--)
        screenBuffer[y][i] = screenBuffer[y][i-1];
      screenBuffer[y][x] = c;
      invalidate(x, y, screenWidth, y+1);
    }

    public void insertLineAt(int x, int y)
    {
      // Working from the bottom, rows below y+1 move down whole, and the tail of row y from x
      // moves to row y+1. Row y+1 before x and row y from x become blank, and the bottom row is
      // lost.
      for (int j = screenHeight-1; j >= y ; j--)
        for (int i=0 ; i < screenWidth ; i++)
          if ((j==y && i>=x) || (j==y+1 && i < x))
            screenBuffer[j][i] = ' ';
          else if (j > y || i >= x)
            screenBuffer[j][i] = screenBuffer[j-1][i];
      invalidate(0, y, screenWidth, screenHeight);
    }

    public void deleteCharAt(int x, int y)
    {
      for (int i=x ; i < screenWidth-1 ; i++)
        screenBuffer[y][i] = screenBuffer[y][i+1];
      screenBuffer[y][screenWidth-1] = ' ';
      invalidate(x, y, screenWidth, y+1);
    }

    public void deleteLineAt(int x, int y) 
    {
      // This reverses insertLineAt: from (x,y) onward each cell takes the cell below it, and the
      // bottom row becomes blank.
      for (int j = y; j < screenHeight ; j++)
        for (int i=0 ; i < screenWidth ; i++)
          if ((j > y) || (i >= x))
            screenBuffer[j][i] = (j == screenHeight-1 ? ' ' : screenBuffer[j+1][i]);
      invalidate(0, y, screenWidth, screenHeight);
    }

    public void rackUp(int n) 
    {
      for (int j = 0; j < screenHeight ; j++)
        {
	  // With n=2 and 24 rows, rows 0 to 21 take rows 2 to 23 and rows 22 and 23 become blank. n
	  // must not be negative, or row j+n is out of range.
	  if (j+n < screenHeight)
            for (int i=0 ; i < screenWidth ; i++)
              screenBuffer[j][i] = screenBuffer[j+n][i];
          else
            for (int i=0 ; i < screenWidth ; i++)
              screenBuffer[j][i] = ' ';
	}
      invalidate(0, 0, screenWidth, screenHeight);
    }
    
    public void testMsg()
    {
      // Each cell gets a code that rises by one per column and per row; nothing is invalidated, so
      // it shows only on the next repaint.
      for (int j = 0; j < screenHeight ; j++)
        for (int i=0 ; i < screenWidth ; i++)
          screenBuffer[j][i] = (char)(' ' + i + j);
    }

 }
