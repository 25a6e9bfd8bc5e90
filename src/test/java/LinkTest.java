/*
 * Opens the main-menu entry that a JAD's link property adds and checks both of its outcomes. With
 * a link, select prints it, writes the save and ends the MIDlet. With the link set to no, select
 * leaves the game on the same screen, still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 12: the more-games entry a distributor's WAP-LINK property adds to the main menu.
 */
public class LinkTest {

    private static GameCanvas openLinkScreen(String jad) {
        GameCanvas c = MidletHarness.startToMainMenu(jad, MidletHarness.SELECT);
        // The main menu's second item must be text 19, the added entry; one step right and select
        // then lead to its screen, menu 16.
        assertEquals(19, c.menuItems[0][1]);
        MidletHarness.choose(c, 1, 16);
        return c;
    }

    @Test
    public void selectHandsTheLinkToThePhoneSavesAndEnds() {
        GameCanvas c = openLinkScreen("src/test/resources/link.jad");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The buffer catches what the game prints when it hands the link to the phone; the finally
        // restores the real stream even if the wait times out.
        System.setOut(new PrintStream(log, true));
        try {
            MidletHarness.press(MidletHarness.SELECT);
            MidletHarness.waitUntilDestroyed();
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("http://games.example.test/more"));

        // The save was written: a later start knows the language and skips its menu.
        c = MidletHarness.start(true, "src/test/resources/link.jad");
        assertEquals(0, c.selectedLang);
        assertEquals(15, c.pendingValue);
    }

    @Test
    public void withLinkNoTheScreenShowsTheNoLinkTextAndSelectStays() {
        GameCanvas c = openLinkScreen("src/test/resources/nolink.jad");
        assertEquals(1, c.wapMode);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(16, c.pendingValue);
        assertTrue(c.running);
    }
}
