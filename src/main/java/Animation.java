/*
 * Plays back one of several frame sequences over time and draws the current frame. The sequences
 * are registered with ImageCache, and setSequence/setFrame pick the sequence and reset the loop
 * budget. advance moves elapsed time through per-frame durations and counts loops. paint either
 * draws the frame directly or, when the shared renderer transforms or tints, draws it into an
 * offscreen buffer and then blits that buffer. Buffers for sequences that are not cached come from
 * static pools shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int flags;
    public int padding;
    /**
     * Every sequence in this array has had its ImageCache reference count raised by one in
     * setSequences.
     */
    private AnimatedSprite[] sequences;
    private AnimatedSprite currentSequence;
    private int frameIndex;
    private int frameElapsed;
    private boolean stopAtEnd;
    /**
     * -2 means decide per sequence in setFrame, -1 loops with no limit, and a positive value is a
     * finite loop count.
     */
    private int playMode;
    /**
     * Counts down at each wrap and reaches 0 when playback has finished. Negative values are never
     * decremented, so such sequences loop forever.
     */
    private int loopsLeft;
    private static boolean cacheEnabled = true;
    /**
     * Offscreen buffers currently lent out to paint. They move back to freeBuffers once the blit
     * is done.
     */
    private static Vector cachedBuffers;
    private static Vector freeBuffers;

    public Animation(AnimatedSprite[] sprites) {
        setSequences(sprites, -2);
    }

    public Animation(AnimatedSprite[] sprites, boolean looping) {
        setSequences(sprites, looping ? -1 : 1);
    }

    public Animation() {
    }

    /**
     * Frees the old sequences' frames and lets ImageCache drop unused entries before taking
     * references on the new set. The first sequence then becomes current, with stopAtEnd set.
     */
    private void setSequences(AnimatedSprite[] sequences, int playMode) {
        if (this.sequences != null) {
            int length = this.sequences.length;
            while (--length >= 0) {
                this.sequences[length].releaseFrames();
            }
            ImageCache.releaseUnused();
            this.sequences = null;
        }
        this.sequences = sequences;
        int length = sequences.length;
        while (--length >= 0) {
            ImageCache.adjustRefCounts(sequences[length], 1);
        }
        setSequence(0, playMode, true);
    }

    public final int getSequenceLength() {
        return currentSequence.getFrameCount();
    }

    public final int getSequenceDuration() {
        return currentSequence.getTotalLength();
    }

    public final AnimatedSprite getCurrentSequence() {
        return currentSequence;
    }

    public final ScrollInfo[] getCurrentFrames() {
        return currentSequence.getFrame(frameIndex).getEntries();
    }

    public final ScrollInfo getCurrentFrame() {
        return currentSequence.getFrame(frameIndex).findSpawnEntry(0);
    }

    public final ScrollInfo getFirstFrame() {
        return currentSequence.getFrame(0).findSpawnEntry(0);
    }

    /**
     * Consumes delta across as many frames as it covers, carrying the surplus into the next frame.
     * For example, with 100 ms frames, two frames, one loop, elapsed 50 and delta 170: 220 leaves
     * frame 0 with 120, then frame 1 with 20, then wraps. loopsLeft drops to 0, so playback parks
     * on frame 1 with elapsed 99.
     */
    public final void advance(int delta) {
        // A negative delta is only reported through a printed stack trace, and the method carries
        // on.
        if (delta < 0) {
            try {
                throw new IllegalArgumentException("adsffadsdfasdsaf not supported");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int duration = currentSequence.getLength(frameIndex);
        frameElapsed += delta;
        for (; frameElapsed >= duration; duration = currentSequence.getLength(frameIndex)) {
            frameElapsed -= duration;
            // With stopAtEnd, surplus time is dropped. Each call therefore moves at most one frame
            // unless a frame has zero duration.
            if (stopAtEnd) {
                frameElapsed = 0;
            }
            int frameCount = currentSequence.getFrameCount();
            frameIndex++;
            if (frameIndex >= frameCount) {
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                frameIndex = 0;
                if (loopsLeft == 0) {
                    // The finished animation holds its last frame at one tick before that frame's
                    // end, so paint keeps showing it.
                    frameIndex = frameCount - 1;
                    frameElapsed = duration - 1;
                    return;
                }
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        RenderManager.getRenderer().setGraphics(graphics);
        Renderer renderer;
        int tint = (renderer = RenderManager.getRenderer()).getTint();
        // The absolute time position inside the sequence, which drawFrameAt uses to pick what to
        // draw.
        int pos = currentSequence.getStart(frameIndex) + frameElapsed;
        AnimatedSprite sequence = currentSequence;
        // Only drawn when the tint has a non-zero alpha.
        if ((tint & -16777216) != 0) {
            LevelData lm = sequence.getFrame(frameIndex);
            int spriteX = sequence.getX();
            int spriteY = sequence.getY();

            int hasSingleSprite = 0;
            int spriteFlags = 0;
            int needsDraw = 0;
            OffscreenImage sprite = null;
            // Records are only inspected when the renderer is not in its default tint, scale,
            // rotation, mode or zoom. Otherwise the frame can be drawn directly.
            if (renderer.getTint() != -8355712 || renderer.getScaleX() != 1024
                    || renderer.getScaleY() != 1024 || renderer.getRotation() != 0
                    || renderer.getMode() != 0 || renderer.getZoomX() > 1
                    || renderer.getZoomY() > 1) {
                int[][] records;
                int length = (records = lm.getRecords()).length;
                if (renderer.getZoomX() > 1 || renderer.getZoomY() > 1) {
                    needsDraw = 1;
                }
                for (int idx = 0; idx < length; idx++) {
                    int[] record;
                    switch ((record = records[idx])[0]) {
                        case 1:
                            // A frame made of a single type-1 record is blitted straight from its
                            // ImageCache entry, with flip bits from record[4], so no offscreen
                            // buffer is filled.
                            if (length == 1) {
                                hasSingleSprite = 1;
                                spriteX = -record[1];
                                spriteY = -record[2];
                                sprite = ImageCache.getEntry(record[3]);
                                int styleFlags;
                                if (((styleFlags = record[4]) & 1) != 0) {
                                    spriteFlags = 1;
                                }
                                if ((styleFlags & 2) != 0) {
                                    spriteFlags |= 2;
                                }
                            }
                            break;
                        case 5:
                            // A type-5 record forces offscreen drawing only when record[4] and
                            // record[5] differ while rotation is active.
                            if (record[4] != record[5]
                                    && renderer.getRotation() != 0) {
                                break;
                            }
                            continue;
                        case 7:
                        case 9:
                            break;
                        default:
                            continue;
                    }
                    needsDraw = 1;
                    // Stops the scan after the first record that forces offscreen drawing.
                    idx = length;
                }
            }
            if (tint != -8355712) {
                needsDraw = 1;
            }
            if (needsDraw == 0) {
                sequence.drawFrameAt(x, y, pos);
                return;
            }

            // Cached sequences reuse a per-frame buffer from LevelData. Others borrow a pooled
            // buffer for this call only.
            int cached = cacheEnabled && sequence.isEnabled() ? 1 : 0;
            if (hasSingleSprite == 0) {
                int frameW = sequence.getWidth();
                int frameH = sequence.getHeight();
                if (cached == 0) {
                    if (cachedBuffers == null) {
                        cachedBuffers = new Vector<>();
                        freeBuffers = new Vector<>();
                    }
                    int reused = 0;
                    OffscreenImage buf = null;
                    int size = freeBuffers.size();
                    // Scans the free pool from the end and takes the first buffer at least as
                    // large as the frame.
                    while (--size >= 0) {
                        (buf = (OffscreenImage) freeBuffers.elementAt(size)).resetClip(0, 0, 0);
                        if (frameW <= buf.getWidth() && frameH <= buf.getHeight()) {
                            freeBuffers.removeElementAt(size);
                            reused = 1;
                            break;
                        }
                    }
                    if (reused == 0) {
                        // New buffers get 20% headroom so later, slightly larger frames can reuse
                        // them. A 50x40 frame allocates 60x48.
                        buf = new OffscreenImage(frameW * 12 / 10, frameH * 12 / 10);
                    }
                    if (frameW != buf.image.getWidth() || frameH != buf.getHeight()) {
                        buf.resetClip(0, frameW, frameH);
                    }
                    cachedBuffers.addElement(buf);
                    sprite = buf;
                } else {
                    sprite = lm.getBuffer();
                }
                // Renders the frame into the buffer only when the renderer is not already
                // targeting it. The renderer state is saved first and restored afterwards, so the
                // caller's settings survive.
                if (!renderer.isTarget(sprite)) {
                    renderer.saveState();
                    int savedState = renderer.getState();
                    renderer.reset();
                    renderer.setState(savedState);
                    renderer.setTarget(sprite, frameW, frameH);
                    renderer.setOrigin(0, 0);
                    renderer.beginTarget(sprite);
                    sequence.drawFrameAt(spriteX, spriteY, pos);
                    renderer.restoreState();
                }
            }
            int savedX = renderer.getOriginX();
            int savedY = renderer.getOriginY();
            // The blit is placed through the renderer origin, which is restored afterwards so
            // later draws are unaffected.
            renderer.setOrigin(x, y);
            renderer.drawImage(sprite, -spriteX, -spriteY, spriteFlags, Graphics.TOP | Graphics.LEFT);
            renderer.setOrigin(savedX, savedY);
            // Returns the borrowed buffer to the free pool for the next paint.
            if (cached == 0 && hasSingleSprite == 0) {
                cachedBuffers.removeElement(sprite);
                freeBuffers.addElement(sprite);
            }
        }
    }

    public final void restart() {
        setSequence(0, 1, false);
    }

    public final void setSequence(int sequence, int playMode, boolean stopAtEnd) {
        currentSequence = sequences[sequence];
        this.playMode = playMode;
        this.stopAtEnd = stopAtEnd;
        setFrame(0);
    }

    public final int getSequenceIndex() {
        int index = 0;
        // Matches by reference identity against the sequences array.
        while (currentSequence != sequences[index]) {
            index++;
        }
        return index;
    }

    public final int getSequenceCount() {
        return sequences.length;
    }

    /**
     * Rewinds timing and resets the loop budget. In mode -2 an animated sequence loops forever and
     * a static one plays once.
     */
    public final void setFrame(int frame) {
        frameIndex = frame;
        loopsLeft = playMode;
        if (playMode == -2) {
            loopsLeft = 1;
            if (currentSequence.isAnimated()) {
                loopsLeft = -1;
            }
        }
        frameElapsed = 0;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final boolean isFinished() {
        return loopsLeft == 0;
    }

    public final int getBoundsX() {
        return currentSequence.getRawX();
    }

    public final int getBoundsY() {
        return currentSequence.getRawY();
    }

    public final int getBoundsWidth() {
        return currentSequence.getRawWidth();
    }

    public final int getBoundsHeight() {
        return currentSequence.getRawHeight();
    }

    public static Image loadImage(int id) {
        return ImageCache.getImage(id, 0, 2048);
    }

    public static AnimatedSprite[] loadSequence(int id) {
        return ImageCache.loadSets(new int[]{id});
    }

    public static AnimatedSprite[] loadSequences(int[] ids) {
        return ImageCache.loadSets(ids);
    }

    /**
     * Replays from frame 0 through delta with stopAtEnd off, so a large delta can cross several
     * frames. The caller's stopAtEnd is then restored.
     */
    public final void skipTo(int delta) {
        setFrame(0);
        boolean savedStop = stopAtEnd;
        stopAtEnd = false;
        advance(delta);
        stopAtEnd = savedStop;
    }
}
