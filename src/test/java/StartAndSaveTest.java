import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Jobs 1, 11 and 13: the start, quitting from the main menu, and the progress a later start gets
 * back from the record store.
 */
public class StartAndSaveTest {

    @Test
    public void firstStartShowsSplashTitleThenLanguageMenu() {
        GameCanvas c = MidletHarness.start(false, MidletHarness.JAD);
        assertEquals(1, c.titleIndex);
        assertEquals(2, c.langCount);
        assertEquals(3, c.pendingValue);
        assertEquals(-1, c.selectedLang);
    }

    @Test
    public void quitWritesTheSaveAndALaterStartGetsItBack() {
        GameCanvas c = MidletHarness.start(false, MidletHarness.JAD);
        // The second language, sound off, then every level and skin unlocked on the skins menu.
        MidletHarness.choose(c, 1, 15);
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 0);
        MidletHarness.choose(c, 3, 6);
        MidletHarness.press(MidletHarness.DOWN, 3);
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 0);
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 8);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.waitUntilDestroyed();
        assertFalse(c.running);

        c = MidletHarness.start(true, MidletHarness.JAD);
        assertArrayEquals(new byte[] {9, 29, 29, 29}, c.saveValues);
        assertEquals(7, c.unlockedSkins);
        assertEquals(0, c.options.soundLevel);
        assertEquals(1, c.selectedLang);
        // A saved language skips the language menu and loads its texts.
        assertEquals(15, c.pendingValue);
        assertEquals("NIVELES", c.textLines[0]);
    }
}
