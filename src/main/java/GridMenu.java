/*
 * Arranges items (text labels, icons or both) in a grid of rows by columns cells, paints it with
 * an optional frame, wrapped header lines, a selection highlight, badges and a tooltip, and moves
 * the selection in answer to arrow and numeric keys. Each constructor sizes the grid, puts the
 * selection on item 0 and calls activate, which makes the new menu the one held in the static
 * focusedMenu shared by every GridMenu. Only the focused menu draws its selection frame. scrollRow
 * is the first visible row: paint draws rows scrollRow to scrollRow+rows-1, handleKey moves it to
 * keep the selection in view, and advanceScroll moves it a pixel at a time for scrolling text. A
 * confirm key sends the selected index to the main canvas through handleAction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu {

    public String[] labels;
    public String[] tooltips;
    public Image[] icons;
    public int originX;
    public int originY;
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Stays -1 only until resetSelection, which every constructor calls, sets it to 0.
     */
    int selectedIndex = -1;
    /**
     * Row index of the top visible row; paint subtracts it from each row to get the on-screen row.
     */
    int scrollRow;
    /**
     * Total rows needed for itemCount items, rounded up by setDimensions.
     */
    int rowCount;
    public boolean active = true;
    public boolean showFrame = true;
    public String[] headers = null;
    public boolean scrollText;
    int scrollOffset;
    public int itemCount;
    /**
     * Set by activate; paint draws the selection and handleKey state assume only this menu shows a
     * cursor.
     */
    static GridMenu focusedMenu;
    public byte alignment;
    public static final byte ALIGN_CENTER = 1;
    /**
     * When true, left and right stay inside the current row and down stops at the last row; when
     * false the selection jumps to the other end of the grid.
     */
    boolean wrap;
    int spacing = 2;
    /**
     * Per-row screen positions indexed by the row number r, not the item index; when set, icons
     * are drawn there instead of in grid cells.
     */
    int xPositions[];
    int yPositions[];
    /**
     * With positions set, the selection is drawn as a filled circle with arrows on both sides
     * instead of a rounded rectangle.
     */
    boolean highlighted;
    Image cursorImages[]; // cell background and selection frame
    public boolean needsRedraw = false;
    public boolean enabled = true;
    public boolean visible = false;
    public int topPadding;
    public int badgeValues[] = null;
    /**
     * Colors the last label green when -1 and red when 1; any other value keeps the normal color.
     */
    public byte state;
    public byte noSelection = -2; // item index that can't be selected
    public int hintOffset; // shift hint label up/down

    /**
     * A null items array gives an empty grid; a non-null headerText is wrapped into header lines.
     */
    public GridMenu(String headerText, String[] items, int x, int y, int rows, int cols, int cellW) {
        labels = items;
        int labelCount = 0;
        if (labels != null) {
            labelCount = labels.length;
        }
        // Must run before computeWidth below, since the width depends on the columns it sets.
        setDimensions(labelCount, x, y, rows, cols);
        // Overrides the default width of 35 that setDimensions has just written, so this must
        // follow that call.
        cellWidth = cellW;

        if (headerText != null) {
            // Wraps to 16 pixels less than the menu width; with cellW 60 and 2 columns the width
            // is 128 and lines wrap at 112.
            headers = GameCanvas.wrapText(headerText, computeWidth() - 16);
        }

        resetSelection();
        // activate recenters horizontally, so the x passed in is replaced by the centered
        // position.
        activate();
    }

    /**
     * images must be non-null since its length sizes the grid; cells keep the default 35 by 16
     * size.
     */
    public GridMenu(Image[] images, int x, int y, int rows, int cols) {
        icons = images;

        setDimensions(icons.length, x, y, rows, cols);
        resetSelection();
        activate();
    }

    public void centerHorizontally() {
        // With a screen 176 wide and 2 columns of 35 the width is 78, giving originX (176-78)/2 =
        // 49.
        originX = (GameCanvas.screenWidth - computeWidth()) / 2;
    }

    public void centerVertically() {
        originY = (GameCanvas.screenHeight - computeHeight()) / 2;
    }

    public void setPositions(int xp[], int yp[]) {
        xPositions = xp;
        yPositions = yp;
    }

    public int computeWidth() {
        // Eight pixels beyond the cells are left for the frame border.
        return (cellWidth * columns) + 8;
    }

    public int computeHeight() {
        int headerHeight = 0;
        if (headers != null) {
            headerHeight = (16 - 2) * headers.length;
        }
        // Sixteen fixed pixels of border plus the cells and 14 per header line; 3 rows of 16 with
        // 2 headers give 16+48+28 = 92.
        return 8 + 2 + (cellHeight * rows) + headerHeight + 6;
    }

    private void setDimensions(int numItems, int x, int y, int rows, int cols) {
        originX = x;
        originY = y;
        this.rows = rows;
        columns = cols;

        // Default cell size, used unchanged by the icon constructor.
        cellWidth = 35;
        cellHeight = 35 - 19;

        itemCount = numItems;
        // cols must be non-zero, since the row count divides by it.
        rowCount = itemCount / columns;

        // Rounds up for a partial last row: 7 items in 3 columns give 7/3 = 2, and 6 < 7 makes it
        // 3.
        if (rowCount * columns < itemCount) {
            ++rowCount;
        }
    }

    public void resetSelection() {
        scrollRow = 0;
        selectedIndex = 0;
    }

    protected final void fireEvent(int eventCode, int param) {
        // Event code 0 is what handleKey sends for a confirm press, with the selected index as
        // param.
        AppMain.mainScreen.handleAction(this, eventCode, param);
    }

    public void activate() {
        focusedMenu = this;
        centerHorizontally();
    }

    public void paint(Graphics g) {
        int labelPad = 0;
        // Header lines take 16 pixels each plus 2, and menuTop pushes every cell down by that and
        // by topPadding.
        int headerHeight = headers == null ? 0 : 2 + (16 * headers.length);
        int menuTop = headerHeight + topPadding;
        if (showFrame) {
            labelPad = 8;
            if (rows == 0 || columns == 0 || labels == null) {
                // A smaller bottom pad is used when the grid is empty or has no labels.
                labelPad = 6;
            }

            // The frame is 12 pixels wider than the cells and starts 2 pixels up and left of the
            // origin.
            GameCanvas.drawPanel(g, originX - 2, originY - 2, 4 + (cellWidth * columns) + 4 + 4, menuTop + labelPad + (cellHeight * rows) + 6, true);
        }

        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                g.setColor(0);
                // Each header is drawn twice, a black copy one pixel right and down as a shadow
                // under the white one.
                g.drawString(headers[i], originX + 4 + 4, originY + (18 * i) + 2 + 3 + topPadding, Graphics.TOP | Graphics.LEFT);
                g.setColor(GameCanvas.highlightColor);
                g.drawString(headers[i], originX + 4 + 3, originY + (18 * i) + 4 + topPadding, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (scrollText) {
            g.setClip(originX + 3, originY + 3, computeWidth() - 6, computeHeight() - 6);
        }
        int itemOffsetX = 0;
        int itemOffsetY = 0;
        int x = 0;
        int y = 0;

        // Only the visible rows are walked; with 3 columns and scrollRow 2, cell r=2, c=1 is item
        // 7, drawn in the first screen row.
        for (int r = scrollRow; r < scrollRow + rows; ++r) {
            for (int c = 0; c < columns; ++c) {
                x = originX + (cellWidth * c) + itemOffsetX;
                y = originY + (cellHeight * (r - scrollRow)) + itemOffsetY;
                int index = (r * columns) + c;

                if (icons != null) {
                    if (index < icons.length) {
                        // cursorImages[0] is drawn behind every icon as its cell background.
                        if (cursorImages != null) // cursor image
                        {
                            g.drawImage(cursorImages[0], x + itemOffsetX + (cellWidth - icons[index].getWidth() - 1) / 2, y + menuTop - scrollOffset + (cellHeight - icons[index].getHeight() - 1) / 2, Graphics.TOP | Graphics.LEFT);
                        }

                        // The plain selection frame is skipped in highlighted mode, which draws
                        // its own marker below.
                        if (selectedIndex == index && focusedMenu == this && !highlighted) {
                            if (icons[index] != null) {
                                if (cursorImages == null) {
                                    GameCanvas.drawPanel(g, x + itemOffsetX + 2 + (cellWidth - icons[index].getWidth() - 1) / 2, y + menuTop - scrollOffset + 2 + (cellHeight - icons[index].getHeight() - 1) / 2, 5 + icons[index].getWidth(), 5 + icons[index].getHeight(), false);
                                } else {
                                    g.drawImage(cursorImages[1], x + itemOffsetX + (cellWidth - icons[index].getWidth() - 1) / 2, y + menuTop - scrollOffset + (cellHeight - icons[index].getHeight() - 1) / 2, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // A null icon gets a panel the size of the whole cell so the
                                // selection still shows.
                                GameCanvas.drawPanel(g, x + itemOffsetX + 4, y + menuTop - scrollOffset + 3, cellWidth, cellHeight, true);
                            }
                        }

                        if (selectedIndex == index && focusedMenu == this) {
                            g.setColor(GameCanvas.warnColor);
                            if (highlighted) {
                                g.setColor(GameCanvas.warnColor);
                                // Both arrays must be set when highlighted, since they are read
                                // without a null check here.
                                g.fillArc(xPositions[r], yPositions[r], 20, 20, 0, 360);
                                g.setColor(GameCanvas.clearColor);
                                g.drawArc(xPositions[r] + 1, yPositions[r] + 1, 20 - 2, 20 - 2, 0, 360);
                                g.drawImage(GameCanvas.arrowImage, xPositions[r] - 8, yPositions[r] + 5, Graphics.TOP | Graphics.LEFT);
                                GameCanvas.drawImageArgb(g, GameCanvas.arrowImage, xPositions[r] + 20 + 2, yPositions[r] + 5, GameCanvas.flipHorizontal);
                            } else if (xPositions != null) {
                                g.drawRoundRect(xPositions[r], yPositions[r], 20, 20, 3, 3);
                            }
                        }

                        // Without explicit positions icons follow the grid; otherwise each row's
                        // icon is centered in a 20 by 20 box at its position.
                        if (xPositions == null) {
                            if (icons[index] != null) {
                                int centerX = 0;

                                // Icons are centered in the cell only when there are no labels;
                                // with labels they sit at the left so text can follow.
                                if (labels == null) {
                                    centerX = (cellWidth - icons[index].getWidth() - 1) / 2;
                                }

                                g.drawImage(icons[index], x + itemOffsetX + 5 + centerX, y + menuTop - scrollOffset + 5 + (cellHeight - icons[index].getHeight() - 1) / 2, Graphics.TOP | Graphics.LEFT);
                                if (badgeValues != null) {
                                    // badgeValues is indexed through GameCanvas.equipSlots[index],
                                    // not by the grid index itself.
                                    GameCanvas.drawNumberString(g, GameCanvas.numberImage, "" + badgeValues[GameCanvas.equipSlots[index]], x + itemOffsetX + 14 + (cellWidth - icons[index].getWidth() - 1) / 2, y + menuTop - scrollOffset + 15 + (cellHeight - icons[index].getHeight() - 1) / 2, 6, 0);
                                }
                            }
                        } else {
                            if (icons[index] != null) {
                                g.drawImage(icons[index], xPositions[r] + (20 - icons[index].getWidth() - 1) / 2 + 1, yPositions[r] + (20 - icons[index].getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else if (selectedIndex == index && focusedMenu == this) {
                        // An empty cell past the last icon still gets a panel when selected.
                        GameCanvas.drawPanel(g, x + itemOffsetX + 4, y + menuTop - scrollOffset + 3, cellWidth, cellHeight, true);
                    }
                }

                if (labels != null) {
                    int textWidthCenter = 0;
                    
                    g.setColor(0);
                    
                    if (active && selectedIndex == index && focusedMenu == this) {
                        // The label selection panel appears only while the menu is active.
                        GameCanvas.drawPanel(g, x + itemOffsetX + 4, y + menuTop - scrollOffset + 2, cellWidth, cellHeight + 2 + 1, false);
                    }

                    if (alignment == ALIGN_CENTER && index < labels.length) {
                        // Centers across the whole row, not one cell: with cells of 35, 3 columns
                        // and text 45 wide the offset is (105-45)/2-5 = 25.
                        textWidthCenter = (cellWidth * columns - GameCanvas.measureText(labels[index], GameCanvas.font)) / 2 - 5;
                    }
                    if (selectedIndex == index) {
                        g.setColor(GameCanvas.highlightColor);
                    } else {
                        g.setColor(GameCanvas.warnColor);
                    }

                    if (!active) {
                        // An inactive menu draws every label in the highlight color, hiding which
                        // one is selected.
                        g.setColor(GameCanvas.highlightColor);
                    }

                    if (alignment == ALIGN_CENTER && index < labels.length) {
                        textWidthCenter = (cellWidth * columns - GameCanvas.measureText(labels[index], GameCanvas.font)) / 2 - 5;
                    }

                    if (icons != null) {
                        // Uses the width of icons[0] for every label, so icons must hold at least
                        // one element when labels are shown with icons.
                        textWidthCenter += icons[0].getWidth() + 5;
                    }
                    // Cells past the last label are left blank.
                    if (index < labels.length) {
                        if (index == labels.length - 1) {
                            if (state == -1) {
                                g.setColor(GameCanvas.colorGreen);
                            } else if (state == 1) {
                                g.setColor(GameCanvas.colorRed);
                            }
                        }
                        g.drawString(labels[index], x + itemOffsetX + 5 + 4 + textWidthCenter, y + menuTop - scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The tooltip is drawn above the selected cell whether or not this menu has focus;
                // hintOffset shifts it vertically.
                if (selectedIndex == (r * columns) + c && tooltips != null) {
                    GameCanvas.drawPanel(g, x, y + menuTop - 3 - 20 + hintOffset, GameCanvas.measureText(tooltips[(r * columns) + c], GameCanvas.font) + 4, 20 + 3, true);
                    GameCanvas.drawOutlinedText(g, tooltips[(r * columns) + c], x + 3, y + menuTop - 20 + hintOffset, 0, GameCanvas.highlightColor);
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public int getSelectedIndex() {
        // Gives -1 for an empty grid or a selection past the last item.
        if (itemCount > 0 && selectedIndex < itemCount) {
            return selectedIndex;
        }

        return -1;
    }

    public void handleKey(int keyCode) {
        if (active) {
            // Confirm fires before the switch; the default noSelection of -2 never equals a valid
            // index, so it blocks nothing until set.
            if (GameCanvas.isConfirmKey(keyCode) && getSelectedIndex() >= 0 && getSelectedIndex() != noSelection) {
                fireEvent(0, getSelectedIndex());
            }
            switch (keyCode) {
                case GameCanvas.KEY_LEFT_ARROW:
                case '4':
                    if (columns > 1) {
                        if (selectedIndex >= 1) {
                            --selectedIndex;
                            // Stepping left from a row's first column lands on the previous row's
                            // last column; with 3 columns, 3 becomes 2 and 2 % 3 == 2.
                            if (selectedIndex % columns == (columns - 1)) // last column of row
                            {
                                if (wrap) {
                                    // With wrap the step is undone, keeping the selection in its
                                    // row.
                                    ++selectedIndex;
                                } else {
                                    // Scrolls up when the new row is in the top half of the view
                                    // and rows remain above.
                                    if (rowCount > rows && ((selectedIndex / columns) - scrollRow <= (rows / 2)) && scrollRow > 0) {
                                        --scrollRow;
                                    }
                                }

                            }
                        } else if (!wrap) {
                            // Without wrap, left from item 0 jumps to the last item and scrolls to
                            // show the bottom rows.
                            selectedIndex = itemCount - 1;
                            if (rowCount > rows) {
                                scrollRow = rowCount - rows;
                            } else {
                                scrollRow = 0;
                            }
                        }
                    }
                    break;

                case GameCanvas.KEY_RIGHT_ARROW:
                case '6':
                    if (columns > 1) {
                        if (selectedIndex < itemCount - 1) {
                            ++selectedIndex;
                            if (wrap) {
                                if (selectedIndex % columns == 0) // moved into the next row
                                {
                                    // With wrap, stepping right from the last column is undone.
                                    --selectedIndex;
                                }
                            } else {
                                // Scrolls down once the selected row reaches the middle of the
                                // view and hidden rows remain below; with 4 visible rows, from
                                // on-screen row 2.
                                if ((rowCount - scrollRow) > rows && (selectedIndex / columns) - scrollRow >= (rows / 2)) {
                                    ++scrollRow;
                                }
                            }
                        } else if (!wrap) {
                            selectedIndex = 0;
                            scrollRow = 0;
                        }
                    }
                    break;
                case GameCanvas.KEY_UP_ARROW:
                case '2':
                    if (rowCount > 1) {
                        // Scrolls up first when the selection is on the top visible row, so the
                        // row it moves into is shown.
                        if (scrollRow > 0 && (selectedIndex / columns) - scrollRow <= 0) {
                            --scrollRow;
                        }

                        if (selectedIndex >= columns) {
                            selectedIndex -= columns;
                        } else if (!wrap) {
                            // Wrap around to the same column in the last row
                            int startingColumn = selectedIndex % columns;
                            // Column of the last item; with 8 items in 3 columns it is 1, so
                            // column 2 goes to item 7 and column 0 to 7-1+0 = 6.
                            int lastColumn = (itemCount - 1) % columns;
                            if (startingColumn >= lastColumn) {
                                selectedIndex = (itemCount - 1);
                            } else {
                                selectedIndex = (itemCount - 1) - lastColumn + startingColumn;
                            }
                            // Puts the view at the bottom, or at the top when every row fits.
                            if(rows > rowCount) {
                                scrollRow = 0;
                            } else {
                                scrollRow = rowCount - rows;
                            }
                            
                        }
                    }
                    break;

                case GameCanvas.KEY_DOWN_ARROW:
                case '8':
                    if (rowCount > 1) {
                        // Scrolls down when the selection is on the bottom visible row and rows
                        // remain below.
                        if ((rowCount - scrollRow) > rows && (selectedIndex / columns) - scrollRow >= (rows - 1))
                        {
                            ++scrollRow;
                        }

                        selectedIndex += columns;
                        if (selectedIndex > itemCount - 1) {
                            if (!wrap) {
                                // Wrap around to the first row
                                scrollRow = 0;
                                // Keeps the column in row 0; with 3 columns and 8 items, 7 becomes
                                // 10, then 10 % 3 = 1.
                                selectedIndex %= columns;
                            } else {
                                // With wrap the move is undone, keeping the selection on the last
                                // row.
                                selectedIndex -= columns;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each call scrolls one pixel; after cellHeight calls (16 by default) the offset resets and
     * the next row becomes the top, stopping when the last rows are in view.
     */
    public void advanceScroll() {
        if (scrollText && scrollRow < rowCount - rows) {
            ++scrollOffset;
            if (scrollOffset >= cellHeight) {
                scrollOffset = 0;
                ++scrollRow;
            }
        }
    }
}
