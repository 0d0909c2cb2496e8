/*
 * Holds an animated, positioned game object that moves, walks with collision, follows waypoint
 * paths, wanders and starts encounters, and carries skills and stat bonuses. Per-sequence
 * animation and layout data sits in static tables shared by every instance and indexed by seq.
 * Each tick, update() runs the motion mode chosen in state[0], then advances the animation cursor,
 * then ticks the attached child. drawSprite walks the parts of curFrame and hands each one to
 * drawFrame, which blits one image region. The static tables must be filled before any instance
 * with seq >= 0 sets a frame, animates or draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements UiConstants {
    /**
     * One row per seq with four shorts per region: source y, source x, width and height, read
     * unsigned with & 0xffff.
     */
    static short[][] regionTable;
    /**
     * One row per seq with four shorts per part: region index, y offset, x offset and flip bits.
     */
    static short[][] frameData;
    /**
     * Start offsets into frameData per frame id; entry frame + 1 gives the end, so a frame's parts
     * are the shorts between the two.
     */
    static short[][] frameIndex;
    static byte[][] frameIds;
    /**
     * Start indices into frameIds, frameDurations and frameOffsets for each animation slot; entry
     * slot + 1 marks the end of the slot.
     */
    static short[][] frameStart;
    /**
     * Ticks each animation entry stays up, read unsigned, so a stored byte gives 0 to 255.
     */
    static byte[][] frameDurations;
    /**
     * Two signed bytes per animation entry, the x then y draw offset, at index entry * 2.
     */
    static byte[][] frameOffsets;

    /**
     * Row selector for every static table; -1 turns applyFrame and advanceFrame into no-ops.
     */
    int seq;

    /**
     * Animation slot now playing; walking code uses 0 to 3 for standing, 4 to 7 for walking, and 8
     * to 11 when state[5] is at least 10.
     */
    int frameSlot;
    /**
     * Slot last chosen by walking, compared so the animation is only restarted when the direction
     * really changes.
     */
    int lastDir;
    int frameStep;
    /**
     * Frame id drawn by drawSprite, taken from frameIds for the current step.
     */
    int curFrame;
    /**
     * Ticks left before advanceFrame moves to the next step.
     */
    int frameTimer;
    byte frameOffsetX;
    byte frameOffsetY;
    boolean looping = true;
    /**
     * Set when a non-looping slot has played its last step; only applyFrame clears it again.
     */
    boolean finished = false;
    /**
     * Room for 32 (x, y) waypoints; addWaypoint refuses more than 32.
     */
    short[] pathPoints;
    int pathCount;
    int pathIndex;
    boolean pathDone;

    int imageWidth;
    int imageHeight;

    short[] bounds;

    /**
     * Collision box relative to posX/posY as x offset, y offset, width, height.
     */
    short[] hitBox;
    /**
     * Scratch box written by fillRegion and layoutParts; hitTest reads the final bounds from it.
     */
    short[] partBox;

    int regionIndex;

    /**
     * Bit 1 mirrors parts horizontally and bit 2 vertically in drawParts and drawSprite.
     */
    public int flipMask;

    public short homeX;
    public short homeY;
    public short posX, posY;
    public short velX;
    public short velY;
    public short accelX;
    public short accelY;

    static final byte IMAGE_TYPE_SPRITE = 0;
    static final byte IMAGE_TYPE_IMAGE  = 1;

    /**
     * Only IMAGE_TYPE_IMAGE draws anything; setImage switches to it.
     */
    byte renderMode = IMAGE_TYPE_SPRITE;

    Image image;

    /**
     * Destination for the clamped moves of motion modes 1, 2, 4 and 5.
     */
    int targetX;
    int targetY;

    /**
     * state[0] = 0 starts in free motion, and state[1] = 1 lets a mode 4 sprite trigger an
     * encounter.
     */
    public Sprite() {
        this.pathPoints = new short[64];
        this.pathCount = 0;
        this.pathIndex = 0;
        this.pathDone = false;
        this.state = new short[14];
        this.state[0] = 0;
        this.state[1] = 1;
        this.encounterCount = 0;
        this.hitBox = new short[4];
        this.partBox = new short[4];
    }

    /**
     * A negative frame leaves the animation unset until setFrame is called.
     */
    public Sprite(int regionIdx, int seqIdx, int frame) {
        this();
        this.regionIndex = regionIdx;
        this.seq         = seqIdx;
        if (frame >= 0) {
            setFrame(frame);
        }
    }

    /**
     * img must be non-null, since setImage reads its size at once.
     */
    public Sprite(int regionIdx, int seqIdx, int frame, Image img, boolean loop) {
        this(regionIdx, seqIdx, frame);
        this.looping = loop;
        setImage(img);
    }

    /**
     * Restores the same defaults as the constructor: everything zero except the encounter enable
     * flag state[1].
     */
    final void resetState() {
        for (int i = 0; i < this.state.length; i++) {
            this.state[i] = 0;
        }
        this.state[1] = 1;
    }

    /**
     * Caches the image size so drawFrame can keep source regions inside the image.
     */
    public final void setImage(Image img) {
        this.renderMode = IMAGE_TYPE_IMAGE;
        this.image      = img;
        this.imageWidth  = img.getWidth();
        this.imageHeight = img.getHeight();
    }

    /**
     * Drops the skills nodes before the head itself; state becomes null, so no update or state use
     * may follow.
     */
    final void release() {
        this.encounters = null;
        this.child = null;
        this.state = null;
        this.statBonus = null;
        if (null != this.skills) {
            releaseSkills();
            this.skills.release();
            this.skills = null;
        }
        this.image = null;
    }

    /**
     * baseStats is shared by reference, while the 14 state entries are copied; both state arrays
     * need at least 14 slots.
     */
    final void copyFrom(Sprite other) {
        this.baseStats = other.baseStats;
        System.arraycopy(other.state, 0, this.state, 0, 14);
    }

    /**
     * Returns -1 unless an image is set in image mode; otherwise the width of region idx, e.g. idx
     * 3 reads entry 14 of the row.
     */
    public final int getRegionWidth(int idx) {
        Image img = null;
        if (this.renderMode != IMAGE_TYPE_SPRITE) {
            img = this.image;
        }
        if (img == null) {
            return -1;
        }
        return regionTable[this.seq][(idx << 2) + 2] & 0xffff;
    }

    public final int getRegionHeight(int idx) {
        Image img = null;
        if (this.renderMode != IMAGE_TYPE_SPRITE) {
            img = this.image;
        }
        if (img == null) {
            return -1;
        }
        return regionTable[this.seq][(idx << 2) + 3] & 0xffff;
    }

    /**
     * One less than the list size; releaseSkills also starts at skills.next, treating the first
     * node as a head.
     */
    final int skillCount() {
        return this.skills.size() - 1;
    }

    final void raiseSkill(int skill, int levels) {
        ListNode.applyDelta(this.skills, skill, 6, levels);
    }

    final void releaseSkills() {
        ListNode next;
        // next is read before unlink so the walk does not depend on the node's links after
        // removal.
        for (ListNode node = this.skills.next; node != null; node = next) {
            next = node.next;
            node.unlink();
            node.release();
        }
    }

    private void setFrameAt(int frame, int step) {
        applyFrame(frame, step, this.posX, this.posY);
    }

    /**
     * Restarts the slot at its first step, unlike setFrameAt which keeps a step to resume a
     * stride.
     */
    final void setFrame(int frame) {
        applyFrame(frame, 0, this.posX, this.posY);
    }

    /**
     * Also moves the sprite to (x, y), which applies even when seq is -1 or the slot is empty.
     */
    private void applyFrame(int frame, int step, int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        if (this.seq == -1) {
            return;
        }
        // With a row [0, 3, 3, 7], slot 1 has count 0 and returns with the animation unchanged,
        // while slot 2 at step 5 gives count 4, idx 1 and entry 4.
        short start = frameStart[this.seq][frame];
        int count;
        if ((count = frameStart[this.seq][frame + 1] - start) == 0) {
            return;
        }
        // The modulo lets a caller pass a step from a longer slot without running past the slot's
        // end.
        int idx = step % count;
        this.curFrame  = frameIds[this.seq][start + idx] & 0xff;
        this.frameTimer = frameDurations[this.seq][start + idx] & 0xff;
        // Shift binds looser than plus, so this indexes (start + idx) * 2 for x and that plus one
        // for y.
        this.frameOffsetX = frameOffsets[this.seq][start + idx << 1];
        this.frameOffsetY = frameOffsets[this.seq][(start + idx << 1) + 1];
        this.frameStep  = idx;
        this.frameSlot  = frame;
        this.finished   = false;
    }

    /**
     * Keeps the old facing in lastDir, and leaves the frame as it is when directionTo returns -1.
     */
    final void moveAlong(int tx, int ty, int base) {
        this.lastDir = this.frameSlot;
        int dir;
        if ((dir = GameCanvas.directionTo(this.posX, this.posY, tx, ty)) != -1) {
            setFrame(base + dir);
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    /**
     * Uses the current frame's part bounds at the sprite's position, not hitBox.
     */
    final boolean hitTest(int x1, int y1, int x2, int y2) {
        layoutParts(this.curFrame, this.posX, this.posY, 0);
        return GameCanvas.rectsOverlap(x1, y1, x2, y2, partBox[0], partBox[1], partBox[2], partBox[3]);
    }

    /**
     * Only one key counts per call, checked in the order up, down, left, right.
     */
    final void handleInput() {
        int dir = -1;
        if (GameCanvas.isAnyKeyHeld(GameCanvas.K_UP)) {
            dir = 2;
        } else if (GameCanvas.isAnyKeyHeld(GameCanvas.K_DOWN)) {
            dir = 4;
        } else if (GameCanvas.isAnyKeyHeld(GameCanvas.K_LEFT)) {
            dir = 8;
        } else if (GameCanvas.isAnyKeyHeld(GameCanvas.K_RIGHT)) {
            dir = 16;
        }

        if (dir != -1) {
            // Maps to walkDirection's codes: 0 up, 1 right, 2 down, 3 left.
            int facing = 0;
            switch (dir) {
                case 2:
                    facing = 0;
                    break;
                case 4:
                    facing = 2;
                    break;
                case 8:
                    facing = 3;
                    break;
                case 16:
                    facing = 1;
                    break;
            }

            // Steps 12 instead of 6 when state[5] is at least 10, which also skips collision in
            // walkDirection.
            walkDirection(facing, this.state[5] >= 10 ? 12 : 6, true);
            return;
        }

        // no key held: switch a walking animation back to its standing frame
        if (this.frameSlot >= 4 && this.frameSlot <= 7) {
            setFrame(this.frameSlot - 4);
            this.lastDir = this.frameSlot - 4;
            this.looping = true;
        }
    }

    /**
     * Motion runs before the frame advance so the animation set by movement this tick is advanced
     * at once.
     */
    final void update() {
        updateMotion();
        advanceFrame();
        updateChild();

        // Counts the cooldown set from state[8] when an encounter fired; reaching zero sets
        // state[1] again and re-arms encounters.
        if (this.state[6] == 1 && this.state[9] != 0) {
            this.state[9]--;
            if (this.state[9] <= 0) {
                this.state[1] = 1;
            }
        }
    }

    /**
     * The sign of each velocity picks min or max so the step never passes the target; pos 10,
     * velocity 6, target 14 gives 14.
     */
    private void clampToTarget() {
        if (this.velX >= 0) {
            this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
        } else {
            this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
        }

        if (this.velY >= 0) {
            this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
        } else {
            this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
        }
    }

    /**
     * Moves up to dist pixels in dir with the hitBox, shortening the move at obstacles and at most
     * once sliding the rest in a turned direction.
     */
    private void walkDirection(int dir, int dist, boolean allowSlide) {
        int hit = 0;
        int steps = 0;
        int remaining = dist;
        int nx = this.posX;
        int ny = this.posY;
        int probeX = -1;
        int probeY = -1;
        int animDir = 0;

        // steps is how many 16-pixel samples cover the leading edge; probe is a corner of the box
        // moved dist ahead.
        switch (dir) {
            case 0:
                steps = GameCanvas.ceilDiv(this.hitBox[3], 16);
                probeX = this.posX + this.hitBox[0];
                probeY = (this.posY + this.hitBox[1]) - dist;
                break;
            case 1:
                steps = GameCanvas.ceilDiv(this.hitBox[2], 16);
                probeX = ((this.posX + this.hitBox[0]) + dist) + this.hitBox[2];
                probeY = this.posY + this.hitBox[1];
                break;
            case 2:
                steps = GameCanvas.ceilDiv(this.hitBox[3], 16);
                probeX = this.posX + this.hitBox[0];
                probeY = ((this.posY + this.hitBox[1]) + dist) + this.hitBox[3];
                break;
            case 3:
                steps = GameCanvas.ceilDiv(this.hitBox[2], 16);
                probeX = (this.posX + this.hitBox[0]) - dist;
                probeY = this.posY + this.hitBox[1];
                break;
        }

        // A probe outside the map cancels the whole move, including the animation change.
        if (GameCanvas.isOutOfBounds(probeX, probeY)) {
            return;
        }

        // Stays at MAX_VALUE unless blockingDistance reports a block, and is only applied when hit
        // is 2.
        int blockDist = Integer.MAX_VALUE;
        if (this.state[5] < 10) {
            // A non-negative result is the exact distance to move, and skips the edge sampling.
            if ((blockDist = GameCanvas.blockingDistance(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir, dist)) >= 0) {
                hit = 2;
            } else {
                // Samples the leading edge every 16 pixels, clamped to the box size; the shortest
                // findExit result under 6 becomes the distance moved.
                for (int step = 0; step <= steps; step++) {
                    switch (dir) {
                        case 0:
                            int dist2;
                            // With dist 6 and a sample returning 2, remaining drops to 2, the move
                            // is 2, and the slide below gets 4.
                            if ((dist2 = GameCanvas.findExit(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], dir, dist)) < 6 && dist2 < remaining) {
                                hit = 1;
                                remaining = dist2;
                            }
                            ny = this.posY - remaining;
                            break;
                        case 1:
                            if ((dist2 = GameCanvas.findExit((this.posX + this.hitBox[0]) + this.hitBox[2], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist)) < 6 && dist2 < remaining) {
                                hit = 1;
                                remaining = dist2;
                            }
                            nx = this.posX + remaining;
                            break;
                        case 2:
                            if ((dist2 = GameCanvas.findExit(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], (this.posY + this.hitBox[1]) + this.hitBox[3], dir, dist)) < 6 && dist2 < remaining) {
                                hit = 1;
                                remaining = dist2;
                            }
                            ny = this.posY + remaining;
                            break;
                        case 3:
                            if ((dist2 = GameCanvas.findExit(this.posX + this.hitBox[0], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist)) < 6 && dist2 < remaining) {
                                hit = 1;
                                remaining = dist2;
                            }
                            nx = this.posX - remaining;
                            break;
                    }
                }
            }
        } else {
            // When state[5] is at least 10 the full distance is taken with no collision checks.
            switch (dir) {
                case 0:
                    ny = this.posY - dist;
                    break;
                case 1:
                    nx = this.posX + dist;
                    break;
                case 2:
                    ny = this.posY + dist;
                    break;
                case 3:
                    nx = this.posX - dist;
                    break;
            }
        }

        // Hits 0 and 1 both use the computed point; hit 2 moves only by blockDist and leaves
        // remaining equal to dist, so no slide follows.
        switch (hit) {
            case 0:
            case 1:
                this.posX = (short) nx;
                this.posY = (short) ny;
                break;
            case 2:
                switch (dir) {
                    case 0:
                        this.posY -= blockDist;
                        break;
                    case 1:
                        this.posX += blockDist;
                        break;
                    case 2:
                        this.posY += blockDist;
                        break;
                    case 3:
                        this.posX -= blockDist;
                        break;
                }
                break;
        }

        // Walk slots are 4 + dir, moved up by 4 more when state[5] is at least 10.
        switch (dir) {
            case 0:
                animDir = 4;
                break;
            case 1:
                animDir = 5;
                break;
            case 2:
                animDir = 6;
                break;
            case 3:
                animDir = 7;
                break;
        }

        if (this.state[5] >= 10) {
            animDir += 4;
        }

        // Passing frameStep keeps the stride going on a turn instead of restarting the cycle.
        if (animDir != this.lastDir) {
            setFrameAt(animDir, this.frameStep);
            this.lastDir = animDir;
        }

        // blocked part way: try to slide the rest of the distance in another direction
        if (remaining != dist && allowSlide) {
            // allowSlide is false in the recursive call, so a move slides at most once.
            walkDirection(GameCanvas.chooseTurnDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir), dist - remaining, false);
        }
    }

    /**
     * state[0] selects the mode: 0 free, 1 path, 2 go to target, 3 still, 4 wander or chase, 5
     * clamp to target.
     */
    private void updateMotion() {
        switch (this.state[0]) {
            // Position uses the old velocity before acceleration is added, so velocity 2 with
            // accel 1 moves 2 then 3.
            case 0:
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accelX;
                this.velY += this.accelY;
                return;
            // On finishing, the path and all motion are cleared; pathDone stays true, so it must
            // be reset before the next path or stepPath ends at once.
            case 1:
                if (stepPath()) {
                    this.pathDone = true;
                    this.state[0] = 0;
                    this.pathCount = 0;
                    this.pathIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                    return;
                }
                break;
            // Stops and drops to mode 0 once both axes reach the target.
            case 2:
                if (this.velX >= 0) {
                    this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
                } else {
                    this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
                }

                if (this.velY >= 0) {
                    this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
                } else {
                    this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
                }

                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.state[0] = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                    if (this.seq >= 0 && this.seq <= 3) {
                        if (this.frameSlot >= 6 && this.frameSlot <= 5) {
                            setFrame(2 + (this.frameSlot - 6));
                            return;
                        } else if (this.frameSlot >= 2 && this.frameSlot <= 1) {
                            setFrame(2 + (this.frameSlot - 2));
                            return;
                        }
                    }
                }
                break;
            // Leaves position and velocity untouched.
            case 3:
                return;
            // Chases a player within 50 pixels on both axes whose state[5] is below 10; otherwise
            // wanders around home.
            case 4:
                if (GameCanvas.player != null && GameCanvas.player.state[5] < 10 && GameCanvas.player.posX > this.posX - 50 && GameCanvas.player.posX < this.posX + 50 && GameCanvas.player.posY > this.posY - 50 && GameCanvas.player.posY < this.posY + 50) {
                    // Chasing moves 2 pixels per axis per tick whatever the velocity, so odd gaps
                    // make the sprite step across the player's coordinate.
                    if (this.posX != GameCanvas.player.posX) {
                        this.posX += GameCanvas.player.posX - this.posX > 0 ? 2 : -2;
                    }
                    if (this.posY != GameCanvas.player.posY) {
                        this.posY += GameCanvas.player.posY - this.posY > 0 ? 2 : -2;
                    }
                    // Fires only while state[1] is 1 and the two hitBoxes overlap in world space.
                    if (this.state[1] == 1 && GameCanvas.player.state[5] < 10 && GameCanvas.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameCanvas.player.posX + GameCanvas.player.hitBox[0], GameCanvas.player.posY + GameCanvas.player.hitBox[1], GameCanvas.player.hitBox[2], GameCanvas.player.hitBox[3])) {
                        // Sums the weights at the odd indices of the (group, weight) pairs.
                        int total = 0;
                        for (int k = 0; k < this.encounterCount; k++) {
                            total += this.encounters[(k * 2) + 1];
                        }

                        // weighted random pick among the (id, weight) pairs
                        int choice = GameCanvas.randomBetween(0, total);

                        // With weights 3 and 1, choice 3 stops at pair 0 (3 - 3 = 0), while choice
                        // 4 leaves 1 and stops at pair 1.
                        int chosen = this.encounterCount - 1;
                        for (int j = 0; j < this.encounterCount; j++) {
                            chosen = j;
                            if ((choice -= this.encounters[(j * 2) + 1]) <= 0) {
                                break;
                            }
                        }

                        // Only the first sprite to fire while encounterDue is clear sets the group
                        // and starts its own cooldown; the flag is set in every case.
                        if (!GameCanvas.encounterDue) {
                            GameCanvas.encounterGroup = this.encounters[chosen * 2];
                            this.state[1] = 0;
                            this.state[9] = this.state[8];
                        }
                        GameCanvas.encounterDue = true;
                        return;
                    }
                    break;
                } else {
                    // Wandering moves toward the last picked point until it is reached, then picks
                    // a new one.
                    clampToTarget();
                    if (this.posX == this.targetX && this.posY == this.targetY) {
                        int nx, ny, d1, d2, c;
                        do {
                            // Picks a point within 32 of home, kept only if it lies within 16
                            // pixels (squared 256) of the current spot or of home.
                            nx = this.homeX + GameCanvas.randomBetween(-32, 32);
                            ny = this.homeY + GameCanvas.randomBetween(-32, 32);
                            d1 = GameCanvas.distanceSquared(nx, ny, this.posX, this.posY);
                            d2 = GameCanvas.distanceSquared(nx, ny, this.homeX, this.homeY);
                        } while (d1 >= 256 && d2 >= 256);

                        // Dividing the gap by 4 to 8 sets velocity so the trip takes about that
                        // many ticks, clamped at the end.
                        c = GameCanvas.randomBetween(4, 8);
                        this.targetX = nx;
                        this.targetY = ny;
                        this.velX = (short) GameCanvas.ceilDiv(this.targetX - this.posX, c);
                        this.velY = (short) GameCanvas.ceilDiv(this.targetY - this.posY, c);
                        this.accelX = 0;
                        this.accelY = 0;
                    }
                }
                break;
            // Moves toward the target like mode 2 but keeps its velocity and mode on arrival.
            case 5:
                clampToTarget();
                return;
        }
    }

    /**
     * The child sits 32 pixels above the sprite and runs only while the state[10] counter stays
     * positive, losing one per update.
     */
    private void updateChild() {

        if (this.state[10] > 0 && null != this.child) {
            this.child.setPosition(this.posX, this.posY - 32);
            this.child.update();
            this.state[10]--;
        }
    }

    /**
     * Uses the same camera origin as the parent, so the child draws relative to its own position.
     */
    final void drawChild(Graphics graphics, int x, int y) {
        if (this.state[10] > 0 && null != this.child) {
            this.child.drawSprite(graphics, x, y);
        }
    }

    /**
     * A finished non-looping slot stays on its last frame until applyFrame picks a slot again.
     */
    final void advanceFrame() {

        if (this.seq == -1 || this.finished) {

            return;
        }

        // A timer loaded with 0 still reaches the next step on the next call, since it drops to -1
        // and fails the test.
        this.frameTimer--;
        if (this.frameTimer > 0) {
            return;
        }

        this.frameStep = this.frameStep + 1;
        short start = frameStart[this.seq][this.frameSlot];
        int count   = frameStart[this.seq][this.frameSlot + 1] - start;
        // At the end of the slot a looping animation wraps to step 0; otherwise it marks finished
        // without changing frame.
        if (this.frameStep >= count) {
            if (!this.looping) {
                this.finished = true;
                return;
            }
            this.frameStep = 0;
        }
        this.curFrame   = frameIds[this.seq][start + this.frameStep] & 0xff;
        this.frameTimer = frameDurations[this.seq][start + this.frameStep] & 0xff;
        this.frameOffsetX = frameOffsets[this.seq][start + this.frameStep << 1];
        this.frameOffsetY = frameOffsets[this.seq][(start + this.frameStep << 1) + 1];
    }

    /**
     * Part count: the span in frameIndex divided by four shorts per part; minus binds tighter than
     * the shift.
     */
    private int getFrameCount(int frame) {
        short start = frameIndex[this.seq][frame];
        return frameIndex[this.seq][frame + 1] - start >> 2;
    }

    /**
     * frame here is a region index; the frame offsets from the animation are added to the draw
     * point.
     */
    final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        switch (this.renderMode) {
            case IMAGE_TYPE_SPRITE:
                break;
            case IMAGE_TYPE_IMAGE:
                short[] regionRow = regionTable[this.seq];
                int base = frame << 2;
                int srcX = regionRow[base + 1] & 0xffff;
                int srcY = regionRow[base + 0] & 0xffff;
                int w    = regionRow[base + 2] & 0xffff;
                int h    = regionRow[base + 3] & 0xffff;

                int drawX = x + this.frameOffsetX;
                int drawY = y + this.frameOffsetY;

                // Trims the source rectangle to the image, since drawRegion rejects regions that
                // reach outside the image.
                if (srcX + w > this.imageWidth) {
                    w = this.imageWidth - srcX;
                }
                if (srcY + h > this.imageHeight) {
                    h = this.imageHeight - srcY;
                }
                if (w > 0 && h > 0) {
                    graphics.drawRegion(this.image, srcX, srcY, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                // Resets the clip to the fixed 240 by 320 rectangle after every blit.
                graphics.setClip(0, 0, 240, 320);
                break;
        }
    }

    /**
     * Draws one region with no transform.
     */
    final void drawAt(Graphics graphics, int frame, int x, int y) {
        drawFrame(graphics, frame, x, y, 0);
    }

    /**
     * Writes the part's x and y offsets and the size of its region into out, read as x, y, width,
     * height.
     */
    private void fillRegion(short[] out, int part, int frame) {
        short[] src = frameData[this.seq];
        int base = frameIndex[this.seq][frame] + part * 4;
        short srcIdx = src[base + 0];
        short[] regionRow = regionTable[this.seq];
        out[0] = src[base + 2];
        out[1] = src[base + 1];
        int regBase = srcIdx * 4;
        out[2] = regionRow[regBase + 2];
        out[3] = regionRow[regBase + 3];
    }

    /**
     * Builds the union box of a frame's parts around (x, y); bit 1 of flags mirrors it
     * horizontally and bit 2 vertically.
     */
    private void layoutParts(int frame, int x, int y, int flags) {

        int count = getFrameCount(frame);
        // Clears the box so a frame with no parts reports zero size at 0, 0.
        this.partBox[3] = 0;
        this.partBox[2] = 0;
        this.partBox[1] = 0;
        this.partBox[0] = 0;
        if (count <= 0) {
            return;
        }

        int minX = 0;
        int minY = 0;
        int w = 0;
        int h = 0;

        for (int part = 0; part < count; part++) {
            fillRegion(this.partBox, part, frame);
            // The union starts from a zero box at the origin, so the origin is always inside;
            // parts (-4,-10,8,10) then (2,0,6,4) give (-4,-10,12,14).
            int newMinX = Math.min(minX, this.partBox[0]);
            int newMinY = Math.min(minY, this.partBox[1]);
            int newW    = Math.max(minX + w, this.partBox[0] + this.partBox[2]) - newMinX;
            int newH    = Math.max(minY + h, this.partBox[1] + this.partBox[3]) - newMinY;
            minX = newMinX;
            minY = newMinY;
            w    = newW;
            h    = newH;
        }

        int left;
        // Mirroring places the box's far edge at x, e.g. minX -4 and w 12 give left = x - 8.
        if ((flags & 1) != 0) {
            left = x - (minX + w);
        } else {
            left = x + minX;
        }

        int top;
        if ((flags & 2) != 0) {
            top = y - (minY + h);
        } else {
            top = y + minY;
        }

        this.partBox[0] = (short) left;
        this.partBox[1] = (short) top;
        this.partBox[2] = (short) w;
        this.partBox[3] = (short) h;
    }

    /**
     * Draws every part of a frame at a screen point, applying flipMask, and resets the clip once
     * at the end.
     */
    final void drawParts(Graphics graphics, int x, int y, int frame) {
        short[] ss = frameData[this.seq];
        short start = frameIndex[this.seq][frame];
        short end = frameIndex[this.seq][frame + 1];

        for (int index = start; index < end; index += 4) {
            int part = ss[index] & 0xff;
            int flip = ss[index + 3] & 0xff;
            int drawX;
            // Mirroring negates the offset and toggles the part's own flip bit, so a part already
            // flipped ends up unflipped.
            if ((this.flipMask & 1) != 0) {
                drawX = x - ss[index + 2];
                flip ^= 1;
            } else {
                drawX = x + ss[index + 2];
            }
            int drawY;
            if ((this.flipMask & 2) != 0) {
                drawY = y - ss[index + 1];
                flip ^= 2;
            } else {
                drawY = y + ss[index + 1];
            }
            int transform;
            // Maps flip bits to MIDP transforms: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180, 3 to
            // TRANS_ROT180, anything else to none.
            switch (flip) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (this.renderMode != IMAGE_TYPE_SPRITE) {
                drawFrame(graphics, part, drawX, drawY, transform);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * (x, y) is the camera origin, subtracted from the sprite's position to give screen
     * coordinates.
     */
    final void drawSprite(Graphics graphics, int x, int y) {
        int relX = this.posX - x;
        int relY = this.posY - y;
        Image img = null;

        switch (this.renderMode) {
            case IMAGE_TYPE_IMAGE:
                img = this.image;
                break;
            case IMAGE_TYPE_SPRITE:
                break;
        }

        if (img == null) {
            return;
        }

        // Refreshed each draw so trimming follows the image now set.
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();

        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;

        // Parts come from curFrame, the frame id chosen by the animation.
        short[] ss = frameData[this.seq];
        short start = frameIndex[this.seq][this.curFrame];
        short end = frameIndex[this.seq][this.curFrame + 1];
        short[] regionRow = regionTable[this.seq];

        for (int index = start; index < end; index += 4) {
            int part = ss[index] & 0xff;
            int flip = ss[index + 3] & 0xff;
            switch (this.renderMode) {
                case IMAGE_TYPE_SPRITE:
                    break;
                case IMAGE_TYPE_IMAGE:
                    int base = part << 2;
                    srcY = regionRow[base] & 0xffff;
                    srcX = regionRow[base + 1] & 0xffff;
                    srcW = regionRow[base + 2] & 0xffff;
                    srcH = regionRow[base + 3] & 0xffff;
                    break;
            }
            int drawX;
            if ((this.flipMask & 1) != 0) {
                drawX = relX - ss[index + 2];
                flip ^= 1;
            } else {
                drawX = relX + ss[index + 2];
            }
            int drawY;
            if ((this.flipMask & 2) != 0) {
                drawY = relY - ss[index + 1];
                flip ^= 2;
            } else {
                drawY = relY + ss[index + 1];
            }
            // With bit 4 set, the point moves back by the region's height in x and width in y, the
            // swapped dimensions.
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    drawX -= srcH;
                }
                if ((flip & 2) != 0) {
                    drawY -= srcW;
                }
            }
            int transform;
            switch (flip) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            switch (this.renderMode) {
                case IMAGE_TYPE_IMAGE:
                    // Trimming here only decides whether to draw; drawFrame trims again from the
                    // region table.
                    if (srcX + srcW > this.imageWidth) {
                        srcW = this.imageWidth - srcX;
                    }
                    if (srcY + srcH > this.imageHeight) {
                        srcH = this.imageHeight - srcY;
                    }
                    if (srcW > 0 && srcH > 0) {
                        drawFrame(graphics, part, drawX, drawY, transform);
                    }
                    break;
            }
        }
    }

    /**
     * Checks the skill, then follows the chain in column 12 of skillTable until it is negative;
     * skill 5 absent, linking to 2, which is present, gives true.
     */
    final boolean hasSkill(int skill) {
        if (this.skills.findByKey(skill) == null) {
            while (GameCanvas.skillTable[skill][12] >= 0) {
                skill = GameCanvas.skillTable[skill][12];
                if (this.skills.findByKey(skill) != null) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Each waypoint is relative to the previous one, or to the current position for the first,
     * using walkDirection's direction codes.
     */
    final void addWaypoint(byte dir, short dist) {
        short x, y;

        if (this.pathCount == 0) {
            x = this.posX;
            y = this.posY;
        } else {
            x = this.pathPoints[(this.pathCount - 1) * 2];
            y = this.pathPoints[((this.pathCount - 1) * 2) + 1];
        }

        // A 33rd waypoint is dropped without notice.
        if (this.pathCount < 32) {
            switch (dir) {
                case 0:
                    y -= dist;
                    break;
                case 1:
                    x += dist;
                    break;
                case 2:
                    y += dist;
                    break;
                case 3:
                    x -= dist;
                    break;
            }
            this.pathPoints[this.pathCount * 2]       = x;
            this.pathPoints[(this.pathCount * 2) + 1] = y;
            this.pathCount++;
        }
    }

    /**
     * Returns true when the last waypoint is reached; otherwise steers toward the current one and
     * sets the walking animation.
     */
    private boolean stepPath() {

        // Once set, pathDone keeps returning true until something clears it.
        if (this.pathDone) {

            return true;
        }

        short x = this.pathPoints[this.pathIndex * 2];
        short y = this.pathPoints[(this.pathIndex * 2) + 1];

        this.targetX = x;
        this.targetY = y;

        // Speed is a fixed 6 per axis; an axis already at the target stays put because
        // clampToTarget stops at it.
        if (x >= this.posX) {
            this.velX = 6;
        } else {
            this.velX = -6;
        }
        if (y >= this.posY) {
            this.velY = 6;
        } else {
            this.velY = -6;
        }

        clampToTarget();
        if (this.posX == x && this.posY == y) {
            this.pathIndex++;
            if (this.pathIndex >= this.pathCount) {
                // Arriving at the end turns a walking slot 4 to 7 back into its standing slot 0 to
                // 3.
                if (this.frameSlot >= 4 && this.frameSlot <= 7) {
                    int face = this.frameSlot - 4;
                    setFrame(face);
                    this.lastDir = face;
                }
                return true;
            }
        }

        // Walk slot is the direction plus 4, raised by 4 more when state[5] is at least 10.
        int dir = GameCanvas.directionTo(this.posX, this.posY, x, y);
        dir += 4;

        if (this.frameSlot != dir) {
            if (this.state[5] >= 10) {
                dir += 4;
            }

            // Already walking keeps the stride step; starting from another slot restarts at step
            // 0.
            if (this.frameSlot >= 4 && this.frameSlot <= 7) {
                setFrameAt(dir, this.frameStep);
            } else {
                setFrame(dir);
            }
        }
        return false;
    }

    /**
     * Pairs are stored flat as (group, weight); the array starts at 3 pairs and grows by 2, so the
     * fourth add grows 6 ints to 10.
     */
    final void addEncounter(int group, int weight) {
        if (null == this.encounters) {
            this.encounters = new int[6];
        }
        if (this.encounters.length <= this.encounterCount * 2) {
            int[] grown = new int[this.encounters.length + 4];
            for (int k = 0; k < this.encounters.length; k++) {
                grown[k] = this.encounters[k];
            }
            this.encounters = grown;
        }
        this.encounters[this.encounterCount * 2]       = group;
        this.encounters[(this.encounterCount * 2) + 1] = weight;
        this.encounterCount++;
    }

    /**
     * May be shared with another sprite through copyFrom.
     */
    int[] baseStats;
    ListNode skills;
    /**
     * 14 entries; state[0] is the motion mode and state[1] the encounter enable flag.
     */
    public short[] state;
    /**
     * Slots 0 to 25 hold derived bonuses and 26 to 39 the effect values that drive them.
     */
    int[] statBonus;
    Sprite child = null;
    int[] encounters;
    /**
     * Number of pairs in use, not the array length.
     */
    int encounterCount = 0;

    /**
     * Rebuilds the derived bonuses 0 to 25 from the effect slots 26 to 39, then turns some of them
     * into percentages of base stats.
     */
    final void computeStats() {
        for (int stat = 0; stat < 26; stat++) {
            this.statBonus[stat] = 0;
        }

        // Each positive effect slot sets up to three (stat, amount) pairs from its row; a later
        // effect on the same stat overwrites rather than adds.
        for (int stat = 26; stat < 40; stat++) {
            if (this.statBonus[stat] > 0) {
                for (int idx = 0; idx <= 4; idx += 2) {
                    int statId;
                    if ((statId = GameCanvas.effectTable[stat][idx]) > 0) {
                        this.statBonus[statId] = GameCanvas.effectTable[stat][idx + 1];
                    }
                }
            }
        }

        // Stats 2, 4, 7, 10, 15 and 17 are percentages of a base stat, e.g. 20 on stat 2 with
        // baseStats[3] of 150 gives 30; others keep the flat amount.
        for (int stat = 1; stat < 21; stat++) {
            if (this.statBonus[stat] != 0) {
                int value;
                switch (stat) {
                    case 2:
                        // Integer division truncates toward zero, so small percentages of small
                        // bases become 0.
                        value = (this.baseStats[3] * this.statBonus[stat]) / 100;
                        break;
                    case 4:
                        value = (this.baseStats[5] * this.statBonus[stat]) / 100;
                        break;
                    case 7:
                        value = (this.baseStats[3] * this.statBonus[stat]) / 100;
                        break;
                    case 10:
                        value = (this.baseStats[9] * this.statBonus[stat]) / 100;
                        break;
                    case 15:
                        value = (this.baseStats[7] * this.statBonus[stat]) / 100;
                        break;
                    case 17:
                        value = (this.baseStats[8] * this.statBonus[stat]) / 100;
                        break;
                    default:
                        value = this.statBonus[stat];
                        break;
                }
                this.statBonus[stat] = value;
            }
        }
    }

    /**
     * Counts effect slots 26 to 30 down by one per call, stopping at zero; slots 31 to 39 are not
     * decremented here.
     */
    final void decayStats() {
        for (int stat = 26; stat <= 30; stat++) {
            if (this.statBonus[stat] > 0) {
                this.statBonus[stat]--;
            }
        }
        computeStats();
    }

}
