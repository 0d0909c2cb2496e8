import javax.microedition.lcdui.Graphics;

public final class Widget implements UiConstants {

    ListNode selectedNode;
    ListNode firstNode;
    Widget parent;

    Widget[] children;
    int childCount;

    int type;
    boolean active;
    int slot;
    boolean needsRelease;
    int dataIndex;
    int reply;
    int focusIndex;
    static boolean actionPending = false;
    static int actionType = -1;
    static int actionValue = -1;
    static boolean confirmPressed = false;
    static boolean cancelPressed = false;
    static int scrollOffset = 0;
    int[] params;
    int paramCount;
    int countdown;
    int indexInParent;
    int[] clipRect;
    int[] borderTiles;
    int entryCount;
    int visibleRows;
    int hoverIndex;
    int phase;
    int[] listKeys;
    boolean wraps;
    static boolean dirty;
    // Fixed-size pool of reusable widgets; poolTop indexes the next free one
    private static Widget[] pool;
    static int poolTop;

    private Widget() {
        selectedNode = null; firstNode = null;
        childCount = 0; children = new Widget[8]; borderTiles = new int[4];
        type = 0; reply = 0; needsRelease = false; indexInParent = 0;
    }

    static void initPool() {
        pool = new Widget[32];
        poolTop = 31;
        for (int i = 0; i < 32; i++) pool[i] = new Widget();
    }

    static Widget obtain() { return pool[poolTop--]; }

    final void release() {
        for (int i = 0; i < childCount; i++) { children[i].release(); children[i] = null; }
        reset(); poolTop++; pool[poolTop] = this;
    }

    private void ensureParams() {
        if (params == null) params = new int[8];
    }

    private void addParam(int value) {
        if (paramCount >= params.length) {
            int[] newArr = new int[params.length + 8];
            System.arraycopy(params, 0, newArr, 0, params.length);
            params = newArr;
        }
        params[paramCount] = value;
        paramCount++;
    }

    private void setBorderTiles(int corner, int topEdge, int sideEdge, int bgColor) {
        borderTiles[0] = corner; borderTiles[1] = topEdge;
        borderTiles[2] = sideEdge; borderTiles[3] = bgColor;
    }

    static void setTileSet(Sprite sprite) {
        sprites = sprite;
    }

    static Sprite sprites;

    final void update() {
        dirty = false;
        // A negative index means this widget handles input itself; otherwise the selected child does
        if (focusIndex < 0) {
            switch (type) {
                case 17: GameCanvas.updateChoiceState(this); break;
                case 16: GameCanvas.updateChoiceState(this); break;
                case 22: GameCanvas.updateItemBox(this); break;
                case 23: GameCanvas.queueMove(this); break;
                case 24: GameCanvas.finishMove(this); break;
                case 25: GameCanvas.checkInput(this); break;
                case 26: GameCanvas.updateListSelection(this); break;
                case 27: GameCanvas.updateShopState(this); break;
                case 28: GameCanvas.processDefendState(this); break;
                case 29: GameCanvas.processAttackState(this); break;
                case 30: GameCanvas.processSkillState(this); break;
                case 31: GameCanvas.updateEquipState(this); break;
                case 32: GameCanvas.processMenuChoice(this); break;
                case 33: GameCanvas.processItemState(this); break;
                case 34: GameCanvas.handleMenuInput(this); break;
                case 37: GameCanvas.resetSelection(this); break;
                case 38: GameCanvas.resetPendingState(this); break;
                case 39: GameCanvas.updateMenuSelection(this); break;
                case 9: case 10: case 11: case 12: case 13: case 14: GameCanvas.resetSelection2(this); break;
                case 8: GameCanvas.tickActor(this); break;
                case 6: GameCanvas.handleCommandInput(this); break;
                case 7: GameCanvas.handleUrlAction(); break;
                case 21: GameCanvas.forwardChildState(this); break;
                case 5: GameCanvas.initSprite(this); break;
                case 4: GameCanvas.updateMenuState(this); break;
                case 3: GameCanvas.handleConfirm(this); break;
                case 2: GameCanvas.handleMenuInput2(this); break;
                case 40: GameCanvas.updateSelectState(this); break;
                case 41: GameCanvas.processAimState(this); break;
                case 42: GameCanvas.updateTurnState(this); break;
                case 43: GameCanvas.updateShop(this); break;
                case 44: GameCanvas.updateScreen(GameCanvas.menuIndex);
                    if (GameCanvas.gridY != 0) deselect(); break;
                case 1: GameCanvas.processSelection(this); break;
                case 45: GameCanvas.processConfirm(this); break;
                default: break;
            }
            if (actionPending) { actionPending = false; confirmPressed = false; cancelPressed = false; }
        } else {
            children[focusIndex].update();
        }
    }

