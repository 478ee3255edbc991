package game.racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

public final class GameCanvas extends Canvas {

	private static byte menuState = 0;

	public static byte phase = 0;

	/**
	 * Inner ring diameters
	 */
	private int[] keyBuffer = new int[2];

	/**
	 * Outer ring diameters
	 */
	private int[] keyStates = new int[2];

	private static int hudX;

	private static int hudY;

	private static long startTime;

	/**
	 * Ring base color
	 */
	private static int colorGrey = 0xff95ed03;

	private static int centerX = 57 + 8;

	private static int centerY = 32 + 2;

	/**
	 * text msgs
	 */
	private static String[] messages;

	public static BitmapFont bigFont;

	/**
	 * Font for the highlighted item
	 */
	private static BitmapFont bigFontRed;

	private static BitmapFont fontMedium;

	private static Sprite enemySprite = null;

	public static byte drawPhase = 0;

	public static int[] cameraPos;

	private short[] itemIndices;

	public static final int[] levelTypes;

	/**
	 * blinking entry of the high score list
	 */
	private int activeIndex = 0;

	/** scroll area margin */
	private int margin = 8;

	/** gap between the area edge and the scroll arrow */
	private int innerPad = 2;

	/** scroll arrow size */
	private int innerWidth;

	/**
	 * height of the labels beside the scroll arrows
	 */
	private int iconSize = 12;

	/**
	 * list type
	 */
	private int inputX;

	/**
	 * scroll area bounds
	 */
	private int inputY;

	private int inputZ;

	private int inputW;

	private int inputH;

	private int[] itemHeights;

	private int contentHeight;

	private int itemGap;

	private short[] itemIcons;

	private int autoMode;

	private int lastKey;

	private long keyHoldTime;

	/** content is higher than the area and can scroll */
	private boolean keyDownA;

	private boolean highlightSelected;

	private int focusIndex;

	private int firstVisible;

	private int lastVisible;

	/** Y of the first item (scroll position) */
	private int lastLine;

	/**
	 * current time
	 */
	public static long frameTime;

	private static boolean cheatOn;

	public static int accumulator;

	{  // Init block (non-constant fields)
		lastKey = -1;
		// The arrow fits inside the margin minus padding on both sides: 8 - 4 = 4 px.
		innerWidth = margin - (innerPad << 1);
		lastLine = -1;
	}

	/**
	 * Draw rings
	 */
	private void drawPulseRings(Graphics graphics, int keyIndex, long animStartTime, int colorOffset) {
		// The ring darkens as time passes since startTime: 400 ms gives 320 + 10 + colorOffset,
		// subtracted from every channel.
		int pulseColor = (int) ((animStartTime - startTime) * 320 / 400) + 10 + colorOffset;
		graphics.setColor(blendColor(colorGrey, -pulseColor));

		for (int t = 0; t < 1; t++) {
			graphics.drawArc(hudX + centerX - (keyBuffer[keyIndex] >> 1) - 1, hudY + centerY - (keyBuffer[keyIndex] >> 1) - 1, keyBuffer[keyIndex] + 2, keyBuffer[keyIndex] + 2, 0, 360);
		}

		if (keyStates[keyIndex] > 0) {
			// The outer ring starts darkening 150 ms later and fades faster, at 350 per 200 ms.
			pulseColor = (int) ((animStartTime - startTime - 150) * 350 / 200) + 50 + colorOffset;
			graphics.setColor(blendColor(colorGrey, -pulseColor));

			for (int t = 0; t < 1; t++) {
				graphics.drawArc(hudX + centerX - (keyStates[keyIndex] >> 1) - 1, hudY + centerY - (keyStates[keyIndex] >> 1) - 1, keyStates[keyIndex] + 2, keyStates[keyIndex] + 2, 0, 360);
			}
		}
	}

	/**
	 * Adjust color brightness
	 *
	 * @param color source color
	 * @param brightness offset (+up, -down)
	 *
	 * @return new color
	 */
	private static int blendColor(int color, int brightness) {
		// Every RGB channel moves by the same offset and is clamped to 0..255; alpha is kept.
		// Example: 0xff95ed03 with -10 gives r 139, g 227, b 0.
		int b = (0xff & color) + brightness;
		int g = ((0xff00 & color) >> 8) + brightness;
		int r = ((0xff0000 & color) >> 16) + brightness;
		// The arithmetic shift sign-extends an alpha of 0xff to -1, so alpha is masked with 0xff
		// again when the colour is rebuilt.
		int a = (0xff000000 & color) >> 24;
		if (b > 255) {
			b = 255;
		}
		if (b < 0) {
			b = 0;
		}

		if (g > 255) {
			g = 255;
		}
		if (g < 0) {
			g = 0;
		}

		if (r > 255) {
			r = 255;
		}
		if (r < 0) {
			r = 0;
		}
		return (0xff & a) << 24 | (0xff & r) << 16 | (0xff & g) << 8 | 0xff & b;
	}

