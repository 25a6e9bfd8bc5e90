import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 5, 6 and 7: the level picker, playing tutorial levels to a win or a loss, a pipe ridden
 * twice, rooms crowded with enemies or magnets, and the pause menu.
 */
public class LevelsTest {

    /**
     * Tutorial levels: 0 is won by holding fire and rests without it, 1 is lost by doing nothing,
     * and 2, the furthest one unlocked at first, rolls the player through a pipe again and again
     * and is won by holding fire from the start.
     */
    private static final int REST = 0;
    private static final int FALL_LOSS = 1;
    private static final int PIPE = 2;

    /** From the main menu's levels entry to the tutorial set's level picker. */
    private static void pickTutorials(GameCanvas c) {
        MidletHarness.choose(c, 0, 2);
        MidletHarness.choose(c, 0, 9);
    }

    private static GameCanvas openPicker() {
        GameCanvas c = MidletHarness.startToMainMenu();
        pickTutorials(c);
        return c;
    }

    /** Opens the skins menu and unlocks every level and skin there. */
    private static GameCanvas unlockAll() {
        GameCanvas c = MidletHarness.startToMainMenu();
        MidletHarness.choose(c, 3, 6);
        MidletHarness.press(MidletHarness.DOWN, 3);
        return c;
    }

    /** With everything unlocked, from the main menu to the picker of the given set. */
    private static void pickSet(GameCanvas c, int set) {
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.press(MidletHarness.LEFT, 3);
        MidletHarness.choose(c, 0, 2);
        MidletHarness.choose(c, set, 9);
    }

    private static void play(GameCanvas c, int level) {
        int from = c.levelProgress[c.levelGroup];
        MidletHarness.press(level < from ? MidletHarness.LEFT : MidletHarness.RIGHT, Math.abs(level - from));
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-1, c.currentScreen);
        assertEquals(level, c.currentLevel);
    }

    @Test
    public void pickerWalksTheUnlockedLevelsAndWraps() {
        GameCanvas c = openPicker();
        assertEquals(2, c.saveValues[0]);
        MidletHarness.press(MidletHarness.RIGHT, 2);
        assertEquals(2, c.levelProgress[0]);
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(0, c.levelProgress[0]);
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals(2, c.levelProgress[0]);
    }

    @Test
    public void holdingFireWinsUnlocksTheNextLevelAndSaves() {
        GameCanvas c = openPicker();
        play(c, PIPE);
        assertEquals(Player.STARTED, c.options.players[0].getState());
        c.keyPressed(MidletHarness.FIRE);
        MidletHarness.waitForMenuScreen(c, 30000);
        c.keyReleased(MidletHarness.FIRE);
        assertEquals(10, c.pendingValue);
        assertEquals(PIPE + 1, c.saveValues[0]);

        c = MidletHarness.start(true, MidletHarness.JAD);
        assertEquals(PIPE + 1, c.saveValues[0]);
    }

    @Test
    public void fallingOnADeadlyTileLosesAndSelectRetries() {
        GameCanvas c = openPicker();
        play(c, FALL_LOSS);
        MidletHarness.waitForMenuScreen(c, 30000);
        assertEquals(11, c.pendingValue);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-1, c.currentScreen);
        assertEquals(FALL_LOSS, c.currentLevel);
        assertEquals(0, c.outcome);
    }

    @Test
    public void winningASetsLastLevelShowsTheSetDoneScreen() {
        GameCanvas c = unlockAll();
        pickSet(c, 0);
        assertEquals(9, c.levelProgress[0]);
        MidletHarness.press(MidletHarness.SELECT);
        c.keyPressed(MidletHarness.FIRE);
        MidletHarness.waitForMenuScreen(c, 30000);
        c.keyReleased(MidletHarness.FIRE);
        assertEquals(12, c.pendingValue);
    }

    @Test
    public void skinThreeTurnsTheMagnetOnWithoutFire() {
        GameCanvas c = unlockAll();
        MidletHarness.choose(c, 3, 14);
        assertEquals(3, c.skin);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.press(MidletHarness.LEFT, 3);
        pickTutorials(c);
        play(c, REST);
        MidletHarness.waitForMenuScreen(c, 30000);
        assertEquals(10, c.pendingValue);
    }

    @Test
    public void aLevelWithTwentyEnemiesAndSeventeenLiftsLoadsAndPlays() {
        GameCanvas c = unlockAll();
        pickSet(c, 3);
        play(c, 28);
        assertEquals(20, c.enemyCount);
        assertEquals(17, c.triggerCount);
        // Ticks go on only while the game loop lives.
        MidletHarness.waitTicks(40);
    }

    @Test
    public void elevenMagnetsInReachAllPullTheWinningWay() {
        final GameCanvas c = unlockAll();
        pickSet(c, 1);
        play(c, 26);
        c.keyPressed(MidletHarness.FIRE);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return c.sparkCount > 8;
            }
        }, 20000);
        MidletHarness.waitForMenuScreen(c, 30000);
        c.keyReleased(MidletHarness.FIRE);
        assertEquals(10, c.pendingValue);
    }

    @Test
    public void aPipeLetsThePlayerOutOnEveryRide() {
        final GameCanvas c = openPicker();
        play(c, PIPE);
        for (int ride = 0; ride < 2; ride++) {
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    int type = c.triggerType[c.activeTrigger];
                    return c.triggerPhase > 0 && (type == 84 || type == 87);
                }
            }, 20000);
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    return c.triggerPhase == 0;
                }
            }, 10000);
        }
    }

    @Test
    public void pauseStopsPlayAndItsEntriesContinueRestartOrPick() {
        final GameCanvas c = openPicker();
        play(c, REST);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitTicks(20);
        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 4);
        assertEquals(Player.PREFETCHED, c.options.players[0].getState());
        int x = c.playerX;
        int y = c.playerY;
        MidletHarness.waitTicks(5);
        assertEquals(x, c.playerX);
        assertEquals(y, c.playerY);

        // Continue.
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-1, c.currentScreen);

        // Hiding the canvas pauses too; restart starts the level's tour again.
        Display display = Display.getDisplay(magneticjoe2.instance);
        display.setCurrent(new Form(""));
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return c.currentScreen == -2 && c.pendingValue == 4;
            }
        }, 5000);
        display.setCurrent(c);
        // Showing the canvas again drops held keys, so the next press waits for it.
        MidletHarness.waitTicks(5);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-1, c.currentScreen);
        assertEquals(-1, c.pathState);

        MidletHarness.press(MidletHarness.BACK);
        MidletHarness.waitForMenu(c, 4);
        MidletHarness.press(MidletHarness.LEFT, 2);
        MidletHarness.choose(c, 0, 9);
    }
}
