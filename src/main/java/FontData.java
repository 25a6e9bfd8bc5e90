/**
 * Static layout data used across the game: counts that size GameCanvasBase's image and language
 * arrays, a graphics path, frame offset and width tables, and a font character set with glyph
 * coordinate tables. GameCanvasBase's constructor reads the counts when it allocates its arrays.
 * Changing a non-final count after construction therefore does not resize arrays that already
 * exist.
 */
public final class FontData {

    // Number of game images, number of supported languages and a font character limit

    public static byte imageCount = 5;
    /**
     * Sizes languageNames and textLineIndices. parseConfig writes slots 0 through 5 from the LANG
     * keys, and filterLanguages scans this many entries.
     */
    public static byte languageCount = 6;
    public static byte fontCharLimit = 65;

    //
    // S60 fullres
    //
    public static String gfxPath = "/gfx_s60_high";

    public final static int frameOffsets[] = {
        0, 22, 44, 66, 88, 110, 132, 154, 176
    };

    public final static int frameWidths[] = {
        30, 14, 4, 1, 1, 3, 10, 24, 37
    };

    public static String fontCharset = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.!a@?:c\u00BF#*-.\'()\u00A1\u00C1\u00C0\u00C2\u00C4\u00C9\u00C8\u00CA\u00CB\u00CD\u00CC\u00CE\u00CF\u00D3\u00D2\u00D4\u00D6\u00DA\u00D9\u00DB\u00DC\u0178\u00D1\u00DF\u00C7\u0393\u0394\u0398\u039B\u039E\u03A0\u03A3\u03A6\u03A8\u03A9\u015E\u011E\u00D5\u00C3\u010C\u010E\u011A\u0147\u0158\u0160\u0164\u016E\u00DD\u017D\u0104\u0106\u0118\u0141\u0143\u015A\u017B\u0179";
    public static int glyphStartX[] = {
        0, 6, 15, 20, 28, 36, 44, 51, 60, 68, 78, 85, 94, 102, 111, 120, 127, 135, 144, 153,
        158, 166, 176, 183, 195, 206, 218, 228, 239, 249, 259, 269, 278, 288, 300, 310, 320, 328,
        333, 337, 352, 366, 375, 379, 394, 404, 416, 425, 435, 440, 444, 450, 456
    };
    public static int glyphStartY[] = {
        0, 9, 18, 27, 36, 43, 50, 57, 64, 69, 74, 79, 84, 96, 108, 120, 132, 141, 150, 159,
        168, 178, 189, 197, 206, 215, 224, 236, 245, 252, 261, 267, 279, 288, 299, 309, 318, 330,
        339, 348, 357, 364, 375, 385, 395, 405, 414, 424, 432, 441, 450, 457, 464, 475, 485, 493
    };
}
