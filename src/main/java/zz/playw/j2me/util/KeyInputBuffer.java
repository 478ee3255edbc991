/*
 * Turns raw key codes into a fixed-size circular queue of (kind, char) events, which a consumer
 * drains one at a time with nextChar; kind 0 is a press and kind 1 a release. Keypad digits, star
 * and pound become their printed characters, while other codes go through Mid.keyToChar, whose
 * '\b' result means the key is ignored. In multi-tap mode, keypad presses instead edit the text
 * buffer by cycling through per-key character lists loaded from a '^'-separated string, and
 * releases are dropped. Every public method is synchronized, so input and game threads share the
 * queue positions.
 */
package zz.playw.j2me.util;

import javax.microedition.lcdui.Canvas;

import zz.playw.planet51.Mid;
import zz.playw.planet51.GameScreen;

public final class KeyInputBuffer {

    private int lastKey = -1;

    public boolean pressEnabled = true;

    public boolean releaseEnabled = true;

    public boolean hasPending = false;

    public StringBuffer text;

    private char[][] keyTable;

    /**
     * readPos and writePos both wrap at the array length; when they are equal, hasPending tells
     * whether the queue is empty.
     */
    private short readPos;

    private short writePos;

    private byte[] actionKinds;

    private char[] actions;

    private boolean multiTapEnabled = false;

    private int textCapacity = 0;

    private int tapCount = 0;

    private long lastKeyTime;

    public byte kind;

    public char ch;

    public KeyInputBuffer(String keyChars) {

        loadKeyTable(keyChars);
    }

    private void loadKeyTable(String keyChars) {

        // There are ten slots, one per digit key 0-9; star and pound map to indices 10 and 11,
        // which fall outside the table, so cycleKey ignores them.
        char[][] table = new char[10][];

        String[] items = GameScreen.split(keyChars, '^');

        // The split result must hold at least ten entries or this indexing throws; a null entry
        // becomes an empty list, so that key types nothing in multi-tap mode.
        for(int i = 0; i < table.length; i++) {

            String item = items[i];

            if(item != null) {

                table[i] = new char[item.length()];

                for(int j = 0; j < item.length(); j++) {

                    table[i][j] = item.charAt(j);
                }
            }
            else {

                table[i] = new char[0];
            }
        }

        initQueue(table, 60);

        multiTapEnabled = false;

        tapCount = 0;

        text = null;
    }

    public final synchronized void discardPending() {

        // Moving readPos up to writePos empties the queue without touching the stored events.
        this.readPos = this.writePos;

        this.hasPending = false;
    }

    private void initQueue(char[][] keyTable, int capacity) {

        this.keyTable = keyTable;

        this.writePos = this.readPos = 0;

        this.actionKinds = new byte[capacity];

        this.actions = new char[capacity];

        this.hasPending = false;
    }

    public final synchronized char nextChar() {

        // '\b' doubles as the empty-queue result, the same value keyToChar gives for unmapped
        // keys; kind and ch keep their previous values in that case.
        if(!this.hasPending) return '\b';

        this.kind = this.actionKinds[this.readPos];

        this.ch = this.actions[this.readPos];

        advanceRead();

        return this.ch;
    }

    public final synchronized void pressKey(int keyCode) {

        if(!this.pressEnabled) return;

        if(this.multiTapEnabled) {

            handleKey(keyCode);

            return;
        }

        char c;
        int digitIndex = mapDigitKey(keyCode);
        if(digitIndex != -1) {

            // Index 10 gives '*' and 11 gives '#', matching mapDigitKey.
            c = "0123456789*#".charAt(digitIndex);
        }
        else if((c = Mid.keyToChar(keyCode)) == '\b') {

            return;
        }

        enqueue((byte)0, c);
    }

    public final synchronized void releaseKey(int keyCode) {

        // Releases are skipped in multi-tap mode because cycleKey reacts only to presses.
        if(!this.releaseEnabled | this.multiTapEnabled) return;

        char c;
        int digitIndex = mapDigitKey(keyCode);
        if(digitIndex != -1) {

            c = "0123456789*#".charAt(digitIndex);
        }
        else if((c = Mid.keyToChar(keyCode)) == '\b') {

            return;
        }

        enqueue((byte)1, c);
    }

    private synchronized void handleKey(int keyCode) {

        int digitIndex = mapDigitKey(keyCode);
        if(digitIndex != -1) {

            cycleKey(digitIndex);
        }
        else {

            char c;
            if((c = Mid.keyToChar(keyCode)) != '\b') {

                enqueue((byte)0, c);
            }
        }
    }

    // Multi-tap: repeated presses of the same key within a second cycle through its characters
    private void cycleKey(int index) {

        long currentTime = System.currentTimeMillis();

        if(index >= 0 && index < this.keyTable.length && this.keyTable[index].length > 0) {

            // Example with list "abc" on key 2: the first press appends 'a' with tapCount 0; a
            // second press within 1000 ms deletes it, tapCount becomes 1 and 'b' is appended; a
            // third gives 'c' and a fourth wraps back to 'a'. A one-character list always appends
            // a new character.
            if(index == this.lastKey && this.lastKeyTime + 1000L > currentTime && this.keyTable[index].length > 1) {

                deleteLast();

                this.tapCount = (this.tapCount + 1) % this.keyTable[index].length;
            }
            else {

                this.tapCount = 0;

                // When the text is at capacity, its last character is dropped first, so the append
                // that follows keeps the length at textCapacity.
                if(this.text.length() >= this.textCapacity) {

                    this.text.deleteCharAt(this.textCapacity - 1);
                }
            }

            this.text.append(this.keyTable[index][this.tapCount]);

            this.lastKeyTime = currentTime;

            this.lastKey = index;
        }
    }

    private static int mapDigitKey(int keyCode) {

        switch(keyCode) {

            case Canvas.KEY_POUND: return 11;

            case Canvas.KEY_STAR: return 10;

            case Canvas.KEY_NUM0: return 0;

            case Canvas.KEY_NUM1: return 1;

            case Canvas.KEY_NUM2: return 2;

            case Canvas.KEY_NUM3: return 3;

            case Canvas.KEY_NUM4: return 4;

            case Canvas.KEY_NUM5: return 5;

            case Canvas.KEY_NUM6: return 6;

            case Canvas.KEY_NUM7: return 7;

            case Canvas.KEY_NUM8: return 8;

            case Canvas.KEY_NUM9: return 9;

            default: return -1;
        }
    }

    private void deleteLast() {

        if(this.text.length() > 0) {

            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    private void enqueue(byte actionKind, char actionChar) {

        this.actionKinds[this.writePos] = actionKind;

        this.actions[this.writePos++] = actionChar;

        // After slot 59 of the 60-slot queue, writing continues at slot 0.
        if(this.writePos == this.actions.length) this.writePos = 0;

        this.hasPending = true;
    }

    private void advanceRead() {

        this.readPos++;

        if(this.readPos == this.actions.length) this.readPos = 0;

        // Once the last queued event is read, readPos reaches writePos and hasPending becomes
        // false.
        this.hasPending = this.readPos != this.writePos;
    }
}
