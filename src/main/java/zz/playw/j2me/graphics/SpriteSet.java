/*
 * Decodes a packed binary sprite resource into frames, palette variants, frame lists and timed
 * animations, and draws them with MIDP Graphics. The constructor parses, in order, a header, 4-bit
 * ARGB palettes, run-length encoded frame pixels, frame lists with per-entry offsets, and parts
 * that sequence those lists with durations; a version 1 header switches sizes and list values to
 * 16-bit. Frames become images either all at once during construction or lazily through one of
 * four static image pools shared by the instances bound to them. For a pool, bindCache on each
 * instance must come before allocateCache, and clearCache starts that sequence over. Drawing runs
 * from drawAtTime through findEntry to drawCommands and then drawFrameImage, and setCurrentSet
 * picks which palette variant is shown.
 */
package zz.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instances hold the decoded data of one resource, while the static arrays form four image pools,
 * numbered 0 to 3, that instances share.
 */
public final class SpriteSet{

    /**
     * True when every frame was rendered into frameImages during construction; false means frames
     * are rendered on demand into a shared pool.
     */
    boolean preloaded = false;

    /**
     * cacheBase is the first virtual index this instance reserved in its pool, and cacheIndex is
     * the pool number, -1 until bindCache runs.
     */
    int cacheBase, cacheIndex=-1;
    /**
     * Per pool, the rendered images held in a fixed number of slots.
     */
    static Image imageCache[][] = new Image[4][];
    /**
     * Per pool, maps a slot back to the virtual index whose image it holds, so that eviction can
     * clear that owner's mapping.
     */
    static short slotIndex[][] = new short[4][];
    /**
     * Per pool, maps a virtual index (cacheBase + frame + set * framesPerSet) to its slot, or to
     * -1 when that frame is not rendered.
     */
    static short indexSlot[][] = new short[4][];
    /**
     * Per pool, how many virtual indices bindCache has handed out; allocateCache sizes indexSlot
     * from this count.
     */
    static short cacheCount[] = new short[4];
    /**
     * Per pool, the next slot to fill; it wraps around, so the oldest rendered image is evicted
     * first.
     */
    static short cacheNext[] = new short[4];

    /**
     * palette holds paletteSize decoded ARGB colors per set, back to back; frameStarts holds each
     * frame's start in frameData plus the total length as an end sentinel.
     */
    int[] tempSlots, palette, frameStarts;
    byte[] frameData;
    /**
     * bitShift and indexMask split each run byte into a run length and a palette index; see the
     * worked example in the constructor.
     */
    byte bitShift;
    int indexMask;
    /**
     * repeat is always 1 here, so each color occupies one palette entry.
     */
    public int paletteSize, indexBits, repeat;
    /**
     * Undecoded 2-byte colors of every palette in the resource, kept only when keepRaw is set.
     */
    byte[] rawPalettes = null;
    /**
     * setCount is the number of palette variants chosen by the filter; currentSet selects which
     * one drawing uses.
     */
    public byte setCount, currentSet = 0;
    public int framesPerSet;
    /**
     * Width and height per frame, one byte each or, in the wide format, two big-endian bytes each.
     */
    byte[] frameSizes;

    /**
     * Start of each frame list in commands, in value units of three per entry, with an end
     * sentinel.
     */
    short[] commandStarts;
    /**
     * Frame lists: each entry is a frame index, an x offset and a y offset.
     */
    byte[] commands;
    /**
     * Start of each part in partData, three bytes per entry, with an end sentinel.
     */
    public short[] partOffsets;
    /**
     * Part entries: a command list index, a duration counted in t / 10 steps, and a flip mask.
     */
    public byte[] partData;
    /**
     * Total duration of each part, summed from its entries.
     */
    public int[] cycleLengths;
    public short partCount;
    /**
     * Set by findEntry when a non-repeating part has run past its end, and read by drawAtTime
     * right after.
     */
    boolean finished;
    /**
     * Index within the part of the entry that findEntry last chose.
     */
    int activeEntry;
    /**
     * One zeroed byte per narrow-format command entry, plus one; stays null in the wide format.
     */
    public byte[] commandFlags;

