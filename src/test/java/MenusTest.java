/*
 * Drives the menus as a player would and checks the fields each key changes: language choice and
 * texts, sound level and volume, tour and hint toggles with their rebuilt labels, and whether tune
 * 0's player is started or only prefetched.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 2, 3, 4 and 14: the language menu, the sound prompt, the options menu and the tunes.
 */
public class MenusTest {

    /**
     * An options label is its name text, a space and its state text; the tests compare it with the
     * label slots 33, 34 and 35 after each toggle.
     */
    private static String label(GameCanvas c, int name, int state) {
        return c.textLines[name] + " " + c.textLines[state];
    }

    @Test
    public void languageMenuOffersBothLanguagesAndLoadsTheChosenTexts() {
        // Before a choice the texts are English; one step right and select picks the second
        // language and waits for the sound prompt, menu 15.
        GameCanvas c = MidletHarness.start(false, MidletHarness.JAD);
        assertEquals(2, c.menuItemCount[3]);
        assertEquals("ENGLISH", c.textLines[c.menuItems[3][0]]);
        assertEquals("ESPAÑOL", c.textLines[c.menuItems[3][1]]);
        assertEquals("LEVELS", c.textLines[0]);
        MidletHarness.choose(c, 1, 15);
        assertEquals(1, c.selectedLang);
        assertEquals("NIVELES", c.textLines[0]);
    }

    @Test
    public void soundPromptSelectTurnsSoundHighAndBackTurnsItOff() {
        // Select on the sound prompt gives level 2 at volume 100; a second start answering back
        // gives level 0, whose label uses state text 30.
        GameCanvas c = MidletHarness.startToMainMenu();
        assertEquals(2, c.options.soundLevel);
        assertEquals(100, c.options.volume);

        c = MidletHarness.startToMainMenu(MidletHarness.JAD, MidletHarness.BACK);
        assertEquals(0, c.options.soundLevel);
        assertEquals(label(c, 11, 30), c.textLines[34]);
    }

    @Test
    public void optionsMenuTogglesTourSoundAndHintsAndOpensLanguages() {
        GameCanvas c = MidletHarness.startToMainMenu();
        // Two steps right and select open the options menu, menu 1; its first entry flips tourOn,
        // shown with state texts 13 and 14.
        MidletHarness.choose(c, 2, 1);

        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(0, c.tourOn);
        assertEquals(label(c, 10, 13), c.textLines[33]);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(1, c.tourOn);
        assertEquals(label(c, 10, 14), c.textLines[33]);

        // The sound level cycles on from high: off, low at volume 30, high at volume 100.
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(0, c.options.soundLevel);
        assertEquals(label(c, 11, 30), c.textLines[34]);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(1, c.options.soundLevel);
        assertEquals(30, c.options.volume);
        assertEquals(label(c, 11, 31), c.textLines[34]);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(2, c.options.soundLevel);
        assertEquals(100, c.options.volume);
        assertEquals(label(c, 11, 32), c.textLines[34]);

        // The third entry flips hintsOn; one step further right and select reaches the language
        // menu.
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(0, c.hintsOn);
        assertEquals(label(c, 23, 13), c.textLines[35]);

        MidletHarness.choose(c, 1, 3);
    }

    @Test
    public void theRunnerPlaysTuneZeroAndPauseStopsIt() {
        GameCanvas c = MidletHarness.startToMainMenu();
        // One step right and select on the main menu starts the runner, screen -5, with tune 0
        // playing; pausing stops it, which returns the player to PREFETCHED.
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-5, c.currentScreen);
        assertEquals(Player.STARTED, c.options.players[0].getState());
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 4);
        assertEquals(Player.PREFETCHED, c.options.players[0].getState());
    }

    @Test
    public void withSoundOffNothingPlays() {
        // With sound off, play returns before starting any tune, so the prefetched player stays as
        // it was.
        GameCanvas c = MidletHarness.startToMainMenu(MidletHarness.JAD, MidletHarness.BACK);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-5, c.currentScreen);
        assertEquals(Player.PREFETCHED, c.options.players[0].getState());
    }
}
