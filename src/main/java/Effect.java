/*
 * Runs short-lived visual effects: floating numbers, sprite animations, a two-tone bar scaled from
 * the player's hit points, a text banner, a four-way mirrored full-screen image and a field of
 * drifting particles. start sets an instance up according to effectType and counts it in
 * GameScreen.effectCount. update runs once per tick to move it, advance frame and hand it back
 * through GameScreen.releaseEffect(shellId) once its time is over. render draws it and, for
 * sprite-backed types, steps the animation through advanceFrame. Some types publish themselves in
 * GameScreen static slots (counterEffect, actionEffect, markerEffect), which update clears on
 * expiry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Effect implements EffectTables {

    /**
     * Shared by all type 2 effects: each draw reads shakeOffsets[shakeIndex] only while it is
     * below the table length and then increments it, so a value past the table means no vertical
     * offset.
     */
    public static int shakeIndex = 99;
    public static int slotCount;
    public static Image effectImage;
    public int duration;
    public int frame;
    public SpriteSheet animation;
    /**
     * Handle passed to GameScreen.releaseEffect when this effect ends.
     */
    public int shellId;
    int effectType;
    int kind;
    int param;
    int animId;
    /**
     * For type 0 kinds other than 3 and for the default sprite branch, positions are 8-bit fixed
     * point in world space (render shifts right by 8 and subtracts the camera); other types use
     * plain screen pixels.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Type 6 reuses accX as the x offset of its bar and accY as the size argument passed to
     * drawTwoToneRect.
     */
    int accX;
    int accY;
    int timer;
    public int spriteId;
    boolean flipped;
    public static Animation fontRenderer;
    /**
     * Passed as the alpha argument when drawing digits; -1 is the value reset and every drawNumber
     * call with a literal use.
     */
    public int tint = -1;
    /**
     * Animation state: subFrame counts ticks within the current step, frameDuration is that step's
     * tick count, frameNum the sheet frame and animStep the index of the (frame, ticks) pair in
     * sequences.
     */
    int subFrame;
    int frameDuration;
    int frameNum;
    int animStep;
    boolean finished;
    int action;
    int flags;

    /**
     * kind2 has several roles: the kind for type 0, the duration for types 6, 8 and 9, and the
     * action id for the sprite types. Any exception, such as an out-of-range table index, is
     * swallowed, leaving the effect half set up and effectCount unchanged.
     */
    public final void start(int px, int py, int count, int type, int kind2, int animID, boolean flip, int spriteID) {
        try {

            param = count;
            effectType = type;

            if (type == 0) {
                frame = 0;
                kind = kind2;
                initByKind();
                if (kind2 == 3) {
                    GameScreen.counterEffect = this;
                    action = frameSeq[kind2][0];
                } else {
                    action = frameSeq[kind2][0];
                }

            } else if (type == 6) {
                // With maxHp 200 and count 50, accY = 50 * 123 / 200 = 30; a zero maxHp makes
                // ratio return -1.
                accY = ratio(param, Actor.player.maxHp, 123);
                accX = ratio(Actor.player.hp, Actor.player.maxHp, 123);
                duration = kind2;
            } else if (type == 8) {
                duration = kind2;
                GameScreen.markerEffect = this;
            } else if (type == 4) {
            } else if (type == 9) {
                duration = kind2;
                for (int i = 0; i < GameScreen.particleCount; i++) {
                    GameScreen.initParticle(i);
                }

                // Type 9 returns here, so its position, sprite and flip are never set and
                // effectCount is not incremented.
                return;
            } else {
                // Setting flag 4 makes advanceFrame hold the last step of the sequence instead of
                // looping.
                if (type == 1 || type == 2) {
                    duration = durations[type];
                    flags |= 4;
                    if (type == 2) {
                        GameScreen.actionEffect = this;
                    }

                    timer = 8888;

                }
                animId = animID;
                animation = GameScreen.sheets[animID];
                setAction(kind2);
            }

            posX = px;
            posY = py;
            spriteId = spriteID;
            flipped = flip;
            GameScreen.effectCount++;
        } catch (Exception err) {
        }
    }

    /**
     * Loads velocity and acceleration from row idx (the kind); flipping mirrors only the
     * horizontal components.
     */
    private void loadMotion(int idx, boolean flip) {
        velX = motionTable[idx][0];
        velY = motionTable[idx][1];
        accX = motionTable[idx][2];
        accY = motionTable[idx][3];
        if (flip) {
            velX = -velX;
            accX = -accX;
        }
    }

    private void clearMotion() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
    }

    /**
     * Returns the fields to their idle values; frame ends at 0 while most other counters end at
     * -1.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        velY = 0;
        velX = 0;
        accY = 0;
        accX = 0;
        spriteId = 0;
        flipped = false;
        timer = 0;
        duration = -1;
        frame = -1;
        subFrame = -1;
        frameDuration = -1;
        frameNum = -1;
        animStep = -1;
        finished = false;
        action = -1;
        flags = 0;
        frame = 0;
        effectType = -1;
        kind = -1;
        animation = null;
        tint = -1;

    }

    /**
     * Kinds 1 and 2 also get large timer values, kind 2 offset by the count.
     */
    private void initByKind() {
        duration = durations[kind];
        if (kind == 1) {
            timer = 9999;
        } else if (kind == 2) {
            timer = 9999 + param;
        }

    }

    /**
     * Adds to the shown count and rewinds frame so the number plays again. With duration 20: frame
     * 19 exceeds 17 and becomes 20 - 19 + 1 = 2; frame 10 becomes 3; frames up to 3 stay as they
     * are.
     */
    public final void addParam(int delta) {
        param += delta;
        if (frame > duration - 3) {
            frame = duration - frame + 1;
        } else if (frame > 3) {
            frame = 3;
        }

    }

    /**
     * Draws in full color until the last three frames, then fades by writing alpha into the top
     * byte. With duration 30 and frame 28, alpha = 255 * 2 / 3 = 170, shifted to 0xAA000000. Past
     * duration nothing is drawn.
     */
    private void drawWithFade(int ox, int oy, int c1, int c2, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(c1);
        if (frame < duration - 3) {
            MenuScreens.drawTwoToneRect(g, c1, c2, ox + accX, oy, accY, 5);
        } else if (frame <= duration) {
            int alpha = 255 * (duration - frame) / 3 << 24;
            MenuScreens.drawTwoToneRect(g, alpha | c1 & 0xffffff, alpha | c2 & 0xffffff, ox + accX, oy, accY, 5);
        }
    }

    /**
     * Scales num from the range 0..max onto 0..base with integer division, or gives -1 when max is
     * zero.
     */
    private static int ratio(int num, int max, int base) {

        if (max != 0) {
            return num * base / max;
        }

        return -1;
    }

    /**
     * Every branch that releases the effect returns at once, so frame only advances while the
     * effect is still alive.
     */
    public final void update() {
        if (effectType == 0) {
            // Kind 3 slides in for frames 0 to 2, stops at frame 3 and slides back out with
            // mirrored motion during its last three frames.
            if (kind == 3) {
                if (frame < 3) {
                    loadMotion(kind, false);
                } else if (frame == 3) {
                    clearMotion();
                } else if (frame > duration - 3) {
                    loadMotion(kind, true);
                }

            } else if (frameSeq[kind].length > frame) {
                action = frameSeq[kind][frame];
            } else if (frame == frameSeq[kind].length) {
                loadMotion(kind, false);
            }

            if (kind != 2) {
                move();
            }
            // A kind 2 count is dropped as soon as the combo total differs from the count it was
            // started with.
            if (kind == 2 && param != GameScreen.comboHits) {
                duration -= 10;
                GameScreen.releaseEffect(shellId);
                return;
            }
            // Ends after the update where frame passes duration, so the effect lives duration + 1
            // updates.
            if (duration < frame) {
                if (kind == 3) {
                    GameScreen.counterEffect = null;
                }
                GameScreen.releaseEffect(shellId);
                return;
            }
        } else if (effectType == 1) {
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                return;
            }
        } else if (effectType == 2) {
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                GameScreen.actionEffect = null;
                return;
            }
        } else if (effectType == 4) {
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                return;
            }
        } else if (effectType == 6) {
            if (frame > 3) {
                posY++;
            }
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                return;
            }
        } else if (effectType == 8) {
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                GameScreen.markerEffect = null;
                return;
            }
        } else if (effectType == 9) {
            for (int i = 0; i < GameScreen.particleCount; i++) {
                // Each particle uses 7 ints: type, x, y, x velocity, y velocity, x acceleration, y
                // acceleration, with position and motion in 8-bit fixed point. The limits are
                // 64000 >> 8 = 250, -2560 >> 8 = -10 and 84480 >> 8 = 330 pixels.
                GameScreen.particles[1 + i * 7] += GameScreen.particles[3 + i * 7];
                GameScreen.particles[2 + i * 7] += GameScreen.particles[4 + i * 7];
                GameScreen.particles[3 + i * 7] += GameScreen.particles[5 + i * 7];
                GameScreen.particles[4 + i * 7] += GameScreen.particles[6 + i * 7];
                if (GameScreen.particles[1 + i * 7] > 64000
                        || GameScreen.particles[1 + i * 7] < -2560
                        || GameScreen.particles[2 + i * 7] > 84480) {
                    int worldX;
                    int worldY;

                    // particle left the screen: pick a new type and respawn it at the top or left edge
                    worldX = GameScreen.randRange(0, 100);
                    // Draws below 15 give type 2 and draws below 70 give type 1; the rest give
                    // type 0.
                    if (worldX < 15) {
                        GameScreen.particles[i * 7] = 2;
                    } else if (worldX < 70) {
                        GameScreen.particles[i * 7] = 1;
                    } else {
                        GameScreen.particles[i * 7] = 0;
                    }

                    // A negative draw places the particle on the left edge at a random height;
                    // otherwise it starts on the top edge at that x.
                    worldX = GameScreen.randRange(-240, 230);
                    if (worldX < 0) {
                        worldX = 0;
                        worldY = GameScreen.randRange(0, 280);
                    } else {
                        worldY = 0;
                    }
                    GameScreen.particles[1 + i * 7] = worldX << 8;
                    GameScreen.particles[2 + i * 7] = worldY << 8;
                    // particleParams holds four ints per type: starting x and y velocity, then x
                    // and y acceleration.
                    GameScreen.particles[3 + i * 7] = particleParams[GameScreen.particles[i * 7] * 4];
                    GameScreen.particles[4 + i * 7] = particleParams[1 + GameScreen.particles[i * 7] * 4];
                    GameScreen.particles[5 + i * 7] = particleParams[2 + GameScreen.particles[i * 7] * 4];
                    GameScreen.particles[6 + i * 7] = particleParams[3 + GameScreen.particles[i * 7] * 4];
                }
            }

            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                return;
            }
        } else if (animId == 26) {
            if (finished) {
                GameScreen.releaseEffect(shellId);
            }
            return;
        } else {
            move();
            if (frame > duration) {
                GameScreen.releaseEffect(shellId);
                return;
            }

        }
        frame += 1;

    }

    /**
     * Applies velocity, then acceleration. Horizontal velocity cannot cross zero against the
     * facing direction: once it points the wrong way it is zeroed and no acceleration is added
     * that tick.
     */
    private void move() {
        posY += velY;
        posX += velX;
        velY += accY;
        if (flipped && velX > 0) {
            velX = 0;
            return;
        } else if (!flipped && velX < 0) {
            velX = 0;
            return;
        }
        velX += accX;
    }

    public final void render(Graphics g) {
        // One image is drawn four times, plain, rotated and mirrored, at the four corners (0,0),
        // (0,160), (120,0) and (120,160) of the 240x320 area.
        if (effectType == 4) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(effectImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, 160, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), Sprite.TRANS_MIRROR, 120, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), Sprite.TRANS_ROT180, 120, 160, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (effectType == 0) {
            if (kind != 2) {
                if (kind == 3) {
                    // Screen-space layout: frame 82 at x - 50 and frame 70 at x - 30 draw as
                    // single glyphs whatever the count, with the digits at x.
                    drawNumber(g, param, posX - 50, posY + 7, Graphics.TOP | Graphics.LEFT, 82, tint);
                    drawNumber(g, param, posX, posY, Graphics.TOP | Graphics.LEFT, action, tint);
                    drawNumber(g, param, posX - 30, posY, Graphics.TOP | Graphics.LEFT, 70, tint);
                } else {
                    if (param >= 0) {
                        drawNumber(g, param, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, Graphics.TOP | Graphics.HCENTER, action, tint);
                    } else {
                        // A negative count shows fixed text instead of digits.
                        MenuScreens.drawFontText(GameScreen.strings[154], (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, Graphics.HCENTER, 2, -1);
                    }

                }
            } else if (param > 1) {
                if (frame < 5) {
                    drawNumber(g, param, posX + (GameScreen.tick % 2 == 0 ? 1 : -1), posY + (GameScreen.tick % 2 == 0 ? 1 : -1), Graphics.BOTTOM | Graphics.HCENTER, action, tint);
                } else {
                    drawNumber(g, param, posX, posY, Graphics.BOTTOM | Graphics.HCENTER, action, tint);
                }

            }
        } else if (effectType == 6) {
            drawWithFade(posX, posY, -256, -65536, g);
        } else if (effectType == 7) {
            animation.drawFrameTo(spriteId, frameNum, posX, posY, flipped, false, g);
            advanceFrame();
        } else if (effectType == 8) {
            // The banner and its text are clipped to an 88x35 box.
            g.setClip(posX, posY, 88, 35);
            GameScreen.sheets[30].drawFrameTo(0, 72, posX, posY - 3, false, false, g);
            if (param >= 0) {
                MenuScreens.drawTextBlock(GameScreen.strings[108 + param], g, posX + 44, posY + 6, 88, 4587264, 3362367, Graphics.TOP | Graphics.HCENTER, posX, posY, 88, 35);
            } else {
                // Negative values encode a mission index: -1 gives 0 and -2 gives 1. The second
                // line, drawn below the box with a full-screen clip, names that mission.
                int mission = Math.abs(param + 1);
                MenuScreens.drawTextBlock(GameScreen.strings[120], g, posX + 44, posY + 6, 88, MenuScreens.packRgb(255, 0, 218), MenuScreens.packRgb(72, 45, 45), Graphics.TOP | Graphics.HCENTER, posX, posY, 88, 35);
                MenuScreens.drawTextBlock(new StringBuffer().append("开启任务：\"").append(GameScreen.strings[163 + mission]).append("\"").toString(), g, posX + 44, posY + 4 + 30, 240, MenuScreens.packRgb(0, 192, 255), MenuScreens.packRgb(51, 51, 77), Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
            }
        } else if (effectType == 9) {
            // Particles are still updated during dialogs and cutscenes; they are only hidden.
            if (!GameScreen.inDialog && !GameScreen.inCutscene) {
                for (int i = 0; i < GameScreen.particleCount; i++) {
                    GameScreen.sheets[21].drawFrame(0, GameScreen.particles[i * 7], GameScreen.particles[1 + (i * 7)] >> 8, GameScreen.particles[(2 + i * 7)] >> 8, false, false);
                }

            }
        } else {
            if (effectType == 2) {
                // Only drawn while the combo total exceeds 1, though the animation keeps stepping
                // regardless.
                if (GameScreen.comboHits > 1) {
                    animation.drawFrameTo(spriteId, frameNum, posX, posY, flipped, false, g);
                    if (shakeIndex < shakeOffsets.length) {
                        drawNumber(g, param, posX - 35, posY - 4 + shakeOffsets[shakeIndex], Graphics.BOTTOM | Graphics.LEFT, 83, -1);
                    } else {
                        drawNumber(g, param, posX - 35, posY - 4, Graphics.BOTTOM | Graphics.LEFT, 83, -1);
                    }
                    shakeIndex++;
                }
            } else {
                animation.drawFrameTo(spriteId, frameNum, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, flipped, false, g);
            }
            advanceFrame();
        }

    }

    // Draws num with the digit frames of fontRenderer starting at fontIdx; 70, 82 and 83 are single frames
    static int drawNumber(Graphics g, int num, int x, int y, int anchor, int fontIdx,
            int alpha) {
        // Index 181 draws the number as font text in style 4 instead of digit frames.
        if (fontIdx == 181) {
            return MenuScreens.drawFontText(String.valueOf(num), x, y, anchor, 4, -1);
        }
        int width = 0;

        int height = 0;

        int val = 0;
        int temp = num;

        // For these single-frame glyphs num is only returned, never drawn.
        if (fontIdx == 70 || fontIdx == 83 || fontIdx == 82) {
            width += glyphAdvance(0, fontIdx);
            height = glyphHeight(0, fontIdx);
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }

            fontRenderer.alpha = alpha;
            g.setClip(x, y, width, height);

            fontRenderer.draw(g, fontIdx, x, y, 0, Graphics.TOP | Graphics.LEFT);

            return num;
        }

        // Width is the sum of the digit advances.
        while (temp != 0) {
            width += glyphAdvance(temp % 10, fontIdx);
            temp /= 10;
        }

        // Zero has no digits for the loop, so one '0' glyph is counted.
        if (num == 0) {
            width += glyphAdvance(0, fontIdx);
        }

        height = glyphHeight(0, fontIdx);

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        // For zero the left edge is returned; otherwise the right edge is.
        if (num == 0) {
            fontRenderer.alpha = alpha;
            g.setClip(x, y, glyphAdvance(0, fontIdx), glyphHeight(0, fontIdx));

            fontRenderer.draw(g, fontIdx, x, y, 0, Graphics.TOP | Graphics.LEFT);

            return x;
        }

        // digits are drawn from the right edge leftwards
        temp = num;
        // num now holds the right edge to return. For 305 the digits 5, 0 and 3 are drawn right to
        // left from frames fontIdx + 5, fontIdx and fontIdx + 3.
        num = x = x + width;
        while (temp != 0) {
            val = temp % 10;
            x -= glyphAdvance(val, fontIdx);
            fontRenderer.alpha = alpha;

            g.setClip(x, y, glyphAdvance(val, fontIdx), glyphHeight(val, fontIdx));

            fontRenderer.draw(g, val + fontIdx, x, y, 0, Graphics.TOP | Graphics.LEFT);
            temp /= 10;
        }

        return num;
    }

    private static int glyphAdvance(int digit, int fontIdx) {
        // frameSizes holds a width, height pair for each frame, so frame f's width is at 2f and
        // its height at 2f + 1.
        return fontRenderer.frameSizes[(digit + fontIdx) << 1];
    }

    private static int glyphHeight(int digit, int fontIdx) {
        return fontRenderer.frameSizes[((digit + fontIdx) << 1) + 1];
    }

    /**
     * A negative subFrame is never incremented. When subFrame reaches frameDuration the next step
     * is loaded; past the end the sequence loops, or holds its last step when flag 4 is set, and
     * finished is set in both cases.
     */
    private int advanceFrame() {
        if (subFrame >= 0) {
            subFrame += 1;
        }
        if (subFrame < frameDuration) {
            return frameNum;
        }
        animStep += 1;
        if (animStep >= animation.sequenceLengths[action]) {
            if ((flags & 4) == 0) {
                animStep = 0;
            } else {
                animStep -= 1;
            }
            finished = true;
        }
        subFrame = 0;
        loadFrame();
        return frameNum;
    }

    private void loadFrame() {
        // sequences stores (frame, ticks) pairs; negative values are wrapped by 256 so frames 128
        // to 255 can be addressed.
        frameNum = animation.sequences[action][animStep << 1];
        if (frameNum < 0) {
            frameNum += 256;
        }
        frameDuration = animation.sequences[action][1 + (animStep << 1)];
    }

    /**
     * Restarts the sequence at step 0 and loads its first frame immediately, so render has a valid
     * frameNum before advanceFrame runs.
     */
    final void setAction(int id) {
        finished = false;
        action = id;
        animStep = 0;
        subFrame = 0;
        loadFrame();
    }
}