    /**
     * Set by a version 1 header. Every value read through readValue then takes two bytes, stored
     * big-endian at twice its value offset, and the accessors double offsets the same way.
     */
    boolean wideFormat;
    /**
     * Rendered frames indexed frame + set * framesPerSet, filled only when preloaded.
     */
    Image[] frameImages;

    /**
     * Sizes pool i for the virtual indices already reserved, so every bindCache for that pool must
     * come first; the pools hold 80, 30, 30 and 40 slots.
     */
    public static void allocateCache(int i) {
        indexSlot[i] = new short[cacheCount[i]];
        for (int j = 0; j < indexSlot[i].length; j++)
            indexSlot[i][j] = -1;
        switch (i) {
            case 0:
            default:
                imageCache[0] = new Image[80];
                slotIndex[0] = new short[80];
                break;
            case 1:
                imageCache[1] = new Image[30];
                slotIndex[1] = new short[30];
                break;
            case 2:
                imageCache[2] = new Image[30];
                slotIndex[2] = new short[30];
                break;
            case 3:
                imageCache[3] = new Image[40];
                slotIndex[3] = new short[40];
        }
    }

    /**
     * Empties pool i and restarts its counters at 0, so reserving ranges starts over with
     * bindCache followed by allocateCache.
     */
    public static void clearCache(int i){
        cacheNext[i] = 0;

        if (indexSlot[i] != null)
            for (int j = 0; j < indexSlot[i].length; j++)
                indexSlot[i][j] = -1;

        if (imageCache[i] != null)
            for (int j = 0; j < imageCache[i].length; j++)
                imageCache[i][j] = null;

        cacheCount[i] = 0;

        System.gc();
    }

    /**
     * Reserves setCount * framesPerSet consecutive virtual indices in pool i. For example, with 10
     * already reserved, 2 sets and 6 frames, this instance gets 10 to 21 and the count becomes 22.
     */
    public final void bindCache(int i){
        cacheBase = cacheCount[i];
        cacheCount[i] += setCount * framesPerSet;
        cacheIndex = i;
    }

    /**
     * Loads with every palette as a set and renders all frames up front.
     */
    public SpriteSet(byte[] data, int start){
        this(data, start, null, false, 0, false, true);
    }

    /**
     * filter lists source palette numbers in the order they become sets; frames are rendered
     * lazily, so bindCache is needed before drawing.
     */
    public SpriteSet(byte[] data, int start, int filter[], boolean keepRaw, int bitShift){
        this(data, start, filter, keepRaw, bitShift, false, false);
    }

    private SpriteSet(byte[] data, int start, int filter[], boolean keepRaw, int bitShift, boolean dummy, boolean preload){
        preloaded = preload;

        try{
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, start, data.length - start));
            // Version 1 is followed by the wide-format flag; any other version keeps one-byte
            // values.
            int version = in.readByte();

            if (version == 1){
                wideFormat = in.readByte() == 1;
            }

            short setSize = readShort(in);
            framesPerSet = setSize;
            // Two values per frame, each one or two bytes.
            frameSizes = new byte[setSize << (wideFormat? 2 : 1)];

            for (int i = 0; i < setSize; i++){
                int offset = i << 1;
                // Offsets are in value units; readValue doubles them in the wide format.
                readValue(in, frameSizes, offset);
                readValue(in, frameSizes, offset + 1);
            }

            byte paletteCount = in.readByte();
            // Masked so that it reads as unsigned, 0 to 255.
            paletteSize = 255 & in.readByte();
            indexBits = 255 & in.readByte();
            repeat = 1;

            // Without a filter every palette becomes a set in order, e.g. 3 palettes give {0, 1,
            // 2}.
            if (filter == null){
                filter = new int[paletteCount];

                for (int i = 0; i < paletteCount; i++)
                    filter[i] = i;
            }

            setCount = (byte)filter.length;
            palette = new int[setCount * paletteSize * repeat];
            frameImages = new Image[(setSize + 1) * setCount];

            // Two bytes per color, expanded later by decodeColor.
            byte[] rawData = new byte[paletteCount * paletteSize * 2];
            in.read(rawData);

