/**
 * Keeps a fixed pool of 32 reusable nodes, each built into a tree where every node runs a small
 * state machine. The states are 0 start, 1 running, 2 end and 3 done. Callers run initPool once,
 * obtain nodes, set each node's kind and parameters with setKind and setParams, and link children
 * with addChild. They then tick the root each frame until it returns true, and release the root to
 * push the whole subtree back onto the pool. Running and end steps dispatch on kind to static
 * GameCanvas handlers, which receive the node and may change its status. The static resetPending
 * flag is cleared by obtain and by every tick of an unfinished subtree.
 */
public final class BehaviorNode implements UiConstants {
    BehaviorNode[] children;
    int childCount;
    int kind;
    int subtype;
    int status;
    int phase;
    int ticks;
    int steps;
    int originX;
    int originY;
    int originZ;
    int[] values;
    int valueIndex;
    int[] buffer;
    int reserved;
    // Fixed-size pool of reusable nodes; poolTop indexes the next free one.
    private static BehaviorNode[] pool = null;
    /**
     * After initPool this is 31: obtain reads then decrements, and release increments then stores,
     * so at most 32 nodes may be out at once before obtain reads index -1.
     */
    static int poolTop = 0;

    /**
     * No code here sets this true; it is cleared by obtain and by any tick whose subtree is not
     * yet finished.
     */
    static boolean resetPending;
    static int spare;

