import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// canvas inherits Canvas which represents a view area on screen
public class GameCanvas extends Canvas implements Runnable {

    static Image backBuffer;    // current map view image
    /**
     * This is a scratch strip for shifting backBuffer right or down without reading pixels that
     * are already overwritten.
     */
    static Image mapRowBuffer;
    public boolean needsInit = true;   // first draw indicator
 
    static int highlightColor2 = 0xff0000;
    static int clearColor = 0;    // background color, black
 

    Image[] mapImages;    // map tile image array
    int mapWidth;
    int mapHeight;
    int cellWidth;
    int cellHeight;
    int scrollSteps;
    String currentText;

    // These store the top-left cell of the map view for drawing the map in that location
    int lastOriginX;
    int lastOriginY;

    int gold;
    
    public static int frameRate = 60;
    public int anchorY;
    public static final int frameDelay = 7;    

	/**
	 * Updates backBuffer after the view origin moves by shifting the existing picture one cell and
	 * redrawing only the strip that came into view. This matches a move of one cell per axis since
	 * the last call.
	 */
	public void scrollView() {

        	// if it is the first draw operation
        	if (needsInit) {
            	// draw the map for the first time
            	paintBackground();
            	needsInit = false;

            	// and exit the method
            	return;
        	}
        
        	// get the top-left cell of the view
        	int scrollColumn = getScrollColumn();
        	int scrollRow = getScrollRow();
        	// get the width and the height of the view area in cells
        	int columns = getViewColumns();
        	int rows = getViewRows();

        	int rowIndex;
       	 	int columnsIndex;
		Graphics g2;
		Graphics tg;

        	// if the top-left cell of the view has changed
        	if ((lastOriginX != scrollColumn)||(lastOriginY != scrollRow)) {
            	// get the right-bottom cell of the view
            	int maxRows = scrollRow + rows - 1;
            	int maxColumns = scrollColumn + columns - 1;
            
            	g2 = backBuffer.getGraphics();
            	tg = mapRowBuffer.getGraphics();

            	// This colour is used by every fillRect on the scratch strip below.
            	tg.setColor(clearColor);

            	// if both coordinates of the top-left cell have changed
            	if ((lastOriginX != scrollColumn)&&(lastOriginY != scrollRow)) {
                	// west/north
                	if ((lastOriginX > scrollColumn)&&(lastOriginY > scrollRow)) {
                    		// Copying the picture onto itself with a positive offset would
                    		// overwrite pixels before they are read, so each strip goes through
                    		// mapRowBuffer. Going from the bottom strip upward means strip i+1 is
                    		// already copied before strip i lands on it.
                    		for (int i = scrollSteps-1; i >= 0; i--) {
                        		// The clear matters because the copy may not cover the whole
                        		// scratch strip, for example after a -cellWidth offset, and
                        		// leftovers from the previous pass would show.
                        		tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
		    				drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                       		drawImageAt(g2, mapRowBuffer, cellWidth, (i+1)*cellHeight);
                    		}        	

                    		// add new strip at its left
                    		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        		drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                	
                    		// add new strip at its top
                    		for (columnsIndex = scrollColumn + 1; columnsIndex < scrollColumn + columns; columnsIndex++) 
                        		drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);
                	
                	}
                	
                	// east/north
                	else if ((lastOriginX < scrollColumn)&&(lastOriginY > scrollRow)) {
                    		for (int i = scrollSteps-1; i >= 0; i--) {
					tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
                       		drawImageAt(tg, backBuffer, -cellWidth, -i * cellHeight);
                       		drawImageAt(g2, mapRowBuffer, 0, (i+1)*cellHeight);
                    		}
                    		
                    		// add new strip at its right
                    		for (rowIndex = scrollRow + 1; rowIndex < scrollRow + rows; rowIndex++)
                        		drawCell(g2,maxColumns, rowIndex, scrollColumn, scrollRow);

                    		// add new strip at its top
                    		for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                        		drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);

                 	}
	                // west/south
	                else if ((lastOriginX > scrollColumn)&&(lastOriginY < scrollRow)) {
                		// shift the view right and up
                		drawImageAt(g2, backBuffer, cellWidth, -cellHeight);
                	
                		// add new strip at its left
                		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                    			drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                	
                		// add new strip at its bottom
                		for (columnsIndex = scrollColumn + 1; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    			drawCell(g2,columnsIndex, maxRows, scrollColumn, scrollRow);
                	}
	                // east/south
	                else if ((lastOriginX < scrollColumn)&&(lastOriginY < scrollRow)) {
                		// shift the view left and up
                		drawImageAt(g2, backBuffer, -cellWidth, -cellHeight);
                	
		                // add new strip at its right
                		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                    			drawCell(g2,maxColumns, rowIndex, scrollColumn, scrollRow);
                	
                		// add new strip at its bottom
                		for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns - 1; columnsIndex++) 
                    			drawCell(g2,columnsIndex, maxRows, scrollColumn, scrollRow);
                	}
                // reflect the change in the origins for use in the next map scroll operation
                lastOriginX = scrollColumn;
                lastOriginY = scrollRow;
            
            }
            