            if (filter != null)
                for (int i = 0; i < filter.length; i++){
                    // Byte offset of the chosen source palette, e.g. palette 2 with 16 colors
                    // starts at byte 64.
                    int offset = filter[i] * paletteSize * 2;
                    for(int j = 0; j < paletteSize; j++){
                        int color = decodeColor(rawData, offset);
                        for(int k = 0; k < repeat; k++)
                            palette[repeat * paletteSize * i + repeat * j + k] = color;
                        offset += 2;
                    }
                }

            if (keepRaw){
                rawPalettes = new byte[paletteCount * (paletteSize << 1)];
                System.arraycopy(rawData, 0, rawPalettes, 0, paletteCount * (paletteSize << 1));
            }

            tempSlots = new int[(setSize * setCount) << 1];
            resetSlots();

            int frameDataSize = readInt(in);

            frameStarts = new int[setSize + 1];
            for (int i = 0; i < setSize; i++)
                frameStarts[i] = readInt(in);
            // The sentinel lets every frame, the last one included, span frameStarts[i] up to
            // frameStarts[i + 1].
            frameStarts[setSize] = frameDataSize;

            frameData = new byte[frameDataSize];
            for (int i = 0; i < frameDataSize; i++)
                frameData[i] = in.readByte();

            // The top indexBits bits of a run byte hold the run length minus one, and the rest
            // hold the palette index. With indexBits 3, byte 0x45 gives index 0x45 & 31 = 5 and
            // run (69 >>> 5) + 1 = 3.
            this.bitShift = (byte)(8 - indexBits);
            indexMask = 255 >>> indexBits;

            short commandCount = readShort(in);

            commandStarts = new short[commandCount + 1];
            commandStarts[0] = 0;
            int i;
            for (i = 0; i < commandCount; i++)
                commandStarts[i+1] = (short)(readShort(in) * 3);

            if (wideFormat) {
                // After the loop i equals commandCount, so commandStarts[i] is the total value
                // count, doubled here to get bytes.
                commands = new byte[commandStarts[i] << 1];
                // Each wide entry takes six bytes.
                for (i = 0; i < commands.length / 6; i++){
                    int offset = i * 3;
                    readValue(in, commands, offset);
                    readValue(in, commands, offset + 1);
                    readValue(in, commands, offset + 2);
                }
            } else{
                commands = new byte[commandStarts[i]];
                commandFlags = new byte[commandStarts[i] / 3 + 1];

                for (i = 0; i < commandFlags.length; i++)
                    commandFlags[i] = 0;

                for (i = 0; i < commands.length / 3; i++){
                    int offset = i * 3;
                    readValue(in, commands, offset);
                    readValue(in, commands, offset + 1);
                    readValue(in, commands, offset + 2);
                }
            }

            partCount = readShort(in);
            partOffsets = new short[partCount + 1];
            partOffsets[0] = 0;
            for (i = 0; i < partCount; i++)
                partOffsets[i+1] = (short)(readShort(in) * 3);

            partData = new byte[partOffsets[i]];
            // Read raw, so part entries are three bytes in either format.
            in.read(partData);

            cycleLengths = new int[partOffsets.length - 1];

            for (i = 0; i < cycleLengths.length; i++){
                cycleLengths[i] = 0;
                // Durations are unsigned bytes; entries of 5, 3 and 4 give a cycle length of 12.
                int entryCount = (partOffsets[i + 1] - partOffsets[i]) / 3;
                for (int j = 0; j < entryCount; j++)
                    cycleLengths[i] += 255 & partData[partOffsets[i] + j * 3 + 1];
            }

            // Frames are rendered with every set's palette, and then the decoding buffers are
            // released, so renderFrame can no longer run.
            if (preloaded){
                for (int set = 0; set < setCount; set++)
                    for (int frame = 0; frame < setSize; frame++)
                        frameImages[frame + set * setSize] = renderFrame(frame, set);

                frameData = null;
                tempSlots = null;
                frameStarts = null;
                palette = null;
            }

            tempSlots = null;

