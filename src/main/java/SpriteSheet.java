import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sheet of /a.bin: frames built of modules, and the sequences that play them.
// Record: u8 moduleCount, moduleCount x (s16 x, s16 y, s16 w, s16 h) = rectangles of image
//         (0 modules: module m is frame m of animation);
//         u16 frameCount, frameCount x (u8 n, n x (u8 module, s16 dx, s16 dy));
//         u8 sequenceCount, sequenceCount x (u8 steps, steps x (u8 frame, u8 duration)).
public final class SpriteSheet {
	static long[] levelMasks;
	static int[] dataSizes;
	Image image;
	Animation animation;
	int dataSize;
	int index;
	short[] moduleRects;
	short[][] frames;
	byte[][] sequences;
	int[] sequenceLengths;

	public final void load(DataInputStream in, int index) throws Exception {
		this.index = index;
		int moduleCount = in.readUnsignedByte();
		moduleRects = new short[moduleCount * 4];
		for (int i = 0; i < moduleRects.length; i++) {
			moduleRects[i] = in.readShort();
		}
		// Bytes read so far: 1 count byte, 8 per module, 2 for the frame count; 3 modules give 27.
		dataSize = 1 + moduleRects.length * 2 + 2;
		frames = new short[in.readUnsignedShort()][];
		for (int f = 0; f < frames.length; f++) {
			frames[f] = new short[in.readUnsignedByte() * 3];
			for (int i = 0; i < frames[f].length; i += 3) {
				// Module numbers are read unsigned, 0..255.
				frames[f][i] = (short) in.readUnsignedByte();
				frames[f][i + 1] = in.readShort();
				frames[f][i + 2] = in.readShort();
			}
			// A frame costs 1 byte plus 5 per part (u8 and two s16).
			dataSize += 1 + frames[f].length / 3 * 5;
		}
		sequences = new byte[in.readUnsignedByte()][];
		sequenceLengths = new int[sequences.length];
		dataSize++;
		for (int a = 0; a < sequences.length; a++) {
			sequenceLengths[a] = in.readUnsignedByte();
			sequences[a] = new byte[sequenceLengths[a] * 2];
			in.readFully(sequences[a]);
			// 1 length byte plus 2 per step.
			dataSize += 1 + sequences[a].length;
		}
	}

	public final void drawFrame(int pal, int frame, int x, int y, boolean flipX, boolean flipY) {
		drawFrame(pal, frame, x, y, flipX, flipY, GameScreen.screenGraphics);
	}

	public final void drawFrame(int pal, int frame, int x, int y, boolean flipX, boolean flipY, Graphics g) {
		// The whole 240 x 320 screen, so a clip left by earlier drawing cannot cut the sprite.
		g.setClip(0, 0, 240, 320);
		drawFrameTo(pal, frame, x, y, flipX, flipY, g);
	}

	// draws the modules of a frame around its origin (x, y), mirrored with the frame
	public final void drawFrameTo(int pal, int frame, int x, int y, boolean flipX, boolean flipY, Graphics g) {
		// A sheet's own animation comes first, else the shared one of its index.
		Animation anim = animation != null ? animation : GameScreen.animations[index];
		// TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 is 1; both flips give 3, TRANS_ROT180.
		int transform = (flipX ? Sprite.TRANS_MIRROR : 0) ^ (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
		short[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 3) {
			int module = parts[i];
			int w, h;
			if (moduleRects.length > 0) {
				w = moduleRects[module * 4 + 2];
				h = moduleRects[module * 4 + 3];
			} else if ((anim.flags & 0x400) != 0) {
				w = anim.frameWidth;
				h = anim.frameHeight;
			} else {
				w = anim.frameSizes[module << 1] & 0xff;
				h = anim.frameSizes[(module << 1) + 1] & 0xff;
			}
			// A part at dx with width w mirrors to -dx - w: dx 4, w 10 around x 100 covers
			// 104..114 unflipped, 86..96 flipped.
			int left = flipX ? x - parts[i + 1] - w : x + parts[i + 1];
			int top = flipY ? y - parts[i + 2] - h : y + parts[i + 2];
			if (moduleRects.length > 0) {
				g.drawRegion(image, moduleRects[module * 4], moduleRects[module * 4 + 1], w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
			} else {
				// Set for each part, since the animation may be shared by sheets drawn with other
				// palettes.
				anim.setPalette(pal);
				anim.draw(g, module, left, top, transform, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
