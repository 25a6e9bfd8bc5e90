/*
 * Checks the help and about pages and the bitmap font's line breaking and placing. The game is
 * started once to its main menu and shared by every test, and a separate font renderer is loaded
 * the same way for measuring. The help test starts from that menu and returns to it before opening
 * the about page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10, the help and about pages, and the line breaking and placing of the bitmap font they rest
 * on.
 */
public class TextPagesTest {

    private static GameCanvas c;
    private static TextRenderer font;

    @BeforeClass
    public static void startGame() {
        c = MidletHarness.startToMainMenu();
        // A renderer of its own, set up as the game's is, so measuring here does not race the
        // game's painting.
        font = new TextRenderer();
        font.setup(FontData.frameOffsets[8]);
        font.loadFontImages(FontData.gfxPath + "/font_1.png", FontData.gfxPath + "/font_2.png");
        font.setGlyphs(FontData.fontCharset, FontData.glyphStartX, FontData.glyphStartY, -1);
    }

    /**
     * Adds up each character's glyph width as the gap between neighbouring start offsets, so it is
     * only meant for text made of characters in the font.
     */
    private static int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = FontData.fontCharset.indexOf(text.charAt(i));
            w += FontData.glyphStartX[index + 1] - FontData.glyphStartX[index];
        }
        return w;
    }

    /**
     * Lays out the text with no Graphics and reads back how many lines the renderer made, so it
     * measures without drawing.
     */
    private static int lines(String text, int width) {
        font.drawText(text, 0, 0, width, 0, -1, true, 17, null);
        return font.lineCount;
    }

    @Test
    public void helpPageScrollsBetweenTopAndItsLastLines() {
        MidletHarness.press(MidletHarness.LEFT, 2);
        MidletHarness.choose(c, 0, 5);
        assertEquals(lines(c.textLines[29], c.menuWidth - 10), c.pageLinesB);
        assertTrue(c.pageLinesB > c.textHeight);

        // One press past the end, so scrolling must stop there: with 20 lines and 8 showing, 13
        // presses leave it at 12.
        MidletHarness.press(MidletHarness.DOWN, c.pageLinesB - c.textHeight + 1);
        assertEquals(c.pageLinesB - c.textHeight, c.scrollB);
        // Again one press too many, to show scrolling stops at zero.
        MidletHarness.press(MidletHarness.UP, c.scrollB + 1);
        assertEquals(0, c.scrollB);

        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 0);
        MidletHarness.choose(c, 1, 7);
        String[] about = c.textLines[28].split("\n");
        assertTrue(about[0].length() > 0);
        assertEquals("V 1.0.0", about[1]);
        assertEquals(lines(c.textLines[28], c.menuWidth - 10), c.pageLinesA);
    }

    @Test
    public void linesBreakAtSpacesNewlinesAndOverlongWords() {
        assertEquals(1, lines("AB CD", width("AB CD")));
        // One pixel short, so "CD" moves to a second line at the space.
        assertEquals(2, lines("AB CD", width("AB CD") - 1));
        assertEquals(2, lines("AB CD EF", width("AB CD")));
        // The blank line between the two newlines counts as a line.
        assertEquals(3, lines("AB\n\nCD", 500));
        // A word wider than the line is split inside itself.
        assertEquals(2, lines("ABCDEF", width("ABC")));
        // Characters outside the font take no room.
        assertEquals(1, lines("AxBy", width("AB")));
    }

    @Test
    public void drawsTheChosenLinesCentredOnX() {
        Image image = Image.createImage(176, 40);
        Graphics g = image.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 40);
        // Line 1 only, "I" centred on x 88; the font strips are one flat white.
        font.drawText("AAAA\nI\nAAAA", 88, 0, 176, 1, 1, false, 17, g);
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, 2, 176, 1);
        int left = 88 - width("I") / 2;
        assertEquals(0xFFFFFF, row[left] & 0xFFFFFF);
        assertEquals(0xFFFFFF, row[left + width("I") - 1] & 0xFFFFFF);
        assertEquals(0, row[left - 1] & 0xFFFFFF);
        assertEquals(0, row[left + width("I")] & 0xFFFFFF);
        // A row below the drawn line stays black, so the following "AAAA" line was not drawn.
        image.getRGB(row, 0, 176, 0, font.lineHeight + 2, 176, 1);
        assertEquals(0, row[88] & 0xFFFFFF);
    }
}