            // only one coordinate of the top-left cell has changed
            else {
                // store indexes of the right-most and the bottom-most cells
                int bottomRow = scrollRow + rows - 1;
                int rightColumn = scrollColumn + columns - 1;
                
                // if the view has moved to the east
                if (lastOriginX < scrollColumn) {
                    // shift the view to the left
                	drawImageAt(g2, backBuffer, -cellWidth, 0);
                	
                    // add new column to the right
                    for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        drawCell(g2,rightColumn, rowIndex, scrollColumn, scrollRow);
                    
                    // make a record for use in next comparison
                    lastOriginX = scrollColumn;
                }
                // if the view has moved to the west
                else if (lastOriginX > scrollColumn) {
                    // This loop runs one pass more than the diagonal loops, starting at
                    // scrollSteps instead of scrollSteps-1. Each row is copied into the same row
                    // shifted right, so the order of passes is free here.
                    for (int i = scrollSteps; i >= 0; i--) {
                        tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
			 	    drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                    	drawImageAt(g2, mapRowBuffer, cellWidth, i*cellHeight);
                    }
                    
                    // add new column to the left
                    for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                    
                    // make a record for use in next comparison
                    lastOriginX = scrollColumn;
                    
                }
                
                // if the view has moved to the south
                else if (lastOriginY < scrollRow) {
			 	drawImageAt(g2, backBuffer, 0, -cellHeight);
                    
                    // add new row to the bottom
                    for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    {
                        drawCell(g2,columnsIndex, bottomRow, scrollColumn, scrollRow);
                    }

                    // reflect the change in the top value of the view
                    lastOriginY = scrollRow;
                }
                
                // if the view has moved to the north
                else if (lastOriginY > scrollRow) {
                    for (int i = scrollSteps; i >= 0; i--) {
                        tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
			 	    drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                    	drawImageAt(g2, mapRowBuffer, 0, (i+1)*cellHeight);
                    }
                    
                    // add new row to its top
                    for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    {
                        drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);
                    }
                    
                    // make a record for use in next comparison
                    lastOriginY = scrollRow;
                }
            }
        }
    }

	// draws one map cell (background and both layers) relative to the view origin
	public void drawCell(Graphics g, int cellX, int cellY, int scrollColumn, int scrollRow) 
		{ 
		// Cells outside the map are not drawn at all, so whatever the shift left at that spot
		// stays on screen.
		if ((cellX < mapWidth) && (cellY < mapHeight) && (cellX >= 0) && (cellY >= 0))
		{
			g.setColor(clearColor);
			// Position is relative to the view origin. For example, cell 12 with scrollColumn 10
			// and cellWidth 16 lands at x = 32.
			g.fillRect((cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight, cellWidth, cellHeight);
            	if (cellValue(cellX, cellY, 0) != 0) {
        			// Cell values are 1-based indexes into mapImages, so a value of 3 draws
        			// mapImages[2] and 0 means empty. Layer 1 is drawn after layer 0 so it lies on
        			// top.
        			drawImageAt(g, mapImages[cellValue(cellX, cellY, 0)-1], (cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight);
            	}
            	if (cellValue(cellX, cellY, 1) > 0) {
        			drawImageAt(g, mapImages[cellValue(cellX, cellY, 1)-1], (cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight);
	        	}
		}
		}


	public static void drawImageAt(Graphics g, Image i, int x, int y) 
		{ 
		// Anchor 20 is TOP|LEFT, so x and y give the top-left corner. A null image draws nothing.
		if (i != null) { g.drawImage(i,x,y,20); } 
	}

    }
