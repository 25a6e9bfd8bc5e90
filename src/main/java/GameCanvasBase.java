import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvasBase extends Canvas implements Runnable {

    // Graphics
    public Graphics graphics;
    public Image[] images;
    // Slot of the title in images, right after the splash images
    public byte titleIndex;
    public Image blankImage;

    // Timing
    public final int frameTimeMs;     // Milliseconds between two frames
    public long startTime;
    public long elapsedTime;

    // Screen & gfx parameters
    public int screenWidth;
    public int screenHeight;

    public byte scrollFlag;

    public byte splashWait;
    public byte fullScreenMode;
    public int visibleCols;
    public int visibleRows;

    public String[] textLines;

    // Languages
    public int langCount;
    public String[] languageNames;
    public byte[] textLineIndices;        // E.g. LANG0_TEXTLINE_IDX = 3 - It's optional though.

    // Key input
    public byte[] keyStates;

    public int tickCount;


    // Misc.
    public Random random = new Random();

    // Saved settings
    public final byte saveValues[] = new byte[4];

    /**
     * The two on/off options: with tourOn 0 a level's camera tour starts at the player rather
     * than at an exit, and hintsOn shows the hint texts.
     */
    public byte tourOn;

    public byte skin;
    public byte unlockedSkins;
    public byte selectedLang; // What's the currently selected language?

    public final Options options = new Options();

    public int currentScreen;
    public int pendingValue;

    public boolean running;
    public boolean softKeysSwapped;
    public byte hintsOn;
    
    /**
     * A key state above pressLevel means the key went down since the last update, one above
     * holdLevel that it is down now or went down since then (see GameCanvas.updateGame).
     */
    public byte holdLevel;
    
    public byte pressLevel;
    // Frames per second; the splash also shows each image this many frames.
    public byte frameRate;
    
    // Name of the record store holding the saved settings
    public static String saveStoreName = "j2save";


    public GameCanvasBase() {
        graphics = null;
        images = new Image[FontData.imageCount];
        blankImage = Image.createImage(1, 1);
        scrollFlag = 0;
        tickCount = 0;
        frameRate = 13;
        // 256000 / 13 >> 8 is 19692 >> 8, so one frame lasts 76 ms. The division binds before the
        // shift.
        frameTimeMs = 256000 / frameRate >> 8;
        splashWait = frameRate;
        fullScreenMode = 1;
        visibleCols = 0;
        visibleRows = 0;
        langCount = 1;
        languageNames = new String[FontData.languageCount];
        textLineIndices = new byte[FontData.languageCount];
        currentScreen = -4;

        running = true;
        softKeysSwapped = false;
        pressLevel = 3;
        holdLevel = 1;
        
    }

    public final void setScreen(int desiredScreen) {
        if (currentScreen != desiredScreen) {
            currentScreen = desiredScreen;
        }
    }

    // Set a new screen to be displayed and at the same time pass an additional value to it
    public final void setScreenAndValue(int desiredScreen, int value) {
        setScreen(desiredScreen);

        pendingValue = value;
    }

    public final void layoutScreen() {
        if (fullScreenMode == 1) {
            setFullScreenMode(true);
        }

        screenWidth = getWidth();
        screenHeight = getHeight();

        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // These are 24-pixel tiles, with two extra to cover partial tiles at the edges.
        visibleCols = (screenWidth / 24) + 2;
        visibleRows = (screenHeight / 24) + 2;

        // Grid properties
        gridTop = centerY - 120;
        gridBottom = centerY + 24;
        // This rounds up to whole 24-pixel rows. For example, on a screen 320 high the middle is
        // 160, gridBottom is 184, and (320 - 184 - 1 + 24) / 24 gives 6.
        gridRows = (screenHeight - gridBottom - 1 + 24) / 24;
    }

    public final void clearKeyStates() {
        for (int key = 0; key < keyStates.length; key++) {
            keyStates[key] = 0;
        }
    }

    public final void parseConfig(String configContent) {
        // The argument is a resource name rather than the text itself. A missing resource gives
        // null here and throws on bytes.length.
        byte[] bytes = GameCanvasBase.loadResource(configContent);
        int i = 0;
        int lastBreak = 0;
        int lastSpace = 0;
        String configName;
        String configValue;

        // Parse the game config information
        while (i < bytes.length) {
            // Every line after the first starts just past its '\n'. The i++ here only skips the
            // line's first character when scanning for spaces.
            lastBreak = i++; // Current line start
            lastSpace = lastBreak;

            // Scan the current line for a space (which will separate name and value)
            while (i < bytes.length && bytes[i] != '\n') {
                if (bytes[i] == ' ') {
                    lastSpace = i;
                }

                i++;
            }

            // The last line has no line break; step past the end so its value keeps the last character
            if (i == bytes.length) {
                i++;
            }

            // The name runs up to the last space on the line, so a value may not contain spaces. A
            // line with no space gets an empty name.
            configName = new String(bytes, lastBreak, lastSpace - lastBreak);

            // Lines without a value get an empty one
            if ((i - lastSpace) < 2) {
                configValue = "";
            } else {
                // The value drops its final byte, which is the '\r' of a CRLF line. The last line
                // also keeps its final character because i was stepped past the end.
                configValue = new String(bytes, lastSpace + 1, i - lastSpace - 2);
            }

            i++; // Forward to next line

            // Check config values and set accordingly if successful
            try {
                if (configName.compareTo("SPLASH_WAIT") == 0) {
                    splashWait = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("FULLSCR") == 0) {
                    fullScreenMode = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("SOFTKEYSWAP") == 0) {
                    int keysSwapped = Integer.valueOf(configValue).intValue();
                    if (keysSwapped == 1) {
                        softKeysSwapped = true;
                    } else {
                        softKeysSwapped = false;
                    }
                }

                if (configName.compareTo("LANG0") == 0) {
                    languageNames[0] = configValue;
                }

                if (configName.compareTo("LANG0_TEXTLINE_IDX") == 0) {
                    textLineIndices[0] = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("LANG1") == 0) {
                    languageNames[1] = configValue;
                }

                if (configName.compareTo("LANG1_TEXTLINE_IDX") == 0) {
                    textLineIndices[1] = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("LANG2") == 0) {
                    languageNames[2] = configValue;
                }

                if (configName.compareTo("LANG2_TEXTLINE_IDX") == 0) {
                    textLineIndices[2] = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("LANG3") == 0) {
                    languageNames[3] = configValue;
                }

                if (configName.compareTo("LANG3_TEXTLINE_IDX") == 0) {
                    textLineIndices[3] = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("LANG4") == 0) {
                    languageNames[4] = configValue;
                }

                if (configName.compareTo("LANG4_TEXTLINE_IDX") == 0) {
                    textLineIndices[4] = (byte) Integer.valueOf(configValue).intValue();
                }

                if (configName.compareTo("LANG5") == 0) {
                    languageNames[5] = configValue;
                }

                if (configName.compareTo("LANG5_TEXTLINE_IDX") == 0) {
                    textLineIndices[5] = (byte) Integer.valueOf(configValue).intValue();
                }
            } catch (Exception e) {
            }
        }
    }

    // Keep only the languages whose resource exists and update langCount accordingly
    public final int filterLanguages() {
        langCount = 0;

        for (int i = 0; i < FontData.languageCount; i++) {
            // Empty names are skipped. Entries never set by the config stay null and are rejected
            // by resourceExists.
            if (!"".equals(languageNames[i])) {
                if (resourceExists(languageNames[i])) {
                    // Kept languages are packed to the front in their original order, and entries
                    // past langCount keep stale values.
                    languageNames[langCount] = languageNames[i];
                    textLineIndices[langCount] = textLineIndices[i];

                    langCount++;
                }
            }
        }

        return langCount;
    }

    // Square root function
    public static int integerSqrt(int val) {
        int nextGuess;
        int i = val;

        // Check input
        if (val < 0) {
            return 0;
        }

        if (val == 0) {
            return 0;
        }

        // Newton's iteration stops once the guess no longer shrinks. For example, 10 goes 10, 5,
        // 3, and the next guess is 3 again, so it returns 3, the floor of the root.
        while ((nextGuess = (i + val / i) >> 1) < i) {
            i = nextGuess;
        }

        return nextGuess;
    }

    // Check if a resource exists
    public final boolean resourceExists(String resourceName) {
        try {
            if (resourceName == null) {
                return false;
            }

            InputStream is;
            if ((is = getClass().getResourceAsStream(resourceName)) == null) {
                return false;
            }

            is.close();
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    // Check if an image resource loads
    public final boolean checkImage(String imageName) {
        try {
            Image.createImage(imageName);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    // Loads a resource such as a map, level or gfx...
    public static byte[] loadResource(String resourceName) {
        try {
            if (resourceName == null) {
                return null;
            }

            InputStream is;
            if ((is = magneticjoe2.instance.getClass().getResourceAsStream(resourceName)) == null) {
                return null;
            }

            // skip() with a large bound is used to measure the length without reading. A result of
            // 0 or less means an empty or unreadable resource.
            int numBytes = (int) is.skip(0x186a0);
            is.close();

            if (numBytes < 1) {
                return null;
            }

            // A size of exactly 32 KB, or the whole bound, which a host whose skip runs past the
            // end reports, is recounted by reading the whole resource
            if (numBytes == 0x8000 || numBytes == 0x186a0) {
                final byte[] bt = new byte[0x1000];
                int r;
                numBytes = 0;

                is = magneticjoe2.instance.getClass().getResourceAsStream(resourceName);
                while ((r = is.read(bt, 0, 0x1000)) != -1) {
                    numBytes += r;
                }

                is.close();
            }

            is = magneticjoe2.instance.getClass().getResourceAsStream(resourceName);

            byte[] bytes = new byte[numBytes];

            int count = 0;
            int r;

            // read() may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends.
            do {
                r = is.read(bytes, count, bytes.length - count);
                count += r;
            } while ((r != -1) && (count < bytes.length));
            is.close();

            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public final int randomBelow(int maxValue) {
        // Math.abs of Integer.MIN_VALUE stays negative, so in that one case the result can be
        // negative. A maxValue of 0 throws ArithmeticException.
        return (Math.abs(random.nextInt()) % maxValue);
    }
    
    public final int randomSignedBelow(int maxValue) {
        // The result lies strictly between -maxValue and maxValue.
        return (random.nextInt() % maxValue);
    }

    // Serialize the current settings
    private byte[] serializeSave()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The field order here must match deserializeSave exactly. Each byte is widened to a
            // 4-byte int, which gives a 36-byte record.
            dos.writeInt(saveValues[0]);
            dos.writeInt(saveValues[1]);
            dos.writeInt(saveValues[2]);
            dos.writeInt(saveValues[3]);

            dos.writeInt(unlockedSkins);
            dos.writeInt(tourOn);
            dos.writeInt(options.soundLevel);
            dos.writeInt(hintsOn);
            dos.writeInt(selectedLang);

            dos.flush();
        } catch (Exception e) {
            return null;
        }
        return baos.toByteArray();
    }

    // Restore the settings from serialized data
    private void deserializeSave(byte[] data)
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // A short record throws partway through. Fields read before the failure keep the loaded
        // values, and the rest keep the defaults from loadSave.
        try {
            saveValues[0] = (byte) dis.readInt();
            saveValues[1] = (byte) dis.readInt();
            saveValues[2] = (byte) dis.readInt();
            saveValues[3] = (byte) dis.readInt();

            unlockedSkins = (byte) dis.readInt();
            tourOn = (byte) dis.readInt();
            options.soundLevel = (byte) dis.readInt();
            hintsOn = (byte) dis.readInt();
            selectedLang = (byte) dis.readInt();

        } catch (Exception e) {
            return;
        }
    }

    // Load data from RMS
    public final void loadSave() {
        // Init default values
        saveValues[0] = 2;
        saveValues[1] = 2;
        saveValues[2] = 2;
        saveValues[3] = 2;

        tourOn = 1;
        options.soundLevel = -1;

        hintsOn = 1;        
        selectedLang = -1;

        // Add saved values to the variables
        if (storeExists(saveStoreName)) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(saveStoreName, false);
            } catch (Exception e) {
            }

            if (store != null) {
                byte[] data = null;
                try {
                    // Record ID 1 is the first record, which writeSave creates in a fresh store.
                    data = store.getRecord(1);

                } catch (Exception e) {
                } finally {
                    closeStore(store);
                }
                if (data != null) {
                    deserializeSave(data);
                }
            }
        }
    }

    // Write the current settings to RMS
    public final void writeSave() {
        // The store is deleted and rebuilt so that the single record always has ID 1. If
        // serializeSave returns null, data.length throws outside the try.
        byte[] data = serializeSave();
        deleteSaveStore(saveStoreName);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            } finally {
                closeStore(store);
            }
        }
    }

    // Keep the settings within their valid ranges
    public final void clampSettings() {
        if (saveValues[0] < 0) {
            saveValues[0] = 0;
        }

        if (saveValues[0] > 9) {
            saveValues[0] = 9;
        }


        if (saveValues[1] < 0) {
            saveValues[1] = 0;
        }

        if (saveValues[1] > 29) {
            saveValues[1] = 29;
        }

        if (saveValues[2] < 0) {
            saveValues[2] = 0;
        }

        if (saveValues[2] > 29) {
            saveValues[2] = 29;
        }


        if (saveValues[3] < 0) {
            saveValues[3] = 0;
        }

        if (saveValues[3] > 29) {
            saveValues[3] = 29;
        }

        if ((tourOn < 0) || (tourOn > 1)) {
            tourOn = 1;
        }

        if ((hintsOn < 0) || (hintsOn > 1)) {
            hintsOn = 1;
        }

        if ((options.soundLevel < -1) || (options.soundLevel > 2)) {
            options.soundLevel = -1;
        }

        // Values up to and including langCount pass, and -1 means no language has been chosen yet.
        if ((selectedLang < 0) || (selectedLang > langCount)) {
            selectedLang = -1;
        }
    }

    // Record store helpers
    private void deleteSaveStore(String storeName) {
        if (!storeExists(storeName)) {
            return;
        }

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    private static boolean storeExists(String storeName) {
        String[] storeNames = null;
        if ((storeNames = RecordStore.listRecordStores()) == null) {
            return false;
        }

        for (int i = 0; i < storeNames.length; i++) {
            if (storeNames[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int key) {
        // Check the game action in the case some of the standard keys aren't working
        int gameAction = 0;

        // Bit 0x2 marks a key as held, and keyReleased clears only that bit. Bit 0x1 stays set
        // until clearKeyStates.
        keyStates[10] = 3; // Flag that any key was pressed
        try {
            // Some devices throw from getGameAction for unmapped codes, and then only the raw key
            // codes below are matched.
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }

        // Soft keys
        if (key == KeyCodes.softRight) {
            keyStates[softKeysSwapped ? 6 : 5] = 3;
        } else if (key == KeyCodes.softLeft) {
            keyStates[softKeysSwapped ? 5 : 6] = 3;
        } // Up
        else if ((gameAction == UP) || (key == KeyCodes.keyUp)) {
            keyStates[0] = 3;
        } // Down
        else if ((gameAction == DOWN) || (key == KeyCodes.keyDown)) {
            keyStates[1] = 3;
        } // Right
        else {
            if ((gameAction == RIGHT) || (key == KeyCodes.keyRight)) {
                keyStates[3] = 3;
            } // Left
            else if ((gameAction == LEFT) || (key == KeyCodes.keyLeft)) {
                keyStates[2] = 3;
            } // Fire
            else if ((gameAction == FIRE) || (key == KeyCodes.keyFire)) {
                keyStates[4] = 3;
            }
        }
    }

    // Release a currently pressed key
    public final void keyReleased(int key) {
        int gameAction = 0;
        // Try to check any 'GameAction's that may have been used to make an input
        try {
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }

        // Soft keys
        if (key == KeyCodes.softRight) {
            keyStates[softKeysSwapped ? 6 : 5] &= ~0x2;
        } else if (key == KeyCodes.softLeft) {
            keyStates[softKeysSwapped ? 5 : 6] &= ~0x2;
        } // Up
        else if ((gameAction == UP) || (key == KeyCodes.keyUp)) {
            keyStates[0] &= ~0x2;
        } // Down
        else if ((gameAction == DOWN) || (key == KeyCodes.keyDown)) {
            keyStates[1] &= ~0x2;
        } // Right
        else {
            if ((gameAction == RIGHT) || (key == KeyCodes.keyRight)) {
                keyStates[3] &= ~0x2;
            } // Left
            else if ((gameAction == LEFT) || (key == KeyCodes.keyLeft)) {
                keyStates[2] &= ~0x2;
            } // Fire
            else if ((gameAction == FIRE) || (key == KeyCodes.keyFire)) {
                keyStates[4] &= ~0x2;
            }
        }
    }

    public static String[] loadTextLines(String fileName) {
        byte[] fileData = loadResource(fileName);
        // The file is UTF-16LE, two bytes per char. Bytes 0 and 1 are skipped as the byte order
        // mark, and an odd trailing byte is ignored.
        char[] buffer = new char[(fileData.length / 2) + 2];

        int[] startIndices = new int[buffer.length];
        int position = 0;
        int lineCount = 0;

        startIndices[lineCount++] = 0;

        for (int i = 2; i < (fileData.length / 2) * 2; i += 2) {
            char current = (char) ((fileData[i] & 0xFF) + ((fileData[i + 1] & 0xFF) << 8));
            buffer[position++] = current;

            if (position > 1) {
                // The two-character escape "\n" becomes a newline, and "\\" becomes a single
                // backslash.
                if (buffer[position - 2] == '\\') {
                    if (buffer[position - 1] == 'n') {
                        buffer[position - 2] = '\n';
                        position--;
                    } else if (buffer[position - 1] == '\\') {
                        position--;
                    }
                } else if (buffer[position - 2] == '\r' && buffer[position - 1] == '\n') {
                    position -= 2;
                    startIndices[lineCount++] = position;
                }
            }
        }

        // This sentinel end index gives the last line its length.
        startIndices[lineCount] = position;

        String[] lines = new String[lineCount];

        for (int i = 0; i < lineCount; i++) {
            lines[i] = "";
            for (int j = startIndices[i]; j < startIndices[i + 1]; j++) {
                lines[i] = new StringBuffer().append(lines[i]).append(buffer[j]).toString();
            }
        }

        return lines;

    }
    public int centerX;
    public int centerY;

    public int gridTop;   // Y coordinate where tile rendering starts (top) 
    public int gridRows;  // Number of full rows below gridBottom
    public int gridBottom; // Y coordinate below the upper grid area

    public abstract void run();

    public abstract void paint(Graphics g);
}
