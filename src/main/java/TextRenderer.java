import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and measures text with the bitmap font: characters 0 to 52 of the charset are cut from the
 * first glyph strip, the rest from the second. Characters outside the charset take no room and are
 * not drawn.
 */
public final class TextRenderer {

    /**
     * The screen width the layout is made for; menu entries are clipped to the menu column inside
     * it.
     */
    public int frameWidth;
    public Image[] strips = new Image[2];
    public String charset;
    public int[] glyphX;
    public int[] glyphW;
    public byte[] glyphStrip;
    /**
     * Lines in the text given to the last drawText call, wrapped or not.
     */
    public int lineCount;
    public int lineHeight;

    public void setup(int width) {
        frameWidth = width;
    }

    public void loadFontImages(String firstStrip, String secondStrip) {
        try {
            strips[0] = Image.createImage(firstStrip);
            strips[1] = Image.createImage(secondStrip);
        } catch (Exception e) {
        }
        // Two pixels apart, so lines of capitals do not touch.
        lineHeight = getHeight() + 2;
    }

    /**
     * startX lists where the first strip's glyphs start, startY the second strip's; a glyph ends
     * where the next one starts, and the last of a strip at the strip's end. A negative limit
     * takes the whole charset.
     */
    public void setGlyphs(String chars, int[] startX, int[] startY, int limit) {
        charset = chars;
        int count = chars.length();
        if (limit > -1 && limit < count) {
            count = limit;
        }
        glyphX = new int[count];
        glyphW = new int[count];
        glyphStrip = new byte[count];
        for (int i = 0; i < count; i++) {
            int[] starts = startX;
            int n = i;
            if (i >= startX.length) {
                starts = startY;
                n = i - startX.length;
                glyphStrip[i] = 1;
            }
            glyphX[i] = starts[n];
            if (n + 1 < starts.length) {
                glyphW[i] = starts[n + 1] - starts[n];
            } else {
                glyphW[i] = strips[glyphStrip[i]].getWidth() - starts[n];
            }
        }
    }

    public int getHeight() {
        return strips[0].getHeight();
    }

    private int glyphIndex(char c) {
        int index = charset.indexOf(c);
        if (index >= glyphX.length) {
            return -1;
        }
        return index;
    }

    private int textWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int index = glyphIndex(text.charAt(i));
            if (index > -1) {
                width += glyphW[index];
            }
        }
        return width;
    }

    /**
     * Draws text[start, end) as one line placed at x and y by a MIDP anchor, with every glyph
     * clipped to the columns from left to right.
     */
    private void drawLine(String text, int start, int end, int x, int y, int anchor, int left, int right, Graphics g) {
        int width = textWidth(text, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = start; i < end; i++) {
            int index = glyphIndex(text.charAt(i));
            if (index < 0) {
                continue;
            }
            // The space glyph is blank in the strip, so it only moves the pen.
            int clipX = Math.max(x, left);
            int clipW = Math.min(x + glyphW[index], right) - clipX;
            if (text.charAt(i) != ' ' && clipW > 0) {
                g.setClip(clipX, y, clipW, getHeight());
                g.drawImage(strips[glyphStrip[index]], x - glyphX[index], y, Graphics.LEFT | Graphics.TOP);
            }
            x += glyphW[index];
        }
    }

    /**
     * Breaks text at spaces into lines no wider than width, and at each '\n', and sets lineCount.
     * Unless measureOnly, it draws up to lines lines from firstLine on, lineHeight apart from y. A
     * word wider than a line is broken where it overflows.
     */
    public void drawText(String text, int x, int y, int width, int lines, int firstLine, boolean measureOnly, int anchor, Graphics g) {
        int length = text.length();
        int start = 0;
        lineCount = 0;
        while (true) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            boolean overflow = false;
            while (end < length && text.charAt(end) != '\n') {
                int index = glyphIndex(text.charAt(end));
                int w = index < 0 ? 0 : glyphW[index];
                if (lineWidth + w > width && end > start) {
                    overflow = true;
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            // The next line starts past the space or line break that ends this one. A line that
            // overflows inside a word ends at its last space, or, with none, mid-word.
            int next = end + 1;
            if (overflow && text.charAt(end) != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                } else {
                    next = end;
                }
            }
            if (!measureOnly && lineCount >= firstLine && lineCount < firstLine + lines) {
                drawLine(text, start, end, x, y + (lineCount - firstLine) * lineHeight, anchor, 0, Integer.MAX_VALUE, g);
            }
            lineCount++;
            if (next > length) {
                return;
            }
            start = next;
        }
    }

    public void drawString(String text, int x, int y, int anchor, Graphics g) {
        drawLine(text, 0, text.length(), x, y, anchor, 0, Integer.MAX_VALUE, g);
    }

    /**
     * One menu entry centred at x; entries slide by whole screen widths, so each is clipped to the
     * menu column, which starts at menuLeft and is centred in frameWidth.
     */
    public void drawItem(String text, int x, int y, int menuLeft, Graphics g) {
        drawLine(text, 0, text.length(), x, y, Graphics.HCENTER | Graphics.TOP, menuLeft, frameWidth - menuLeft, g);
    }

    /**
     * Icons 3 and 4 of the menu icon strip are the left and the right arrow. x is within the menu
     * column: the left arrow starts there, the right one ends there.
     */
    public void drawArrow(boolean left, boolean right, int x, int y, int menuLeft, Image icons, Graphics g) {
        int size = icons.getHeight();
        int arrowX = menuLeft + x;
        int icon = 3;
        if (right) {
            arrowX -= size;
            icon = 4;
        }
        g.setClip(arrowX, y, size, size);
        g.drawImage(icons, arrowX - icon * size, y, Graphics.LEFT | Graphics.TOP);
    }
}