    /**
     * Must run before obtain; calling it again builds a fresh pool and forgets nodes already
     * handed out.
     */
    static void initPool() {
        pool = new BehaviorNode[32];
        poolTop = pool.length - 1;
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new BehaviorNode();
        }
    }

    /**
     * Returned nodes keep their old kind, status and counters (release clears only children,
     * values count and buffer), so callers reset them with setKind.
     */
    static BehaviorNode obtain() {
        BehaviorNode node = pool[poolTop];
        --poolTop;
        resetPending = false;
        return node;
    }

    // Returns this node and its whole subtree to the pool.
    final void release() {
        // Children go back first, depth-first, and their slots are nulled so a pooled node holds
        // no links to other pooled nodes.
        for (int i = 0; i < this.childCount; ++i) {
            this.children[i].release();
            this.children[i] = null;
        }
        this.clear();
        ++poolTop;
        pool[poolTop] = this;
    }

    private void clear() {
        this.childCount = 0;
        this.valueIndex = 0;
        this.buffer = null;
    }

    /**
     * Follows only the first child at each level: a root whose first child A has a childless first
     * child B returns B, and a childless node returns itself.
     */
    final BehaviorNode leftmostLeaf() {
        BehaviorNode node = this;
        if (this.childCount <= 0) {
            return node;
        }
        node = this.children[0];
        while (node.childCount > 0) {
            node = node.children[0];
        }
        return node;
    }

    final void setParams(int x, int y, int z, int firstValue, int valueCount) {
        this.originX = x;
        this.originY = y;
        this.originZ = z;
        // valueIndex becomes valueCount, so the next addValue writes at that slot; values holds 6
        // entries.
        this.values[0] = firstValue;
        this.valueIndex = valueCount;
    }

    final boolean allChildrenDone() {
        // A node with no children counts as done.
        boolean done = true;
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i].status != 3) {
                done = false;
                break;
            }
        }
        return done;
    }

    // Advances this node and all children; true once the whole subtree has reached status 3.
    final boolean tick() {
        // finished is true only if this node was already in status 3 on entry, so a node that
        // reaches 3 during this call reports it on the next tick. Every child is ticked whatever
        // this node's state, since &= does not short-circuit; parent 3 with children at 3 and 1
        // returns false.
        boolean finished = false;
        switch (this.status) {
            case 0: {
                this.tickStart();
                break;
            }
            case 1: {
                this.tickRunning();
                break;
            }
            case 2: {
                this.tickEnd();
                break;
            }
            case 3: {
                finished = true;
                break;
            }
        }
        boolean allFinished = finished;
        for (int i = 0; i < this.childCount; ++i) {
            allFinished &= this.children[i].tick();
        }
        if (!allFinished) {
            resetPending = false;
        }
        return allFinished;
    }

    private void tickStart() {
        // Only subtype 0 leaves the start state here; other subtypes stay at 0 unless changed
        // elsewhere.
        switch (this.subtype) {
            case 0: {
                this.status = 1;
                break;
            }
        }
    }

    private void tickRunning() {
        // Status moves to 2 before dispatch, so each begin handler runs once per entry to the
        // running state unless it changes status itself.
        this.status = 2;
        switch (this.kind) {
            case 0: {
                GameCanvas.queueRetreat(this);
                break;
            }
            case 1: {
                GameCanvas.beginAttack(this);
                break;
            }
            case 2: {
                GameCanvas.beginSkill(this);
                break;
            }
            case 3: {
                GameCanvas.beginPose(this);
                break;
            }
            case 4: {
                GameCanvas.beginGuardOrItem(this);
                break;
            }
            case 5: {
                GameCanvas.beginAction(this);
                break;
            }
            case 6: {
                GameCanvas.beginEffect(this);
                break;
            }
            case 7: {
                GameCanvas.beginHurt(this);
                break;
            }
            case 8: {
                GameCanvas.applyChange(this);
                break;
            }
            case 9: {
                GameCanvas.applyEffect(this);
                break;
            }
            case 10: {
                GameCanvas.beginRoundEnd(this);
                break;
            }
            case 11: {
                GameCanvas.beginRound(this);
                break;
            }
            case 12: {
                GameCanvas.beginPause();
                break;
            }
            case 13: {
                GameCanvas.beginFlash();
                break;
            }
        }
    }

    private void tickEnd() {
        // Kinds 0 and 8 finish at once and kind 1 waits for all children to be done; other kinds
        // leave status 3 to their GameCanvas handler.
        switch (this.kind) {
            case 0: {
                this.status = 3;
                break;
            }
            case 1: {
                if (this.allChildrenDone()) {
                    this.status = 3;
                }
                break;
            }
            case 2: {
                GameCanvas.endSkill(this);
                break;
            }
            case 3: {
                GameCanvas.endPose(this);
                break;
            }
            case 4: {
                GameCanvas.endPoses(this);
                break;
            }
            case 5: {
                GameCanvas.endAction(this);
                break;
            }
            case 6: {
                GameCanvas.endEffect(this);
                break;
            }
            case 7: {
                GameCanvas.endHurt(this);
                break;
            }
            case 8: {
                this.status = 3;
                break;
            }
            case 9: {
                GameCanvas.endFall(this);
                break;
            }
            case 10: {
                GameCanvas.endPoses(this);
                break;
            }
            case 11: {
                GameCanvas.runTurns(this);
                break;
            }
            case 12: {
                GameCanvas.tickPause(this);
                break;
            }
            case 13: {
                GameCanvas.tickFlash(this);
                break;
            }
        }
        // Counts end-state ticks; setKind and restart zero it.
        ++this.steps;
    }

    /**
     * Resets the state machine only; children and values are left as they are.
     */
    final void setKind(int kind, int subtype) {
        this.kind = kind;
        this.subtype = subtype;
        this.status = 0;
        this.phase = 0;
        this.steps = 0;
        this.ticks = 0;
    }

    final void addChild(BehaviorNode child) {
        // children holds 8 slots, so a ninth child overflows the array.
        this.children[this.childCount] = child;
        ++this.childCount;
    }

    final void addValue(int value) {
        this.values[this.valueIndex] = value;
        ++this.valueIndex;
    }

    final void allocBuffer() {
        this.buffer = new int[40];
    }

    /**
     * Sends the node back to running so its next tick calls the begin handler again.
     */
    final void restart() {
        this.status = 1;
        this.steps = 0;
    }

    /**
     * Private, so nodes come only from initPool and are reused through obtain and release.
     */
    private BehaviorNode() {
        this.children = new BehaviorNode[8];
        this.values = new int[6];
        this.phase = 0;
        this.childCount = 0;
    }
}
