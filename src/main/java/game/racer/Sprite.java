package game.racer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Псевдо-спрайт для сериализованных анимаций в пикселях. **/
public final class Sprite {

    /** Кэш псевдо-спрайта. **/
    private int[] pixelCache;

    /** Размер использования кэша. **/
    private int cacheUsed;

    /** Массив кадров псевдо-спрайта. **/
    private Image[] frames;

    /** Количество кадров в псевдо-спрайте. **/
    private int frameCount;

    /** Размеры кадров в псевдо-спрайте. **/
    private byte[] frameSizes;

    /** Хранятся ли значения как short (по два байта). **/
    private boolean shortIndices;

    /** Массив указателей на последовательности кадров псевдо-спрайта. **/
    public short[] sequenceOffsets;

    /** Массив данных последовательностей кадров псевдо-спрайта. **/
    public byte[] sequenceData;

    /** Количество анимаций кадров псевдо-спрайта. **/
    private short animCount;

    /** Массив указателей на анимации кадров псевдо-спрайта. **/
    private short[] animOffsets;

    /** Массив данных анимаций кадров псевдо-спрайта. **/
    private byte[] keyframes;

    /** Закончилось ли воспроизведение анимации. **/
    private boolean finished;

    /** Текущий номер ключевого кадра. **/
    private int keyframeIndex;

    /** Массив длительностей анимации псевдо-спрайта. **/
    private int[] durations;

    /** Нужно ли рисовать спрайт напрямую (не читая данные). **/
    private boolean directDraw = true;

    /** Массив для данных RGB. Аналог буфера изображения с 32-битной цветопередачей. **/
    private int[] rgbBuffer = null;

    /** Таблица CRC32, строится при первом использовании. **/
    private static int[] crcTable;

    /**
     * Очищает кэш.
     */
    private void clearCache() {
        // -1 marks an entry as not yet placed; drawCached tests for it.
        final int l = pixelCache.length;
        for (int i = 0; i < l; i++)
            pixelCache[i] = -1;
    }

    /**
     * Рисует кадр через кэш пикселей.
     * @param t графическая среда.
     * @param f кадр.
     * @param x координата X места, где будет нарисован спрайт.
     * @param y координата Y места, где будет нарисован спрайт.
     * @param tr трансформация кадра.
     */
    private void drawCached(final Graphics t, int f, int x, int y, final int tr) {
        final int w = getFrameWidth(f);
        final int h = getFrameHeight(f);
        int start = pixelCache[0 + f];
        if (start == -1) {
            int used = cacheUsed;
            if (0 - (used + w * h) < 0) {
                clearCache();
                cacheUsed = 0;
                used = 0;
            }
            pixelCache[0 + f] = used;
            start = used;
            for (int i = pixelCache[f]; i < pixelCache[f + 1]; i++) {
                int from = 0 & ((byte[]) null)[i];
                int n = (0xff & ((byte[]) null)[i]) + 1;
                fillInts(pixelCache[from + 0], pixelCache, used, n);
                used += n;
            }
            cacheUsed = used;
        }
        pixelCache = null;
        int tx = 0;
        int ty = 0;
        // Negative positions are moved into a translation and undone after drawing, so drawRegion
        // always gets non-negative coordinates.
        boolean needTranslate = x < 0 || y < 0;
        if (needTranslate) {
            tx = x;
            ty = y;
            x = 0;
            y = 0;
            t.translate(tx, ty);
        }
        // The RGB buffer is reused and grows only when a frame needs more pixels.
        if (rgbBuffer == null || rgbBuffer.length < w * h)
            rgbBuffer = new int[w * h];

        System.arraycopy(pixelCache, start, rgbBuffer, 0, w * h);
        t.drawRegion(Image.createRGBImage(rgbBuffer, w, h, true), 0, 0, w, h, tr, x, y, Graphics.LEFT | Graphics.TOP);
        if (needTranslate)
            t.translate(-tx, -ty);
    }

