package game.racer;

public final class TransitionTables {
    /**
     * These four arrays are parallel, eight entries each, and their values are row indices into
     * dialogues.
     */
    public static final int[] startOffsets = new int[]{0, 8, 11, 14, 17, 20, 23, 26};
    public static final int[] winOffsets = new int[]{6, 9, 12, 15, 18, 21, 24, 27};
    public static final int[] loseOffsets = new int[]{29, 30, 31, 32, 33, 34, 35, 36};
    public static final int[] fuelOutOffsets = new int[]{5, 10, 13, 16, 19, 22, 25, 28};
    /**
     * Each row is a dialogue of {speaker id, message index} pairs. Rows 29-36, named by
     * loseOffsets, repeat the rows named by fuelOutOffsets; for example, row 29 equals row 5.
     * Edit both together.
     */
    public static final int[][][] dialogues = new int[][][]{
            {{20, 83}, {6, 84}, {21, 85}, {21, 86}, {21, 87}},
            {{21, 79}},
            {{21, 80}},
            {{21, 79}},
            {{4, 16}, {3, 5}},
            {{19, 91}},
            {{21, 92}},
            {{21, 88}},
            {{17, 93}, {17, 94}, {10, 95}},
            {{16, 97}},
            {{16, 96}},
            {{16, 99}},
            {{17, 101}},
            {{15, 100}},
            {{17, 102}, {7, 103}},
            {{15, 105}},
            {{7, 104}},
            {{12, 106}, {9, 107}},
            {{12, 109}},
            {{11, 108}},
            {{23, 110}, {12, 111}, {9, 112}, {2, 113}},
            {{6, 115}},
            {{23, 114}},
            {{4, 116}, {10, 117}},
            {{1, 119}},
            {{25, 118}},
            {{2, 120}, {10, 121}},
            {{1, 123}, {6, 124}},
            {{2, 122}},
            {{19, 91}},
            {{16, 96}},
            {{15, 100}},
            {{7, 104}},
            {{11, 108}},
            {{23, 114}},
            {{25, 118}},
            {{2, 122}}
    };
}
