/*
 * Lays out and draws a scrollable grid of text labels or icons, optionally headed by a wrapped
 * caption, and moves a selection through it from key codes. Both constructors go through setLayout
 * to fix the geometry and row count, then reset the selection and call focus, which makes the menu
 * the static focusedMenu and centres it. draw paints only visibleRows rows starting at scrollRow.
 * handleKey changes selected and scrollRow and reports choices and edge exits to the single static
 * listener through fireSelect.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {

    public String[] items;
    public String[] descriptions;
    public Image[] icons;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    public static MenuListener listener;
    public int cellWidth;
    public int cellHeight;
    /**
     * Stays -1 only until reset sets it to 0, which both constructors do; it holds an item index,
     * row * columns + col.
     */
    int selected = -1;
    int scrollRow;
    /**
     * Rows needed for itemCount items, rounded up; set only in setLayout.
     */
    int totalRows;
    public boolean enabled = true;
    public boolean visible = true;
    public String[] wrappedText = null;
    public boolean showBorder;
    /**
     * Upward pixel shift applied to every cell while scrollText runs; scrollText keeps it below
     * cellHeight.
     */
    int scrollOffset;
    int tickCount;
    public int itemCount;
    int animTick;
    /**
     * Only the focused menu draws the selection frame around an icon; focus() takes this over.
     */
    static Menu focusedMenu;
    public byte labelAlign;
    int textColor = 0;
    boolean shown;
    boolean wrap;
    int borderWidth = 2;
    /**
     * When cellX is set, icons are placed in these rectangles instead of the regular grid.
     */
    int[] cellX, cellY, cellW, cellH;
    boolean highlightPulse;
    /**
     * While true, every setShown call re-centres the menu horizontally.
     */
    boolean needsCenter = true;
    public int scrollSpeed = 1;
    static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * setLayout resets cellWidth to 35, so the given width is applied after it. The caption wraps
     * 16 pixels narrower than the menu, e.g. cellWidth 70 in one column gives 78 - 16 = 62. A null
     * items array gives zero items.
     */
    public Menu(String caption, String[] items, int originX, int originY, int visibleRows, int columns, int cellWidth) {
        this.items = items;
        setLayout(items == null ? 0 : this.items.length, originX, originY, visibleRows, columns);
        this.cellWidth = cellWidth;
        if (caption != null) {
            wrappedText = GameCanvas.wrapText(caption, computeWidth() - 16);
        }
        reset();
        focus();
    }

    /**
     * Icon menus keep setLayout's default 35 by 19 cell, and icons must not be null because its
     * length is read.
     */
    public Menu(Image[] icons, int originX, int originY, int visibleRows, int columns) {
        this.icons = icons;
        setLayout(this.icons.length, originX, originY, visibleRows, columns);
        reset();
        focus();
    }

    public void centerHorizontally() {
        originX = (GameCanvas.screenWidth - computeWidth()) / 2;
    }

    /**
     * Grid width plus 8 pixels of padding, e.g. 35 * 3 + 8 = 113.
     */
    public int computeWidth() {
        return (cellWidth * columns) + 8;
    }

    /**
     * Each caption line adds 14 pixels and 16 covers padding, e.g. 3 rows of 19 with 2 lines give
     * 57 + 28 + 16 = 101.
     */
    public int computeHeight() {
        int offset = 0;
        if (wrappedText != null) {
            offset = 14 * wrappedText.length;
        } return (cellHeight * visibleRows) + offset + 16;
    }

    /**
     * totalRows comes from ceiling division: 7 items in 3 columns give 7 / 3 = 2, and because 6 <
     * 7 it rises to 3. columns must be at least 1.
     */
    private void setLayout(int itemCount, int originX, int originY, int visibleRows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.visibleRows = visibleRows;
        this.columns = columns;
        cellWidth = 35;
        cellHeight = 19;
        this.itemCount = itemCount;
        totalRows = this.itemCount / this.columns;
        if (totalRows * this.columns < this.itemCount) {
            ++totalRows;
        }
    }

    public void reset() {
        scrollRow = 0;
        selected = 0;
    }

    /**
     * Commands used here are 0 for a choice, and -1 and -2 when wrap-mode movement leaves the left
     * or right edge. Nothing is sent while listener is null.
     */
    protected final void fireSelect(int command, int index) {
        if (listener == null) {
            return;
        } listener.onMenuAction(this, command, index);
    }

    public void focus() {
        focusedMenu = this;
        setShown(true);
    }

    public void setShown(boolean shown) {
        if (needsCenter) {
            centerHorizontally();
        } this.shown = shown;
    }

    /**
     * Draws nothing while hidden. Each visible row gets one cell per column, and cells past the
     * last icon or item are skipped.
     */
    public void draw(Graphics g) {
        int offset = 0, offsetX = 0;       
        if (!shown) {
            return;
        }          
        // animTick climbs 70 per draw and restarts once it passes 10000; its value modulo 255
        // drives the pulsing highlight colour.
        animTick += 70;
        if (animTick > 10000) {
            animTick = 0;
        }   
        // Cells start below the caption at 14 pixels per line plus 2, so 2 lines push them down
        // 30.
        int rowOffset = (wrappedText == null) ? 0 : (wrappedText.length * 14) + 2;
       if (wrappedText != null) {
        g.setColor(16777215);
        for (int line = 0; line < wrappedText.length; line++) {
            g.drawString(wrappedText[line], originX + 8, originY + (line * 13) + 5, 20);
          }
       } 
        if (showBorder) {
            // With a border, drawing is clipped 3 pixels inside the menu box, which cuts off rows
            // sliding up under scrollOffset.
            g.setClip(originX + 3, originY + 3, this.computeWidth() - 6, this.computeHeight() - 6);        
        }       
        for (int row = scrollRow; row < scrollRow + visibleRows; row++) {  
         for (int col = 0; col < columns; col++) {
             int x = originX + (cellWidth * col) + offset;
            int y = originY + (cellHeight * (row - scrollRow)) + offset;                
             // Linear item index, e.g. row 3, column 1 of a 2-column grid gives 7.
             int item = (row * columns) + col;
          //  icons
            if (icons != null && item < icons.length) {
              // Regular grid: a black cell box with the icon centred inside it, plus a yellow
              // rounded frame when this item is selected in the focused menu.
              if (cellX == null) {
                  g.setColor(0, 0, 0);  
                    g.fillRect(x + offset + 5, y  + rowOffset - scrollOffset + 5, cellWidth - borderWidth , cellHeight - borderWidth);
                     if (icons[item] != null) {
                            GameCanvas.drawImageDirect(g, icons[item], x  + offset + 5 + (cellWidth - icons[item].getWidth() - 1) / 2, (y  + rowOffset - scrollOffset + 5) + (cellHeight - icons[item].getHeight() - 1) / 2);                                
                        }   
                     if (selected == item && focusedMenu == this) {
                    if (highlightPulse) {
                        g.setColor(animTick % 255, animTick % 255, 0);
                    } else {
                        g.setColor(255, 255, 0);
                      }                     
                    g.drawRoundRect(x + offset + 4, (y  + rowOffset - scrollOffset + 4), cellWidth, cellHeight, 3, 3);                    
                }
              } else {
                  // Custom placement indexes the rectangle arrays by row, not by item.
                  if (icons[item] != null) {
                       GameCanvas.drawImageDirect(g, icons[item], cellX[row] + (cellW[row] - icons[item].getWidth() - 1) / 2 + 1, cellY[row] + (cellH[row] - icons[item].getHeight()) / 2 + 1);
                    }
                  if (selected == item && focusedMenu == this) {
                    if (highlightPulse) {
                        g.setColor(animTick % 255, animTick % 255, 0);
                        g.drawRoundRect(cellX[row] - 1, cellY[row] - 1, cellW[row] + 2, cellH[row] + 2, 3, 3);
                    } else {
                        g.setColor(255, 255, 0);                       
                    }                   
                    g.drawRoundRect(cellX[row], cellY[row], cellW[row], cellH[row], 3, 3);
                }
            }
           } if(items != null){   
                if(showBorder == true) g.setColor(0);
                    else {
                        g.setColor(153, 128, 0);
                    }
                offsetX = 0;
        // labelAlign 1 centres the text across the whole grid width: cellWidth 35, 2 columns and a
        // 40-pixel label give (70 - 40) / 2 - 5 = 10.
        if (labelAlign == 1 && item < items.length) {
               offsetX = (((cellWidth * columns) - (GameCanvas.stringWidth(items[item], GameCanvas.smallFont))) / 2) - 5;
              }  if (selected == item) {
                    g.setColor(255, 0, 0);
                } else {
                  g.setColor(textColor);
                    }
                if (!enabled) {
                     g.setColor(0xffffff);
                    }
                 if (labelAlign == 1 && item < items.length) {
                    offsetX = (((cellWidth * columns) - (GameCanvas.stringWidth(items[item], GameCanvas.smallFont))) / 2) - 5;
                    }   
                 if(item < items.length)
               g.drawString(items[item], x + offset + 9 + offsetX + 8, y  + rowOffset - scrollOffset + 5, 20);
			   
            }
         // The selected item's description is drawn as outlined text 16 pixels above its cell.
         if (selected == (row * columns) + col && descriptions != null) {
                GameCanvas.drawOutlinedText(g, descriptions[(row * columns) + col], x, y + rowOffset - 16, 0, 0xffffff);
            }            
         }
      } 
        // Restores the full-screen clip so later drawing is not cut by the border clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public int getSelectedIndex() {
         // Returns -1 for an empty menu or a selection past the last item.
         if (itemCount > 0 && selected < itemCount) {
             return selected;
        }
        return -1;
    }

    public void handleKey(int keyCode) {    
        if(enabled == false) return;   
        // A select key fires command 0 first, and the same key code still passes through the
        // movement cases below.
        if (GameCanvas.isSelectKey(keyCode) && getSelectedIndex() >= 0) {
            fireSelect(0, getSelectedIndex());
        }           
        switch (keyCode) {
              // -3/'4' move left, -4/'6' right, '8'/-2 down, and '2'/-1 up.
              case -3:           
            case '4':
                // Left is ignored in single-column menus. With wrap, leaving column 0 fires -1 and
                // keeps the selection: in 3 columns, 3 becomes 2, and since 2 % 3 == 2 it goes
                // back to 3. Without wrap, left from item 0 jumps to the last item and scrolls to
                // the bottom.
                if (columns <= 1) break;
                if (selected == 0 && wrap) {
                    fireSelect(-1, 0);                  
                }
                if (selected >= 1) {
                    --selected;
                    if (wrap && selected % columns == columns - 1) {
                        ++selected;
                        fireSelect(-1, 0);
                    }     break;
                } if (wrap) break;               
                selected = itemCount - 1;
                scrollRow = Math.max(totalRows - visibleRows, 0);
                break;
            case -4:
            case '6':
                if (columns <= 1) break;
                // Right mirrors left. With wrap, a step into column 0 of the next row is undone
                // and -2 fires, e.g. in 3 columns 2 becomes 3 and then 2 again. Without wrap, the
                // last item jumps to 0 and the view returns to the top.
                if (selected < itemCount - 1) {
                    ++selected;
                    if (wrap && selected % columns == 0) {
                        --selected;
                        fireSelect(-2, 0);
                    } break;
                } if (wrap) break;
                selected = 0;
                scrollRow = 0;                
                break;          
            case '8':
            case -2:               
                if (totalRows <= 1) break;
                // The view scrolls one row before the move when rows remain below the window and
                // the selected row is at or past its middle. For example, with 4 of 6 rows
                // visible, scrollRow 0 and selected row 2, 6 - 0 > 4 and 2 >= 2 hold, so scrollRow
                // becomes 1.
                if (totalRows - scrollRow > visibleRows
                        && selected / columns - scrollRow >= visibleRows / 2) {
                    ++scrollRow;
                }
                if (selected < (totalRows - 1) * columns) {
                    // Clamped to the last item, so a short final row catches the selection: 7
                    // items in 3 columns take selected 5 to min(8, 6) = 6.
                    selected = Math.min(selected + columns, itemCount - 1);
                    break;
                } if (wrap) break;
                selected = 0;
                scrollRow = 0;              
                break;
            case '2':
            case -1:   
             if (totalRows <= 1) break;
                // Up scrolls back one row while the view is not at the top and the selected row is
                // at or above the window's middle.
                if (scrollRow > 0 && (selected / columns) - scrollRow <= visibleRows / 2) {
                    --scrollRow;
                }
                if (selected >= columns) {
                    selected -= columns;
                    break;
                } if (wrap) break;
                // Without wrap, up from the first row jumps to the last item and scrolls so the
                // last rows fill the window, or to the top when all rows fit.
                selected = itemCount - 1;
                if (visibleRows > totalRows) {
                    scrollRow = 0;
                    break;
                }   scrollRow = totalRows - visibleRows;
                break;
        }
    }

    /**
     * Works only for bordered menus that still have rows below the window. Each call adds
     * scrollSpeed, and once a full cellHeight has passed the offset restarts at 0 and the next row
     * moves to the top; with cellHeight 19 and speed 1 that takes 19 calls.
     */
    public void scrollText() {       
         if (!showBorder || scrollRow >= totalRows - visibleRows) {
            return;
        } scrollOffset += scrollSpeed;
        if (scrollOffset >= cellHeight) {
            scrollOffset = 0;
            ++scrollRow;
            tickCount = 0;         
        }    }
}
