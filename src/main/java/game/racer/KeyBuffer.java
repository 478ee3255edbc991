/*
 * Queues key press and release events in a 60-slot ring buffer that input callbacks fill and a
 * reader drains. keyPressed and keyReleased turn a key code into a char and store it with kind 0
 * (press) or 1 (release). readKey removes the oldest event and leaves its kind in lastKind.
 * hasKeys tells an empty buffer apart, because readPos equal to writePos is also where both
 * positions start.
 */
package game.racer;

import z.playw.planet51racer.Mid;

public final class KeyBuffer {
    private char lastKey;
    private boolean pressEnabled = true;
    private boolean releaseEnabled = true;
    public boolean hasKeys = false;
    private short readPos;
    private short writePos;
    private byte[] kinds;
    private char[] keys;
    public byte lastKind;

    public KeyBuffer(String letterGroups) {
        this.initialize(letterGroups);
    }

    private void initialize(String letterGroups) {
        char[][] keyLetters = new char[10][];
        String[] parts = GameCanvas.split(letterGroups, '^');

        for(int key = 0; key < keyLetters.length; ++key) {
            if(parts[key] != null) {
                keyLetters[key] = new char[parts[key].length()];
                for(int i = 0; i < parts[key].length(); ++i) {
                    keyLetters[key][i] = parts[key].charAt(i);
                }
            } else {
                keyLetters[key] = new char[0];
            }
        }

        // Equal positions with hasKeys false mean the buffer starts empty.
        this.readPos = this.writePos = 0;
        this.kinds = new byte[60];
        this.keys = new char[60];
        this.hasKeys = false;
    }

    public synchronized void reset() {
        // Drops pending events by moving the read position up to the write position, without
        // clearing the arrays.
        this.readPos = this.writePos;
        this.hasKeys = false;
    }

    /**
     * Returns '\b' when empty, the same value Mid.mapKeyCode gives for a code it does not map.
     * Synchronized like the writers, so that a key queued while it reads is not lost.
     */
    public synchronized char readKey() {
        if(!this.hasKeys) {
            return '\b';
        } else {
            this.lastKind = this.kinds[this.readPos];
            this.lastKey = this.keys[this.readPos++];
            // Wraps after the last slot: once slot 59 is read, reading resumes at slot 0.
            if(this.readPos == (short)this.keys.length) {
                this.readPos = 0;
            }

            // The buffer is empty once the read position catches up with the write position.
            this.hasKeys = this.readPos != this.writePos;
            return this.lastKey;
        }
    }

    public synchronized void keyPressed(int keyCode) {
        if(this.pressEnabled) {
            int n;
            // Keypad codes map through toDigit to an index into the digit string; for example,
            // code 42 gives 10, which is '*'. Any other code goes to Mid.mapKeyCode, and a '\b'
            // result is dropped.
            if((n = toDigit(keyCode)) != -1) {
                enqueue((byte)0, "0123456789*#".charAt(n));
            } else {
                char c;
                if((c = Mid.mapKeyCode(keyCode)) != '\b') {
                    enqueue((byte)0, c);
                }
            }

        }
    }

    public synchronized void keyReleased(int keyCode) {
        if(this.releaseEnabled) {
            int n;
            if((n = toDigit(keyCode)) != -1) {
                // Release events use the same mapping as presses but are stored with kind 1.
                enqueue((byte)1, "0123456789*#".charAt(n));
            } else {
                char c;
                if((c = Mid.mapKeyCode(keyCode)) != '\b') {
                    enqueue((byte)1, c);
                }
            }

        }
    }

    /**
     * Maps the character codes of '0' to '9', '*' and '#' to their index in "0123456789*#", and
     * any other code to -1; for example, 35 ('#') gives 11.
     */
    private static int toDigit(int keyCode) {
        switch(keyCode) {
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            default:
                return -1;
        }
    }

    // ring buffer write; wraps at the end of the arrays
    private void enqueue(byte kind, char key) {
        // Only the synchronized keyPressed and keyReleased call this, so the write happens under
        // the buffer's lock.
        this.kinds[this.writePos] = kind;
        this.keys[this.writePos++] = key;
        if(this.writePos == (short)this.keys.length) {
            this.writePos = 0;
        }

        this.hasKeys = true;
    }
}