    final void deselect() {
        if (null != parent) { parent.focusIndex = -1; }
        else if (needsRelease) { GameCanvas.closeDialog2(); }
    }

    final void deactivate() { deselect(); active = false; }

    final void activate() {
        if (null != parent) { parent.focusIndex = indexInParent; }
        focusIndex = -1; active = true; hoverIndex = -1;
        reply = 0; countdown = 20;
    }

    final void paint(Graphics g) {
        if (active) {
            paintBorder(g);
            switch (type) {
                case 5: GameCanvas.drawStatusIcons(g, this); break;
                case 2: GameCanvas.paintSlotPanel(g, this); break;
                case 8: GameCanvas.paintHud(g); break;
                case 9: GameCanvas.drawStatusText(g, this); break;
                case 13: GameCanvas.drawInfoLines(g, this); break;
                case 12: GameCanvas.drawHeaderLabels(g, this); break;
                case 25: GameCanvas.drawLevelPanel(g, this); break;
                case 3: GameCanvas.drawSummary(g, this); break;
                case 26: GameCanvas.paintPanelA(g, this); break;
                case 6: GameCanvas.drawPanelB(g, this); break;
                case 23: GameCanvas.drawCommandMenu(g, this); break;
                case 22: GameCanvas.drawItemPanel(g, this); break;
                case 31: GameCanvas.drawOptionList(g, this); break;
                case 24: GameCanvas.drawSkillPanel(g, this); break;
                case 21: GameCanvas.paintCursorPanel(g, this); break;
                case 4: GameCanvas.paintPanelB(g, this); break;
                case 41: GameCanvas.paintSelectionMenu(g, this); break;
                case 39: GameCanvas.paintListPanel(g, this); break;
                case 33: GameCanvas.drawSummaryPanel(g, this); break;
                case 34: GameCanvas.drawSelectionPanel(g, this); break;
                case 17: GameCanvas.drawCardBackground(g, this); break;
                case 16: GameCanvas.drawCardBackground(g, this); break;
                case 18: GameCanvas.paintDetailPanel(g, this); break;
                case 19: GameCanvas.paintOptionPanel(g, this); break;
                case 36: GameCanvas.paintLevelIcon(g, this); break;
                case 20: GameCanvas.paintGridPanel(g, this); break;
                case 32: GameCanvas.drawStatusPanel(g, this); break;
                case 37: GameCanvas.drawItemList(g, this); break;
                case 10: GameCanvas.drawRankInfo(g, this); break;
                case 11: GameCanvas.drawCountInfo(g, this); break;
                case 14: GameCanvas.drawEnergyInfo(g, this); break;
                case 38: GameCanvas.drawItemValues(g, this); break;
                case 15: GameCanvas.drawUnitCard(g, this); break;
                case 42: GameCanvas.drawHud(g, this); break;
                case 7: GameCanvas.drawStartScreen(g); break;
                case 35: GameCanvas.paintCostIcon(g, this); break;
                case 44: GameCanvas.drawScreen(g, GameCanvas.menuIndex); break;
                case 43: GameCanvas.drawUpgradeButtons(g, this); break;
                case 45: GameCanvas.drawYesNoDialog(g); break;
                default: break;
            }
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].active) children[i].paint(g);
        }
    }

    final void addChild(Widget child) {
        child.parent = this; children[childCount] = child;
        children[childCount].indexInParent = childCount; childCount++;
    }

    final void removeAllChildren() {
        for (int i = 0; i < childCount; i++) { children[i].release(); children[i] = null; }
        childCount = 0;
    }

    final void reset() {
        paramCount = 0; childCount = 0;
        listKeys = null; parent = null;
        selectedNode = null; firstNode = null;
        clipRect = null; params = null;
    }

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
        if (clipRect != null && clipRect[2] > 0 && clipRect[3] > 0) {
            int corner = borderTiles[0]; int topEdge = borderTiles[1];
            int sideEdge = borderTiles[2]; int bg = borderTiles[3];
            int frameW = 0; int frameH = 0; int topH = 0; int sideW = 0;
            if (corner >= 0) { frameW = sprites.getRegionWidth(corner); frameH = sprites.getRegionHeight(corner); }
            if (topEdge >= 0) { topH = sprites.getRegionHeight(topEdge); }
            if (sideEdge >= 0) { sideW = sprites.getRegionWidth(sideEdge); }
            int innerX = clipRect[0] + sideW; int innerY = clipRect[1] + topH;
            int innerW = clipRect[2] - (sideW << 1); int innerH = clipRect[3] - (topH << 1);
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            if (bg >= 0) { g.setColor(bg); g.fillRect(innerX, innerY, innerW, innerH); }
            int borderPos = 0;
            if (topEdge >= 0) {
                int drawX = clipRect[0] + frameW; int topY = clipRect[1];
                int topTileW = sprites.getRegionWidth(topEdge);
                while (drawX < clipRect[0] + clipRect[2] - topTileW) {
                    sprites.drawFrame(g, topEdge, drawX, topY, 0);
                    sprites.drawFrame(g, topEdge, drawX, innerY + innerH, 1);
                    drawX += topTileW;
                }
                sprites.drawFrame(g, topEdge, clipRect[2] + clipRect[0] - topTileW, topY, 0);
                sprites.drawFrame(g, topEdge, clipRect[2] + clipRect[0] - topTileW, innerY + innerH, 1);
            }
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
            if (corner >= 0) {
                sprites.drawFrame(g, corner, clipRect[0], clipRect[1], 0);
                sprites.drawFrame(g, corner, clipRect[0] + clipRect[2] - frameW, clipRect[1], 2);
                sprites.drawFrame(g, corner, clipRect[0], clipRect[1] + clipRect[3] - frameH, 1);
                sprites.drawFrame(g, corner, clipRect[0] + clipRect[2] - frameW, clipRect[1] + clipRect[3] - frameH, 3);
            }
        }
    }

    final void runAction() {
        switch (actionType) {
            case 0: scrollOffset += actionValue; break;
            case 1: if (slot >= 0) { GameCanvas.cardSlots[slot] = actionValue; } break;
            case 2: confirmPressed = true; break;
            case 3: cancelPressed = true; break;
            case 4: if (slot >= 0) { GameCanvas.cardSlots[slot] = 0; } break;
            case 5: GameCanvas.inputMode = actionValue; break;
            default: break;
        }
    }

    final void setType(int value) {
        type = value; entryCount = 0; reply = 0;
        focusIndex = -1; hoverIndex = -1; needsRelease = false; phase = 0;
        switch (type) {
            case 33: buildPartyGrid(); break;
            case 2: buildSplash(); break;
            case 17: buildGrid(); setBorderTiles(-1, -1, -1, 12036242); break;
            case 16: buildGrid(); setBorderTiles(0, 1, 2, 12036242); break;
            case 36: buildSpacer(); break;
            case 41: buildLevelSlot(); break;
            case 3: buildOptionsMenu(); break;
            case 34: buildListScreen(); break;
            case 24: buildSummary(); break;
            case 27: buildCharPanel(); break;
            case 6: slot = 30; break;
            case 35: clearAll(); break;
            case 5: slot = 29; break;
            case 37: buildDoorLeft(); break;
            case 38: buildDoorRight(); break;
            case 4: slot = 28; entryCount = 2; break;
            case 1: clearState(); break;
            case 20: buildUnitPick(); break;
            case 12: setBorderTiles(3, 4, 5, 16705994); break;
            case 44: GameCanvas.startTextBox(dataIndex, 0, 5, -1, 0); break;
            case 43: buildShop(); break;
            case 15: setBorderTiles(-1, -1, -1, -1); break;
            case 13: setBorderTiles(3, 4, 5, 16705994); break;
            case 8: countdown = 20; setBorderTiles(3, 4, 5, 16705994); break;
            case 11: setBorderTiles(3, 4, 5, 16705994); break;
            case 42: buildMainMenu(); break;
            case 18: buildEmpty(); break;
            case 9: setBorderTiles(3, 4, 5, 16705994); break;
            case 39: buildIntro(); break;
            case 23: buildPartyInfo(); break;
            case 10: setBorderTiles(3, 4, 5, 16705994); break;
            case 31: buildEquipScreen(); break;
            case 22: buildSelectScreen(); break;
            case 25: clearScreen(); break;
            case 26: buildItemRows(); break;
            case 45: buildFadeBox(); break;
            case 32: buildEquipSlots(); break;
            case 19: buildBlank(); break;
            case 21: buildCursorBox(); break;
            case 30: buildStatus(); break;
            case 29: buildInventory(); break;
            case 28: buildTopBar(); break;
            default: break;
        }
        GameCanvas.cardSlots[slot] = 0;
    }

    private void clearState() { phase = 0; setBorderTiles(-1, -1, -1, -1); }

    private void buildSplash() {
        slot = 20; setBorderTiles(3, 4, 5, 12036242);
    }

    private void buildOptionsMenu() {
        setBorderTiles(3, 4, 5, 12036242); setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false); slot = 25;
    }

    private void buildListScreen() {
        slot = 12;
        entryCount = GameCanvas.effectList[10].size() - 1;
        setBorderTiles(0, 1, 2, 12036242); setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    final void configure(int type, int x, int y, int w, int h, final boolean active) {
        setClipRect(x, y, w, h); this.active = active; setType(type);
    }

    private void buildMainMenu() {
        slot = 0; entryCount = 7; visibleRows = 1;
        final Widget slotWidget = Widget.obtain();
        slotWidget.configure(16, 32, 81, 176, 183, false);
        addChild(slotWidget);
        final Widget listWidget = Widget.obtain();
        listWidget.configure(4, 43, 92, 154, 161, false);
        listWidget.setBorderTiles(0, 1, 2, 12036242);
        addChild(listWidget);
        final Widget listWidget2 = Widget.obtain();
        listWidget2.configure(5, 43, 92, 154, 161, false);
        listWidget2.setBorderTiles(0, 1, 2, 12036242);
        addChild(listWidget2);
        final Widget listWidget3 = Widget.obtain();
        listWidget3.configure(6, 43, 92, 154, 161, false);
        listWidget3.setBorderTiles(0, 1, 2, 12036242);
        addChild(listWidget3);
        final Widget introWidget = Widget.obtain();
        introWidget.setType(7); introWidget.active = false;
        addChild(introWidget);
        final Widget widget = Widget.obtain();
        widget.configure(2, 40, 130, 160, 60, false);
        addChild(widget);
        final Widget widget2 = Widget.obtain();
        widget2.configure(45, 0, 0, 240, 320, false);
        addChild(widget2);
    }

    private void buildSpacer() {
        setBorderTiles(-1, 11, -1, 16705994); ensureParams();
    }

    private void buildIntro() {
        slot = 1; entryCount = 6;
        setBorderTiles(0, 1, 2, 12036242); ensureParams();
        final Widget widget = Widget.obtain();
        widget.configure(26, 43, 92, 154, 161, true);
        addChild(widget);
        GameCanvas.countFlagged();
        GameCanvas.spriteSheet.setPosition(clipRect[0] + 28, 80);
    }

    private void buildStatus() {
        setBorderTiles(-1, -1, -1, -1); slot = 9; entryCount = 3;
        final Widget listWidget = Widget.obtain();
        listWidget.configure(24, 43, 92, 154, 121, true); listWidget.visibleRows = 4;
        addChild(listWidget);
        final Widget slotWidget = Widget.obtain();
        slotWidget.configure(35, 43, 213, 154, 40, false);
        addChild(slotWidget);
        listWidget.children[0].entryCount = GameCanvas.effectList[4].size() - 1;
        final Widget listWidget2 = Widget.obtain();
        listWidget2.configure(25, 43, 92, 154, 161, false);
        addChild(listWidget2);
        final Widget widget = Widget.obtain();
        widget.configure(8, 40, 130, 160, 60, false);
        addChild(widget);
    }

    private void buildGrid() {
        slot = 14;
        for (int i = 0; i < 3; i++) {
            final Widget cardSlot = Widget.obtain();
            cardSlot.configure(15, 43, 92 + 53 * i, 154, 53, true);
            addChild(cardSlot);
        }
        final Widget widget = Widget.obtain();
        widget.configure(2, 40, 130, 160, 60, false);
        addChild(widget);
        final Widget widget2 = Widget.obtain();
        widget2.configure(8, 40, 130, 160, 60, false);
        addChild(widget2);
    }

    private void buildEmpty() {
        setBorderTiles(-1, -1, -1, -1); ensureParams();
    }

    private void buildShop() {
        setBorderTiles(0, 1, 2, 12036242); slot = 18; entryCount = 2;
        sprites.setPosition(clipRect[0] + 60, clipRect[1] + 24);
        final Widget headerWidget = Widget.obtain();
        headerWidget.configure(37, 43, 119, 155, 80, true); headerWidget.entryCount = 3;
        addChild(headerWidget);
        final Widget footerWidget = Widget.obtain();
        footerWidget.configure(38, 43, 119, 155, 80, false); footerWidget.entryCount = 3;
        addChild(footerWidget);
        final Widget costWidget = Widget.obtain();
        costWidget.configure(35, 43, 199, 155, 40, false);
        addChild(costWidget);
        final Widget widget = Widget.obtain();
        widget.configure(3, 70, 120, 100, 80, false);
        addChild(widget);
        final Widget widget2 = Widget.obtain();
        widget2.configure(8, 40, 130, 160, 60, false);
        addChild(widget2);
    }

    private void buildDoorLeft() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget btnWidget = Widget.obtain();
        btnWidget.setType(1);
        addChild(btnWidget); btnWidget.ensureParams(); btnWidget.addParam(-1);
        btnWidget.slot = 17; btnWidget.entryCount = GameCanvas.effectList[7].size() - 1;
        btnWidget.visibleRows = 3;
        btnWidget.selectedNode = GameCanvas.effectList[7].next;
        btnWidget.firstNode = btnWidget.selectedNode;
        btnWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    private void buildDoorRight() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget btnWidget = Widget.obtain();
        btnWidget.setType(1);
        addChild(btnWidget); btnWidget.ensureParams(); btnWidget.addParam(-1);
        btnWidget.slot = 17; btnWidget.entryCount = GameCanvas.effectList[8].size() - 1;
        btnWidget.visibleRows = 3;
        btnWidget.selectedNode = GameCanvas.effectList[8].next;
        btnWidget.firstNode = btnWidget.selectedNode;
        btnWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
    }

    private void buildInventory() {
        setBorderTiles(-1, -1, -1, -1); slot = 24; entryCount = GameCanvas.fadeTimer;
        GameCanvas.cardSlots[slot] = 0;
        final Widget listWidget = Widget.obtain();
        listWidget.configure(23, 43, 92, 154, 121, true); listWidget.visibleRows = 4; listWidget.addParam(-1);
        listWidget.addParam(entryCount);
        addChild(listWidget);
        final Widget costWidget = Widget.obtain();
        costWidget.configure(35, 43, 213, 154, 40, false);
        if (listWidget.children[0].selectedNode != null)
            costWidget.params[1] = listWidget.children[0].selectedNode.key;
        else costWidget.params[1] = -1;
        addChild(costWidget);
        GameCanvas.animStart = 77;
    }

    private void buildPartyInfo() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        listWidget.selectedNode = GameCanvas.cardTable[GameCanvas.equipSlots[0]].group.next;
        listWidget.firstNode = listWidget.selectedNode;
        if (listWidget.selectedNode != null) {
            listWidget.entryCount = listWidget.selectedNode.size();
        } else {
            listWidget.entryCount = 0;
        }
        addChild(listWidget);
    }

    private void buildSummary() {
        slot = 19; setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        listWidget.selectedNode = GameCanvas.effectList[4].next;
        listWidget.firstNode = listWidget.selectedNode;
        addChild(listWidget);
    }

    private void clearScreen() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams();
    }

    private void clearAll() {
        setBorderTiles(-1, -1, -1, -1); ensureParams();
    }

    private void buildItemRows() {
        slot = 2; entryCount = GameCanvas.fadeTimer;
        setBorderTiles(-1, -1, -1, -1); ensureParams();
        for (int i = 0; i < GameCanvas.fadeTimer; i++) {
            final Widget slotWidget = Widget.obtain();
            slotWidget.configure(18, clipRect[0], clipRect[1] + 37 * i, clipRect[2], 37, true);
            slotWidget.addParam(GameCanvas.equipSlots[i]);
            addChild(slotWidget);
        }
        final Widget widget = Widget.obtain();
        widget.configure(8, 40, 130, 160, 60, false);
        addChild(widget);
    }

    private void buildCharPanel() {
        slot = 3; entryCount = GameCanvas.fadeTimer;
        final Widget slotWidget = Widget.obtain();
        slotWidget.configure(19, 43, 92, 154, 61, true); slotWidget.slot = 3;
        addChild(slotWidget);
        final Widget cursorWidget = Widget.obtain();
        cursorWidget.configure(20, 43, 153, 154, 60, true);
        addChild(cursorWidget);
        final Widget costWidget = Widget.obtain();
        costWidget.configure(35, 43, 213, 154, 40, false);
        addChild(costWidget);
        final Widget pageWidget = Widget.obtain();
        pageWidget.configure(24, 43, 92, 154, 121, false);
        addChild(pageWidget);
        final Widget listWidget = Widget.obtain();
        listWidget.configure(25, 43, 92, 154, 161, false);
        addChild(listWidget);
        final Widget cardSlot = Widget.obtain();
        cardSlot.configure(21, 43, 122, 80, 80, false);
        addChild(cardSlot);
        final Widget widget = Widget.obtain();
        widget.configure(8, 40, 130, 160, 60, false);
        addChild(widget);
        costWidget.params[1] = GameCanvas.cardTable[GameCanvas.equipSlots[0]].baseStats[14];
        costWidget.params[0] = 4;
        slotWidget.params[1] = GameCanvas.equipSlots[0];
    }

    private void buildBlank() {
        setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
    }

    private void buildUnitPick() {
        setBorderTiles(6, -1, -1, -1); ensureParams();
        params[1] = -1; params[0] = GameCanvas.equipSlots[0];
    }

    private void buildCursorBox() {
        setBorderTiles(3, 4, 5, 12036242);
        final Widget btnWidget = Widget.obtain();
        btnWidget.setType(1); btnWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, true);
        btnWidget.slot = 5; btnWidget.entryCount = 3; btnWidget.visibleRows = 3; btnWidget.focusIndex = -1;
        addChild(btnWidget);
    }

    private void buildTopBar() {
        slot = 6; entryCount = 3; ensureParams();
        final Widget listWidget = Widget.obtain();
        listWidget.configure(22, 43, 92, 154, 121, true); listWidget.visibleRows = 4;
        addChild(listWidget);
        final Widget costWidget = Widget.obtain();
        costWidget.configure(35, 43, 213, 154, 40, false);
        addChild(costWidget);
        listWidget.children[0].entryCount = GameCanvas.effectList[0].size() - 1;
        final Widget listWidget2 = Widget.obtain();
        listWidget2.configure(26, 43, 92, 154, 161, false);
        addChild(listWidget2);
    }

    private void buildSelectScreen() {
        slot = 19; setBorderTiles(-1, -1, -1, 16705994); ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.setType(1); listWidget.slot = slot;
        listWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        listWidget.active = false; listWidget.visibleRows = 4;
        listWidget.selectedNode = GameCanvas.effectList[0].next;
        listWidget.firstNode = listWidget.selectedNode;
        addChild(listWidget);
    }

    private void buildEquipScreen() {
        slot = 8; setBorderTiles(-1, -1, -1, 16705994);
        entryCount = 5; ensureParams(); addParam(-1);
        final Widget listWidget = Widget.obtain();
        listWidget.configure(17, 43, 92, 154, 161, false);
        addChild(listWidget);
        final Widget equipListWidget = Widget.obtain();
        equipListWidget.configure(4, 43, 92, 154, 161, false);
        equipListWidget.setBorderTiles(-1, -1, -1, 12036242);
        addChild(equipListWidget);
        final Widget equipListWidget2 = Widget.obtain();
        equipListWidget2.configure(5, 43, 92, 154, 161, false);
        equipListWidget2.setBorderTiles(-1, -1, -1, 12036242);
        addChild(equipListWidget2);
        final Widget widget = Widget.obtain();
        widget.configure(2, 40, 130, 160, 60, false);
        addChild(widget);
        final Widget widget2 = Widget.obtain();
        widget2.configure(8, 40, 130, 160, 60, false);
        addChild(widget2);
    }

    private void buildLevelSlot() {
        slot = 16; entryCount = 5;
    }

    private void buildEquipSlots() {
        setBorderTiles(0, 1, 2, 12036242); slot = 10;
        final Widget slotWidget = Widget.obtain();
        slotWidget.slot = slot;
        slotWidget.setType(1);
        slotWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        slotWidget.selectedNode = GameCanvas.activeUnitRef.group.next;
        slotWidget.firstNode = slotWidget.selectedNode;
        slotWidget.entryCount = slotWidget.selectedNode != null ? slotWidget.selectedNode.size() : 0; slotWidget.visibleRows = 4;
        slotWidget.active = false;
        addChild(slotWidget);
        final Widget widget = Widget.obtain();
        widget.configure(8, 40, 130, 160, 60, false);
        addChild(widget);
        final Widget iconWidget = Widget.obtain();
        iconWidget.configure(36, 0, 220, 240, 25, true);
        iconWidget.params[0] = 3;
        addChild(iconWidget);
    }

    private void buildPartyGrid() {
        setBorderTiles(0, 1, 2, 12036242); slot = 11;
        final Widget slotWidget = Widget.obtain();
        slotWidget.slot = slot;
        slotWidget.setType(1);
        addChild(slotWidget); slotWidget.visibleRows = 4;
        slotWidget.setListKeys(GameCanvas.K_DOWN, GameCanvas.K_UP, GameCanvas.K_OK, false);
        slotWidget.selectedNode = GameCanvas.effectList[9].next;
        slotWidget.firstNode = slotWidget.selectedNode;
        slotWidget.entryCount = slotWidget.selectedNode.size();
        final Widget iconWidget = Widget.obtain();
        iconWidget.configure(36, 0, 220, 240, 25, true); iconWidget.params[0] = 9;
        iconWidget.params[1] = slotWidget.selectedNode.key;
        addChild(iconWidget);
        final Widget widget = Widget.obtain();
        widget.configure(8, 40, 130, 160, 60, false);
        addChild(widget);
    }

    private void buildFadeBox() { setBorderTiles(-1, -1, -1, 0); }
}
