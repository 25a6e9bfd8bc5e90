/**
 * Raw key codes that keyPressed and keyReleased test beside getGameAction. SOFTKEYSWAP exchanges
 * which slots the two soft keys set.
 */
public final class KeyCodes {

    public static int softLeft = -7;
    public static int softRight = -6;

    public static int keyUp = 50;    // '2'
    public static int keyLeft = 52;  // '4'
    public static int keyFire = 53;  // '5'
    public static int keyRight = 54; // '6'
    public static int keyDown = 56;  // '8'
}
