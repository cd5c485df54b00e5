/*
 * Animates and places one drawable through a sheet object: update steps the frame forward or
 * backward by counted ticks, handling repeats and end detection. Paint and the rect methods pick
 * animation-frame, whole-sequence or single-frame calls by testing elapsed, then sequence, then
 * frame. Only paint adds the offsets of the parent chain.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    // Coordenadas en punto fijo con 14 bits de fracción
    int posX, posY;
    Sprite3 sheet;
    int sequence;
    int frame;
    /**
     * Ticks spent on the current frame; a negative value turns animation off, so drawing falls
     * back to sequence or frame.
     */
    int elapsed;
    private int[] frameRect;
    /**
     * Minus one loops forever; otherwise each wrap spends one repeat, and at zero the frame clamps
     * at the end.
     */
    int repeatsLeft;
    private boolean ended;
    int direction;
    /**
     * Index where travel ends: the last frame going forward, zero going backward; minus one until
     * a sheet gives a count.
     */
    int lastFrame;
    private Sprite parent;
    static int counter, updatesPerTick;

    Sprite() {
    }

    /**
     * Pixel inputs shift into fixed point, so x = 3 becomes 49152.
     */
    Sprite(Sprite3 sheet, int x, int y, Sprite parent) {
        posX = x << 14;
        posY = y << 14;
        this.sheet = sheet;
        frameRect = new int[4];
        this.parent = parent;
        ended = false;
    }

    final void setSequence(int sequence) {
        this.sequence = sequence;
        frame = 0;
        elapsed = 0;
        repeatsLeft = -1;
        ended = false;
        direction = 1;
        lastFrame = -1;
        if (sheet != null) {
            lastFrame = sheet.getFrameCount(this.sequence) - 1;
        }
    }

    final void setSequenceWithLoops(int sequence, int repeats) {
        setSequence(sequence);
        repeatsLeft = repeats;
    }

    final void setSheet(Sprite3 sheet) {
        if (sheet == null) {
            return;
        }
        this.sheet = sheet;
        // Fills the end frame only if it is unset while animating; a backward sprite restarts on
        // the final frame and stops at zero.
        if (elapsed >= 0 && lastFrame < 0) {
            if (direction == 1) {
                lastFrame = this.sheet.getFrameCount(sequence) - 1;
            } else {
                lastFrame = 0;
                frame = this.sheet.getFrameCount(sequence) - 1;
            }
        }
    }

    /**
     * Reflects the latest update; when set, it also pins frame to the last index.
     */
    final boolean isEnded() {
        if (ended) {
            frame = sheet.getFrameCount(sequence) - 1;
        }
        return ended;
    }

    protected final void paint(Graphics graphics) {
        if (sheet == null) {
            return;
        }
        int x = posX, y = posY;
        Sprite p = parent;
        // Sums every ancestor's fixed-point position so a child draws relative to its parent.
        while (p != null) {
            x += p.posX;
            y += p.posY;
            p = p.parent;
        }
        int px = toPixelX(x);
        int py = toPixelY(y);
        Sprite3.setGraphics(graphics);
        if (elapsed >= 0) {
            sheet.paintAnimationFrame(sequence, frame, px, py, 0);
            return;
        } else if (sequence >= 0) {
            sheet.paintSequence(sequence, px, py, 0);
            return;
        } else if (frame >= 0) {
            sheet.paintFrame(frame, px, py, 0);
            return;
        }
    }

    final void update() {
        boolean loop = false;
        ended = false;
        if (this.sheet == null) {
            return;
        }
        if (elapsed < 0) {
            return;
        }
        // Consumes updatesPerTick ticks per call; with 0 nothing advances.
        for (int iterator = 0; iterator < updatesPerTick; iterator++) {
            int frameTime;

            // A zero duration freezes this frame and drops the remaining ticks.
            if ((frameTime = sheet.getFrameDuration(sequence, frame)) == 0) {
                return;
            }
            elapsed++;
            // With duration 3, elapsed 2 becomes 3, so elapsed resets and frame steps by
            // direction.
            if (frameTime <= elapsed) {
                elapsed = 0;
                frame += direction;
                loop = false;
                if (direction == 1) {
                    if (frame > lastFrame) {
                        // With frames 0..4 going forward, frame 5 wraps to 0 while repeats remain,
                        // or else clamps to 4; ended is set either way.
                        if (repeatsLeft == -1 || repeatsLeft > 0) {
                            frame = 0;
                            loop = true;
                        } else {
                            frame = sheet.getFrameCount(sequence) - 1;
                        }
                        ended = true;
                    }
                } else if (frame < lastFrame) {
                    if (repeatsLeft == -1 || repeatsLeft > 0) {
                        frame = sheet.getFrameCount(sequence) - 1;
                        loop = true;
                    } else {
                        frame = 0;
                    }
                    ended = true;
                }
                if (loop && repeatsLeft != -1) {
                    repeatsLeft--;
                }
            }
        }
    }

    /**
     * Fills and returns the one reused four-int array with the current mode's rect at this
     * sprite's own position, ignoring parents.
     */
    final int[] renderBuffer() {
        int px = toPixelX(posX);
        int py = toPixelY(posY);

        if (frameRect == null) {
            frameRect = new int[4];
        }
        if (sheet != null) {
            if (elapsed >= 0) {
                sheet.getAnimationFrameRect(frameRect, sequence, frame, px, py, 0);
            } else if (sequence >= 0) {
                sheet.getSequenceRect(frameRect, sequence, px, py, 0);
            } else if (frame >= 0) {
                sheet.getFrameRect(frameRect, frame, px, py, 0);
            }
        }
        return frameRect;
    }

    final int[] renderPixels() {
        int px = toPixelX(posX);
        int py = toPixelY(posY);

        if (frameRect == null) {
            frameRect = new int[4];
        }
        if (sheet != null) {
            if (elapsed >= 0) {
                sheet.getAnimationFrameRect(frameRect, sequence, frame, px, py, 0);
            } else if (sequence >= 0) {
                sheet.getSequenceRect(frameRect, sequence, px, py, 0);
            } else if (frame >= 0) {
                sheet.getFrameRect(frameRect, frame, px, py, 0);
            }
        }
        return frameRect;
    }

    /**
     * Arithmetic shift floors, so fixed -1 gives pixel -1, and (5 << 14) + 8192 gives 5.
     */
    static int toPixelX(int x) {
        return x >> 14;
    }

    static int toPixelY(int y) {
        return y >> 14;
    }

    final void setPosX(int x) {
        posX = x << 14;
    }

    final void setPosY(int y) {
        posY = y << 14;
    }

    final void setPosition(int x, int y) {
        posX = x << 14;
        posY = y << 14;
    }
}