	/**
	 * Draw the left and right labels at the bottom of the screen
	 */
	private static void drawStatusIcons(Graphics graphics, int flags) {
		BitmapFont bottomFont = GameCanvas.fontMedium;
		String irIcon = "";
		String wfIcon = "";
		// Each side draws at most one label. Lower bits take priority on the right: 2, 4, 8, 0x10,
		// then 0x40.
		if ((flags & 1) == 1) {
			bottomFont.drawString(graphics, messages[50] + irIcon, 2, 291, Graphics.VCENTER | Graphics.LEFT);
		} else if ((flags & 0x20) == 32) {
			bottomFont.drawString(graphics, messages[24] + irIcon, 2, 291, Graphics.VCENTER | Graphics.LEFT);
		}

		if ((flags & 2) == 2) {
			bottomFont.drawString(graphics, messages[51] + wfIcon, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 4) == 4) {
			bottomFont.drawString(graphics, messages[52] + wfIcon, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 8) == 8) {
			bottomFont.drawString(graphics, messages[53] + wfIcon, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 0x10) == 16) {
			bottomFont.drawString(graphics, messages[17] + wfIcon, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 0x40) == 64) {
			bottomFont.drawString(graphics, messages[25] + wfIcon, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	/**
	 * Set up list/choice
	 *
	 * @param listType list type
	 * @param bounds area [x, y, width, height]
	 * @param itemCount item count
	 * @param itemHeight item height
	 * @param itemGap space between items
	 * @param fitWholeItems shrink the area to whole items when all heights are equal
	 * @param autoMode scroll mode (0:selection list 1:free scrolling)
	 */
	private void setupItems(int listType, int[] bounds, int itemCount, int itemHeight, int itemGap, boolean fitWholeItems, int autoMode) {
		// With cheatOn the current focus is kept. Otherwise the list opens on item 0.
		if (cheatOn) {
			setupUniformItems(listType, bounds, itemCount, itemHeight, itemGap, fitWholeItems, autoMode, this.focusIndex, -1, null);
		} else {
			setupUniformItems(listType, bounds, itemCount, itemHeight, itemGap, fitWholeItems, autoMode, 0, -1, null);
		}
	}

	/**
	 * Set up list/choice (unified item height)
	 *
	 * @param listType list type
	 * @param bounds area [x, y, width, height]
	 * @param itemCount item count
	 * @param itemHeight item height
	 * @param itemGap space between items
	 * @param fitWholeItems shrink the area to whole items when all heights are equal
	 * @param autoMode scroll mode (0:selection list 1:free scrolling)
	 * @param focusIndex focused index
	 * @param lastLine Y of the first item (-1: computed)
	 * @param itemIcons message ids shown beside the scroll arrows
	 */
	private void setupUniformItems(int listType, int[] bounds, int itemCount, int itemHeight, int itemGap, boolean fitWholeItems, int autoMode, int focusIndex, int lastLine, short[] itemIcons) {
		int[] itemHeights = new int[itemCount];

		for (int i = 0; i < itemHeights.length; i++) {
			itemHeights[i] = itemHeight;
		}
		initScrollArea(listType, bounds, itemHeights, itemGap, fitWholeItems, autoMode, focusIndex, lastLine, itemIcons);
	}

	/**
	 * Set up the scroll area (list/choice)
	 */
	private void initScrollArea(int listType, int[] bounds, int[] itemHeights, int itemGap, boolean fitWholeItems, int autoMode, int focusIndex, int lastLine, short[] itemIcons) {
		this.inputX = listType;
		this.inputY = bounds[0];
		// One margin at the top and one at the bottom is reserved for the scroll arrows. Labels
		// take iconSize more on each side. Example: height 100 gives 84, or 60 with labels.
		this.inputZ = bounds[1] + margin;
		this.inputW = bounds[2];
		this.inputH = bounds[3] - (margin << 1);

		this.itemIcons = itemIcons;
		if (this.itemIcons != null) {
			this.inputZ += iconSize;
			this.inputH -= iconSize << 1;
		}

		this.itemHeights = itemHeights;
		this.itemGap = itemGap;
		this.autoMode = autoMode;
		this.highlightSelected = true;
		if (this.autoMode == 1) {
			this.highlightSelected = true;
		}
		this.focusIndex = focusIndex;
		this.firstVisible = 0;
		this.lastLine = lastLine;
		this.keyDownA = true;

		//content height
		this.contentHeight = sumItemHeights(this.itemHeights.length - 1, true);

		//check whether all items have the same height
		boolean fixedHeight = true;
		// Reading itemHeights[0] means at least one item is required. An empty list throws here.
		int itemHeight = this.itemHeights[0];
		int i = 1;
		while (i < this.itemHeights.length && fixedHeight) {
			if (itemHeight != this.itemHeights[i]) {
				fixedHeight = false;
			}
			i++;
		}

		//position of the content
		if (this.contentHeight <= this.inputH) { //content fits to the area
			// The content fits, so it is centred and keyDownA turns off key scrolling.
			this.lastLine = this.inputZ + ((this.inputH - this.contentHeight) >> 1);
			keyDownA = false;
		} else {
			if (fitWholeItems && fixedHeight) {
				// Example: inputH 84, item 20, gap 4 gives 84/24 = 3 rows = 72; 72 + 20 = 92 does
				// not fit, so the trailing gap is dropped for 68, and the area is recentred by (84
				// - 68) >> 1 = 8.
				int uitemHeight = this.inputH / (this.itemHeights[0] + itemGap) * (this.itemHeights[0] + itemGap);
				if (uitemHeight + this.itemHeights[0] <= this.inputH) { //another item fits to the area
					uitemHeight += this.itemHeights[0];
				} else {
					uitemHeight -= itemGap;
				}

				this.inputZ += (this.inputH - uitemHeight) >> 1;
				this.inputH = uitemHeight;
			}

			if (this.lastLine == -1) { //not initialized
				// firstVisible was just set to 0, so this puts the first item on the area top.
				this.lastLine = this.inputZ - this.sumItemHeights(firstVisible - 1, true);
			}
		}
		computeVisibleRange(); //get range of visible items
	}

	/**
	 * Get range of visible items
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;

		int iy = lastLine;
		for (int i = 0; i < itemHeights.length; i++) {
			// The first visible item is the first whose bottom passes the area top. If no item
			// reaches it, firstVisible stays -1.
			if (firstVisible == -1 && iy + itemHeights[i] > inputZ) { //item fits in the area
				firstVisible = i;
			}

			// The last visible item is the one before the first that starts at or below the area
			// bottom. It defaults to the last item.
			if (iy >= inputZ + inputH) { //item doesn't fit in area
				lastVisible = i - 1;
				break;
			}

			iy += itemHeights[i] + itemGap; //next line
		}
	}

	/**
	 * Get sum of heights
	 *
	 * @param itemNum index of the last summed item (-1: none, itemHeights.length-1: all items)
	 * @param needsSpaceAtEnd [true: last gap included]
	 *
	 * @return sum
	 */
	private int sumItemHeights(int itemNum, boolean needsSpaceAtEnd) {
		int itemHeight = 0;
		for (int i = 0; i <= itemNum && i < this.itemHeights.length; i++) {
			itemHeight += this.itemHeights[i];
			// No gap ever follows the last item, so contentHeight has no trailing gap. With
			// heights {20,20,20} and gap 4: sum(1,false) = 44, sum(1,true) = 48, sum(2,true) = 64.
			if (i < this.itemHeights.length - 1 && (i < itemNum || needsSpaceAtEnd)) {
				itemHeight += this.itemGap;
			}
		}
		return itemHeight;
	}

	/**
	 * Process key scroll
	 *
	 * @param moveDir 0:forward 1:backward
	 */
	private void handleKeyScroll(int moveDir) {
		this.keyHoldTime = frameTime;
		this.lastKey = moveDir;

		if (this.autoMode == 0) { //list box
			if (this.lastKey == 0) { //cursor down
				// Focus wraps from the last item to the first. The up key wraps the other way.
				this.focusIndex = (this.focusIndex + 1) % this.itemHeights.length;
				if (!this.keyDownA) { //no need to scroll
					return;
				}

				if (this.focusIndex != 0 && (this.contentHeight <= this.inputH || this.focusIndex < this.lastVisible)) {
					if (this.focusIndex < this.lastVisible - 1 || this.lastLine + this.sumItemHeights(this.lastVisible, false) <= this.inputZ + this.inputH) {
						return; //scroll not needed
					}
				} else { //next item went outside list or first item selected
					//Scroll +1
					this.lastVisible = this.focusIndex + 1;
					if (this.lastVisible > this.itemHeights.length - 1) {
						this.lastVisible = this.itemHeights.length - 1;
					}
				}

				//Scroll
				this.lastLine = this.inputZ + this.inputH - this.sumItemHeights(this.lastVisible, false);

				//up margin
				int itemHeight = this.sumItemHeights(this.focusIndex - 1, true);
				if (this.lastLine + itemHeight < this.inputZ) {
					this.lastLine = this.inputZ - itemHeight;
				}

				//content starts below the area top
				if (this.lastLine > this.inputZ) {
					this.lastLine = this.inputZ;
				}
			} else if (this.lastKey == 1) { // cursor up
				this.focusIndex = (this.focusIndex + this.itemHeights.length - 1) % this.itemHeights.length;
				if (!this.keyDownA) { //no need to scroll
					return;
				}

				if (this.focusIndex == this.itemHeights.length - 1) { //last item
					int iy = this.inputZ + this.inputH;
					int i = this.focusIndex;
					// Wrapping to the last item walks back from the area bottom to find the first
					// item that reaches the area top. The loop stops at the top or before index 0.
					do {
						this.firstVisible = i;
						if (iy <= this.inputZ || this.firstVisible < 0) {
							break;
						}
						iy -= this.itemHeights[this.firstVisible] + this.itemGap;
						i = this.firstVisible - 1;
					} while (true);

				} else if (this.contentHeight > this.inputH && this.focusIndex <= this.firstVisible) { //prev item went outside list or first item selected
					//Scroll -1
					this.firstVisible = this.focusIndex - 1;
					if (this.firstVisible < 0) { //first item selected
						this.firstVisible = 0;
					}
				} else {
					if (this.focusIndex == this.firstVisible + 1 && this.lastLine + this.sumItemHeights(this.firstVisible - 1, false) < this.inputZ) {
						//selected -> first visible
					} else {
						return;
					}
				}

				//line position calculate
				this.lastLine = this.inputZ - this.sumItemHeights(this.firstVisible - 1, true);

				//down margin
				int itemHeight = this.sumItemHeights(this.focusIndex, false);
				if (this.lastLine + itemHeight > this.inputZ + this.inputH) {
					this.lastLine = this.inputZ + this.inputH - itemHeight;
				}

				//content ends above the area bottom
				if (this.lastLine + this.contentHeight < this.inputZ + this.inputH) {
					this.lastLine = this.inputZ;
				}
			}
		} else if (this.autoMode == 1) { //free scrolling
			// The high score list ignores scroll keys.
			if (this.inputX == 2) { //high score list
				return;
			}

			if (!this.keyDownA) { //no need to scroll
				return;
			}

			if (this.lastKey == 0) {
				// Free scrolling moves 16 px per key, clamped so content never leaves a gap at the
				// top or bottom.
				this.lastLine -= 16;
				if (this.lastLine + this.contentHeight < this.inputZ + this.inputH) { //bottom
					this.lastLine = this.inputZ + this.inputH - this.contentHeight;
				}
			} else if (this.lastKey == 1) {
				this.lastLine += 16;
				if (this.lastLine > this.inputZ) { //top
					this.lastLine = this.inputZ;
				}
			}
		}

		//line position changed
		//computing visible range
		computeVisibleRange();
	}

	/**
	 * Show set of items with scroll
	 */
	private void paintItems(Graphics graphics) {
		int iy = lastLine;

		//current Y on the first visible item
		for (int i = 0; i < firstVisible; i++) {
			iy += itemHeights[i] + itemGap;
		}

		//line
		for (int i = this.firstVisible; i <= this.lastVisible; i++) {
			// The clip is reset for every item because the text-box cases change it.
			graphics.setClip(inputY, inputZ, inputW, inputH); //clip with the area

			//item
			boolean highlighted = this.highlightSelected && (i == this.focusIndex);
			switch (this.inputX) {
				case 0 : //text list
					// menuState 3 draws language names instead of messages.
					String text = (menuState == 3) ? Mid.languageNames[this.itemIndices[i]] : messages[this.itemIndices[i]];
					if (highlighted) {
						GameCanvas.bigFontRed.drawString(graphics, text, 120, iy, Graphics.TOP | Graphics.HCENTER);
					} else {
						GameCanvas.bigFont.drawString(graphics, text, 120, iy, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 2 : //high score list
					if (this.inputX == 2) {
						boolean flicker = false;
						if (i == this.activeIndex) {
							// (frameTime / 80) >> 1 changes every 160 ms, so the active entry
							// alternates between red and normal fonts.
							flicker = (((GameCanvas.frameTime / 80L) >> 1) % 2 == 0);
						}
						if (flicker) {
							GameCanvas.bigFontRed.drawString(graphics, (i + 1) + ". " + Mid.highScores[i], 120, iy, Graphics.TOP | Graphics.HCENTER);
						} else {
							GameCanvas.bigFont.drawString(graphics, (i + 1) + ". " + Mid.highScores[i], 120, iy, Graphics.TOP | Graphics.HCENTER);
						}
					}
					break;
				case 3 : //text boxes
				case 4 :
					int w;
					int x;

					if (this.inputX == 3) {
						w = 240;
						x = 60 - (w >> 1);
					} else {
						if (i == 0) {
							w = Math.min(129, 162);
						} else {
							w = Math.min(100, 126);
						}
						x = 60 - (w >> 1);
					}

					if (this.inputX == 3) {
						graphics.setClip(0, this.inputZ, 240, this.inputH);
						if (i != 3) {
							enemySprite.drawFrameAnchored(graphics, i, 30, iy, 0, Graphics.TOP | Graphics.HCENTER);
						} else {
							int frameNo = 1;
							Sprite cursor = null;
							cursor.playAnimation(graphics, frameNo, frameTime, 30, iy + (cursor.getFrameHeight(frameNo) >> 1), 0, true);
						}
						GameCanvas.fontMedium.drawTextBox(graphics, messages[i + 35], 60, iy, 180, itemHeights[i], Graphics.TOP | Graphics.LEFT);
					} else {
						//clip to the visible part of the item
						int ix1 = Math.max(this.inputZ, iy);
						int ix2 = iy + this.itemHeights[i];
						int ix3 = this.inputZ + this.inputH;
						graphics.setClip(x, ix1, w, Math.min(ix2, ix3) - ix1);
						graphics.setClip(this.inputY, this.inputZ, this.inputW, this.inputH);

						GameCanvas.fontMedium.drawTextBox(graphics, messages[i + 35], 120, iy, 120, itemHeights[i], Graphics.TOP | Graphics.LEFT);
					}
					break;
			}
			iy += itemHeights[i] + itemGap; //next Y
		}
		// The clip returns to the full 240x300 screen so arrows and labels can draw in the margins
		// outside the area.
		graphics.setClip(0, 0, 240, 300);

		// scroll arrows
		if (lastLine < inputZ) { //top arrow
			// The top arrow shows only while content lies above the area. The bottom arrow shows
			// only while content extends below it.
			drawScrollArrow(graphics, inputY + (inputW >> 1), inputZ - margin + innerPad, innerWidth, true, -1);
			if (itemIcons != null && firstVisible > 0) {
				// The label names the hidden item just above the area. The bottom label names the
				// one just below.
				GameCanvas.bigFont.drawString(graphics, messages[itemIcons[firstVisible - 1]], inputY + (inputW >> 1), inputZ - margin - (iconSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		if (lastLine + contentHeight - inputZ > inputH) { //bottom arrow
			drawScrollArrow(graphics, inputY + (inputW >> 1), inputZ + inputH + innerPad, innerWidth, false, -1);
			if (itemIcons != null && lastVisible < itemIcons.length - 1) {
				GameCanvas.bigFont.drawString(graphics, messages[itemIcons[lastVisible + 1]], inputY + (inputW >> 1), inputZ + inputH + margin + (iconSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		graphics.setColor(0xff000000);
	}

	/**
	 * Draw triangle
	 */
	private static void drawScrollArrow(Graphics graphics, int centerX, int centerY, int width, boolean upDown, int color) {
		graphics.setColor(0xffffffff);

		int ix = 0;
		if (!upDown) { //bottom arrow points down
			ix = width - 1;
		}

		for (int i = 0; i < width; i++) { //triangle
			// Row i of the up arrow spans 2i+1 px with the apex on top. The down arrow starts from
			// width-1 and narrows, so width 4 gives rows of 7, 5, 3, 1 px.
			graphics.drawLine(centerX - (ix - i), centerY + i, centerX + (ix - i), centerY + i);
		}
	}

}
