/*
 * Runs the endless runner from the main menu and checks thrust, obstacle patterns, the crash that
 * returns to a menu, and the skin unlocks earned per 50 columns. It also opens the skins menu,
 * where three presses of down unlock all seven skins and the save records them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 8 and 9: the endless runner with its obstacles, crash and skin unlocks, and the skins menu.
 */
public class RunnerAndSkinsTest {

    /**
     * One step right and select on the main menu enter the runner, screen -5.
     */
    private static GameCanvas startRunner() {
        GameCanvas c = MidletHarness.startToMainMenu();
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(-5, c.currentScreen);
        return c;
    }

    @Test
    public void runnerThrustsMeetsObstaclesAndEndsInTheMenuOnACrash() {
        final GameCanvas c = startRunner();
        // Pause hides the level picker entry, which only levels have.
        assertEquals(-1, c.menuItems[4][3]);
        // Eight ticks let the player settle on the floor; three ticks of fire must raise it, a
        // smaller y.
        MidletHarness.waitTicks(8);
        int floorY = c.playerY;
        c.keyPressed(MidletHarness.FIRE);
        MidletHarness.waitTicks(3);
        assertTrue(c.playerY < floorY);
        c.keyReleased(MidletHarness.FIRE);

        // Every tenth column puts an obstacle pattern 17 columns ahead.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return c.levelClock > 10;
            }
        }, 20000);
        assertTrue(c.obstaclePattern[7] >= 2 && c.obstaclePattern[7] <= 7);

        MidletHarness.waitForMenuScreen(c, 120000);
        // The crash time varies: under 50 columns it ends on the main menu with no skin; otherwise
        // it ends on menu 13.
        if (c.levelClock < 50) {
            assertEquals(0, c.pendingValue);
            assertEquals(0, c.unlockedSkins);
        } else {
            assertEquals(13, c.pendingValue);
        }
    }

    @Test
    public void fiftyTilesRunUnlockASkin() {
        GameCanvas c = startRunner();
        // Placing the player at column 49 in fixed-point units means the run passes 50 soon; skins
        // unlocked are levelClock / 50 capped at 7, so a clock of 120 gives 2.
        c.playerX = 49 * c.tileFixed;
        MidletHarness.waitForMenuScreen(c, 120000);
        assertEquals(13, c.pendingValue);
        assertEquals(Math.min(c.levelClock / 50, 7), c.unlockedSkins);
    }

    @Test
    public void skinsMenuListsUnlockedSkinsAndDownThreeTimesUnlocksAll() {
        // At first the skins menu lists one skin; three presses of down make it eight, set
        // unlockedSkins to 7 and store 29 in save slot 3.
        GameCanvas c = MidletHarness.startToMainMenu();
        MidletHarness.choose(c, 3, 6);
        assertEquals(1, c.menuItemCount[6]);

        MidletHarness.press(MidletHarness.DOWN, 3);
        assertEquals(7, c.unlockedSkins);
        assertEquals(8, c.menuItemCount[6]);
        assertEquals(29, c.saveValues[3]);

        MidletHarness.choose(c, 2, 14);
        assertEquals(2, c.skin);
    }
}