    /**
     * Конструктор спрайта по упакованным данным.
     * @param data массив данных.
     * @param offset смещение.
     */
    public Sprite(final byte[] data, final int offset) {
        try {
            // The stream covers data from offset to the end of the array, so several sprites can
            // be packed into one array.
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream dis = new DataInputStream(bais);
            // The second byte is read only when the first byte is 1; any other first byte leaves
            // sizes and sequence values one byte wide.
            if (dis.readByte() == 1)
                shortIndices = dis.readByte() == 1;

            frameCount = dis.readShort(); // Количество кадров псевдо-спрайта.
            // Each frame has a width and a height, one or two bytes each, so 3 frames take 6
            // bytes, or 12 in short mode.
            frameSizes = new byte[shortIndices ? frameCount << 2 : frameCount << 1];
            for (int i = 0; i < frameCount; i++) {
                // The value index is 2f for the width and 2f+1 for the height; readFrameSize
                // doubles it again in short mode.
                int offs = i << 1;
                readFrameSize(dis, frameSizes, offs);
                readFrameSize(dis, frameSizes, offs + 1);
            }

            // The second half, at f + frameCount, holds optional extra frames that drawDirect uses
            // when tr is 2.
            frames = new Image[frameCount << 1];

            final byte[] firstPart = new byte[dis.readInt()];
            dis.read(firstPart);

            final byte[] secondPart = new byte[dis.readInt()];
            dis.read(secondPart);

            final byte[] tailPart = new byte[dis.readInt()];
            dis.read(tailPart);

            // The buffer holds the first and second parts as a fixed prefix, then one frame's own
            // bytes, then the tail. The extra int reserves room for the frame bytes.
            final byte[] buffer = new byte[dis.readInt() + firstPart.length + secondPart.length + tailPart.length];
            System.arraycopy(firstPart, 0, buffer, 0, firstPart.length);
            System.arraycopy(secondPart, 0, buffer, firstPart.length, secondPart.length);

            for (int i = 0; i < frameCount; i++)
                frames[i] = readImage(dis, buffer, firstPart, secondPart, tailPart,
                        readUnsigned(frameSizes, i << 1),
                        readUnsigned(frameSizes, (i << 1) + 1));

            int extraFrameCount = 0xff & dis.readByte();
            for (int i = 0; i < extraFrameCount; i++) {
                int extraFrameIndex = 0xff & dis.readByte();
                // An extra frame has no size of its own and reuses the width and height of the
                // frame it pairs with.
                frames[extraFrameIndex + frameCount] = readImage(dis, buffer, firstPart, secondPart, tailPart,
                        getFrameWidth(extraFrameIndex),
                        getFrameHeight(extraFrameIndex));
            }

            int seqCount = dis.readShort();
            sequenceOffsets = new short[seqCount + 1];
            sequenceOffsets[0] = 0;

            int i;
            for (i = 0; i < seqCount; i++)
                sequenceOffsets[i + 1] = (short) (dis.readShort() * 3);

            // In short mode every value takes two bytes, so 12 values need 24 bytes.
            sequenceData = new byte[shortIndices ? sequenceOffsets[i] << 1 : sequenceOffsets[i]];
            dis.read(sequenceData);

            animCount = dis.readShort();
            animOffsets = new short[animCount + 1];
            animOffsets[0] = 0;

            for (i = 0; i < animCount; i++)
                animOffsets[i + 1] = (short) (dis.readShort() * 3);

            keyframes = new byte[animOffsets[i]];
            dis.read(keyframes);
            durations = new int[animOffsets.length - 1];
            for (i = 0; i < durations.length; i++) {
                durations[i] = 0;
                // Keyframe durations are summed, so durations of 5 and 7 give a total of 12, which
                // is 120 time units.
                int keyframeCount = (animOffsets[i + 1] - animOffsets[i]) / 3;
                for (int j = 0; j < keyframeCount; j++)
                    durations[i] += (0xff & keyframes[animOffsets[i] + (j * 3) + 1]);
            }

            System.gc();
        } catch (Exception e) {
            // On a read error the sprite is left with only the fields built so far.
            e.printStackTrace();
        }
    }

