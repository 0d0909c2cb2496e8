/*
 * Builds and runs a tree of pooled UI panels, where each Widget has a numeric type that picks a
 * builder in setType and the update and draw routines in GameCanvas. Builders take child widgets
 * from a fixed pool of 32 with obtain, configure them and attach them with addChild, and release
 * returns a whole subtree to the pool. Input flows down the focus chain: update follows focusIndex
 * from child to child until it reaches a widget whose focusIndex is negative, which runs its
 * type's handler. activate and deselect move that chain. Painting walks the tree, drawing each
 * active widget's border and content before its active children, while pending actions, confirm
 * and cancel flags and a scroll offset are static and shared by every widget.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget implements UiConstants {

    /**
     * Current node of the list this widget shows; list builders start it at the first node after
     * the list head, and the book and skill screens read its key.
     */
    ListNode selectedNode;
    /**
     * Set equal to selectedNode by every list builder; reset clears both.
     */
    ListNode firstNode;
    /**
     * Owning widget, set by addChild; null for a root, which makes deselect close the screen
     * instead of returning focus.
     */
    Widget parent;

    /**
     * Fixed capacity of 8 from the constructor and addChild does not grow it, so every builder
     * must stay within eight children; the title menu, with seven, is the largest here.
     */
    Widget[] children;
    int childCount;

    /**
     * Selects the builder in setType and the handlers in update and paint; a value with no case
     * does nothing in each switch.
     */
    int type;
    /**
     * An inactive widget skips its own border and content in paint, and a parent paints only its
     * active children.
     */
    boolean active;
    /**
     * Index into GameCanvas.cursors; setType zeroes that cursor after building, and runAction
     * cases 1 and 4 write it only when it is non-negative.
     */
    int slot;
    /**
     * Tested only by deselect on a root widget; setType clears it.
     */
    boolean needsRelease;
    int dataIndex;
    /**
     * Zeroed by setType and by activate.
     */
    int reply;
    /**
     * Index of the child that receives update, or -1 when this widget handles input itself;
     * activate on a child sets its parent's value to the child's indexInParent.
     */
    int focusIndex;
    /**
     * The static action state is shared by the whole tree: runAction fills the flags, and update
     * clears actionPending, confirmPressed and cancelPressed after the focused widget's handler
     * has run.
     */
    static boolean actionPending = false;
    static int actionType = -1;
    static int actionValue = -1;
    static boolean confirmPressed = false;
    static boolean cancelPressed = false;
    /**
     * Accumulates actionValue on each runAction of type 0.
     */
    static int scrollOffset = 0;
    /**
     * Per-type integer arguments read by the GameCanvas handlers; ensureParams creates the array
     * lazily, reset drops it, and paramCount counts the slots filled by addParam.
     */
    int[] params;
    int paramCount;
    /**
     * Set to 20 by activate and by setType for type 8.
     */
    int countdown;
    /**
     * Position in the parent's children array, assigned by addChild and used by activate.
     */
    int indexInParent;
    /**
     * Holds x, y, width and height; paintBorder draws nothing while it is null or has zero width
     * or height, which is the case for widgets set up with setType alone.
     */
    int[] clipRect;
    /**
     * Sprite region indices for corner, top edge and side edge, then a background color; a
     * negative entry skips that piece.
     */
    int[] borderTiles;
    /**
     * Number of selectable entries; setType zeroes it, so builders and callers set it after the
     * type.
     */
    int entryCount;
    /**
     * Builders set it after setType, and setType leaves it unchanged.
     */
    int visibleRows;
    int hoverIndex;
    /**
     * Zeroed by setType and again by buildList.
     */
    int phase;
    /**
     * Three key codes set together with wraps by setListKeys; the list builders pass K_DOWN, K_UP
     * and K_OK in that order, and only the equip commands list wraps.
     */
    int[] listKeys;
    boolean wraps;
    /**
     * Cleared at each level that update passes through.
     */
    static boolean dirty;
    // Fixed-size pool of reusable widgets; poolTop indexes the next free one
    private static Widget[] pool;
    /**
     * After initPool it is 31; obtain returns pool[poolTop] and then decrements, while release
     * increments and then stores, so the pool behaves as a stack.
     */
    static int poolTop;

    /**
     * Allocates the fixed arrays once; pooled widgets keep them across reuse, and reset leaves
     * them in place.
     */
    private Widget() {
        selectedNode = null; firstNode = null;
        childCount = 0; children = new Widget[8]; borderTiles = new int[4];
        type = 0; reply = 0; needsRelease = false; indexInParent = 0;
    }

    /**
     * Must run before the first obtain; it fills all 32 slots and marks every one free.
     */
    static void initPool() {
        pool = new Widget[32];
        poolTop = 31;
        for (int i = 0; i < 32; i++) pool[i] = new Widget();
    }

    /**
     * Pops the top free widget: the first call after initPool returns pool[31] and leaves poolTop
     * at 30. The widget may carry state from its last use, so callers configure it or call setType
     * before using it.
     */
    static Widget obtain() { return pool[poolTop--]; }

    /**
     * Releases depth first, so children return to the pool before their parent, and each child
     * reference is nulled so the array holds no stale entries; reset then sets childCount to 0.
     */
    final void release() {
        for (int i = 0; i < childCount; i++) { children[i].release(); children[i] = null; }
        reset(); poolTop++; pool[poolTop] = this;
    }

    /**
     * Reuses an existing array; after reset the array is null, so each builder calls this before
     * addParam or before writing params.
     */
    private void ensureParams() {
        if (params == null) params = new int[8];
    }

    /**
     * Grows by 8 when full: with 8 values stored, the ninth value copies everything into a 16-slot
     * array. params must already exist.
     */
    private void addParam(int value) {
        if (paramCount >= params.length) {
            int[] newArr = new int[params.length + 8];
            System.arraycopy(params, 0, newArr, 0, params.length);
            params = newArr;
        }
        params[paramCount] = value;
        paramCount++;
    }

    /**
     * The order matches the reads in paintBorder: corner, top edge, side edge, then a background
     * color for Graphics.setColor.
     */
    private void setBorderTiles(int corner, int topEdge, int sideEdge, int bgColor) {
        borderTiles[0] = corner; borderTiles[1] = topEdge;
        borderTiles[2] = sideEdge; borderTiles[3] = bgColor;
    }

    /**
     * Shared by every widget for border tiles, and moved by buildShop; it must be set before any
     * bordered widget paints.
     */
    static void setTileSet(Sprite sprite) {
        sprites = sprite;
    }

    static Sprite sprites;

    /**
     * dirty is cleared at every level the call passes through before it hands off to a child.
     */
    final void update() {
        dirty = false;
        // A negative index means this widget handles input itself; otherwise the selected child does
        if (focusIndex < 0) {
            switch (type) {
                case 17: GameCanvas.updateSaveSlots(this); break;
                case 16: GameCanvas.updateSaveSlots(this); break;
                case 22: GameCanvas.updateItemBox(this); break;
                case 23: GameCanvas.updateSkillBox(this); break;
                case 24: GameCanvas.updateEquipmentBox(this); break;
                case 25: GameCanvas.updateEquipPreview(this); break;
                case 26: GameCanvas.updatePartyRows(this); break;
                case 27: GameCanvas.updateEquipScreen(this); break;
                case 28: GameCanvas.updateItemScreen(this); break;
                case 29: GameCanvas.updateSkillScreen(this); break;
                case 30: GameCanvas.updateBagScreen(this); break;
                case 31: GameCanvas.updateSystemMenu(this); break;
                case 32: GameCanvas.updateTrainScreen(this); break;
                case 33: GameCanvas.updateBookScreen(this); break;
                case 34: GameCanvas.updateMonsterRecord(this); break;
                case 37: GameCanvas.updateBuyList(this); break;
                case 38: GameCanvas.updateSellList(this); break;
                case 39: GameCanvas.updateFieldMenu(this); break;
                case 9: case 10: case 11: case 12: case 13: case 14: GameCanvas.updateBattlePanel(this); break;
                case 8: GameCanvas.updateMessage(this); break;
                case 6: GameCanvas.updateAbout(this); break;
                case 7: GameCanvas.updateMoreGames(); break;
                case 21: GameCanvas.updateEquipCommands(this); break;
                case 5: GameCanvas.updateHelp(this); break;
                case 4: GameCanvas.updateSettings(this); break;
                case 3: GameCanvas.updateQuantityBox(this); break;
                case 2: GameCanvas.updateYesNoBox(this); break;
                case 40: GameCanvas.updateField(this); break;
                case 41: GameCanvas.updatePlaceChoice(this); break;
                case 42: GameCanvas.updateTitleMenu(this); break;
                case 43: GameCanvas.updateShop(this); break;
                // The text box handler works on the shared text page; once GameCanvas reports it
                // closed, focus goes back to the parent, or the screen closes for a root.
                case 44: GameCanvas.updateTextBox(GameCanvas.textPage);
                    if (GameCanvas.textClosed != 0) deselect(); break;
                case 1: GameCanvas.updateList(this); break;
                case 45: GameCanvas.updateExitBox(this); break;
                default: break;
            }
            // Input flags are consumed by the one widget that handled them, so no widget sees the
            // same press again on a later update.
            if (actionPending) { actionPending = false; confirmPressed = false; cancelPressed = false; }
        } else {
            // Recursion ends at the first widget in the chain whose focusIndex is negative.
            children[focusIndex].update();
        }
    }

    /**
     * With a parent, gives input back to it; a root closes the screen only when needsRelease is
     * set, and otherwise nothing happens.
     */
    final void deselect() {
        if (null != parent) { parent.focusIndex = -1; }
        else if (needsRelease) { GameCanvas.closeScreen(); }
    }

    /**
     * deselect runs first, so focus returns before the widget stops painting.
     */
    final void deactivate() { deselect(); active = false; }

    /**
     * Takes focus from the parent and handles input itself, with hoverIndex, reply and countdown
     * starting fresh; a root has no parent, so only its own state changes.
     */
    final void activate() {
        if (null != parent) { parent.focusIndex = indexInParent; }
        focusIndex = -1; active = true; hoverIndex = -1;
        reply = 0; countdown = 20;
    }

    final void paint(Graphics g) {
        if (active) {
            // paintBorder sets the clip to this widget's rectangle, so the content draw below
            // stays inside it whenever a rectangle exists.
            paintBorder(g);
            switch (type) {
                case 5: GameCanvas.drawHelp(g, this); break;
                case 2: GameCanvas.drawYesNoBox(g, this); break;
                case 8: GameCanvas.drawMessage(g); break;
                case 9: GameCanvas.drawOutcome(g, this); break;
                case 13: GameCanvas.drawItemFound(g, this); break;
                case 12: GameCanvas.drawFoesBeaten(g, this); break;
                case 25: GameCanvas.drawEquipPreview(g, this); break;
                case 3: GameCanvas.drawQuantityBox(g, this); break;
                case 26: GameCanvas.drawPartyRows(g, this); break;
                case 6: GameCanvas.drawAbout(g, this); break;
                case 23: GameCanvas.drawSkillBox(g, this); break;
                case 22: GameCanvas.drawItemBox(g, this); break;
                case 31: GameCanvas.drawSystemMenu(g, this); break;
                case 24: GameCanvas.drawEquipmentBox(g, this); break;
                case 21: GameCanvas.drawEquipCommands(g, this); break;
                case 4: GameCanvas.drawSettings(g, this); break;
                case 41: GameCanvas.drawPlaceChoice(g, this); break;
                case 39: GameCanvas.drawFieldMenu(g, this); break;
                case 33: GameCanvas.drawBookScreen(g, this); break;
                case 34: GameCanvas.drawMonsterRecord(g, this); break;
                case 17: GameCanvas.drawSaveSlots(g, this); break;
                case 16: GameCanvas.drawSaveSlots(g, this); break;
                case 18: GameCanvas.drawMemberRow(g, this); break;
                case 19: GameCanvas.drawMemberStats(g, this); break;
                case 36: GameCanvas.drawInfoBar(g, this); break;
                case 20: GameCanvas.drawWornItem(g, this); break;
                case 32: GameCanvas.drawTrainScreen(g, this); break;
                case 37: GameCanvas.drawBuyList(g, this); break;
                case 10: GameCanvas.drawLevelUps(g, this); break;
                case 11: GameCanvas.drawRewards(g, this); break;
                case 14: GameCanvas.drawPartyStatus(g, this); break;
                case 38: GameCanvas.drawSellList(g, this); break;
                case 15: GameCanvas.drawSaveCard(g, this); break;
                case 42: GameCanvas.drawTitleMenu(g, this); break;
                case 7: GameCanvas.drawMoreGames(g); break;
                case 35: GameCanvas.drawDescription(g, this); break;
                case 44: GameCanvas.drawTextBox(g, GameCanvas.textPage); break;
                case 43: GameCanvas.drawShop(g, this); break;
                case 45: GameCanvas.drawExitBox(g); break;
                default: break;
            }
        }
        // Children are painted after the parent so they overlap it; this loop runs even when the
        // parent itself is inactive.
        for (int i = 0; i < childCount; i++) {
            if (children[i].active) children[i].paint(g);
        }
    }

    final void addChild(Widget child) {
        // The order of addChild calls fixes indexInParent, which activate and the builders use to
        // reach a child by position.
        child.parent = this; children[childCount] = child;
        children[childCount].indexInParent = childCount; childCount++;
    }

    /**
     * Unlike release, keeps this widget and its own fields; only the subtree below goes back to
     * the pool.
     */
    final void removeAllChildren() {
        for (int i = 0; i < childCount; i++) { children[i].release(); children[i] = null; }
        childCount = 0;
    }

    /**
     * Clears links and lazily created arrays but not type, slot, active, counters or borderTiles;
     * setType and the builders set those on reuse.
     */
    final void reset() {
        paramCount = 0; childCount = 0;
        listKeys = null; parent = null;
        selectedNode = null; firstNode = null;
        clipRect = null; params = null;
    }

    /**
     * The array is created once and overwritten on later calls.
     */
    private void setListKeys(int first, int second, int third, boolean flag) {
        if (listKeys == null) listKeys = new int[3];
        listKeys[0] = first; listKeys[1] = second; listKeys[2] = third; wraps = flag;
    }

    private void setClipRect(int x, int y, int w, int h) {
        if (clipRect == null) clipRect = new int[4];
        clipRect[0] = x; clipRect[1] = y; clipRect[2] = w; clipRect[3] = h;
    }

    // Draws the background and the tiled frame (edges, then corners) inside the clip rectangle
    private void paintBorder(Graphics g) {
        // Piece sizes stay 0 when a tile is skipped, so the inner area then spans the whole
        // rectangle on that axis.
        if (clipRect != null && clipRect[2] > 0 && clipRect[3] > 0) {
            int corner = borderTiles[0]; int topEdge = borderTiles[1];
            int sideEdge = borderTiles[2]; int bg = borderTiles[3];
            int frameW = 0; int frameH = 0; int topH = 0; int sideW = 0;
            if (corner >= 0) { frameW = sprites.getRegionWidth(corner); frameH = sprites.getRegionHeight(corner); }
            if (topEdge >= 0) { topH = sprites.getRegionHeight(topEdge); }
            if (sideEdge >= 0) { sideW = sprites.getRegionWidth(sideEdge); }
            // The inner area trims one side width from each side and one top height from top and
            // bottom: a clip of (43, 92, 154, 161) with 8-pixel edges gives (51, 100, 138, 145).
            int innerX = clipRect[0] + sideW; int innerY = clipRect[1] + topH;
            int innerW = clipRect[2] - (sideW << 1); int innerH = clipRect[3] - (topH << 1);
            // The clip is left set on return, so the type's draw call in paint stays inside this
            // rectangle.
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            if (bg >= 0) { g.setColor(bg); g.fillRect(innerX, innerY, innerW, innerH); }
            int borderPos = 0;
            if (topEdge >= 0) {
                int drawX = clipRect[0] + frameW; int topY = clipRect[1];
                int topTileW = sprites.getRegionWidth(topEdge);
                // Tiles run from just past the left corner while a whole tile still fits before
                // the right edge; the bottom row uses the same tile at innerY + innerH, topH above
                // the bottom, with a different last argument.
                while (drawX < clipRect[0] + clipRect[2] - topTileW) {
                    sprites.drawFrame(g, topEdge, drawX, topY, 0);
                    sprites.drawFrame(g, topEdge, drawX, innerY + innerH, 1);
                    drawX += topTileW;
                }
                // A final tile is placed flush with the right edge, overlapping the previous one
                // when the width is not a multiple of the tile width, so the row always ends
                // exactly at the border.
                sprites.drawFrame(g, topEdge, clipRect[2] + clipRect[0] - topTileW, topY, 0);
                sprites.drawFrame(g, topEdge, clipRect[2] + clipRect[0] - topTileW, innerY + innerH, 1);
            }
            // The side columns follow the same scheme vertically, with the right column at innerX
            // + innerW, sideW in from the right edge.
            if (sideEdge >= 0) {
                int drawX2 = clipRect[0]; int sideY = clipRect[1] + frameH;
                int sideTileH = sprites.getRegionHeight(sideEdge);
                while (sideY < clipRect[1] + clipRect[3] - sideTileH) {
                    sprites.drawFrame(g, sideEdge, drawX2, sideY, 0);
                    sprites.drawFrame(g, sideEdge, innerX + innerW, sideY, 2);
                    sideY += sideTileH;
                }
                sprites.drawFrame(g, sideEdge, drawX2, clipRect[1] + clipRect[3] - sideTileH, 0);
                sprites.drawFrame(g, sideEdge, innerX + innerW, clipRect[1] + clipRect[3] - sideTileH, 2);
            }
            // Corners come last so they cover the ends of the edge rows; each corner position
            // passes its own last argument.
            if (corner >= 0) {
                sprites.drawFrame(g, corner, clipRect[0], clipRect[1], 0);
                sprites.drawFrame(g, corner, clipRect[0] + clipRect[2] - frameW, clipRect[1], 2);
                sprites.drawFrame(g, corner, clipRect[0], clipRect[1] + clipRect[3] - frameH, 1);
                sprites.drawFrame(g, corner, clipRect[0] + clipRect[2] - frameW, clipRect[1] + clipRect[3] - frameH, 3);
            }
        }
    }

    /**
     * Applies the pending static action: case 1 sets this widget's cursor to actionValue, case 4
     * zeroes it, and case 5 switches GameCanvas.inputMode. Other types do nothing.
     */
    final void runAction() {
        switch (actionType) {
            case 0: scrollOffset += actionValue; break;
            case 1: if (slot >= 0) { GameCanvas.cursors[slot] = actionValue; } break;
            case 2: confirmPressed = true; break;
            case 3: cancelPressed = true; break;
            case 4: if (slot >= 0) { GameCanvas.cursors[slot] = 0; } break;
            case 5: GameCanvas.inputMode = actionValue; break;
            default: break;
        }
    }

    /**
     * Resets per-type state before building so a pooled widget does not keep its old focus or
     * hover. Fields not assigned here, such as slot, borderTiles and active, keep their earlier
     * values unless the builder sets them.
     */
    final void setType(int value) {
        type = value; entryCount = 0; reply = 0;
        focusIndex = -1; hoverIndex = -1; needsRelease = false; phase = 0;
        switch (type) {
            case 33: buildBookScreen(); break;
            case 2: buildYesNoBox(); break;
            // Types 16 and 17 share one builder; type 17 draws no frame and only fills the
            // background.
            case 17: buildSaveSlots(); setBorderTiles(-1, -1, -1, 12036242); break;
            case 16: buildSaveSlots(); setBorderTiles(0, 1, 2, 12036242); break;
            case 36: buildInfoBar(); break;
            case 41: buildPlaceChoice(); break;
            case 3: buildQuantityBox(); break;
            case 34: buildMonsterRecord(); break;
            case 24: buildEquipmentBox(); break;
            case 27: buildEquipScreen(); break;
            case 6: slot = 30; break;
            case 35: buildDescription(); break;
            case 5: slot = 29; break;
            case 37: buildBuyList(); break;
            case 38: buildSellList(); break;
            case 4: slot = 28; entryCount = 2; break;
            case 1: buildList(); break;
            case 20: buildWornItem(); break;
            case 12: setBorderTiles(3, 4, 5, 16705994); break;
            case 44: GameCanvas.startTextBox(dataIndex, 0, 5, -1, 0); break;
            case 43: buildShop(); break;
            case 15: setBorderTiles(-1, -1, -1, -1); break;
            case 13: setBorderTiles(3, 4, 5, 16705994); break;
            case 8: countdown = 20; setBorderTiles(3, 4, 5, 16705994); break;
            case 11: setBorderTiles(3, 4, 5, 16705994); break;
            case 42: buildTitleMenu(); break;
            case 18: buildMemberRow(); break;
            case 9: setBorderTiles(3, 4, 5, 16705994); break;
            case 39: buildFieldMenu(); break;
            case 23: buildSkillBox(); break;
            case 10: setBorderTiles(3, 4, 5, 16705994); break;
            case 31: buildSystemMenu(); break;
            case 22: buildItemBox(); break;
            case 25: buildEquipPreview(); break;
            case 26: buildPartyRows(); break;
            case 45: buildExitBox(); break;
            case 32: buildTrainScreen(); break;
            case 19: buildMemberStats(); break;
            case 21: buildEquipCommands(); break;
            case 30: buildBagScreen(); break;
            case 29: buildSkillScreen(); break;
            case 28: buildItemScreen(); break;
            default: break;
        }
        // Runs after the builder, so the cursor zeroed is the one for the slot the builder or the
        // switch case just chose.
        GameCanvas.cursors[slot] = 0;
    }

    /**
     * List widgets draw no frame or fill of their own.
     */
    private void buildList() { phase = 0; setBorderTiles(-1, -1, -1, -1); }

    private void buildYesNoBox() {
        slot = 20; setBorderTiles(3, 4, 5, 12036242);
    }

    private void buildQuantityBox() {
        setBorderTiles(3, 4, 5, 12036242); setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false); slot = 25;
    }

    /**
     * Entry count is one less than the size of list 10, and the list keys do not wrap.
     */
    private void buildMonsterRecord() {
        slot = 12;
        entryCount = GameCanvas.lists[10].size() - 1;
        setBorderTiles(0, 1, 2, 12036242); setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    /**
     * The rectangle is stored before setType because several builders read clipRect to place
     * children or sprites; active is also set first, so a builder can still override it.
     */
    final void configure(int type, int x, int y, int w, int h, final boolean active) {
        setClipRect(x, y, w, h); this.active = active; setType(type);
    }

    private void buildTitleMenu() {
        // entryCount of 7 matches the seven children added below in this order: load, settings,
        // help, about, more games, yes/no and exit.
        slot = 0; entryCount = 7; visibleRows = 1;
        final Widget loadWidget = Widget.obtain();
        loadWidget.configure(16, 32, 81, 176, 183, false);
        addChild(loadWidget);
        final Widget settingsWidget = Widget.obtain();
        settingsWidget.configure(4, 43, 92, 154, 161, false);
        settingsWidget.setBorderTiles(0, 1, 2, 12036242);
        addChild(settingsWidget);
        final Widget helpWidget = Widget.obtain();
        helpWidget.configure(5, 43, 92, 154, 161, false);
        helpWidget.setBorderTiles(0, 1, 2, 12036242);
        addChild(helpWidget);
        final Widget aboutWidget = Widget.obtain();
        aboutWidget.configure(6, 43, 92, 154, 161, false);
        aboutWidget.setBorderTiles(0, 1, 2, 12036242);
        addChild(aboutWidget);
        final Widget moreWidget = Widget.obtain();
        // Set up with setType only, so it has no clip rectangle and paintBorder draws nothing for
        // it.
        moreWidget.setType(7); moreWidget.active = false;
        addChild(moreWidget);
        final Widget yesNoWidget = Widget.obtain();
        yesNoWidget.configure(2, 40, 130, 160, 60, false);
        addChild(yesNoWidget);
        final Widget exitWidget = Widget.obtain();
        exitWidget.configure(45, 0, 0, 240, 320, false);
        addChild(exitWidget);
    }

    private void buildInfoBar() {
        // Only the top edge tile is given, so the frame is one row at the top and the same row at
        // the bottom over a filled background.
        setBorderTiles(-1, 11, -1, 16705994); ensureParams();
    }

    private void buildFieldMenu() {
        slot = 1; entryCount = 6;
        setBorderTiles(0, 1, 2, 12036242); ensureParams();
        final Widget rowsWidget = Widget.obtain();
        rowsWidget.configure(26, 43, 92, 154, 161, true);
        addChild(rowsWidget);
        GameCanvas.gatherParty();
        // Needs clipRect, which configure stores before calling setType; the hero sprite goes 28
        // pixels right of the menu's left edge, at y 80.
        GameCanvas.menuHero.setPosition(clipRect[0] + 28, 80);
    }

    private void buildBagScreen() {
        // Child order is list, description, preview, message.
        setBorderTiles(-1, -1, -1, -1); slot = 9; entryCount = 3;
        final Widget listWidget = Widget.obtain();
        listWidget.configure(24, 43, 92, 154, 121, true); listWidget.visibleRows = 4;
        addChild(listWidget);
        final Widget descriptionWidget = Widget.obtain();
        descriptionWidget.configure(35, 43, 213, 154, 40, false);
        addChild(descriptionWidget);
        // The type 24 child builds its own inner list during configure, which is why children[0]
        // can be reached here; the inner list's count is the size of list 4 minus one.
        listWidget.children[0].entryCount = GameCanvas.lists[4].size() - 1;
        final Widget previewWidget = Widget.obtain();
        previewWidget.configure(25, 43, 92, 154, 161, false);
        addChild(previewWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    private void buildSaveSlots() {
        slot = 14;
        for (int i = 0; i < 3; i++) {
            final Widget cardWidget = Widget.obtain();
            // Three cards are stacked 53 pixels apart at y 92, 145 and 198, followed by the yes/no
            // box at index 3 and the message box at index 4.
            cardWidget.configure(15, 43, 92 + 53 * i, 154, 53, true);
            addChild(cardWidget);
        }
        final Widget yesNoWidget = Widget.obtain();
        yesNoWidget.configure(2, 40, 130, 160, 60, false);
        addChild(yesNoWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    private void buildMemberRow() {
        setBorderTiles(-1, -1, -1, -1); ensureParams();
    }

    private void buildShop() {
        setBorderTiles(0, 1, 2, 12036242); slot = 18; entryCount = 2;
        // Moves the shared tile sprite, which every bordered widget also draws from.
        sprites.setPosition(clipRect[0] + 60, clipRect[1] + 24);
        final Widget buyWidget = Widget.obtain();
        // The buy and sell lists share one rectangle, and only buy starts active; entryCount is
        // set after configure because setType zeroes it.
        buyWidget.configure(37, 43, 119, 155, 80, true); buyWidget.entryCount = 3;
        addChild(buyWidget);
        final Widget sellWidget = Widget.obtain();
        sellWidget.configure(38, 43, 119, 155, 80, false); sellWidget.entryCount = 3;
        addChild(sellWidget);
        final Widget descriptionWidget = Widget.obtain();
        descriptionWidget.configure(35, 43, 199, 155, 40, false);
        addChild(descriptionWidget);
        final Widget quantityWidget = Widget.obtain();
        quantityWidget.configure(3, 70, 120, 100, 80, false);
        addChild(quantityWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    private void buildBuyList() {
        // params[0] starts at -1, as does the inner list's params[0].
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        // Built with setType alone, so the list has no clip rectangle and draws no frame of its
        // own; its slot is assigned afterwards.
        listWidget.setType(1);
        addChild(listWidget); listWidget.ensureParams(); listWidget.addParam(-1);
        // entryCount is the size of list 7 minus one, and both node links start at the node after
        // the list head.
        listWidget.slot = 17; listWidget.entryCount = GameCanvas.lists[7].size() - 1;
        listWidget.visibleRows = 3;
        listWidget.selectedNode = GameCanvas.lists[7].next;
        listWidget.firstNode = listWidget.selectedNode;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    private void buildSellList() {
        // Same layout as the buy list, but it reads list 8 instead of list 7.
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1);
        addChild(listWidget); listWidget.ensureParams(); listWidget.addParam(-1);
        listWidget.slot = 17; listWidget.entryCount = GameCanvas.lists[8].size() - 1;
        listWidget.visibleRows = 3;
        listWidget.selectedNode = GameCanvas.lists[8].next;
        listWidget.firstNode = listWidget.selectedNode;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    private void buildSkillScreen() {
        // entryCount is the party size; the cursor is zeroed here and again by setType after
        // building.
        setBorderTiles(-1, -1, -1, -1); slot = 24; entryCount = GameCanvas.partySize;
        GameCanvas.cursors[slot] = 0;
        final Widget listWidget = Widget.obtain();
        // buildSkillBox has already put -1 in params[0], so these calls make the list widget's
        // params [-1, -1, partySize].
        listWidget.configure(23, 43, 92, 154, 121, true); listWidget.visibleRows = 4; listWidget.addParam(-1);
        listWidget.addParam(entryCount);
        addChild(listWidget);
        final Widget descriptionWidget = Widget.obtain();
        descriptionWidget.configure(35, 43, 213, 154, 40, false);
        // Reads the first skill node that buildSkillBox took from the lead party member, or uses
        // -1 when that member has no skills.
        if (listWidget.children[0].selectedNode != null)
            descriptionWidget.params[1] = listWidget.children[0].selectedNode.key;
        else descriptionWidget.params[1] = -1;
        addChild(descriptionWidget);
        GameCanvas.memberLineY = 77;
    }

    private void buildSkillBox() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        // Shows the skills of the first party member; slot is copied from this widget so the list
        // and its box share one cursor.
        listWidget.selectedNode = GameCanvas.characters[GameCanvas.party[0]].skills.next;
        listWidget.firstNode = listWidget.selectedNode;
        if (listWidget.selectedNode != null) {
            // size() is called on the first node, so an empty skill list takes the null branch
            // instead.
            listWidget.entryCount = listWidget.selectedNode.size();
        } else {
            listWidget.entryCount = 0;
        }
        addChild(listWidget);
    }

    private void buildEquipmentBox() {
        // Same shape as the skill box but backed by list 4; the inner list's entryCount is left at
        // 0 here, and the bag screen sets it afterwards.
        slot = 19; setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        listWidget.selectedNode = GameCanvas.lists[4].next;
        listWidget.firstNode = listWidget.selectedNode;
        addChild(listWidget);
    }

    private void buildEquipPreview() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams();
    }

    private void buildDescription() {
        setBorderTiles(-1, -1, -1, -1); ensureParams();
    }

    private void buildPartyRows() {
        // One row per party member, each 37 pixels tall, from the top of this widget's rectangle:
        // with the rectangle at y 92 and three members, rows sit at 92, 129 and 166. Each row's
        // params[0] is that member's index into characters.
        slot = 2; entryCount = GameCanvas.partySize;
        setBorderTiles(-1, -1, -1, -1); ensureParams();
        for (int i = 0; i < GameCanvas.partySize; i++) {
            final Widget rowWidget = Widget.obtain();
            rowWidget.configure(18, clipRect[0], clipRect[1] + 37 * i, clipRect[2], 37, true);
            rowWidget.addParam(GameCanvas.party[i]);
            addChild(rowWidget);
        }
        // The message box follows the rows, so its index equals partySize.
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    /**
     * Child order: stats 0, worn item 1, description 2, equipment list 3, preview 4, commands 5,
     * message 6.
     */
    private void buildEquipScreen() {
        slot = 3; entryCount = GameCanvas.partySize;
        final Widget statsWidget = Widget.obtain();
        statsWidget.configure(19, 43, 92, 154, 61, true); statsWidget.slot = 3;
        addChild(statsWidget);
        final Widget wornWidget = Widget.obtain();
        wornWidget.configure(20, 43, 153, 154, 60, true);
        addChild(wornWidget);
        final Widget descriptionWidget = Widget.obtain();
        descriptionWidget.configure(35, 43, 213, 154, 40, false);
        addChild(descriptionWidget);
        final Widget listWidget = Widget.obtain();
        listWidget.configure(24, 43, 92, 154, 121, false);
        addChild(listWidget);
        final Widget previewWidget = Widget.obtain();
        previewWidget.configure(25, 43, 92, 154, 161, false);
        addChild(previewWidget);
        final Widget commandsWidget = Widget.obtain();
        commandsWidget.configure(21, 43, 122, 80, 80, false);
        addChild(commandsWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
        // Written after configure because buildDescription and buildMemberStats create params; the
        // description gets the lead member's base stat 14 with params[0] of 4, and the stats
        // widget gets the lead member's index after its params[0] of -1.
        descriptionWidget.params[1] = GameCanvas.characters[GameCanvas.party[0]].baseStats[14];
        descriptionWidget.params[0] = 4;
        statsWidget.params[1] = GameCanvas.party[0];
    }

    private void buildMemberStats() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
    }

    private void buildWornItem() {
        setBorderTiles(6, -1, -1, -1); ensureParams();
        // Only the corner tile is set, so the frame is four corners with no edges and no fill;
        // params[0] is the lead member and params[1] starts at -1.
        params[1] = -1; params[0] = GameCanvas.party[0];
    }

    private void buildEquipCommands() {
        setBorderTiles(3, 4, 5, 12036242);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, true);
        // The only list built with wrapping: three entries on cursor slot 5, all of them visible.
        listWidget.slot = 5; listWidget.entryCount = 3; listWidget.visibleRows = 3; listWidget.focusIndex = -1;
        addChild(listWidget);
    }

    private void buildItemScreen() {
        // Child order: item list, description, party rows; the item list's inner list gets its
        // entry count from list 0 once configure has built it.
        slot = 6; entryCount = 3; ensureParams();
        final Widget listWidget = Widget.obtain();
        listWidget.configure(22, 43, 92, 154, 121, true); listWidget.visibleRows = 4;
        addChild(listWidget);
        final Widget descriptionWidget = Widget.obtain();
        descriptionWidget.configure(35, 43, 213, 154, 40, false);
        addChild(descriptionWidget);
        listWidget.children[0].entryCount = GameCanvas.lists[0].size() - 1;
        final Widget rowsWidget = Widget.obtain();
        // Inactive at first; because configure stores the rectangle before building, its member
        // rows are laid out inside (43, 92, 154, 161).
        rowsWidget.configure(26, 43, 92, 154, 161, false);
        addChild(rowsWidget);
    }

    private void buildItemBox() {
        // Same shape as the equipment box but backed by list 0.
        slot = 19; setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        listWidget.selectedNode = GameCanvas.lists[0].next;
        listWidget.firstNode = listWidget.selectedNode;
        addChild(listWidget);
    }

    private void buildSystemMenu() {
        // entryCount of 5 matches the children: save slots, settings, help, yes/no, message.
        slot = 8; setBorderTiles(-1, -1, -1, 16705994);
        entryCount = 5; ensureParams(); addParam(-1);
        final Widget saveWidget = Widget.obtain();
        // Type 17 save slots draw no frame, and the settings and help panels get only a background
        // fill, unlike their framed versions on the title menu.
        saveWidget.configure(17, 43, 92, 154, 161, false);
        addChild(saveWidget);
        final Widget settingsWidget = Widget.obtain();
        settingsWidget.configure(4, 43, 92, 154, 161, false);
        settingsWidget.setBorderTiles(-1, -1, -1, 12036242);
        addChild(settingsWidget);
        final Widget helpWidget = Widget.obtain();
        helpWidget.configure(5, 43, 92, 154, 161, false);
        helpWidget.setBorderTiles(-1, -1, -1, 12036242);
        addChild(helpWidget);
        final Widget yesNoWidget = Widget.obtain();
        yesNoWidget.configure(2, 40, 130, 160, 60, false);
        addChild(yesNoWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    private void buildPlaceChoice() {
        // No children and no border call; the handlers work from slot 16 and five entries.
        slot = 16; entryCount = 5;
    }

    private void buildTrainScreen() {
        setBorderTiles(0, 1, 2, 12036242); slot = 10;
        final Widget listWidget = Widget.obtain();
        // slot is set before setType, so setType's final step zeroes this cursor.
        listWidget.slot = slot;
        listWidget.setType(1);
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        // Reads the skills of GameCanvas.selectedMember; an empty list gives 0 entries.
        listWidget.selectedNode = GameCanvas.selectedMember.skills.next;
        listWidget.firstNode = listWidget.selectedNode;
        listWidget.entryCount = listWidget.selectedNode != null ? listWidget.selectedNode.size() : 0; listWidget.visibleRows = 4;
        listWidget.active = false;
        addChild(listWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
        final Widget barWidget = Widget.obtain();
        barWidget.configure(36, 0, 220, 240, 25, true);
        // The info bar's params[0] is 3 here and 9 on the book screen; buildInfoBar has already
        // created params.
        barWidget.params[0] = 3;
        addChild(barWidget);
    }

    private void buildBookScreen() {
        setBorderTiles(0, 1, 2, 12036242); slot = 11;
        final Widget listWidget = Widget.obtain();
        listWidget.slot = slot;
        listWidget.setType(1);
        addChild(listWidget); listWidget.visibleRows = 4;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.selectedNode = GameCanvas.lists[9].next;
        listWidget.firstNode = listWidget.selectedNode;
        // Unlike the train screen, size() and key are read with no null check, so list 9 must hold
        // at least one entry when this screen is built.
        listWidget.entryCount = listWidget.selectedNode.size();
        final Widget barWidget = Widget.obtain();
        barWidget.configure(36, 0, 220, 240, 25, true); barWidget.params[0] = 9;
        barWidget.params[1] = listWidget.selectedNode.key;
        addChild(barWidget);
        final Widget messageWidget = Widget.obtain();
        messageWidget.configure(8, 40, 130, 160, 60, false);
        addChild(messageWidget);
    }

    /**
     * Only the background is filled, with color 0, over whatever rectangle configure gave; the
     * title menu uses the full 240 by 320 area.
     */
    private void buildExitBox() { setBorderTiles(-1, -1, -1, 0); }
}
