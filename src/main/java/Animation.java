/*
 * Decodes sprite frames from a stream of 4-bit-per-channel palettes and run-length or raw
 * palette-index data, and draws them through static per-bank caches of RGB images. The constructor
 * reads everything. draw looks up the image at frame + paletteOffset + moduleBase; on a miss it
 * decodes the frame and creates the image. An instance's frames can be cached only if its
 * selectBank ran before initBank for that bank, because initBank sizes the image array.
 * Translucency from setAlphaAndPalette or a negative palette bypasses the cache and ends after the
 * next draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	int frameCount;
	short[] wideIndices;
	byte[] pixelIndices;
	int[] frameOffsets;
	int flags;
    int frameWidth, frameHeight;
	int paletteOffset;
	int dataSize;
	/**
	 * Each run code keeps a palette index in the bits under mask and the run length minus one
	 * above shift; shift 5 gives mask 31, so byte 0x67 means index 7 repeated four times.
	 */
	int shift, mask;
	int moduleBase;
	int bank;
	int[][] palettes;
	int alpha = -1;
	int alphaOverride = -1;
	int currentPalette = -1;
	byte[] frameSizes;
    /**
     * Shared decode target for frames up to 18000 pixels; each decode overwrites it.
     */
    private static int[] tempBuffer = new int[90 * 40 * 5];
	static int curWidth, curHeight;
	static int createCount = 0;
	static Image[][] images = new Image[6][];
	static short[][] imageOrder = new short[6][];
	/**
	 * Per bank, bankUsed counts reserved cache indices, bankSize is the capacity of the eviction
	 * ring in imageOrder, and bankCursor is the ring slot claimed next.
	 */
	static int[] bankUsed = new int[6];
	static int[] bankSize = new int[6];
	static int[] bankCursor = new int[6];

	public Animation(DataInputStream dis) {
		readFrames(dis);
	}

	private void releaseData() {
		pixelIndices = null;
		wideIndices = null;
		palettes = null;
		frameOffsets = null;
	}

	public final void draw(Graphics g, final int frame, int x, int y, int rotation, int anchor) {
		setFrameSize(frame);
		final int imgIdx = frame + paletteOffset + moduleBase;
		// a translucent frame is built for this draw only, never taken from or put in the cache
		Image image = alpha == -1 && alphaOverride == -1 ? images[bank][imgIdx] : null;
		if (image == null) {
			int[] pixels = null;
			int attempts = 0;
			// retry, evicting one cached image per attempt, until the image can be created or,
			// short of memory, every cached image of the bank has been freed once
			while (true) {
				if (alpha == -1 && alphaOverride == -1) {
					createCount++;
					// Claim the ring slot at the cursor, dropping the image it held, and move the
					// cursor back with wraparound so slots are reused oldest first.
					int slot = bankCursor[bank];
					short toRemove;
					if ((toRemove = imageOrder[bank][slot]) >= 0) {
						images[bank][toRemove] = null;
					}
					imageOrder[bank][slot] = (short) imgIdx;
					bankCursor[bank]--;
					if (bankCursor[bank] < 0) {
						bankCursor[bank] = bankSize[bank] - 1;
					}
				}
				try {
					if (pixels == null) {
						pixels = decodePixels(frame, curWidth * curHeight);
					}
					image = Image.createRGBImage(pixels, curWidth, curHeight, true);
					if (alpha == -1 && alphaOverride == -1) {
						images[bank][imgIdx] = image;
					}
					break;
				} catch (final Throwable t) {
					// Only an OutOfMemoryError on a cacheable image retries, freeing one more
					// cached image each time, at most bankSize times; any other failure leaves the
					// image null and nothing is drawn.
					if (!(t instanceof OutOfMemoryError) || alpha != -1 || alphaOverride != -1 || ++attempts >= bankSize[bank]) {
						break;
					}
				}
			}
		}
		if (g != null && image != null) {
			g.drawRegion(image, 0, 0, curWidth, curHeight, rotation, x, y, anchor);
		}
		alpha = -1;
		alphaOverride = -1;
	}

	private void setFrameSize(int frame) {
		if ((flags & 0x400) != 0) {
			curWidth = frameWidth;
			curHeight = frameHeight;
		} else {
			int idx = frame << 1;
			curWidth = (frameSizes[idx] & 0xff);
			curHeight = (frameSizes[idx + 1] & 0xff);
		}
	}

	/**
	 * readPalettes also reads the fixed frame size and count, so it must run before the frame
	 * table; setPalette(0) runs last so paletteOffset uses the final frameCount. Frame lengths 10
	 * and 7 give offsets 0 and 10.
	 */
	private void readFrames(DataInputStream dis) {
		try {
			this.flags = GameScreen.readInt(dis);
			this.readPalettes(dis);
			if ((this.flags & 0x80000) != 0) {
				this.frameCount = GameScreen.readShort(dis);
				this.frameSizes = new byte[this.frameCount * 2];
				GameScreen.readBytes(dis, this.frameSizes, 0, this.frameSizes.length);
			}

			this.frameOffsets = new int[this.frameCount];
			int offset = 0;
			for (int i = 0; i < this.frameCount; i++) {
				this.frameOffsets[i] = offset;
				if ((this.flags & 0x400) != 0) {
					offset += this.frameWidth * this.frameHeight;
				} else {
					if (0 == (this.flags & 0x200000)) {
						offset += (GameScreen.readByte(dis) & 0xff);
					} else {
						offset += (GameScreen.readShort(dis) & 0xFFFF);
					}
				}
			}
			setPalette(0);
		} catch (final Exception ex) {
		}
		System.gc();
	}

	private int[] decodePixels(final int frameIndex, final int size) {
		int[] buffer;
		int pos = 0;
		if (size > (90 * 40 * 5)) {
			buffer = new int[size];
		} else {
			buffer = tempBuffer;
		}
		int[] palette = null;
		// Visible entries get their alpha scaled on a copy, leaving the stored palette intact; an
		// alpha of 255 at 70 percent becomes 255*70/100 = 178, and fully transparent entries stay
		// transparent.
		if (alpha != -1) {
			palette = new int[this.palettes[currentPalette].length];
			for (int i = 0; i < palette.length; ++i) {
				palette[i] = this.palettes[currentPalette][i];
			}
			for (int i = 0; i < palette.length; ++i) {
				if ((palette[i] & 0xFF000000) != 0) {
					int alphaVal = (palette[i] >> 24) & 0xff;
					alphaVal = alphaVal * alpha / 100;
					palette[i] &= 0xFFffff;
					palette[i] |= (alphaVal << 24);
				}
			}
		} else {
			palette = this.palettes[currentPalette];
		}
		int srcIdx = this.frameOffsets[frameIndex];
		// Fixed-size frames hold one index byte per pixel with no runs.
		if ((this.flags & 0x400) != 0) {
			pos--;
			srcIdx--;
			while (++pos < size) {
				buffer[pos] = palette[pixelIndices[++srcIdx] & 0xFF];
			}
			return buffer;
		}
		while (pos < size) {
			int runLen;
			int color;
			if (palette.length > 255) {
				runLen = ((wideIndices[srcIdx] & 0xffff) >> shift) + 1;
				color = palette[wideIndices[srcIdx++] & mask];
			} else {
				runLen = ((pixelIndices[srcIdx] & 0xff) >> shift) + 1;
				color = palette[pixelIndices[srcIdx++] & mask];
			}
			while (--runLen >= 0) {
				buffer[pos++] = color;
			}
		}
		return buffer;
	}

	private void readPalettes(DataInputStream dis) {
		try {
			if ((this.flags & 0x400) != 0) {
				this.frameWidth = GameScreen.readByte(dis) & 0xFF;
				this.frameHeight = GameScreen.readByte(dis) & 0xFF;
				this.frameCount = GameScreen.readShort(dis);
			} else {
				this.shift = GameScreen.readByte(dis) & 0xFF;
			}
			this.dataSize = GameScreen.readInt(dis);
			int paletteCount = GameScreen.readByte(dis);
			int numColors = GameScreen.readShort(dis) & 0xffff;
			if (numColors > 255) {
				this.mask = 65535 >> 16 - this.shift;
			} else {
				this.mask = 255 >> 8 - this.shift;
			}
			this.palettes = new int[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				this.palettes[i] = new int[numColors];
				for (int j = 0; j < numColors; j++) {
					int c = GameScreen.readShort(dis) & 65535;
					// Each 16-bit colour packs four 4-bit channels with alpha highest; multiplying
					// a nibble by 0x11 spreads it to a full byte, so 0xF0A3 becomes 0xFF00AA33.
					this.palettes[i][j] = ((c & 0xf000) >>> 12) * 285212672 & 0xff000000 | ((c & 0xf00) >>> 8) * 1114112 & 0xff0000 | ((c & 0xf0) >>> 4) * 4352 & 0xff00 | (c & 0xf) * 17;
				}

			}
			if (numColors > 255) {
				this.wideIndices = new short[this.dataSize];
				for (int idx = 0; idx < this.dataSize; idx++) {
					this.wideIndices[idx] = dis.readShort();
				}
			} else {
				this.pixelIndices = new byte[this.dataSize];
				GameScreen.readBytes(dis, this.pixelIndices, 0, this.pixelIndices.length);
			}
		} catch (final Exception ex) {
		}
		System.gc();
	}

	public final boolean setAlphaAndPalette(int palette, int alpha) {
		this.alpha = alpha;
		return setPalette(palette);
	}

	/**
	 * Negative values pick palette 2, or the last palette when fewer than three exist, and -1 and
	 * -2 also set 70 and 50 percent alpha. Only a different palette whose low four bits index an
	 * existing one is taken; 12 frames at palette 2 give paletteOffset 24.
	 */
	public final boolean setPalette(int palette) {
		if (palette < 0) {
			if (palette == -1) {
				this.alpha = 70;
			} else if (palette == -2) {
				this.alpha = 50;
			}
			if (2 >= this.palettes.length) {
				palette = this.palettes.length - 1;
			} else {
				palette = 2;
			}
		}
		if (this.currentPalette != palette
				&& (this.palettes == null || (palette & 0xF) < this.palettes.length)) {
			this.currentPalette = palette;
			this.paletteOffset = this.frameCount * (this.currentPalette & 0xF);
			return true;
		}
		return false;
	}

	public static void clearBank(int bank, boolean dispose) {
		if (images[bank] != null) {
			for (int i = 0; i < images[bank].length; ++i) {
				images[bank][i] = null;
			}
		}
		if (imageOrder[bank] != null) {
			for (int i = 0; i < imageOrder[bank].length; ++i) {
				imageOrder[bank][i] = -1;
			}
		}
		bankCursor[bank] = bankSize[bank] - 1;
		if (dispose) {
			images[bank] = null;
			imageOrder[bank] = null;
			bankUsed[bank] = 0;
			bankSize[bank] = 0;
		}
	}

	/**
	 * A positive size replaces the ring capacity, otherwise the total summed by selectBank is
	 * kept; the image array gets one entry per reserved index.
	 */
	public static void initBank(int bank, int size) {
		if (size > 0) {
			bankSize[bank] = size;
		}
		imageOrder[bank] = new short[bankSize[bank]];
		images[bank] = new Image[bankUsed[bank]];
		clearBank(bank, false);
	}

	public final void selectBank(int bank) {
		this.bank = bank;
		this.moduleBase = bankUsed[this.bank];
		bankUsed[this.bank] += this.palettes.length * this.frameCount;
		bankSize[this.bank] += this.palettes.length * this.frameCount;
	}

	public final void preload(boolean freeAfter, int paletteIndex) {
		preloadFrames(freeAfter, paletteIndex, null);
	}

	/**
	 * Draws with a null Graphics to create and cache frames, over all palettes when paletteIndex
	 * is negative; bit i%8 of selection byte i/8 picks frame i. freeAfter drops the source data,
	 * after which an uncached frame draws nothing.
	 */
	private void preloadFrames(boolean freeAfter, int paletteIndex, byte[] selection) {
		for (int p = 0; p < this.palettes.length; p++) {
			if (paletteIndex >= 0 && paletteIndex != p) {
				continue;
			}
			setPalette(p);
			int bitByte = 0;
			int bitPos = 0;
			for (int i = 0; i < this.frameCount; i++) {
				if (selection == null || (selection[bitByte] & (1 << bitPos)) != 0) {
					draw(null, i, 0, 0, 0, 0);
				}
				bitPos++;
				if (bitPos >= 8) {
					bitByte++;
					bitPos = 0;
				}
			}

		}
		if (freeAfter) {
			this.releaseData();
		}
	}
}