    /**
     * Собирает изображение кадра из общих частей и данных потока.
     * @param dis поток чтения.
     * @param buf массив данных.
     * @param w ширина.
     * @param h высота.
     * @return изображение кадра.
     */
    private static Image readImage(DataInputStream dis, final byte[] buf, final byte[] firstPart, final byte[] secondPart,
            final byte[] tailPart, int w, int h) throws IOException {
        // Each frame's bytes go after the shared prefix and overwrite the previous frame's bytes
        // and tail in the same buffer.
        int prefixLength = firstPart.length + secondPart.length;
        final int size = dis.readInt();
        dis.read(buf, prefixLength, size);
        System.arraycopy(tailPart, 0, buf, prefixLength + size, tailPart.length);
        // Width and height lie inside the checksummed range, so they must be written before the
        // CRC is computed.
        writeInt(w, buf, 16);
        writeInt(h, buf, 20);
        int length = 17;
        int pos = 12;
        // The table uses the standard reflected CRC-32 polynomial. It is built once and shared by
        // all sprites.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int bit = 8;
                while (--bit >= 0) {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ c >>> 1;
                    else
                        c >>>= 1;
                }
                crcTable[n] = c;
            }
        }
        // CRC32 байтов 12..28, записывается по смещению 29.
        int crc = -1;
        while (--length >= 0)
            crc = crcTable[(crc ^ buf[pos++]) & 0xff] ^ crc >>> 8;
        // The CRC goes right after the 17 checksummed bytes, at 12 + 17 = 29.
        writeInt((int) (~crc & 0xffffffffL), buf, 29);
        return Image.createImage(buf, 0, size + prefixLength + tailPart.length);
    }

    /**
     * Рисует спрайт напрямую (без кэша).
     * @param t графическая среда.
     * @param f кадр.
     * @param x X координата на экране.
     * @param y Y координата на экране.
     * @param tr трансформация; при 2 берётся отражённый кадр, если он есть.
     */
    private void drawDirect(final Graphics t, int f, int x, final int y, int tr) {
        // With tr 2 and no extra frame, the plain frame is drawn without mirroring.
        t.drawImage(frames[f + (tr == 2 && frames[f + frameCount] != null ? frameCount : 0)],
                x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Читает значение размера кадра в массив.
     * @param dis входной поток данных.
     * @param buf массив данных.
     * @param offs индекс значения.
     * @return единицу, если короткая опция выключена, иначе 2; 0 при ошибке.
     */
    private int readFrameSize(final DataInputStream dis, final byte[] buf, final int offs) {
        try {
            if (shortIndices) {
                int p = offs << 1;
                buf[p] = dis.readByte();
                buf[p + 1] = dis.readByte();
                return 2;
            }
            buf[offs] = dis.readByte();
            return 1;
        } catch (final Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Записывает int в массив в порядке big-endian.
     * @param i значение.
     * @param buf массив данных.
     * @param o смещение.
     */
    private static void writeInt(int i, byte[] buf, int o) {
        buf[o + 0] = (byte) (i >> 24);
        buf[o + 1] = (byte) ((i >> 16) & 0xff);
        buf[o + 2] = (byte) ((i >> 8) & 0xff);
        buf[o + 3] = (byte) i;
    }

    /**
     * Заполняет участок массива одним значением.
     * @param i значение.
     * @param buf массив.
     * @param o1 начальный индекс.
     * @param l1 количество элементов.
     */
    private void fillInts(final int i, final int[] buf, final int o1, final int l1) {
        // The cases fall through on purpose: entering at case n fills indices n-1 down to 0. A
        // count above 16 is split, so 20 becomes 16 and then 4.
        switch (l1) {
        case 16:
            buf[o1 + 15] = i;
        case 15:
            buf[o1 + 14] = i;
        case 14:
            buf[o1 + 13] = i;
        case 13:
            buf[o1 + 12] = i;
        case 12:
            buf[o1 + 11] = i;
        case 11:
            buf[o1 + 10] = i;
        case 10:
            buf[o1 + 9] = i;
        case 9:
            buf[o1 + 8] = i;
        case 8:
            buf[o1 + 7] = i;
        case 7:
            buf[o1 + 6] = i;
        case 6:
            buf[o1 + 5] = i;
        case 5:
            buf[o1 + 4] = i;
        case 4:
            buf[o1 + 3] = i;
        case 3:
            buf[o1 + 2] = i;
        case 2:
            buf[o1 + 1] = i;
        case 1:
            buf[o1 + 0] = i;
            break;

        default:
            fillInts(i, buf, o1, 16);
            fillInts(i, buf, o1 + 16, l1 - 16);
        }
    }

    /**
     * Возвращает ширину псевдо-спрайта по размеру кадра.
     * @param f кадр.
     * @return ширину кадра.
     */
    public final int getFrameWidth(final int f) {
        return readUnsigned(frameSizes, f << 1);
    }

    /**
     * Возвращает высоту псевдо-спрайта по размеру кадра.
     * @param f кадр.
     * @return высоту кадра.
     */
    public final int getFrameHeight(final int f) {
        return readUnsigned(frameSizes, (f << 1) + 1);
    }

    /**
     * Возвращает ширину последовательности в пикселях.
     * @param s последовательность.
     * @return ширину последовательности.
     */
    public final int getSequenceWidth(final int s) {
        // The result spans from the leftmost x to the rightmost x + width. Entries at x -5 (width
        // 10) and x 20 (width 8) give 28 - (-5) = 33.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = sequenceOffsets[s]; i < sequenceOffsets[s + 1]; i += 3) {
            int x = readValue(sequenceData, i + 1);
            final int f = readUnsigned(sequenceData, i);
            final int w = getFrameWidth(f);
            min = Math.min(min, x);
            max = Math.max(max, x + w);
        }
        return max - min;
    }

    /**
     * Возвращает знаковое значение под индексом i (байт или short, смотря по shortIndices).
     * @param buf массив данных.
     * @param i индекс.
     * @return значение под индексом i.
     */
    public final int readValue(final byte[] buf, final int i) {
        // In short mode, value i is the big-endian pair at bytes 2i and 2i+1, sign-extended from
        // the high byte.
        return shortIndices ? buf[i << 1] << 8 | (buf[(i << 1) + 1] & 0xff) : buf[i];
    }

    /**
     * Возвращает беззнаковое значение под индексом i (байт или short, смотря по shortIndices).
     * @param buf массив данных.
     * @param i индекс.
     * @return значение под индексом i.
     */
    public final int readUnsigned(final byte[] buf, final int i) {
        // The value is the same as in readValue, but masked to 0..255 or 0..65535.
        return shortIndices ? 0xffff & (buf[i << 1] << 8 | (buf[(i << 1) + 1] & 0xff)) : 0xff & buf[i];
    }

    /**
     * Рисует кадр.
     * @param t графическая среда.
     * @param f кадр.
     * @param x X координата кадра на экране.
     * @param y Y координата кадра на экране.
     * @param tr трансформация кадра.
     */
    public final void drawFrame(final Graphics t, final int f, final int x, final int y, final int tr) {
        if (directDraw)
            drawDirect(t, f, x, y, tr);
        if (!directDraw)
            drawCached(t, f, x, y, tr);
    }

    /**
     * Рисует кадр с привязкой по флагам anchor (HCENTER, RIGHT, VCENTER, BOTTOM) без трансформации.
     * @param t графическая среда.
     * @param f кадр.
     * @param x X координата кадра на экране.
     * @param y Y координата кадра на экране.
     * @param tr не используется.
     * @param anchor флаги привязки.
     */
    public final void drawFrameAnchored(final Graphics t, final int f, int x, int y, final int tr, final int anchor) {
        // In direct mode the anchor uses the image's own size; in cached mode it uses the stored
        // frame size. Both draw with no transformation, whatever tr is.
        if (directDraw) {
            if ((Graphics.HCENTER & anchor) != 0)
                x -= frames[f].getWidth() >> 1;
            else if ((Graphics.RIGHT & anchor) != 0)
                x -= frames[f].getWidth();
            if ((Graphics.VCENTER & anchor) != 0)
                y -= frames[f].getHeight() >> 1;
            else if ((Graphics.BOTTOM & anchor) != 0)
                y -= frames[f].getHeight();
            drawDirect(t, f, x, y, 0);
        }
        if (!directDraw) {
            int w = getFrameWidth(f);
            int h = getFrameHeight(f);
            if ((Graphics.HCENTER & anchor) != 0)
                x -= w >> 1;
            else if ((Graphics.RIGHT & anchor) != 0)
                x -= w;
            if ((Graphics.VCENTER & anchor) != 0)
                y -= h >> 1;
            else if ((Graphics.BOTTOM & anchor) != 0)
                y -= h;
            drawCached(t, f, x, y, 0);
        }
    }

    /**
     * Рисует последовательность кадров в объеме спрайта.
     * @param t графическая среда.
     * @param s последовательность кадров.
     * @param x X координата спрайта на экране.
     * @param y Y координата спрайта на экране.
     * @param tr трансформация; при 2 последовательность отражается по горизонтали.
     */
    public final void drawSequence(final Graphics t, final int s, final int x, final int y, final int tr) {
        for (int i = sequenceOffsets[s]; i < sequenceOffsets[s + 1]; i += 3)
            drawFrame(t, readUnsigned(sequenceData, i), tr == 2 ? x - readValue(sequenceData, i + 1)
                    - getFrameWidth(readUnsigned(sequenceData, i)) : x + readValue(sequenceData, i + 1), y
                    + readValue(sequenceData, i + 2), tr);
    }

    /**
     * Воспроизводит анимацию.
     * @param t графическая среда.
     * @param anim анимация последовательности кадров.
     * @param time время воспроизведения.
     * @param x X координата анимации на экране.
     * @param y Y координата анимации на экране.
     * @param tr трансформация.
     * @param isLoop зациклить анимацию.
     * @return номер текущего ключевого кадра или -1, если анимация закончилась.
     */
    public final int playAnimation(final Graphics t, final int anim, long time, final int x, final int y, final int tr,
            final boolean isLoop) {
        finished = false;
        // Keyframe durations count in steps of 10 time units.
        time /= 10;

        if (isLoop)
            time = time % durations[anim];
        else if (time >= durations[anim]) {
            finished = true;
            time = durations[anim];
        }

        int timePassed = 0;
        keyframeIndex = 0;
        // A keyframe covers its end moment. With durations 5 and 5, step 5 still shows keyframe 0
        // and step 6 shows keyframe 1; time 0 shows keyframe 0.
        while (timePassed < time) {
            timePassed += keyframes[animOffsets[anim] + keyframeIndex * 3 + 1] & 0xff;
            if (timePassed < time)
                keyframeIndex++;
        }

        int keyframe = animOffsets[anim] + keyframeIndex * 3;
        drawSequence(t, keyframes[keyframe] & 0xff, x, y, tr);

        return finished ? -1 : keyframeIndex;
    }

    /**
     * Закончилась ли анимация к моменту t.
     * @param anim анимация последовательности кадров.
     * @param time время
     * @return true, если время не меньше длительности анимации.
     */
    public final boolean isAnimationDone(final int anim, final int time) {
        // This uses the same tenfold scale as playAnimation, so it matches that method's
        // non-looping end.
        return time / 10 >= durations[anim];
    }
}