            System.gc();
        }
        catch (Exception ex){
            // A malformed resource only prints the trace, leaving the fields parsed so far.
            ex.printStackTrace();
        }
    }

    private void resetSlots(){
        int tempSlotsLength = tempSlots.length;
        for (int i = 0; i < tempSlotsLength; i++)
            tempSlots[i] = -1;
    }

    /**
     * Indices at or above setCount are ignored, keeping the previous set.
     */
    public final void setCurrentSet(int set){
        if (set >= setCount)
            return;
        currentSet = (byte)set;
    }

    /**
     * Shifts x and y by the frame size before drawing; e.g. a 20 by 10 frame anchored HCENTER |
     * BOTTOM at (50, 50) is drawn from (40, 40).
     */
    public final void drawAnchored(Graphics g, int frame, int x, int y, byte flip, int anchor) {
        int w = getFrameWidth(frame), h = getFrameHeight(frame);

        if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;

        drawFrameImage(g, frame, x, y, flip);
    }

    /**
     * i is the frame index. In preloaded mode the image comes from frameImages; otherwise it is
     * looked up in the bound pool and rendered into a slot on a miss.
     */
    public final void drawFrameImage(Graphics g, int i, int x, int y, short flip){
        Image image = null;

        if (preloaded){
            image = frameImages[i + currentSet * framesPerSet];
        }
        else{
            try {
                int j = i;
                if (cacheIndex >= 0) {
                    int k = j + cacheBase;
                    // Virtual index of this frame in this set: cacheBase 12, framesPerSet 6, set 1
                    // and frame 2 give 20.
                    int l = k + currentSet * framesPerSet;
                    if ((k = indexSlot[cacheIndex][l]) < 0) {
                        k = cacheNext[cacheIndex];
                        // Taking an occupied slot evicts its image and marks its previous owner as
                        // not rendered.
                        if(imageCache[cacheIndex][k] != null) {
                            imageCache[cacheIndex][k] = null;
                            indexSlot[cacheIndex][slotIndex[cacheIndex][k]] = -1;
                        }
                        // Both directions of the mapping are updated together, so a later eviction
                        // of slot k can find this owner.
                        indexSlot[cacheIndex][l] = (short)k;
                        slotIndex[cacheIndex][k] = (short)l;
                        imageCache[cacheIndex][k] = renderFrame(j, currentSet);
                        // Advances round-robin, e.g. slot 79 of 80 wraps to 0.
                        cacheNext[cacheIndex] = (short)((k + 1) % imageCache[cacheIndex].length);
                    }
                    i = k;
                    image = imageCache[cacheIndex][i];
                }
            }
            catch (Exception ex1) { }
        }

        try{
            // Any nonzero flip draws the whole image mirrored horizontally; anchor 0 places the
            // image by its top-left corner.
            if (flip == 0)
                g.drawImage(image, x, y, 0);
            else
                g.drawRegion(image, 0, 0, image.getWidth(),image.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
        }
        catch (Exception ex){
            if (image != null){
                System.out.println("width is:" + image.getWidth());
                System.out.println("height is:" + image.getHeight());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the frame with the set's palette into an ARGB buffer, filled run by run in row
     * order.
     */
    private Image renderFrame(int frame, int set){
        int index = 0;

        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        int[] imageData = new int[width * height];

        for (int i = frameStarts[frame]; i < frameStarts[frame + 1]; i++){
            int colorIndex = indexMask & frameData[i];
            int runLength = ((255 & frameData[i]) >>> bitShift) + 1;
            fillPixels(palette[set * paletteSize + colorIndex], imageData, index, runLength);
            index += runLength;
        }

        // Alpha is processed, so palette colors with low alpha come out transparent or
        // translucent.
        return Image.createRGBImage(imageData, width, height, true);
    }

    /**
     * Reads a big-endian signed 16-bit value.
     */
    private static short readShort(DataInputStream in){
        try{
            byte[] bytes = new byte[2];
            bytes[0] = in.readByte();
            bytes[1] = in.readByte();
            return shortAt(bytes, 0);
        }
        catch (Exception ex){
            // Returns 0 on any read failure, such as reaching the end of the data, so truncated
            // input parses as zeros.
            return 0;
        }
    }

    private static short shortAt(byte[] data, int offset){
        // Bytes 0xFF and 0xFE give -2 once cast to short.
        return ((short)(((data[offset] << 8) & 0xFF00) + ((data[offset + 1]) & 0x00FF)));
    }

    /**
     * Reads a big-endian 32-bit value, also returning 0 on failure.
     */
    private static int readInt(DataInputStream in){
        try{
            byte[] bytes = new byte[4];
            bytes[0] = in.readByte();
            bytes[1] = in.readByte();
            bytes[2] = in.readByte();
            bytes[3] = in.readByte();
            return intAt(bytes, 0);
        }
        catch (Exception ex){
            return 0;
        }
    }

    private static int intAt(byte[] data, int offset){
        return ((data[offset + 0] << 24) & 0xFF000000) +
                ((data[offset + 1] << 16) & 0x00FF0000) +
                ((data[offset + 2] << 8) & 0x0000FF00) +
                (data[offset + 3] & 0x000000FF);
    }



    /**
     * Copies one value into data at value offset offset and returns the number of bytes consumed:
     * 1 or 2, or 0 after a failure.
     */
    private int readValue(DataInputStream in, byte[] data, int offset){
        try{
            if (wideFormat){
                offset <<= 1;

                data[offset] = in.readByte();
                data[offset + 1] = in.readByte();

                return 2;
            }
            else{
                data[offset] = (byte)(255 & in.readByte());
                return 1;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return 0;
    }

    // Expands a 4-bit-per-channel ARGB value to 8 bits per channel
    private static int decodeColor(byte[] data, int offset){
    // Each nibble times 17 fills a whole byte: bytes 0xF8 and 0x4C give 0xFF8844CC.
    return (255 & data[offset] & 0xf0) * 17 << 20 |
                (255 & data[offset] & 0xf) * 17 << 16 |
                (255 & data[offset + 1] & 0xf0) * 17 << 4 |
                (255 & data[offset + 1] & 0xf) * 17;
    }

    /**
     * Writes count copies of color, starting at start.
     */
    private void fillPixels(int color, int pixels[], int start, int count){
        switch(count){
        case 1:
            pixels[start] = color;
            return;

        case 2:
            pixels[start] = color;
            pixels[start + 1] = color;
            return;

        case 3:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            return;

        case 4:
            pixels[start + 1] = color;
            pixels[start] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            return;

        case 5:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            return;

        case 6:
            pixels[start + 1] = color;
            pixels[start] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            return;

        case 7:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            return;

        case 8:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            return;

        case 9:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            return;

        case 10:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            return;

        case 11:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            return;

        case 12:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            pixels[start + 11] = color;
            return;

        case 13:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            pixels[start + 11] = color;
            pixels[start + 12] = color;
            return;

        case 14:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            pixels[start + 11] = color;
            pixels[start + 12] = color;
            pixels[start + 13] = color;
            return;

        case 15:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            pixels[start + 11] = color;
            pixels[start + 12] = color;
            pixels[start + 13] = color;
            pixels[start + 14] = color;
            return;

        case 16:
            pixels[start] = color;
            pixels[start + 1] = color;
            pixels[start + 2] = color;
            pixels[start + 3] = color;
            pixels[start + 4] = color;
            pixels[start + 5] = color;
            pixels[start + 6] = color;
            pixels[start + 7] = color;
            pixels[start + 8] = color;
            pixels[start + 9] = color;
            pixels[start + 10] = color;
            pixels[start + 11] = color;
            pixels[start + 12] = color;
            pixels[start + 13] = color;
            pixels[start + 14] = color;
            pixels[start + 15] = color;
            return;
        }

        // Runs longer than 16 are filled in 16-pixel chunks, for example 40 as 16, 16 and 8.
        // Callers always pass count >= 1.
        fillPixels(color, pixels, start, 16);
        fillPixels(color, pixels, start + 16, count - 16);
    }

    /**
     * Sizes are unsigned, up to 255, or up to 65535 in the wide format.
     */
    public final int getFrameWidth(int frame){
        return readUnsigned(frameSizes, frame << 1);
    }

    public final int getFrameHeight(int frame){
        return readUnsigned(frameSizes, (frame << 1) + 1);
    }




    /**
     * Width of the bounding box of a frame list. Entries at x -5 with width 10 and at x 3 with
     * width 8 span -5 to 11, giving 16.
     */
    public final int getSpanWidth(int list){
        int minX = 0x7fffffff;
        int maxX = 0x80000000;
        for (int i = commandStarts[list]; i < commandStarts[list + 1]; i += 3){
            int cx = readOffset(commands, i + 1);
            int width = getFrameWidth(readUnsigned(commands, i));

            minX = Math.min(minX, cx);
            maxX = Math.max(maxX, cx + width);
        }

        return maxX - minX;
    }

    /**
     * Reads a signed offset: -128 to 127 in the narrow format, or a signed 16-bit big-endian value
     * in the wide format.
     */
    private int readOffset(byte[] data, int offset){
        if (wideFormat){
            offset <<= 1;
            return (data[offset] << 8) | (255 & data[offset + 1]);
        }
        else{
            return data[offset];
        }
    }

    private  int readUnsigned(byte[] data, int offset){
        if (wideFormat){
            offset <<= 1;
            return 65535 & (data[offset] << 8 | 255 & data[offset + 1]);
        }
        else{
            return 255 & data[offset];
        }
    }


    /**
     * Draws every entry of a frame list relative to (x, y). When flip is 1 the offsets are
     * mirrored too, e.g. x 100, offset 5 and width 20 draw from 75.
     */
    public final void drawCommands(Graphics g, int list, int x, int y, byte flip){
        for (int i = commandStarts[list]; i < commandStarts[list + 1]; i += 3){
            int frame = readFrameIndex(commands, i);

            if (flip == 1)
                this.drawFrameImage(g, frame, x - readOffset(commands, i + 1) - getFrameWidth(frame), y + readOffset(commands, i + 2), flip);
            else
                this.drawFrameImage(g, frame, x + readOffset(commands, i + 1), y + readOffset(commands, i + 2), flip);
        }
    }

    /**
     * In the narrow format, bytes 0 to 254 read as unsigned while 0xFF stays -1; e.g. 0x80 gives
     * 128.
     */
    private int readFrameIndex(byte[] data, int offset){
        if (wideFormat){
            offset <<= 1;
            return 65535 & (data[offset] << 8 | 255 & data[offset + 1]);
        }
        else{
            if (data[offset] < -1) return 255 & data[offset];
            else return data[offset];
        }
    }




    /**
     * Draws the entry of the part that is active at time t, with its flip combined with the
     * entry's flip byte by exclusive or. Returns -1 once a non-repeating part has ended, and
     * otherwise the entry's index within the part.
     */
    public final int drawAtTime(Graphics g, int part, long t, int x, int y, byte flip, boolean repeat){
        int entryOffset = findEntry(part, t, repeat);

        byte entryFlip = (byte)(flip ^ partData[entryOffset + 2]);
        // The entry's first byte, read unsigned, selects the frame list.
        drawCommands(g, partData[entryOffset] & 0xFF, x, y, entryFlip);

        if (finished) return -1;

        return activeEntry;
    }

    /**
     * Loops the part.
     */
    public final int drawAtTime(Graphics g, int part, long t, int x, int y, byte flip){
        return drawAtTime(g, part, t, x, y, flip, true);
    }

    /**
     * Draws without flipping.
     */
    public final int drawAtTime(Graphics g, int part, long t, int x, int y, boolean repeat){
        return drawAtTime(g, part, t, x, y, (byte)0, repeat);
    }

    // Finds the offset of the entry of the given part that is active at time t
    private int findEntry(int part, long t, boolean repeat){
        int elapsed = 0;
        finished = false;

        // Durations count in t / 10 steps.
        t /= 10L;

        // With repeat, cycleLengths[part] must be nonzero or the modulo throws
        // ArithmeticException. Without repeat, time is clamped to the end so the last entry stays
        // shown.
        if (repeat) t %= cycleLengths[part];
        else if (t >= cycleLengths[part]){
            finished = true;
            t = cycleLengths[part];
        }

        int entry = 0;
        // Advances while the running sum stays below t, so a boundary time belongs to the earlier
        // entry. With durations 5, 3 and 4, t 5 gives entry 0, t 7 gives entry 1 and t 12 gives
        // entry 2.
        while (elapsed < t)
            if ((elapsed += 255 & partData[partOffsets[part] + entry * 3 + 1]) < t)
                entry++;

        activeEntry = entry;
        // Byte offset of the entry in partData.
        return partOffsets[part] + entry * 3;
    }
}
