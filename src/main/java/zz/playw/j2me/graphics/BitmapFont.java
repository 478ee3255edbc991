package zz.playw.j2me.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing shared by both MIDlets. A .ajofont file holds what differs between the fonts:
 * byte 0 the size (0 small, 1 medium, 2 large), then one RGB triple per style (style 0 normal,
 * 1 highlighted, 2 emphasis; a missing style uses the first colour). The glyphs are the device's
 * own font; style 1 is drawn bold.
 */
public final class BitmapFont {

	private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	/** Height of one line of text, in pixels. */
	public int height;
	/** Pixels between two lines. */
	public int lineSpacing = 1;
	/** Extra pixels after each glyph. */
	public int spacing;

	private final int[] colours;
	private final int size;
	private Font font;
	private int colour;

	private BitmapFont(int size, int[] colours) {
		this.size = size;
		this.colours = colours;
		setStyle(0);
		this.height = font.getHeight();
	}

	public static BitmapFont load(byte[] data) {
		if (data == null || data.length < 4) {
			return new BitmapFont(Font.SIZE_SMALL, new int[] { 0xffffff });
		}
		int[] colours = new int[(data.length - 1) / 3];
		for (int i = 0; i < colours.length; i++) {
			colours[i] = (data[1 + i * 3] & 0xff) << 16 | (data[2 + i * 3] & 0xff) << 8 | data[3 + i * 3] & 0xff;
		}
		return new BitmapFont(SIZES[Math.min(data[0] & 0xff, 2)], colours);
	}

	public void setStyle(int style) {
		colour = colours[style < colours.length ? style : 0];
		font = Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
	}

	private int width(char[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += font.charWidth(text[i]) + spacing;
		}
		return w;
	}

	/** Breaks the text into lines no wider than width: one {start, end} pair per line. */
	public short[][] wrapLines(char[] text, int width) {
		short[][] lines = new short[8][];
		int count = 0;
		int start = 0;
		while (start <= text.length) {
			int end = start;
			int lastSpace = -1;
			int w = 0;
			while (end < text.length && text[end] != '\n') {
				w += font.charWidth(text[end]) + spacing;
				if (w > width && end > start) {
					break;
				}
				if (text[end] == ' ') {
					lastSpace = end;
				}
				end++;
			}
			int next = end + 1;
			if (end < text.length && text[end] != '\n' && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < text.length && text[end] != '\n') {
				next = end;
			}
			if (count == lines.length) {
				short[][] grown = new short[count * 2][];
				System.arraycopy(lines, 0, grown, 0, count);
				lines = grown;
			}
			lines[count++] = new short[] { (short) start, (short) end };
			if (end >= text.length) {
				break;
			}
			start = next;
		}
		short[][] result = new short[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	private void drawRun(Graphics g, char[] text, int start, int end, int x, int y) {
		g.setFont(font);
		g.setColor(colour);
		for (int i = start; i < end; i++) {
			g.drawChar(text[i], x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(text[i]) + spacing;
		}
	}

	/** One line of text at an anchor point, as Graphics.drawString but VCENTER is allowed. */
	public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
		int w = width(text, 0, text.length);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		drawRun(g, text, 0, text.length, x, y);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawChars(g, text.toCharArray(), x, y, anchor);
	}

	/** Lines first .. first+count-1 of a wrapped text, from y down, aligned inside x .. x+w. */
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first,
			int count) {
		for (int i = Math.max(first, 0); i < first + count && i < lines.length; i++) {
			int lw = width(text, lines[i][0], lines[i][1]);
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lx += w - lw >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx += w - lw;
			}
			drawRun(g, text, lines[i][0], lines[i][1], lx, y + (i - first) * (height + lineSpacing));
		}
	}

	/** A wrapped text aligned inside the box x, y, w, h. */
	public void drawLayout(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
		int total = lines.length * (height + lineSpacing) - lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += h - total >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - total;
		}
		drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
	}

	public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
		drawLayout(g, text, x, y, w, h, anchor, wrapLines(text, w));
	}

	public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
		drawText(g, text.toCharArray(), x, y, w, h, anchor);
	}
}
