/*
 * Runs the whole game on one canvas: a thread calls run, which ticks the topmost screen and
 * repaints about every 60 ms, while the key and pointer callbacks collect input bits that tick
 * turns into a one-tick snapshot. Screens are pooled Widgets kept on a stack, and most routines
 * below handle one widget type, as their comments name, reading shared static state such as
 * cursors, lists, gold and the party. The field screen walks the player over text maps and, once a
 * battle has started, passes its ticks to the battle, whose rounds are BehaviorNode trees built
 * here and driven through begin, tick and end handlers. Saving and loading share one transfer
 * routine, so the fields written are exactly the fields read back from the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game itself: the loop, the keys, the screens on a stack of top-level widgets, the field and the battle.
public final class GameCanvas extends Canvas implements Runnable, UiConstants {
    // key bits: game action bit | number key bit (key n is 1 << n + 6); bit 18 left soft key, bit 19 right soft key
    static final int K_UP = 258, K_DOWN = 16388, K_LEFT = 1032, K_RIGHT = 4112, K_OK = 264224, K_BACK = 524288;
    /**
     * From the bit layout above: K_UP 258 is key 2 (1 << 8 = 256) plus the UP action bit 2, K_DOWN
     * 16388 is key 8 (16384) plus 4, K_LEFT and K_RIGHT pair keys 4 and 6 with 8 and 16, and K_OK
     * 264224 joins the left soft key (262144), key 5 (2048) and FIRE (32). So the left soft key
     * counts both as a confirm and as K_MENU, and K_PREV and K_NEXT accept either axis, so one
     * step call serves vertical and horizontal menus.
     */
    static final int K_PREV = K_UP | K_LEFT, K_NEXT = K_DOWN | K_RIGHT, K_MENU = 262144, K_TALK = 32 | 2048, K_ZERO = 64;
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT, TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    /**
     * Direction index 0 up, 1 right, 2 down, 3 left; y grows downward, so up is DY -1. The same
     * index is used by directionTo, findExit, the walker's waypoints and the facing read from
     * frameSlot % 4.
     */
    static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};
    /**
     * paused follows showNotify and hideNotify and only stops tick, so painting goes on while
     * hidden; clearing alive ends the run loop.
     */
    static boolean paused, alive = true;
    /**
     * keys holds the bits held down now, presses collects every press since the last tick, and
     * fresh is the snapshot that one tick acts on. inputMode 1 lets pointer presses act and 0
     * ignores them; it is stored in record 4.
     */
    static int keys, presses, fresh, inputMode = 1;
    static final Random rnd = new Random();

    /**
     * The screen stack, bottom first: screens[depth - 1] is the one tick updates, and draw paints
     * entries 0 to depth - 1 in order, so upper screens cover lower ones. The array has room for
     * eight screens.
     */
    static Widget[] screens = new Widget[8];
    static int depth;

    /**
     * Cursor positions shared by update and draw code, which survive while a screen is closed: 0
     * title, 1 field menu, 2 party rows, 3 equipment member, 5 equipment commands, 8 system menu,
     * 12 monster record, 14 save slot, 16 place, 18 shop tab, 20 any yes/no, 25 quantity, 28
     * settings, 29 help page. Widgets with a slot index into it too.
     */
    static int[] cursors = new int[31];
    static Sprite[] characters = new Sprite[3];
    /**
     * Indexes into characters for the members whose baseStats[13] is set, in gatherParty's order
     * until a party-row pick swaps one into party[0]; only the first partySize entries are
     * meaningful.
     */
    static int[] party = new int[3];
    static int partySize;
    static Sprite selectedMember, menuHero, player;
    /**
     * Eleven list heads, each a node with key -1 followed by (key, value) nodes; size() counts the
     * head, which is why entry counts subtract 1.
     */
    static ListNode[] lists = new ListNode[11];
    static int memberLineY, textPage, textClosed, gold, place;
    static boolean encounterDue;
    static int encounterGroup;
    static Image heroImg, npcImg, monImg, fxImg;

    GameCanvas() {
        setFullScreenMode(true);
        // The pools are set up before any list, widget or node is obtained, and the settings are
        // read before title opens the first screen.
        ListNode.initPool(); Widget.initPool(); BehaviorNode.initPool(); depth = 0;
        initData();
        loadSettings();
        title();
    }

    /**
     * Each pass updates only when not paused, then paints and waits for the paint before sleeping,
     * so a frame takes about 60 ms: a pass that took 15 ms sleeps 45 ms, and one that took 55 ms
     * or more still sleeps 10 ms.
     */
    public void run() {
        while (alive) {
            long t = System.currentTimeMillis();
            if (!paused) tick();
            repaint(); serviceRepaints();
            try { Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - t))); } catch (InterruptedException e) { }
        }
    }

    /**
     * fresh takes the presses since the previous tick and presses restarts at zero, so hit() sees
     * each press in exactly one tick, even if the key was released before it. Only the top screen
     * is updated, so the stack must never be empty; the constructor's title call and base keep one
     * screen on it.
     */
    static void tick() { fresh = presses; presses = 0; screens[depth - 1].update(); }

    protected void showNotify() { paused = false; }
    protected void hideNotify() { paused = true; }

    protected void paint(Graphics g) { draw(g); }

    /**
     * The whole 240 × 320 canvas is cleared to black each frame before anything is drawn, so each
     * screen repaints everything it shows.
     */
    static void draw(Graphics g) {
        g.setClip(0, 0, 240, 320); g.setFont(font);
        g.setColor(0); g.fillRect(0, 0, 240, 320);
        // Type 40 is the field screen; while it is at the bottom the map or the battle is drawn
        // beneath every widget on the stack, so menus opened over the field appear on top of it.
        if (screens[0].type == 40) { if (inBattle) drawBattle(g); else drawField(g); }
        for (int i = 0; i < depth; i++) screens[i].paint(g);
    }

    // ---- keys ----
    protected void keyPressed(int k) { int b = bit(k); keys |= b; presses |= b; }
    /**
     * Release clears only keys; a press already recorded in presses still reaches the next tick,
     * so a tap shorter than a frame is not lost.
     */
    protected void keyReleased(int k) { keys &= ~bit(k); }
    /**
     * A touch becomes a pending action for the focused widget: anything in the top 80 pixels is
     * action type 4, below that the left half of the 240-pixel width gives type 2 and the right
     * half type 3. Nothing happens while touch input is off.
     */
    protected void pointerPressed(int x, int y) {
        if (inputMode == 0) return;
        Widget.actionType = y < 80 ? 4 : x < 120 ? 2 : 3; Widget.actionValue = 0; Widget.actionPending = true;
        focus().runAction();
    }

    /**
     * Maps a key code to one input bit, or 0 for a key the game does not use; a code the platform
     * cannot translate into a game action throws IllegalArgumentException, which is caught and
     * read as no key.
     */
    final int bit(int k) {
        // Shift binds weaker than addition, so this is 1 << (k - KEY_NUM0 + 6): key 0 gives bit 6
        // (64, K_ZERO) and key 5 gives 1 << 11 = 2048.
        if (k >= KEY_NUM0 && k <= KEY_NUM9) return 1 << k - KEY_NUM0 + 6;
        // Codes -6 and -7 become the left and right soft-key bits 18 and 19 before getGameAction
        // is asked, matching the layout given on the key constants.
        if (k == -6) return K_MENU;
        if (k == -7) return K_BACK;
        int a;
        try { a = getGameAction(k); } catch (IllegalArgumentException e) { return 0; }
        // Game actions use bits 1-5 (UP 2, DOWN 4, LEFT 8, RIGHT 16, FIRE 32), the low parts of
        // the combined masks; any other action gives 0.
        return a == UP ? 2 : a == DOWN ? 4 : a == LEFT ? 8 : a == RIGHT ? 16 : a == FIRE ? 32 : 0;
    }

    /**
     * isAnyKeyHeld looks at what is down now, hit at what was pressed for this tick; a mask with
     * several bits matches when any one of them is set.
     */
    static boolean isAnyKeyHeld(int mask) { return (keys & mask) != 0; }
    static boolean hit(int mask) { return (fresh & mask) != 0; }
    /**
     * Confirm and cancel also come from Widget's flags, so a touch and a key press go through the
     * same branches of every update routine.
     */
    static boolean ok() { return hit(K_OK) || Widget.confirmPressed; }
    static boolean back() { return hit(K_BACK) || Widget.cancelPressed; }

    // ---- shared rules ----
    static int ceilDiv(int a, int b) { return a >= 0 ? (a + b - 1) / b : -((b - a - 1) / b); }
    /**
     * Inclusive at both ends: randomBetween(0, 2) gives 0, 1 or 2. hi must be at least lo, since
     * nextInt needs a positive bound.
     */
    static int randomBetween(int lo, int hi) { return lo + rnd.nextInt(hi - lo + 1); }
    static int distanceSquared(int x1, int y1, int x2, int y2) { return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1); }
    /**
     * Boxes that only touch along an edge do not overlap: with x1 = 0, w1 = 10 and x2 = 10 the
     * test x2 < x1 + w1 fails.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
    /**
     * Returns a direction index as in DX/DY, or -1 when both points are equal. The larger offset
     * decides and a tie goes to the vertical: from (0, 0) to (5, 5) it returns 2, down.
     */
    static int directionTo(int fx, int fy, int tx, int ty) {
        int dx = tx - fx, dy = ty - fy;
        if (dx == 0 && dy == 0) return -1;
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0);
    }
    /**
     * Op 6 adds, op 7 subtracts and any other op replaces a with b; 6 is also the op every
     * applyDelta call here passes.
     */
    static int operate(int a, int op, int b) { return op == 6 ? a + b : op == 7 ? a - b : b; }

    // ---- the screen stack ----
    static Widget open(int type, int data, int x, int y, int w, int h) {
        // Takes a widget from the pool, sets its data index before configure lays it out, and
        // marks it for release when closed. Several callers pass 0 for position and size and leave
        // those to configure.
        Widget s = Widget.obtain(); s.dataIndex = data;
        s.configure(type, x, y, w, h, true); s.needsRelease = true; s.activate();
        // Description children (type 35) are switched on with the screen, whatever configure left
        // them as, so the text beside a list is drawn from the first frame; other children keep
        // their state.
        for (int i = 0; i < s.childCount; i++) s.children[i].active |= s.children[i].type == 35;
        // The new screen goes on top, where it becomes the one tick updates and the last one draw
        // paints.
        return screens[depth++] = s;
    }

    /**
     * Pops the top screen, releases it and clears its slot; depth must be above zero.
     */
    static void closeScreen() { screens[--depth].release(); screens[depth] = null; }

    /**
     * Empties the stack and opens one root screen of the given type, used for the title (42) and
     * the field (40); unlike screens pushed by open, the root has needsRelease cleared.
     */
    static void base(int type) {
        while (depth > 0) closeScreen();
        open(type, 0, 0, 0, 0, 0).needsRelease = false;
    }

    /**
     * Follows focusIndex from the top screen down through its children until a widget whose
     * focusIndex is below 0; that leaf gets pointer actions, and draw code compares with it to
     * decide highlighting.
     */
    static Widget focus() {
        Widget w = screens[depth - 1];
        while (w.focusIndex >= 0) w = w.children[w.focusIndex];
        return w;
    }

    /**
     * msg and question are single shared strings, so one message and one question can be shown at
     * a time; the widget passed in is only activated.
     */
    static void say(Widget m, String s) { msg = s; m.activate(); }
    /**
     * The cursor starts on the second row, No, so a hasty confirm declines; updateYesNoBox turns
     * cursor 0 into reply 1 and cursor 1 into reply 2.
     */
    static void ask(Widget box, String q) { question = q; cursors[20] = 1; box.activate(); }

    // sets w's answer (1 confirm, 2 cancel) and gives focus back
    static void answer(Widget w) {
        // Confirm wins if both are pressed in one tick; with neither, reply is reset to 0 and the
        // widget keeps focus.
        w.reply = ok() ? 1 : back() ? 2 : 0;
        if (w.reply != 0) w.deselect();
    }

    // reads and clears the answer a child left
    static int take(Widget w) {
        // Reading clears the reply, so a parent that calls take on every tick acts on each answer
        // exactly once.
        int r = w.reply;
        w.reply = 0;
        return r;
    }

    /**
     * Moves the cursor kept at the widget's slot through its entryCount entries with either axis,
     * wrapping at both ends.
     */
    static void menuKeys(Widget w) { cursors[w.slot] = step(cursors[w.slot], w.entryCount, K_PREV, K_NEXT, true); }

    /**
     * Returns 0 for an empty list. Next is applied before prev, so pressing both in one tick
     * cancels out except at an unwrapped edge. With n = 3: c = 2 and next gives 0 when wrapping
     * and stays 2 otherwise; c = 0 and prev gives 2 or stays 0.
     */
    static int step(int c, int n, int prev, int next, boolean wrap) {
        if (n <= 0) return 0;
        if (hit(next)) c = c + 1 < n ? c + 1 : wrap ? 0 : c;
        if (hit(prev)) c = c > 0 ? c - 1 : wrap ? n - 1 : 0;
        return c;
    }

    // ---- data ----
    static final String[] names = {"Ryu", "Mei", "Kai", "Slime", "Bat", "Wolf", "Golem", "Wraith", "Dragon"};
    /**
     * Place indexes 0-4 are shared by MAPS, placeGroups, the saved place and the place choice;
     * names holds the heroes at 0-2 and the foes at 3-8, and baseStats[0] indexes it.
     */
    static final String[] placeNames = {"Imar", "Fields", "Forest", "Cave", "Tower"};
    static final String[] itemNames = {"Potion", "Ether", "Tonic", "Elixir", "Sword", "Axe", "Shield", "Armor"};
    // kind (0 HP, 1 MP, 2 effect, 3 equipment: a lasting effect), amount or effect id, price; ids < 4 in lists[0], the rest in [4]
    static final int[][] itemTable = {{0, 50, 20}, {1, 20, 40}, {2, 26, 60}, {0, 200, 150}, {3, 31, 100}, {3, 32, 220}, {3, 33, 120}, {3, 34, 260}};
    static final String[] skillNames = {"Slash", "X-Slash", "Fire", "Blaze", "Heal", "Heal All", "Power", "Guard", "Poison"};
    // kind (0 hit one, 1 hit all, 2 heal one, 3 heal all, 4 effect on an ally, 5 effect on a foe), power, MP; [3] effect; [12] the skill it grows from
    static int[][] skillTable = {
        {0, 150, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1}, {0, 230, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 110, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1}, {1, 180, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2},
        {2, 60, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1}, {3, 50, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4},
        {4, 0, 4, 26, 0, 0, 0, 0, 0, 0, 0, 0, -1}, {4, 0, 4, 27, 0, 0, 0, 0, 0, 0, 0, 0, 6},
        {5, 0, 4, 30, 0, 0, 0, 0, 0, 0, 0, 0, -1}};
    // effects 26-39: (stat, value) pairs; 26-30 wear off, 31-34 are worn equipment
    static int[][] effectTable = new int[40][6];
    /**
     * Nine (stat, value) pairs that initData copies into effectTable rows 26-34: pair 5, at
     * indexes 10 and 11, gives effect 31 the pair (15, 40), which effectText shows as ATK +40% and
     * which the Sword (item 4) names as its effect. Stat ids 15, 17 and 10 are the statBonus
     * indexes that atk, def and spd add, and 2 is the index beginRoundEnd adds to HP.
     */
    static final int[] EFFECTS = {15, 30, 17, 40, 10, 50, 2, 10, 2, -10, 15, 40, 15, 70, 17, 50, 17, 80};
    // baseStats: name, level, HP, max HP, MP, max MP, exp, attack, defence, speed,
    // skill points (foes: exp given), 11 gold given, 12 item dropped, 13 in the party, 14 item worn
    static final int[][] heroTable = {{0, 1, 60, 60, 12, 12, 0, 12, 6, 7, 1, 0, -1, 1, 4},
        {1, 1, 45, 45, 30, 30, 0, 8, 4, 9, 1, 0, -1, 1, -1}, {2, 1, 75, 75, 8, 8, 0, 10, 9, 5, 1, 0, -1, 1, -1}};
    /**
     * Foe rows follow heroTable's columns: index 10 is the experience the foe gives, 11 its gold
     * and 12 the item it drops or -1; row i belongs to names[i + 3] and to enemies[i].
     */
    static final int[][] enemyTable = {{3, 1, 30, 30, 0, 0, 0, 9, 2, 4, 6, 5, 0, 0, -1},
        {4, 2, 24, 24, 0, 0, 0, 11, 1, 9, 8, 6, -1, 0, -1}, {5, 3, 45, 45, 0, 0, 0, 14, 4, 8, 12, 10, 1, 0, -1},
        {6, 5, 90, 90, 0, 0, 0, 18, 10, 2, 25, 20, 6, 0, -1}, {7, 6, 70, 70, 0, 0, 0, 22, 6, 10, 30, 25, 3, 0, -1},
        {8, 9, 220, 220, 0, 0, 0, 30, 12, 9, 80, 100, 5, 0, -1}};
    /**
     * Each group lists the enemyTable rows fought together, at most three, filling units 3-5.
     */
    static final int[][] groups = {{0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 2}, {5}};
    /**
     * Two group indexes per place, passed to each monster's addEncounter with 3 and 1 in that
     * order.
     */
    static final int[][] placeGroups = {{0, 0}, {0, 1}, {2, 1}, {3, 4}, {5, 6}};
    /**
     * Pairs of skill id and level per hero: hero 1 starts with Fire and Heal at level 1.
     * startLists below uses the same (key, value) pairs: list 0 starts with 3 Potions and 1 Ether,
     * list 4 with one Shield, the shop offers 99 of each item and the book list holds one each of
     * X-Slash, Heal All and Poison.
     */
    static final int[][] startSkills = {{0, 1}, {2, 1, 4, 1}, {6, 1}};
    // lists: [0] items, [4] equipment, [7] shop stock, [8] what can be sold, [9] skill books, [10] foes beaten
    static final int[][] startLists = {{0, 3, 1, 1}, {}, {}, {}, {6, 1}, {}, {}, {0, 99, 1, 99, 2, 99, 3, 99, 4, 99, 5, 99, 6, 99, 7, 99}, {}, {1, 1, 5, 1, 8, 1}, {}};
    /**
     * Six templates, one per enemyTable row and sharing that row as baseStats; startBattle copies
     * a template into a new Sprite instead of fighting with it.
     */
    static Sprite[] enemies = new Sprite[6];
    static final String[] texts = {
        "Welcome to Imar, traveller. Since the tower woke, monsters wander the fields, the forest and the cave. Talk to everyone, buy potions at the shop, and step onto the yellow road to travel. The shopkeeper in the north sells potions, and arms. Good luck on your way!",
        "My brother went down into the cave and never came back. If you see him, tell him his supper is cold.",
        "Monsters roam out here. Touch one and you must fight. Beaten monsters come back after a while.",
        "The forest keeps its secrets. Skill books teach new arts, if you know the art they grow from.",
        "The cave is cold and golems are hard as stone. Guard when you are hurt.",
        "Beyond this hall sleeps the dragon. Few return. Save before you go on."};
    static final String[] HELP = {"Arrows or 2/4/6/8 move. 5 or FIRE confirms, the right soft key goes back.",
        "Field: walk with the arrows, 5 talks, left soft key opens the menu, right soft key the system menu, 0 the monster record. Yellow road tiles lead to other places.",
        "Battle: choose a command for each member, then a target. Monsters that touch you start a battle."};
    /**
     * Each map has 16 characters per row, one 16 × 16 pixel tile per character, so a map's string
     * length equals its height in pixels: the first map has 22 rows, 352 characters and 352
     * pixels. # walls and ~ water block, X is the road out, @ the player's start, and P, W, S and
     * M place actors as loadMap reads them.
     */
    static final String[] MAPS = {
        "################" + "#..............#" + "#.P....##....S.#" + "#......##......#" + "#..~~~.........#" + "#..~~~....W....#"
        + "#..............#" + "#.....@........#" + "#..###...###...#" + "#..#.....#.#...#" + "#..#.P...#.#...#" + "#..............#"
        + "#..............#" + "#....~~~~......#" + "#....~~~~......#" + "#..............#" + "#.####.........#" + "#..............#"
        + "#..............#" + "#..............#" + "#......XX......#" + "################",
        "################" + "#......XX....@.#" + "#..............#" + "#..M.......##..#" + "#..........##..#" + "#....~~~.......#"
        + "#....~~~...M...#" + "#..............#" + "#..##...P......#" + "#..##..........#" + "#..............#" + "#.M.......###..#"
        + "#.........#....#" + "#....M....#....#" + "#..............#" + "#..~~~.........#" + "#..............#" + "#......M.......#"
        + "#..........##..#" + "#..............#" + "#......XX......#" + "################",
        "################" + "#.....XX.......#" + "#.##..##..##...#" + "#.##......##.M.#" + "#....M.........#" + "#.........##...#"
        + "#.##..@...##...#" + "#.##...........#" + "#......P...M...#" + "#..##......##..#" + "#..##..M...##..#" + "#..............#"
        + "#.##.......##..#" + "#.##...........#" + "#..............#" + "################",
        "################" + "#@.....#.......#" + "#......#...M...#" + "#..P...#.......#" + "#......#####...#" + "#..............#"
        + "#####....M.....#" + "#..............#" + "#...M...####...#" + "#.......#......#" + "#.......#..M...#" + "#.......#......#"
        + "#..######......#" + "#..............#" + "#XX............#" + "################",
        "################" + "#......P.......#" + "#.###......###.#" + "#.#..........#.#" + "#.#...M..M...#.#" + "#.#..........#.#"
        + "#.###......###.#" + "#..............#" + "#......M.......#" + "#..............#" + "#.~~~......~~~.#" + "#.~~~......~~~.#"
        + "#..............#" + "#......@.......#" + "#......XX......#" + "################"};

    /**
     * Loads a PNG from the root of the resources by name; a missing or unreadable image becomes a
     * RuntimeException carrying the name, so setup stops at once.
     */
    static Image image(String n) {
        try { return Image.createImage("/" + n + ".png"); } catch (IOException e) { throw new RuntimeException(n); }
    }

    /**
     * n regions of four shorts each (x, y, width, height), all at the origin: regions(1, 16, 24)
     * is {0, 0, 16, 24}.
     */
    static short[] regions(int n, int w, int h) {
        short[] r = new short[n * 4];
        for (int i = 0; i < n; i++) { r[i * 4 + 2] = (short) w; r[i * 4 + 3] = (short) h; }
        return r;
    }

    // one drawing frame a sheet; animation slots 0-11 stand and walk, 12 strike, 13 hurt, 14 cast
    static void initData() {
        // Builds the shared animation tables, the effect rows, the images and the reusable sprites
        // once; all five sheets share the same frame arrays and differ only in their regions.
        short[] fs = new short[16];
        byte[] ids = new byte[24], dur = new byte[24];
        byte[] offs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -6, 0, -12, 0, -6, 0, 0, 0, 4, 0, -4, 0, 4, 0, 0, 0, 0, -4, 0, -8, 0, -4, 0, 0};
        // Frames 0-11 start at 0-11 and frames 12-15 at 12, 16, 20 and 24, four entries apart;
        // each of the 24 frames lasts 2 ticks, and offs is zero for its first 24 values with small
        // signed shifts after.
        for (int i = 0; i < 16; i++) fs[i] = (short) (i < 12 ? i : 12 + (i - 12) * 4);
        for (int i = 0; i < 24; i++) dur[i] = 2;
        Sprite.regionTable = new short[][] {regions(12, 8, 8), regions(1, 16, 24), regions(1, 16, 24), regions(1, 24, 24), regions(1, 16, 16)};
        short[] b = Sprite.regionTable[0];
        // Index i * 4 + 2 is a region's width and i * 4 + 3 its height, so regions 3-5 of sheet 0
        // become 4 × 4, b[26] and b[27] make region 6 6 × 6, and b[46] and b[47] make region 11 8
        // wide and 3 high.
        for (int i = 3; i < 6; i++) b[i * 4 + 2] = b[i * 4 + 3] = 4;
        b[26] = b[27] = 6; b[46] = 8; b[47] = 3;
        Sprite.frameData = new short[5][]; Sprite.frameIndex = new short[5][]; Sprite.frameIds = new byte[5][];
        Sprite.frameStart = new short[5][]; Sprite.frameDurations = new byte[5][]; Sprite.frameOffsets = new byte[5][];
        for (int i = 0; i < 5; i++) {
            Sprite.frameData[i] = new short[4]; Sprite.frameIndex[i] = new short[] {0, 4}; Sprite.frameIds[i] = ids;
            Sprite.frameStart[i] = fs; Sprite.frameDurations[i] = dur; Sprite.frameOffsets[i] = offs;
        }
        // Columns 0 and 1 of effectTable rows 26-34 come from EFFECTS; rows 35-39 and the other
        // columns stay zero.
        for (int i = 0; i < 9; i++) { effectTable[26 + i][0] = EFFECTS[i * 2]; effectTable[26 + i][1] = EFFECTS[i * 2 + 1]; }
        heroImg = image("hero"); npcImg = image("npc"); monImg = image("monster"); fxImg = image("fx");
        Widget.setTileSet(new Sprite(0, 0, 0, image("tiles"), true));
        menuHero = new Sprite(0, 1, 2, heroImg, true);
        player = new Sprite(0, 1, 2, heroImg, true);
        // The player's hit box is 11 × 11 at offset (2, 12) from the sprite's position.
        box(player, 2, 12, 11, 11);
        // The heads live for the whole run; fill empties and refills them instead of replacing
        // them, so anything holding a head, such as a character's skills, stays valid.
        for (int i = 0; i < 11; i++) lists[i] = head();
        for (int i = 0; i < 3; i++) {
            characters[i] = new Sprite(0, 1, 3, heroImg, true);
            characters[i].skills = head(); characters[i].statBonus = new int[40];
        }
        for (int i = 0; i < 6; i++) {
            // Foe templates use enemyTable rows directly as baseStats; each fx sprite starts with
            // state[1] 0, which drawBattle reads as hidden.
            enemies[i] = new Sprite(0, 3, 1, monImg, true); enemies[i].baseStats = enemyTable[i];
            fx[i] = new Sprite(0, 4, 0, fxImg, false); fx[i].state[1] = 0;
        }
    }

    /**
     * A fresh head marked with key -1, the entry that size() counts and labels never reach.
     */
    static ListNode head() { ListNode h = ListNode.acquire(); h.key = -1; return h; }

    static void box(Sprite s, int x, int y, int w, int h) { s.hitBox[0] = (short) x; s.hitBox[1] = (short) y; s.hitBox[2] = (short) w; s.hitBox[3] = (short) h; }

    /**
     * Releases every node after the head back to the pool, then applies each (key, value) pair
     * with op 6; an empty array leaves only the head.
     */
    static void fill(ListNode h, int[] pairs) {
        while (h.next != null) { ListNode n = h.next; n.unlink(); n.release(); }
        for (int i = 0; i < pairs.length; i += 2) ListNode.applyDelta(h, pairs[i], 6, pairs[i + 1]);
    }

    // the party, the lists and the money of a new game
    static void newGameData() {
        // Each hero gets a fresh copy of its heroTable row, so level-ups and damage never touch
        // the table, plus a cleared statBonus and its starting skills.
        for (int i = 0; i < 3; i++) {
            Sprite c = characters[i];
            c.baseStats = new int[15]; System.arraycopy(heroTable[i], 0, c.baseStats, 0, 15);
            c.statBonus = new int[40]; c.resetState(); fill(c.skills, startSkills[i]);
        }
        for (int i = 0; i < 11; i++) fill(lists[i], startLists[i]);
        gold = 100;
    }

    /**
     * Puts each hero's worn item into effect: baseStats[14] is an item id whose itemTable amount
     * is an effect id, so hero 0's starting Sword (item 4) sets statBonus[31] to 1 before
     * computeStats. The party is then rebuilt from the in-party flags.
     */
    static void wear() {
        for (int i = 0; i < 3; i++) {
            Sprite c = characters[i]; int h = c.baseStats[14];
            if (h >= 0) c.statBonus[itemTable[h][1]] = 1;
            c.computeStats();
        }
        gatherParty();
    }

    /**
     * Keeps character order: with all three flagged, party is {0, 1, 2}.
     */
    static void gatherParty() {
        partySize = 0;
        for (int i = 0; i < characters.length; i++) if (characters[i].baseStats[13] != 0) party[partySize++] = i;
    }

    /**
     * Stats are set before wear reads them, and the field opens last.
     */
    static void newGame() { newGameData(); wear(); field(0); }

    /**
     * Clears the battle and encounter flags so that no battle starts when the field is entered
     * later.
     */
    static void title() { inBattle = encounterDue = false; base(42); }

    /**
     * The field becomes the only screen, so everything opened before, a load screen included, is
     * closed.
     */
    static void field(int p) { base(40); loadMap(p); }

    // ---- the field ----
    static String map;
    /**
     * People and monsters of the current map, refilled by each loadMap; 16 slots.
     */
    static Sprite[] actors = new Sprite[16];
    static int actorCount;
    /**
     * True when the player stood on a road tile in the last tick. loadMap sets it, so the place
     * choice opens only after the player steps onto road from other ground.
     */
    static boolean onExit = true;

    /**
     * Appends a new Sprite at the given pixel position to actors.
     */
    static Sprite actor(int seq, Image img, int x, int y) {
        Sprite s = new Sprite(0, seq, 2, img, true);
        s.setPosition(x, y);
        return actors[actorCount++] = s;
    }

    // 'P' a person, 'W' one who walks a round, 'S' the shopkeeper (state[13] 1 person, 2 shop; state[12] text), 'M' a monster
    static void loadMap(int p) {
        // Resets the actor count without releasing the old sprites and walks the map string once;
        // k counts the people met so far and picks their texts.
        place = p; map = MAPS[p]; actorCount = 0; onExit = true;
        int k = 0;
        for (int i = 0; i < map.length(); i++) {
            char c = map.charAt(i);
            // Index to pixels: i = 117 is column 5, row 7, so x 80 and y 112.
            int x = i % 16 * 16, y = i / 16 * 16;
            // The player is placed 8 pixels above its tile corner, as people are below.
            if (c == '@') player.setPosition(x, y - 8);
            else if (c == 'M') {
                Sprite m = actor(3, monImg, x, y);
                box(m, 0, 0, 23, 23); m.state[0] = 4; m.homeX = m.posX; m.homeY = m.posY; m.targetX = x; m.targetY = y;
                // A monster takes its start as home and target, gets the place's two encounter
                // groups with 3 and 1, and has state[6] 1 and state[8] 300; it sets no state[13],
                // and talk and blockingDistance skip actors whose state[13] is 0.
                m.addEncounter(placeGroups[p][0], 3); m.addEncounter(placeGroups[p][1], 1); m.state[6] = 1; m.state[8] = 300;
            } else if (c == 'P' || c == 'W' || c == 'S') {
                Sprite n = actor(2, npcImg, x, y - 8);
                // Text index worked through: on place 1 the first person gets (2 + 0) % 6 = 2 and
                // the second 3; the index wraps over texts.
                box(n, 0, 8, 15, 15); n.state[0] = 3; n.state[13] = (short) (c == 'S' ? 2 : 1); n.state[12] = (short) ((p * 2 + k++) % texts.length);
                n.child = new Sprite(0, 4, 0, fxImg, true);
                if (c == 'W') {
                    // A walker's waypoints use DX/DY direction indexes: 48 pixels right, 32 down,
                    // 48 left and 32 up, a rectangle back to its start.
                    n.state[0] = 1; n.addWaypoint((byte) 1, (short) 48); n.addWaypoint((byte) 2, (short) 32);
                    n.addWaypoint((byte) 3, (short) 48); n.addWaypoint((byte) 0, (short) 32);
                }
            }
        }
    }

    /**
     * Pixel to tile by shifting four bits, a division by 16; callers must stay inside the map,
     * since charAt throws outside the string.
     */
    static char tile(int x, int y) { return map.charAt((y >> 4) * 16 + (x >> 4)); }

    /**
     * x is checked against the 256-pixel width and y against the string length, which equals the
     * height in pixels because a row is 16 characters and 16 pixels.
     */
    static boolean isOutOfBounds(int x, int y) { return x < 0 || y < 0 || x >= 256 || y >= map.length(); }

    /**
     * Points outside the map count as solid, so the tile lookups after the check never leave the
     * string.
     */
    static boolean solid(int x, int y) { return isOutOfBounds(x, y) || tile(x, y) == '#' || tile(x, y) == '~'; }

    // boxes reach from x to x + w: a step of d in dir enters the pixel d away from the edge point
    static int findExit(int x, int y, int dir, int dist) {
        // Counts how far a point can move in dir before a solid pixel: with dist 3 and a wall 2
        // pixels away it returns 1; with nothing in reach it returns dist.
        for (int d = 1; d <= dist; d++) if (solid(x + DX[dir] * d, y + DY[dir] * d)) return d - 1;
        return dist;
    }

    /**
     * Returns the smallest gap below dist between the box and a person's hit box ahead of it, or
     * -1 when none is that close.
     */
    static int blockingDistance(int x, int y, int w, int h, int dir, int dist) {
        int best = -1;
        for (int i = 0; i < actorCount; i++) {
            Sprite n = actors[i];
            if (n.state[13] == 0) continue;
            int bx = n.posX + n.hitBox[0], by = n.posY + n.hitBox[1], bw = n.hitBox[2], bh = n.hitBox[3];
            // Moving up or down needs the boxes to share some x, left or right some y; boxes that
            // only touch still count, since both tests use a strict >.
            if (dir % 2 == 0 ? x > bx + bw || bx > x + w : y > by + bh || by > y + h) continue;
            // Gap for dir 1: a box at x 10 with w 11 and a person box starting at bx 30 leave 30 -
            // 10 - 11 - 1 = 8 free pixels, following the rule that a box reaches from x to x + w.
            int gap = dir == 0 ? y - by - bh - 1 : dir == 1 ? bx - x - w - 1 : dir == 2 ? by - y - h - 1 : x - bx - bw - 1;
            if (gap >= 0 && gap < dist && (best < 0 || gap < best)) best = gap;
        }
        return best;
    }

    // blocked part way: slide toward the side whose corner is free
    static int chooseTurnDirection(int x, int y, int w, int h, int dir) {
        // Looks at the two corners one pixel beyond the leading edge: for up or down at (x, ey)
        // and (x + w, ey), for left or right at (ex, y) and (ex, y + h). If both are free or both
        // solid the direction is kept; otherwise it turns toward the free corner, so moving up
        // with only the left corner solid gives 1, right.
        boolean v = dir % 2 == 0;
        int ex = dir == 3 ? x - 1 : x + w + 1, ey = dir == 0 ? y - 1 : y + h + 1;
        boolean a = v ? solid(x, ey) : solid(ex, y), b = v ? solid(x + w, ey) : solid(ex, y + h);
        return a == b ? dir : v ? (a ? 1 : 3) : (a ? 2 : 0);
    }

    // the field widget has the focus while the player walks; in a battle it runs the battle
    static void updateField(Widget w) {
        // During a battle the field screen only forwards its ticks; no menu or walking keys are
        // read.
        if (inBattle) { battleTick(); return; }
        // Each menu key opens its screen and returns, so nothing on the field moves in the tick a
        // screen opens.
        if (hit(K_MENU)) { open(39, 0, 0, 0, 240, 320); return; }
        if (hit(K_BACK)) { open(31, 0, 43, 40, 154, 213); return; }
        if (hit(K_ZERO)) { open(34, 0, 40, 60, 160, 190); return; }
        if (hit(K_TALK) || Widget.confirmPressed) talk();
        player.handleInput(); player.update();
        for (int i = 0; i < actorCount; i++) {
            // An actor whose state[1] is 0 is put back at its home point every tick until that
            // changes; drawField draws only actors with state[1] 1.
            if (actors[i].state[1] == 0) actors[i].setPosition(actors[i].homeX, actors[i].homeY);
            actors[i].update();
        }
        // Tests the tile under the point 8 pixels right of and 18 below the player's position; the
        // place choice opens only on the tick the player moves onto road, not while standing on
        // it.
        boolean exit = tile(player.posX + 8, player.posY + 18) == 'X';
        if (exit && !onExit) open(41, 0, 0, 0, 0, 0);
        onExit = exit;
        // A due encounter waits until no screen is open above the field.
        if (encounterDue && depth == 1) startBattle(encounterGroup);
    }

    static void talk() {
        // frameSlot % 4 is read as the facing, a DX/DY index; the 6 × 6 probe sits 14 pixels that
        // way from (posX + 5, posY + 15).
        int d = player.frameSlot % 4, x = player.posX + 5 + DX[d] * 14, y = player.posY + 15 + DY[d] * 14;
        for (int i = 0; i < actorCount; i++) {
            Sprite n = actors[i];
            if (n.state[13] == 0 || !n.hitTest(x, y, 6, 6)) continue;
            n.moveAlong(player.posX, player.posY, 0); n.state[10] = 20;
            // Only the first person hit is used: state[13] 2 opens the shop, any other person
            // opens the talk box with its text index as data. Before that moveAlong is called
            // toward the player's position and state[10] is set to 20.
            if (n.state[13] == 2) openShop(); else open(44, n.state[12], 0, 0, 0, 0);
            return;
        }
    }

    static void drawField(Graphics g) {
        // Camera offsets keep the player near the middle of the screen without showing past the
        // map: x is held to 0-16 because the map is 256 pixels wide and the screen 240. For y a
        // 22-row map allows 0-32, while a 16-row map is 256 pixels tall, so map.length() - 320 is
        // -64 and the outer max holds cy at 0.
        int cx = Math.max(0, Math.min(player.posX - 112, 16)), cy = Math.max(0, Math.min(player.posY - 148, map.length() - 320));
        for (int i = 0; i < map.length(); i++) {
            char c = map.charAt(i);
            g.setColor(c == '#' ? 0x705030 : c == '~' ? 0x3060C0 : c == 'X' ? 0xE0D060 : 0x60A040);
            g.fillRect(i % 16 * 16 - cx, i / 16 * 16 - cy, 16, 16);
        }
        // Drawing order is tiles, living actors, the player, then every actor's child, so those
        // children sit above the player.
        for (int i = 0; i < actorCount; i++) if (actors[i].state[1] == 1) actors[i].drawSprite(g, cx, cy);
        player.drawSprite(g, cx, cy);
        for (int i = 0; i < actorCount; i++) actors[i].drawChild(g, cx, cy);
    }

    // type 41: the five places
    static void updatePlaceChoice(Widget w) {
        // hoverIndex below 0 marks the first tick after opening: the cursor starts at the current
        // place, and setting the index makes this run once.
        if (w.hoverIndex < 0) { w.hoverIndex = 0; cursors[16] = place; }
        menuKeys(w);
        // Confirm loads the chosen place at once, even the current one, without rebuilding the
        // screen stack.
        if (ok()) { w.deselect(); loadMap(cursors[16]); } else if (back()) w.deselect();
    }

    static void drawPlaceChoice(Graphics g, Widget w) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x3070B0); g.fillRect(0, 0, 240, 320);
        g.setColor(0x70A050); g.fillArc(50, 80, 140, 120, 0, 360);
        g.setColor(0xFF2020); g.fillRect(markerXs[cursors[16]] - 5, markerYs[cursors[16]] - 5, 10, 10);
        for (int i = 0; i < 5; i++) Widget.sprites.drawAt(g, 6, markerXs[i] - 3, markerYs[i] - 3);
        g.setColor(0xFFFFFF);
        g.drawString("Where to?", 120, 20, TOP_CENTER);
        g.drawString(placeNames[cursors[16]], 120, 260, TOP_CENTER);
    }

    // type 44: the talk box
    static String[] textLines = new String[0];
    static int pageLines;

    static void startTextBox(int id, int page, int lines, int b, int c) {
        // Wraps the text to 224 pixels, the 240-pixel panel less 8 on each side, and starts at the
        // given page.
        textLines = wrap(texts[id], 224); textPage = page; pageLines = lines; textClosed = 0;
    }

    static void updateTextBox(int page) {
        // Confirm turns the page until the page holds the last line, then closes. With 7 lines and
        // 3 per page, pages 0 and 1 turn, and on page 2 (2 + 1) * 3 = 9 reaches 7, so confirm
        // closes; back closes at once.
        if (back() || ok() && (page + 1) * pageLines >= textLines.length) textClosed = 1;
        else if (ok()) textPage++;
    }

    static void drawTextBox(Graphics g, int page) {
        panel(g, 0, 214, 240, 106);
        int y = 220;
        // Draws only this page's lines, starting at page * pageLines, and a > marker while more
        // lines follow.
        for (int i = page * pageLines; i < textLines.length && i < (page + 1) * pageLines; i++, y += fontHeight + 2) g.drawString(textLines[i], 8, y, TOP_LEFT);
        if ((page + 1) * pageLines < textLines.length) g.drawString(">", 228, 304, TOP_LEFT);
    }

    // ---- drawing helpers ----
    static String msg = "", question = "";

    /**
     * Resets the clip to the whole screen and leaves the colour black for text drawn next.
     */
    static void panel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFEE9CA); g.fillRect(x, y, w, h);
        g.setColor(0x806040); g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0);
    }

    /**
     * Greedy word wrap by font width. Words split at spaces and newlines; a word wider than w is
     * never broken and takes a line of its own. A newline ends the line at once, and an empty
     * string gives one empty line.
     */
    static String[] wrap(String s, int w) {
        Vector v = new Vector();
        String line = "";
        // Runs up to i == length so the last word is handled; i = j + 1 skips the separator.
        for (int i = 0; i <= s.length(); ) {
            int j = i;
            while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '\n') j++;
            String word = s.substring(i, j), t = line.length() == 0 ? word : line + " " + word;
            // A word that does not fit starts a new line, unless the current line is still empty.
            if (font.stringWidth(t) > w && line.length() > 0) { v.addElement(line); t = word; }
            line = t;
            if (j >= s.length() || s.charAt(j) == '\n') { v.addElement(line); line = ""; }
            i = j + 1;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * Returns the y below the last line, so texts can be stacked, as drawLevelUps does.
     */
    static int text(Graphics g, String s, int x, int y, int w) {
        String[] l = wrap(s, w);
        for (int i = 0; i < l.length; i++, y += fontHeight + 2) g.drawString(l[i], x, y, TOP_LEFT);
        return y;
    }

    static void rows(Graphics g, String[] s, int cur, int top, int n, int x, int y, int w, boolean on) {
        // Draws rows top to top + n - 1, each fontHeight + 4 apart; only the cursor row gets the
        // highlight, and only when on, which callers tie to focus.
        for (int i = top; i < s.length && i < top + n; i++, y += fontHeight + 4) {
            if (i == cur && on) { g.setColor(0xE0A040); g.fillRect(x - 2, y - 1, w + 4, fontHeight + 2); }
            g.setColor(0); g.drawString(s[i], x, y, TOP_LEFT);
        }
    }

    /**
     * The highlight reaches 8 pixels short of the widget's right edge.
     */
    static void menu(Graphics g, Widget w, String[] s, int x, int y) { rows(g, s, cursors[w.slot], 0, s.length, x, y, w.clipRect[0] + w.clipRect[2] - x - 8, focus() == w); }

    // a list box draws the rows of its list child
    static void drawList(Graphics g, Widget box, Widget l, int kind) {
        int[] r = box.clipRect;
        // Draws visibleRows rows from the list's first visible row (phase), 8 pixels inside the
        // box.
        rows(g, labels(l.firstNode, kind), cursors[l.slot], l.phase, l.visibleRows, r[0] + 8, r[1] + 8, r[2] - 16, focus() == l);
    }

    static String[] labels(ListNode n, int kind) {
        // Labels by kind: 3 skill level and MP cost, 9 books, 10 foes beaten, 7 shop price, 8
        // count and half-price sell value, others a count. Kind 8 with 3 Potions reads Potion x3
        // 10G. A null node gives an empty array.
        String[] s = new String[n == null ? 0 : n.size()];
        for (int i = 0; n != null; n = n.next, i++) {
            int k = n.key, v = n.value;
            s[i] = kind == 3 ? skillNames[k] + " Lv" + v + " MP" + skillTable[k][2] : kind == 9 ? skillNames[k] + " x" + v
                : kind == 10 ? names[k] + " x" + v : kind == 7 ? itemNames[k] + " " + itemTable[k][2] + "G"
                : kind == 8 ? itemNames[k] + " x" + v + " " + itemTable[k][2] / 2 + "G" : itemNames[k] + " x" + v;
        }
        return s;
    }

    // three colour sets (dark, fill, light): 0 HP, 1 MP, 2 experience
    static void bar(Graphics g, int x, int y, int w, int v, int max, int set) {
        // The filled width is w * v / max, with negative v drawn as 0 and max 0 as empty: w 130, v
        // 30 and max 60 fill 65 pixels.
        g.setColor(baseColors[set]); g.fillRect(x, y, w, 6);
        g.setColor(fillColors[set]); g.fillRect(x, y, max > 0 ? w * Math.max(0, v) / max : 0, 6);
        g.setColor(lightColors[set]); g.drawLine(x, y, x + w - 1, y);
        g.setColor(0);
    }

    static void memberRow(Graphics g, Sprite u, int x, int y, int w) {
        int[] b = u.baseStats;
        // Fallen units, whose state[1] is not 1, are written in grey.
        g.setColor(u.state[1] == 1 ? 0 : 0x808080);
        g.drawString(names[b[0]] + " Lv" + b[1] + "  " + b[2] + "/" + b[3], x, y, TOP_LEFT);
        bar(g, x, y + fontHeight + 1, w, b[2], b[3], 0);
        bar(g, x, y + fontHeight + 9, w, b[4], b[5], 1);
    }

    static void yesNo(Graphics g, int x, int y) {
        g.drawString(question, x, y, TOP_LEFT);
        // Yes is row 0 and No row 1, matching the reply cursor + 1 in updateYesNoBox.
        rows(g, new String[] {"Yes", "No"}, cursors[20], 0, 2, x + 10, y + fontHeight + 6, 60, true);
    }

    static String effectText(int e) {
        int[] r = effectTable[e];
        // Stat 15 reads ATK, 17 DEF, 10 SPD and any other stat HP/turn; a positive value gets a
        // plus. Effect 30 is (2, -10) and reads HP/turn -10%.
        return (r[0] == 15 ? "ATK" : r[0] == 17 ? "DEF" : r[0] == 10 ? "SPD" : "HP/turn") + (r[1] > 0 ? " +" : " ") + r[1] + "%";
    }

    // ---- the title (42) and its children ----
    static final String[] TITLE = {"New Game", "Continue", "Settings", "Help", "About", "More Games", "Exit"};
    /**
     * Child index for each title entry: New Game uses child 5 as its yes/no box, Exit child 6, and
     * the others open children 0-4.
     */
    static final int[] TITLE_CHILD = {5, 0, 1, 2, 3, 4, 6};
    static final String URL = "http://localhost/imarpg7";

    static void updateTitleMenu(Widget w) {
        Widget q = w.children[5];
        // The New Game answer is taken before keys are read, so a confirmed yes starts the game on
        // the tick after the box closes.
        if (take(q) == 1) { newGame(); return; }
        menuKeys(w);
        int e = cursors[0];
        if (!ok()) return;
        if (e == 0) ask(q, "Start a new game?");
        else if (e == 6) ask(w.children[6], "Exit the game?");
        else w.children[TITLE_CHILD[e]].activate();
    }

    static void drawTitleMenu(Graphics g, Widget w) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x102040); g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFE080); g.drawString("IMARPG 7", 120, 40, TOP_CENTER);
        g.setColor(0xFFFFFF); g.drawString("<  " + TITLE[cursors[0]] + "  >", 120, 270, TOP_CENTER);
    }

    // 45: exit? yes ends the MIDlet
    static void updateExitBox(Widget w) {
        cursors[20] = step(cursors[20], 2, K_PREV, K_NEXT, true);
        // Yes ends the run loop and then asks the application to destroy itself; any other confirm
        // or back only closes the box.
        if (ok() && cursors[20] == 0) { alive = false; IMARPG7.app.destroyApp(true); }
        else if (ok() || back()) w.deactivate();
    }

    static void drawExitBox(Graphics g) { g.setColor(0xFFFFFF); g.fillRect(60, 130, 120, 60); g.setColor(0); yesNo(g, 70, 136); }

    // 2: a yes/no box; its answer is left in reply (1 yes, 2 no)
    static void updateYesNoBox(Widget w) {
        cursors[20] = step(cursors[20], 2, K_PREV, K_NEXT, true);
        // Confirm gives reply cursor + 1, back always 2, and the box closes once reply is set.
        if (ok()) w.reply = cursors[20] + 1; else if (back()) w.reply = 2;
        if (w.reply != 0) w.deactivate();
    }

    static void drawYesNoBox(Graphics g, Widget w) { g.setColor(0); yesNo(g, w.clipRect[0] + 8, w.clipRect[1] + 6); }

    // 8: a message that closes itself
    static void updateMessage(Widget w) { if (--w.countdown <= 0 || ok()) w.deactivate(); }

    static void drawMessage(Graphics g) { g.setColor(0); g.drawString(msg, 120, 160 - fontHeight / 2, TOP_CENTER); }

    // 7: more games, a link
    static void updateMoreGames() {
        Widget w = focus();
        // A failing platform request is ignored and the screen closes as it would otherwise.
        if (ok()) try { IMARPG7.app.platformRequest(URL); } catch (Exception e) { }
        if (ok() || back()) w.deactivate();
    }

    static void drawMoreGames(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x102040); g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        text(g, "More games: " + URL + "  5 opens the link, the right soft key goes back.", 10, 100, 220);
    }

    // 4: settings, touch input on or off
    static void updateSettings(Widget w) {
        // The cursor is the opposite of inputMode because row 0 reads On: mode 1 puts the cursor
        // on row 0.
        if (w.hoverIndex < 0) { w.hoverIndex = 0; cursors[28] = 1 - inputMode; }
        menuKeys(w);
        // Only confirm changes the mode and writes it to record 4; back closes without a change.
        if (ok()) { inputMode = 1 - cursors[28]; saveSettings(); }
        if (ok() || back()) w.deactivate();
    }

    static void drawSettings(Graphics g, Widget w) {
        g.setColor(0);
        g.drawString("Touch input", w.clipRect[0] + 10, w.clipRect[1] + 10, TOP_LEFT);
        menu(g, w, new String[] {"On", "Off"}, w.clipRect[0] + 20, w.clipRect[1] + 20 + fontHeight);
    }

    // 5: help pages
    static void updateHelp(Widget w) {
        // Help pages do not wrap: next on the last page stays there.
        cursors[29] = step(cursors[29], HELP.length, K_PREV, K_NEXT, false);
        if (ok() || back()) w.deactivate();
    }

    static void drawHelp(Graphics g, Widget w) {
        g.setColor(0);
        int y = text(g, HELP[cursors[29]], w.clipRect[0] + 8, w.clipRect[1] + 10, w.clipRect[2] - 16);
        g.drawString((cursors[29] + 1) + "/" + HELP.length, w.clipRect[0] + 8, y + 4, TOP_LEFT);
    }

    // 6: about
    static void updateAbout(Widget w) { if (ok() || back()) w.deactivate(); }

    static void drawAbout(Graphics g, Widget w) {
        g.setColor(0);
        text(g, "IMARPG 7, a role-playing game for MIDP 2.0 phones. Walk, talk, fight and save your journey.", w.clipRect[0] + 8, w.clipRect[1] + 10, w.clipRect[2] - 16);
    }

    // 16 loads, 17 saves: three slots of cards (15)
    static String[] slotInfo = new String[3];

    static void updateSaveSlots(Widget w) {
        Widget q = w.children[3], m = w.children[4];
        // The three slot cards are read once per opening, while hoverIndex is still below 0.
        if (w.hoverIndex < 0) { w.hoverIndex = 0; readSlots(); }
        int s = cursors[14];
        // A yes from the overwrite question saves into slot cursors[14], the slot the question
        // named.
        if (take(q) == 1) { say(m, save(s)); return; }
        cursors[14] = step(s, 3, K_PREV, K_NEXT, true);
        if (ok()) {
            // Loading (type 16) refuses an empty slot; saving (17) writes an empty slot at once
            // and asks before overwriting a used one.
            if (w.type == 16 && slotInfo[s] == null) say(m, "Empty slot");
            else if (w.type == 16) load(s);
            else if (slotInfo[s] == null) say(m, save(s));
            else ask(q, "Overwrite slot " + (s + 1) + "?");
        } else if (back()) w.deactivate();
    }

    static void drawSaveSlots(Graphics g, Widget w) { g.setColor(0); g.drawString(w.type == 16 ? "Load" : "Save", w.clipRect[0] + 6, w.clipRect[1] + 1, TOP_LEFT); }

    static void drawSaveCard(Graphics g, Widget w) {
        int[] r = w.clipRect;
        g.setClip(0, 0, 240, 320);
        g.setColor(w.indexInParent == cursors[14] ? 0xE0A040 : 0xFEE9CA); g.fillRect(r[0] + 2, r[1] + 2, r[2] - 4, r[3] - 4);
        g.setColor(0);
        String i = slotInfo[w.indexInParent];
        g.drawString("Slot " + (w.indexInParent + 1) + ": " + (i == null ? "Empty" : i), r[0] + 8, r[1] + 18, TOP_LEFT);
    }

    // ---- saved games: records 1-3 of the store, record 4 the settings ----
    static DataInputStream in;
    static DataOutputStream out;

    static RecordStore store() throws Exception {
        // Opens or creates the store and pads it with empty records until four exist, so setRecord
        // on ids 1-4 always has a record to replace; every read and write opens and closes it.
        RecordStore rs = RecordStore.openRecordStore("imarpg7", true);
        while (rs.getNumRecords() < 4) rs.addRecord(new byte[0], 0, 0);
        return rs;
    }

    static byte[] read(int id) {
        // Any store error gives null, which callers treat like an empty record.
        try { RecordStore rs = store(); byte[] d = rs.getRecord(id); rs.closeRecordStore(); return d; } catch (Exception e) { return null; }
    }

    static boolean write(int id, ByteArrayOutputStream b) {
        try { RecordStore rs = store(); rs.setRecord(id, b.toByteArray(), 0, b.size()); rs.closeRecordStore(); return true; } catch (Exception e) { return false; }
    }

    // one walk over what a save holds: writes it, or reads it back when 'in' is set
    static int transferInt(int v) throws IOException {
        // Reads when in is set and ignores v, otherwise writes v and returns it, so transfer can
        // assign the result in either direction.
        if (in != null) return in.readInt();
        out.writeInt(v);
        return v;
    }

    static void transferList(ListNode h) throws IOException {
        // A list goes out as a count and then key and value pairs; size() counts the head, hence
        // the -1. When reading, the list is emptied first and each pair is applied to it; when
        // writing, c walks the nodes.
        int n = transferInt(h.size() - 1);
        ListNode c = h.next;
        if (in != null) fill(h, new int[0]);
        for (int i = 0; i < n; i++) {
            int k = transferInt(c == null ? 0 : c.key), v = transferInt(c == null ? 0 : c.value);
            if (in != null) ListNode.applyDelta(h, k, 6, v); else c = c.next;
        }
    }

    static void transfer() throws IOException {
        // Field order is the save format, and readSlots reads the first fields by position, so the
        // two must change together. Place and position stay in locals and are used only after
        // every list is read.
        int p = transferInt(place), px = transferInt(player.posX), py = transferInt(player.posY);
        gold = transferInt(gold);
        for (int i = 0; i < 3; i++) {
            Sprite c = characters[i];
            for (int k = 0; k < 15; k++) c.baseStats[k] = transferInt(c.baseStats[k]);
            // Only statBonus 26-39, the effect and equipment marks, are stored; 0-25 stay as
            // newGameData cleared them until wear recomputes stats.
            for (int k = 26; k < 40; k++) c.statBonus[k] = transferInt(c.statBonus[k]);
            transferList(c.skills);
        }
        for (int i = 0; i < 11; i++) transferList(lists[i]);
        // field rebuilds the screen stack and reloads the map, which puts the player at the map's
        // start, so the saved position is set after it.
        if (in != null) { field(p); player.setPosition(px, py); }
    }

    static String save(int s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // in is cleared so transferInt writes. The returned text is the message the save screen
        // shows, and the slot cards are read again so the new card appears.
        out = new DataOutputStream(b); in = null;
        try { transfer(); } catch (IOException e) { }
        String said = write(s + 1, b) ? "Saved" : "Save failed";
        readSlots();
        return said;
    }

    static void load(int s) {
        // Slot s is record s + 1; an empty or unreadable record leaves the game as it is.
        byte[] d = read(s + 1);
        if (d == null || d.length == 0) return;
        in = new DataInputStream(new ByteArrayInputStream(d));
        // newGameData first gives every hero fresh arrays for transfer to fill, and in is cleared
        // in finally so later saves write again even when reading fails. wear then rebuilds stats
        // and the party from what was read.
        try { newGameData(); transfer(); } catch (IOException e) { return; } finally { in = null; }
        wear();
    }

    // a slot's card: the place, the leader's level and the money
    static void readSlots() {
        for (int s = 0; s < 3; s++) {
            byte[] d = read(s + 1);
            slotInfo[s] = null;
            if (d == null || d.length == 0) continue;
            DataInputStream i = new DataInputStream(new ByteArrayInputStream(d));
            try {
                // A card reads the first fields by position: place, the two position ints, gold,
                // then the first character's name index (skipped) and level. Place 2, gold 240 and
                // level 3 read Forest Lv3 240G.
                int p = i.readInt(); i.readInt(); i.readInt();
                int g = i.readInt(); i.readInt();
                slotInfo[s] = placeNames[p] + " Lv" + i.readInt() + " " + g + "G";
            } catch (IOException e) { }
        }
    }

    static void loadSettings() {
        byte[] d = read(4);
        // Only the first byte of record 4 counts; with nothing stored, inputMode keeps its start
        // value 1.
        if (d != null && d.length > 0) inputMode = d[0];
    }

    static void saveSettings() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps the low 8 bits, so the setting is one byte.
        b.write(inputMode);
        write(4, b);
    }

    // ---- lists: the list widget (1) and the boxes that hold one (22, 23, 24, 37, 38) ----
    static void view(Widget l) {
        // Scrolls the window just enough to show the cursor: with 5 visible rows, cursor 7 and
        // phase 0, phase becomes 3 and rows 3-7 show. selectedNode is then the node under the
        // cursor, or null for an empty list.
        int c = cursors[l.slot];
        if (c < l.phase) l.phase = c;
        if (l.visibleRows > 0 && c >= l.phase + l.visibleRows) l.phase = c - l.visibleRows + 1;
        l.selectedNode = l.firstNode == null ? null : l.firstNode.nodeAt(c);
    }

    static void relist(Widget l, ListNode h) {
        l.firstNode = h.next; l.entryCount = h.size() - 1;
        // When the list has shrunk, for example after the last of an item is used, the cursor
        // moves to the last entry, or to 0 when the list is empty.
        if (cursors[l.slot] >= l.entryCount) cursors[l.slot] = Math.max(0, l.entryCount - 1);
        view(l);
    }

    // the description (35) and the bar (36) beside a list show the entry under its cursor
    static void describe(Widget l) {
        Widget p = l.parent;
        // Searches the parent and the grandparent, so a description can sit beside the list or one
        // level up; -1 tells drawDescription and drawInfoBar to draw nothing.
        for (int d = 0; d < 2 && p != null; d++, p = p.parent)
            for (int i = 0; i < p.childCount; i++)
                if (p.children[i].type == 35 || p.children[i].type == 36) p.children[i].params[1] = l.selectedNode == null ? -1 : l.selectedNode.key;
    }

    static void updateList(Widget w) {
        int[] k = w.listKeys;
        // listKeys[0] moves forward, [1] back and [2] confirms; confirm on an empty list is
        // ignored while back still leaves.
        cursors[w.slot] = step(cursors[w.slot], w.entryCount, k[1], k[0], w.wraps);
        view(w); describe(w);
        if (hit(k[2]) || Widget.confirmPressed) { if (w.entryCount > 0) { w.reply = 1; w.deselect(); } }
        else if (back()) { w.reply = 2; w.deselect(); }
    }

    // a box hands the keys to its list and keeps the list's answer for the screen; 21 hides itself then
    static void box(Widget w, ListNode h) {
        Widget l = w.children[0];
        // A waiting answer from the list is passed up and the box gives up focus; a box with no
        // list head, the equipment commands, also hides itself.
        if (l.reply != 0) {
            w.reply = take(l);
            if (h == null) w.active = false;
            w.deselect();
            return;
        }
        // Otherwise the list is refreshed from its head on every tick, so changes made elsewhere
        // show at once, and the list gets focus.
        if (h != null) relist(l, h);
        l.activate();
    }

    static void updateItemBox(Widget w) { box(w, lists[0]); }
    /**
     * The skills shown are those of party[0], the member picked in the party rows.
     */
    static void updateSkillBox(Widget w) { box(w, characters[party[0]].skills); }
    static void updateEquipmentBox(Widget w) { box(w, lists[4]); }
    static void updateBuyList(Widget w) { box(w, lists[7]); }
    static void updateSellList(Widget w) { box(w, lists[8]); }
    static void updateEquipCommands(Widget w) { box(w, null); }

    static void drawItemBox(Graphics g, Widget w) { drawList(g, w, w.children[0], 0); }
    static void drawEquipmentBox(Graphics g, Widget w) { drawList(g, w, w.children[0], 4); }
    static void drawBuyList(Graphics g, Widget w) { drawList(g, w, w.children[0], 7); }
    static void drawSellList(Graphics g, Widget w) { drawList(g, w, w.children[0], 8); }

    static void drawSkillBox(Graphics g, Widget w) {
        drawList(g, w, w.children[0], 3);
        int[] b = characters[party[0]].baseStats;
        g.drawString(names[b[0]] + " HP " + b[2] + "/" + b[3] + " MP " + b[4] + "/" + b[5], w.clipRect[0] + 4, w.clipRect[1] + memberLineY + 8, TOP_LEFT);
    }

    static void drawEquipCommands(Graphics g, Widget w) {
        rows(g, new String[] {"Equip", "Remove", "Cancel"}, cursors[5], 0, 3, w.clipRect[0] + 8, w.clipRect[1] + 8, 60, true);
    }

    // 35: what the entry {kind, id} does; kinds 3 and 9 are skills, the others items
    static void drawDescription(Graphics g, Widget w) {
        // params[0] is the kind and params[1] the id; the last two skill kinds have no wording of
        // their own, so an effect skill shows only its effect text.
        int k = w.params[0], id = w.params[1], x = w.clipRect[0] + 4, y = w.clipRect[1] + 4;
        if (id < 0) return;
        panel(g, x - 4, y - 4, w.clipRect[2], w.clipRect[3]);
        if (k == 3 || k == 9) {
            int[] s = skillTable[id];
            g.drawString(skillNames[id] + "  MP " + s[2], x, y, TOP_LEFT);
            g.drawString(new String[] {"Hits one foe", "Hits all foes", "Heals one", "Heals all", "", ""}[s[0]] + (s[3] > 0 ? effectText(s[3]) : ""), x, y + fontHeight + 2, TOP_LEFT);
        } else {
            int[] t = itemTable[id];
            g.drawString(itemNames[id] + "  " + t[2] + "G", x, y, TOP_LEFT);
            g.drawString(t[0] == 0 ? "Restores " + t[1] + " HP" : t[0] == 1 ? "Restores " + t[1] + " MP" : effectText(t[1]), x, y + fontHeight + 2, TOP_LEFT);
        }
    }

    // ---- the field menu (39) and the party rows (26, 18) ----
    static final String[] FIELD_MENU = {"Items", "Skills", "Equip", "Bag", "Train", "Books"};
    static final int[] FIELD_SCREEN = {28, 29, 27, 30, 32, 33};

    static void updateFieldMenu(Widget w) {
        Widget rows = w.children[0];
        // A reply of 1 from the rows means a member was picked, and the screen for the current
        // entry opens for them. Items opens without asking; every other entry first hands focus to
        // the party rows.
        int r = take(rows), s = FIELD_SCREEN[cursors[1]];
        if (r == 1) { openParty(s, rows); return; }
        cursors[1] = step(cursors[1], 6, K_PREV, K_NEXT, true);
        if (ok()) { if (s == 28) openParty(s, rows); else rows.activate(); }
        else if (back()) w.deselect();
    }

    static void openParty(int s, Widget rows) {
        selectedMember = characters[party[0]];
        // With no books left the party rows keep focus and their last child shows the message.
        if (s == 33 && lists[9].next == null) { rows.activate(); say(rows.children[rows.childCount - 1], "No skill books"); return; }
        // Screens 28-30 open with zero position and size; Train and Books (32, 33) open as a 160 ×
        // 146 box at (40, 70).
        Widget w = s < 32 ? open(s, 0, 0, 0, 0, 0) : open(s, 0, 40, 70, 160, 146);
        // The skill screen's second child is set to kind 3, skills; the Train screen's list child
        // is described at once so its bar is filled before the first key.
        if (s == 29) w.children[1].params[0] = 3;
        else if (s == 32) describe(w.children[0]);
    }

    static void drawFieldMenu(Graphics g, Widget w) {
        g.setColor(0);
        g.drawString("Gold " + gold + "   " + placeNames[place], 60, 60, TOP_LEFT);
        menuHero.drawParts(g, menuHero.posX, menuHero.posY, 0);
        for (int i = 0; i < 6; i++) {
            // Six entries in two columns: entry i sits in column i % 2, row i / 2; the highlight
            // turns grey when another widget has focus.
            if (i == cursors[1]) { g.setColor(focus() == w ? 0xE0A040 : 0xC0C0C0); g.fillRect(18 + i % 2 * 110, 258 + i / 2 * 18, 90, fontHeight + 2); }
            g.setColor(0); g.drawString(FIELD_MENU[i], 20 + i % 2 * 110, 259 + i / 2 * 18, TOP_LEFT);
        }
    }

    // picking a member makes it party[0], the member the screens act on
    static void updatePartyRows(Widget w) {
        // Moving does not wrap. Confirm swaps the chosen character into party[0]: with party {0,
        // 1, 2} and m = 2, party becomes {2, 1, 0}.
        cursors[2] = step(cursors[2], w.entryCount, K_PREV, K_NEXT, false);
        if (ok()) {
            int m = w.children[cursors[2]].params[0];
            for (int j = 0; j < partySize; j++) if (party[j] == m) { party[j] = party[0]; party[0] = m; }
        }
        answer(w);
    }

    static void drawPartyRows(Graphics g, Widget w) {
        // Each row is 37 pixels high, and the outline marks the cursor row only while this widget
        // has focus.
        panel(g, w.clipRect[0], w.clipRect[1], w.clipRect[2], 37 * w.entryCount);
        if (focus() != w) return;
        g.setColor(0xE0A040); g.drawRect(w.clipRect[0], w.clipRect[1] + 37 * cursors[2], w.clipRect[2] - 1, 36);
    }

    static void drawMemberRow(Graphics g, Widget w) { memberRow(g, characters[w.params[0]], w.clipRect[0] + 4, w.clipRect[1] + 4, w.clipRect[2] - 8); }

    // 28: items; the list (22), then who receives it (26)
    static void updateItemScreen(Widget w) {
        // After a use the list is refreshed, and if some of the item is left the member rows keep
        // focus for another use. Any other answer from the rows returns to the list; the list's
        // confirm opens the rows and its back leaves the screen.
        Widget box = w.children[0], rows = w.children[2];
        int b = take(box), r = take(rows);
        if (r == 1) {
            int id = box.children[0].selectedNode.key;
            useItem(id, characters[party[0]]);
            relist(box.children[0], lists[0]);
            if (lists[0].findByKey(id) != null) { rows.activate(); return; }
        }
        if (r != 0) { rows.active = false; box.activate(); }
        else if (b == 1) rows.activate();
        else if (b == 2) w.deselect();
        else box.activate();
    }

    static void useItem(int id, Sprite m) {
        int[] t = itemTable[id], b = m.baseStats;
        // HP and MP items restore up to the maximum: 50 HP at 30/60 gives 60. Any other kind marks
        // effect t[1] with 3 and recomputes stats. One of the item is taken from lists[0] in every
        // case.
        if (t[0] == 0) b[2] = Math.min(b[3], b[2] + t[1]);
        else if (t[0] == 1) b[4] = Math.min(b[5], b[4] + t[1]);
        else { m.statBonus[t[1]] = 3; m.computeStats(); }
        ListNode.applyDelta(lists[0], id, 6, -1);
    }

    // 29: the member's skills; healing ones work here
    static void updateSkillScreen(Widget w) {
        Widget box = w.children[0];
        int b = take(box);
        if (b == 2) { w.deselect(); return; }
        if (b == 1) castField(box.children[0].selectedNode.key, characters[party[0]]);
        box.activate();
    }

    /**
     * Base power plus 10 for each level above 1: Fire at level 3 gives 110 + 20 = 130. The unit
     * must know the skill, since the found node is read directly.
     */
    static int power(Sprite u, int s) { return skillTable[s][1] + 10 * (u.skills.findByKey(s).value - 1); }

    static void castField(int s, Sprite m) {
        int[] k = skillTable[s];
        // On the field only healing skills act and only with enough MP; a single-target heal heals
        // the caster, as no target is chosen here.
        if (k[0] != 2 && k[0] != 3 || m.baseStats[4] < k[2]) return;
        m.baseStats[4] -= k[2];
        for (int i = 0; i < partySize; i++) {
            int[] b = characters[party[i]].baseStats;
            if (k[0] == 3 || characters[party[i]] == m) b[2] = Math.min(b[3], b[2] + power(m, s));
        }
    }

    // ---- equipment: 27 (a member's), 30 (the bag), with 24 the list and 25 the change it makes ----
    static void equip(Sprite u, int id) {
        // The old item's mark is cleared and the item goes back to the equipment list; the new one
        // is marked and taken out, and id -1 only removes. A hero wearing the Sword (4) who equips
        // the Axe (5) gets statBonus[31] 0, one more Sword in lists[4], statBonus[32] 1 and one
        // Axe fewer.
        int old = u.baseStats[14];
        if (old >= 0) { u.statBonus[itemTable[old][1]] = 0; ListNode.applyDelta(lists[4], old, 6, 1); }
        if (id >= 0) { u.statBonus[itemTable[id][1]] = 1; ListNode.applyDelta(lists[4], id, 6, -1); }
        u.baseStats[14] = id;
        u.computeStats();
    }

    static int atk(Sprite u) { return u.baseStats[7] + u.statBonus[15]; }
    static int def(Sprite u) { return u.baseStats[8] + u.statBonus[17]; }
    static int spd(Sprite u) { return u.baseStats[9] + u.statBonus[10]; }

    // 0 nothing happened, 1 a step was taken, 2 the list was left
    static int pickEquip(Widget list, Widget cmp, Widget msgBox, int m) {
        int a = take(list), b = take(cmp);
        if (b == 1) { equip(characters[m], cmp.params[1]); cmp.active = false; say(msgBox, "Equipped"); }
        else if (b == 2) { cmp.active = false; list.activate(); }
        else if (a == 1) { cmp.params[0] = m; cmp.params[1] = list.children[0].selectedNode.key; cmp.activate(); }
        // Back from the list reports 2, any other answer from the list or the preview 1, and no
        // answer 0.
        return a == 2 ? 2 : a + b != 0 ? 1 : 0;
    }

    static void updateEquipScreen(Widget w) {
        Widget[] c = w.children;
        // Children: 0 the member's stats, 1 the worn item, 2 gets the worn item id, 3 the list
        // box, 4 the preview, 5 the commands, 6 the message.
        int m = party[cursors[3]], r = take(c[5]);
        if (pickEquip(c[3], c[4], c[6], m) == 1) return;
        // Command 0 opens the list and 1 removes the worn item; 2, Cancel, falls through to the
        // member choice.
        if (r == 1 && cursors[5] == 0) { c[3].activate(); return; }
        if (r == 1 && cursors[5] == 1) { equip(characters[m], -1); say(c[6], "Removed"); return; }
        c[3].active = false;
        // Left and right change the member, wrapping over entryCount, and the three display
        // children follow the new member.
        cursors[3] = step(cursors[3], w.entryCount, K_LEFT, K_RIGHT, true);
        m = party[cursors[3]];
        c[0].params[1] = m; c[1].params[0] = m; c[2].params[1] = characters[m].baseStats[14];
        if (ok()) c[5].activate(); else if (back()) w.deselect();
    }

    static void updateBagScreen(Widget w) {
        Widget[] c = w.children;
        // The bag acts on party[0]; whenever the screen itself holds focus, focus goes straight
        // back to its list.
        if (pickEquip(c[0], c[2], c[3], party[0]) == 2) w.deselect(); else if (focus() == w) c[0].activate();
    }

    static void drawMemberStats(Graphics g, Widget w) {
        Sprite u = characters[w.params[1]];
        int x = w.clipRect[0] + 4, y = w.clipRect[1] + 4;
        memberRow(g, u, x, y, w.clipRect[2] - 8);
        g.drawString("ATK " + atk(u) + " DEF " + def(u) + " SPD " + spd(u), x, y + fontHeight + 18, TOP_LEFT);
    }

    static void drawWornItem(Graphics g, Widget w) {
        int h = characters[w.params[0]].baseStats[14];
        panel(g, w.clipRect[0], w.clipRect[1], w.clipRect[2], w.clipRect[3]);
        g.drawString("Worn: " + (h < 0 ? "nothing" : itemNames[h]) + "   < >", w.clipRect[0] + 8, w.clipRect[1] + 8, TOP_LEFT);
    }

    static void updateEquipPreview(Widget w) { answer(w); }

    // what wearing item params[1] would make of member params[0]
    static void drawEquipPreview(Graphics g, Widget w) {
        g.setColor(0);
        Sprite u = characters[w.params[0]];
        // Shows values before and after by swapping in a copy of statBonus with the worn item's
        // mark cleared and the new one set, recomputing, and then putting the member's own array
        // back.
        int[] s = u.statBonus, t = new int[40];
        System.arraycopy(s, 0, t, 0, 40);
        int a = atk(u), d = def(u), h = u.baseStats[14], x = w.clipRect[0] + 8, y = w.clipRect[1] + 8;
        u.statBonus = t;
        if (h >= 0) t[itemTable[h][1]] = 0;
        t[itemTable[w.params[1]][1]] = 1;
        u.computeStats();
        g.drawString(names[u.baseStats[0]] + " wears " + itemNames[w.params[1]] + "?", x, y, TOP_LEFT);
        g.drawString("ATK " + a + " -> " + atk(u), x, y + fontHeight + 4, TOP_LEFT);
        g.drawString("DEF " + d + " -> " + def(u), x, y + 2 * fontHeight + 8, TOP_LEFT);
        u.statBonus = s;
    }

    // ---- skills: 32 raises the unit's skills, 33 learns from books, 36 the bar under them ----
    static void updateTrainScreen(Widget w) {
        Widget l = w.children[0];
        int r = take(l);
        if (r == 2) { w.deselect(); return; }
        // Training spends one skill point; with none left nothing changes and the message says so.
        if (r == 1) { say(w.children[1], train(selectedMember, l.selectedNode.key)); return; }
        relist(l, selectedMember.skills);
        l.activate();
    }

    static String train(Sprite u, int s) {
        if (u.baseStats[10] <= 0) return "No skill points";
        u.baseStats[10]--;
        u.raiseSkill(s, 1);
        return skillNames[s] + " Lv" + u.skills.findByKey(s).value;
    }

    static void drawTrainScreen(Graphics g, Widget w) {
        g.setColor(0);
        int[] b = selectedMember.baseStats;
        g.drawString(names[b[0]] + " SP " + b[10] + " Skills " + selectedMember.skillCount(), w.clipRect[0] + 8, w.clipRect[1] + 120, TOP_LEFT);
        drawList(g, w, w.children[0], 3);
    }

    static void updateBookScreen(Widget w) {
        Widget l = w.children[0];
        int r = take(l);
        if (r == 2) { w.deselect(); return; }
        if (r == 1) { say(w.children[2], learn(selectedMember, l.selectedNode.key)); return; }
        relist(l, lists[9]);
        l.activate();
    }

    // a book teaches its skill when the unit knows the skill it grows from
    static String learn(Sprite u, int s) {
        // A known skill is refused first, then one whose parent skill is not known, and learning
        // uses up one book. Heal All (5) grows from Heal (4), so hero 2, who starts with only
        // Power, is told Needs Heal.
        int p = skillTable[s][12];
        if (u.skills.findByKey(s) != null) return "Already known";
        if (p >= 0 && !u.hasSkill(p)) return "Needs " + skillNames[p];
        u.raiseSkill(s, 1);
        ListNode.applyDelta(lists[9], s, 6, -1);
        return names[u.baseStats[0]] + " learned " + skillNames[s];
    }

    static void drawBookScreen(Graphics g, Widget w) {
        g.setColor(0);
        g.drawString("Books for " + names[selectedMember.baseStats[0]], w.clipRect[0] + 8, w.clipRect[1] + 120, TOP_LEFT);
        drawList(g, w, w.children[0], 9);
    }

    static void drawInfoBar(Graphics g, Widget w) {
        g.setColor(0);
        int s = w.params[1], x = w.clipRect[0] + 8, y = w.clipRect[1] + 8;
        if (s < 0) return;
        int p = skillTable[s][12];
        // Kind 3 (skills) shows the current power; any other kind shows the skill it grows from.
        g.drawString(w.params[0] == 3 ? "Power " + power(selectedMember, s) + "  Lv up costs 1 SP"
            : "Grows from: " + (p < 0 ? "nothing" : skillNames[p]), x, y, TOP_LEFT);
    }

    // 34: the monsters beaten; confirm shows one's record
    static void updateMonsterRecord(Widget w) {
        // Confirm picks the enemyTable row of the foe: keys are names indexes and foes start at
        // names 3, so Wolf (5) shows row 2.
        w.firstNode = lists[10].next; w.visibleRows = 5;
        cursors[12] = step(cursors[12], w.entryCount, w.listKeys[1], w.listKeys[0], false);
        view(w);
        if (ok() && w.selectedNode != null) w.hoverIndex = w.selectedNode.key - 3;
        else if (back()) w.deselect();
    }

    static void drawMonsterRecord(Graphics g, Widget w) {
        g.setColor(0);
        int x = w.clipRect[0] + 8, y = w.clipRect[1] + 8;
        g.drawString("Monster record", x + 4, y + 4, TOP_LEFT);
        rows(g, labels(w.firstNode, 10), cursors[12], w.phase, 5, x, y + fontHeight + 6, w.clipRect[2] - 16, true);
        if (w.hoverIndex < 0) return;
        int[] b = enemyTable[w.hoverIndex];
        text(g, "HP " + b[3] + " ATK " + b[7] + " DEF " + b[8] + " EXP " + b[10] + " Gold " + b[11], x, y + 6 * fontHeight + 30, w.clipRect[2] - 16);
    }

    // ---- the system menu (31) ----
    static final String[] SYSTEM = {"Save", "Settings", "Help", "Title", "Close"};

    /**
     * A yes from the title question goes to the title, which closes this menu with the rest of the
     * stack.
     */
    static void updateSystemMenu(Widget w) {
        Widget q = w.children[3];
        if (take(q) == 1) { title(); return; }
        menuKeys(w);
        int e = cursors[8];
        // Entries 0-2 (Save, Settings, Help) open children 0-2, entry 3 asks first, and Close or
        // back deselects the menu.
        if (ok() && e < 3) w.children[e].activate();
        else if (ok() && e == 3) ask(q, "Back to the title?");
        else if (ok() || back()) w.deselect();
    }

    static void drawSystemMenu(Graphics g, Widget w) { menu(g, w, SYSTEM, 60, 50); }

    // ---- the shop (43): 37 buys, 38 sells, 3 the number ----
    static void openShop() {
        // The sell list is rebuilt from both the items and the equipment each time the shop opens,
        // so worn equipment, already taken out of lists[4], cannot be sold.
        fill(lists[8], new int[0]);
        for (int l = 0; l < 5; l += 4)
            for (ListNode n = lists[l].next; n != null; n = n.next) ListNode.applyDelta(lists[8], n.key, 6, n.value);
        open(43, 0, 40, 86, 160, 158);
    }

    static void updateShop(Widget w) {
        Widget[] c = w.children;
        // Children: 0 the buy list, 1 the sell list, 3 the quantity box, 4 the message; the tab
        // cursor picks which list's answer is read.
        int tab = cursors[18], r = take(c[tab]), q = take(c[3]);
        if (q != 0) c[3].active = false;
        if (q == 1) say(c[4], trade(tab, c[3].dataIndex, cursors[25] + 1));
        else if (q == 2) c[tab].activate();
        else if (r == 1) {
            ListNode n = c[tab].children[0].selectedNode;
            // The quantity box keeps the item id in dataIndex and the tab in phase; its limit is
            // 99 when buying and the count owned when selling.
            c[3].dataIndex = n.key; c[3].phase = tab; c[3].entryCount = tab == 0 ? 99 : n.value;
            cursors[25] = 0; c[3].activate();
        } else if (r == 0) {
            // Left and right switch tabs, and only the current tab's list box stays active.
            cursors[18] = step(tab, 2, K_LEFT, K_RIGHT, true);
            c[0].active = cursors[18] == 0; c[1].active = cursors[18] == 1;
            if (ok()) c[cursors[18]].activate(); else if (back()) w.deselect();
        }
    }

    static void give(int id, int n) {
        // Ids below 4 are items and the rest equipment; the sell list changes with them so it
        // stays right without reopening.
        ListNode.applyDelta(lists[id < 4 ? 0 : 4], id, 6, n);
        ListNode.applyDelta(lists[8], id, 6, n);
    }

    static String trade(int sell, int id, int n) {
        // Selling gives half price per piece, rounded down: 3 Ethers at 40 bring 3 * 20 = 60.
        // Buying needs the full price for all n at once, or nothing changes.
        int p = itemTable[id][2];
        if (sell == 1) { gold += p / 2 * n; give(id, -n); return "Sold " + n + " " + itemNames[id]; }
        if (gold < p * n) return "Not enough money";
        gold -= p * n;
        give(id, n);
        return "Bought " + n + " " + itemNames[id];
    }

    static void drawShop(Graphics g, Widget w) {
        int x = w.clipRect[0] + 8, y = w.clipRect[1] + 6;
        Widget.sprites.drawSprite(g, 0, 0);
        g.setColor(0);
        g.drawString("Gold " + gold, x + 70, y, TOP_LEFT);
        for (int i = 0; i < 2; i++) {
            if (i == cursors[18]) { g.setColor(0xE0A040); g.fillRect(x + i * 70 - 2, y + fontHeight + 1, 50, fontHeight + 2); }
            g.setColor(0); g.drawString(i == 0 ? "Buy" : "Sell", x + i * 70, y + fontHeight + 2, TOP_LEFT);
        }
    }

    static void updateQuantityBox(Widget w) {
        cursors[25] = step(cursors[25], w.entryCount, w.listKeys[0], w.listKeys[1], false);
        answer(w);
    }

    static void drawQuantityBox(Graphics g, Widget w) {
        g.setColor(0);
        // The unit price is the item price over phase + 1, full when buying and half when selling:
        // 2 Axes (220) sold show Total 220G.
        int n = cursors[25] + 1, p = itemTable[w.dataIndex][2] / (w.phase + 1), x = w.clipRect[0] + 8, y = w.clipRect[1] + 8;
        g.drawString(itemNames[w.dataIndex], x, y, TOP_LEFT);
        g.drawString("x " + n + "  (2/8)", x, y + fontHeight + 4, TOP_LEFT);
        g.drawString("Total " + p * n + "G", x, y + 2 * fontHeight + 8, TOP_LEFT);
    }

    // ---- the battle: units 0-2 the party, 3-5 the foes; each round a BehaviorNode tree ----
    static boolean inBattle;
    /**
     * units 0-2 are the party in party order and 3-5 the foes; fx[i] is the effect sprite over
     * unit i.
     */
    static Sprite[] units = new Sprite[6], fx = new Sprite[6];
    /**
     * Each unit's choice: command, skill or item id, and target, with -1 for all or none.
     */
    static int[][] cmds = new int[6][3];
    /**
     * shown and shownTime hold the last number shown over each unit and its remaining ticks;
     * panels lists the end-of-battle screens in order.
     */
    static int[] shown = new int[6], shownTime = new int[6], panels = new int[6];
    /**
     * bState is the choosing step: 0 commands, 1 skills, 2 items, 3 target. outcome is 0 while
     * fighting, then 1 won, 2 lost, 3 escaped.
     */
    static int cmdIdx, bState, bCursor, cmd, arg, tgt, outcome, timer, flash, gotExp, gotGold, levelled, drop, panelCount, panelAt;
    static BehaviorNode round;
    static final String[] COMMANDS = {"Attack", "Skill", "Item", "Guard", "Run"};

    /**
     * A unit is alive when it exists and its state[1] is 1; sideAlive takes 0 for the party and 3
     * for the foes.
     */
    static boolean alive(int i) { return units[i] != null && units[i].state[1] == 1; }
    static boolean sideAlive(int s) { return alive(s) || alive(s + 1) || alive(s + 2); }
    static int homeX(int i) { return i < 3 ? heroXs[i] : foeXs[i - 3]; }
    static int homeY(int i) { return i < 3 ? heroYs[i] : foeYs[i - 3]; }

    static void stand(int i) { units[i].looping = true; units[i].setFrame(i < 3 ? 3 : 1); }
    static void pose(Sprite u, int slot) { u.looping = false; u.setFrame(slot); }

    static void move(Sprite u, int x, int y) {
        u.targetX = x; u.targetY = y; u.state[0] = 2;
        // The velocity covers the distance in at most six ticks: ceilDiv rounds the size of the
        // step up in either direction, so 160 pixels gives 27, -7 gives -2, and any nonzero
        // distance gives a nonzero step.
        u.velX = (short) ceilDiv(x - u.posX, 6); u.velY = (short) ceilDiv(y - u.posY, 6);
    }

    static void startBattle(int grp) {
        inBattle = true; outcome = 0; round = null;
        for (int i = 0; i < 6; i++) {
            Sprite u = null;
            // Heroes fill units in party order up to partySize; foes are new Sprites copied from
            // the templates, so two of one kind fight separately.
            if (i < 3 && i < partySize) u = characters[party[i]];
            else if (i >= 3 && i - 3 < groups[grp].length) {
                u = new Sprite(0, 3, 1, monImg, true);
                u.copyFrom(enemies[groups[grp][i - 3]]);
                // A foe starts at full HP with no effects.
                u.baseStats[2] = u.baseStats[3]; u.statBonus = new int[40];
            }
            units[i] = u;
            if (u == null) continue;
            // Every unit starts idle, unguarded and still; a hero at 0 HP joins already fallen.
            u.state[0] = 0; u.state[1] = (short) (u.baseStats[2] > 0 ? 1 : 0); u.state[11] = 0; u.velX = u.velY = 0;
            u.setPosition(homeX(i), homeY(i)); stand(i);
        }
        // cmdIdx starts at -1 so nextMember stops at the first living member.
        cmdIdx = -1; nextMember();
    }

    static void nextMember() {
        bState = bCursor = 0;
        // Skips fallen members; once past the third, the foes choose and the round starts.
        do cmdIdx++; while (cmdIdx < 3 && !alive(cmdIdx));
        if (cmdIdx < 3) return;
        for (int i = 3; i < 6; i++) {
            int t;
            // Each foe attacks a random party slot, drawn again until the slot holds a living
            // member.
            do t = randomBetween(0, 2); while (!alive(t));
            cmds[i][0] = 0; cmds[i][2] = t;
        }
        round = node(null, 11, 0, 0, 0, 0, 0);
    }

    static void target(int side) {
        // Starts at the side's last slot so that stepping by 1 wraps to its first living unit:
        // side 3 gives tgt 5, and the first slot tried is 3.
        tgt = side + 2; tgt = nextAlive(tgt, 1); bState = 3;
    }

    static int nextAlive(int t, int d) {
        int s = t < 3 ? 0 : 3;
        // Steps within one side, wrapping: from 5 with d 1 the first slot tried is 3, and d 0
        // keeps a living t. With no unit alive it returns the last slot tried.
        for (int k = 0; k < 3; k++) { t = s + (t - s + d + 3) % 3; if (alive(t)) return t; }
        return t;
    }

    /**
     * Records the current member's choice and moves on to the next member.
     */
    static void commit(int t) { cmds[cmdIdx][0] = cmd; cmds[cmdIdx][1] = arg; cmds[cmdIdx][2] = t; nextMember(); }

    static void battleTick() {
        // Sprites and damage numbers advance on every tick, also while the player is choosing.
        for (int i = 0; i < 6; i++) {
            if (units[i] != null) units[i].update();
            fx[i].update();
            if (shownTime[i] > 0) shownTime[i]--;
        }
        // While a round runs its tree is ticked until it reports done; then it is released and
        // either the battle ends or the choosing for the next round starts.
        if (round != null) {
            if (!round.tick()) return;
            round.release(); round = null;
            if (result() != 0) finish(result()); else { cmdIdx = -1; nextMember(); }
            return;
        }
        // After the battle has ended, input is left to the panels.
        if (outcome != 0) return;
        Sprite u = units[cmdIdx];
        if (bState == 3) {
            // Target step: either axis moves between living units of the side; confirm commits and
            // back returns to the commands.
            tgt = nextAlive(tgt, hit(K_PREV) ? -1 : hit(K_NEXT) ? 1 : 0);
            if (ok()) commit(tgt); else if (back()) bState = 0;
            return;
        }
        // The skill or item list is read fresh on each tick, so the count matches what remains.
        ListNode l = bState == 1 ? u.skills.next : lists[0].next;
        int n = bState == 0 ? 5 : l == null ? 0 : l.size();
        bCursor = step(bCursor, n, K_UP, K_DOWN, true);
        if (back()) {
            // Back in a list returns to the commands; from the commands it returns to the previous
            // living member, whose choice is then made again.
            if (bState > 0) bState = 0;
            else for (int p = cmdIdx - 1; p >= 0; p--) if (alive(p)) { cmdIdx = p; break; }
            return;
        }
        if (!ok() || n == 0) return;
        if (bState == 0) {
            cmd = bCursor; arg = 0;
            // Attack targets a foe, Guard (3) and Run (4) need no target, and Skill and Item open
            // their lists.
            if (cmd == 0) target(3); else if (cmd > 2) commit(-1); else { bState = cmd; bCursor = 0; }
            return;
        }
        arg = l.nodeAt(bCursor).key;
        int k = bState == 1 ? skillTable[arg][0] : 2;
        // A skill without enough MP cannot be picked; the MP is spent only when the skill runs.
        if (bState == 1 && u.baseStats[4] < skillTable[arg][2]) return;
        // Skill kinds 1 and 3 act on a whole side; kinds 2 and 4 and every item target an ally,
        // kinds 0 and 5 a foe.
        if (k == 1 || k == 3) commit(-1); else target(k == 2 || k == 4 ? 0 : 3);
    }

    /**
     * Escape is checked first; if both sides have fallen, the result is a win.
     */
    static int result() { return outcome == 3 ? 3 : !sideAlive(3) ? 1 : !sideAlive(0) ? 2 : 0; }

    /**
     * Takes a node from the pool, sets kind and subtype, origin x, y, z and one value, and hangs
     * it under p when p is given.
     */
    static BehaviorNode node(BehaviorNode p, int kind, int sub, int x, int y, int z, int v) {
        BehaviorNode n = BehaviorNode.obtain();
        n.setKind(kind, sub); n.setParams(x, y, z, v, 1);
        if (p != null) p.addChild(n);
        return n;
    }

    static boolean over(BehaviorNode n) {
        // A node is over when it and every node below it have status 3.
        if (n.status != 3) return false;
        for (int i = 0; i < n.childCount; i++) if (!over(n.children[i])) return false;
        return true;
    }

    // a node's part is over: its waiting children (subtype 1) start
    static void done(BehaviorNode n) {
        // Children still at status 0 start only when this step ends, which is how a strike's
        // effect, hurt pose, change and fall follow one another.
        n.status = 3;
        for (int i = 0; i < n.childCount; i++) if (n.children[i].status == 0) n.children[i].restart();
    }

    // kind 11, the round: each living unit acts in turn, fastest first; then 10 ends the round
    static void beginRound(BehaviorNode n) {
        // Insertion sort of the living units by speed: the strict < keeps ties in slot order, so
        // heroes act before foes of equal speed. Speeds 7, 9 and 5 for units 0-2 give the order 1,
        // 0, 2. originX keeps the count.
        n.allocBuffer();
        int c = 0;
        for (int i = 0; i < 6; i++) {
            if (!alive(i)) continue;
            int j = c++;
            while (j > 0 && spd(units[n.buffer[j - 1]]) < spd(units[i])) { n.buffer[j] = n.buffer[j - 1]; j--; }
            n.buffer[j] = i;
        }
        n.originX = c;
    }

    static void runTurns(BehaviorNode n) {
        // One turn runs at a time: the next is added only once the last is wholly over, and the
        // finished one goes back to the pool.
        if (n.childCount > 0) {
            if (!over(n.children[0])) return;
            n.children[0].release(); n.children[0] = null; n.childCount = 0;
        }
        // phase counts turns taken. When all are taken or a side has fallen, a round-end node (10)
        // is added and phase set past the count, so the pass after it is over ends the round. A
        // unit that fell before its turn adds nothing, and the next tick moves on.
        if (n.phase > n.originX) n.status = 3;
        else if (n.phase == n.originX || result() != 0) { n.phase = n.originX + 1; node(n, 10, 0, 0, 0, 0, 0); }
        else {
            int a = n.buffer[n.phase++];
            if (alive(a)) node(n, 5, 0, a, cmds[a][2], cmds[a][0], cmds[a][1]);
        }
    }

    // kind 5, one unit's action (origin: actor, target, command; value: skill or item); a strike walks out and back
    static void beginAction(BehaviorNode m) {
        int a = m.originX, t = m.originY, c = m.originZ;
        // A fallen target is replaced by the next living unit of its side; -1 (all or none) is
        // kept.
        if (t >= 0 && !alive(t)) t = m.originY = nextAlive(t, 1);
        // An attacker first walks to 24 pixels beside its target, right of it for heroes and left
        // for foes, with the attack node added waiting; skills use kind 2, running kind 0, and
        // guard or items kind 4.
        if (c == 0) { move(units[a], homeX(t) + (a < 3 ? 24 : -24), homeY(t)); node(m, 1, 1, a, t, 0, 0); }
        else if (c == 1) node(m, 2, 1, a, t, 1, m.values[0]);
        else if (c == 4) node(m, 0, 1, a, 0, 0, 0);
        else node(m, 4, 1, a, t, c, m.values[0]);
    }

    static void endAction(BehaviorNode m) {
        Sprite u = units[m.originX];
        // Nothing moves on while the actor walks. Phase 0 starts the waiting child once the walk
        // ends, phase 1 walks home once that child is over, and phase 2 ends after the walk home.
        if (u.state[0] == 2) return;
        if (m.phase == 0) { m.phase = 1; m.children[0].restart(); }
        else if (m.phase == 1 && over(m.children[0])) { m.phase = 2; move(u, homeX(m.originX), homeY(m.originX)); }
        else if (m.phase == 2) m.status = 3;
    }

    // kind 1, an attack: the actor's pose, then the blow
    static void beginAttack(BehaviorNode n) { strike(node(n, 3, 0, n.originX, n.originY, 12, 0), n.originX, n.originY, 0, 100, 0); }

    // the effect sprite (6) on the target, then its hurt pose (7), the change (8), and an effect or a fall (9)
    static void strike(BehaviorNode p, int a, int t, int type, int power, int eff) {
        // Builds the chain under the pose node p: the effect node waits for p, and hurt (for
        // damage only), change and fall wait for the effect.
        BehaviorNode f = node(p, 6, 1, a, t, type, power);
        if (type == 0) node(f, 7, 1, a, t, 0, 0);
        node(f, 8, 1, a, t, type, power);
        node(f, 9, 1, a, t, 0, eff);
    }

    // kind 2, a skill: the cast, a flash (13) for a skill on all, a strike on each target
    static void beginSkill(BehaviorNode s) {
        // The MP is paid when the skill starts; the choosing step already checked it.
        int a = s.originX, t = s.originY, id = s.values[0], k = skillTable[id][0];
        Sprite u = units[a];
        u.baseStats[4] -= skillTable[id][2];
        BehaviorNode p = node(s, 3, 0, a, t, 14, 0);
        if (t < 0) node(s, 13, 0, 0, 0, 0, 0);
        // Picks the side acted on: offensive kinds 0, 1 and 5 act on the other side, all others on
        // the caster's own. A hero casting Fire acts on units 3-5, a hero casting Heal All on 0-2.
        int side = (k == 0 || k == 1 || k == 5) == (a < 3) ? 3 : 0;
        // Change type: kinds 0-1 damage (0), 2-3 heal HP (1), 4-5 none (3); the skill's effect id
        // is passed in every case.
        for (int i = side; i < side + 3; i++)
            if (alive(i) && (t < 0 || i == t)) strike(p, a, i, k < 2 ? 0 : k < 4 ? 1 : 3, power(u, id), skillTable[id][3]);
    }

    static void endSkill(BehaviorNode s) {
        // Done once every child tree, the pose, the flash and the strikes, is over.
        for (int i = 0; i < s.childCount; i++) if (!over(s.children[i])) return;
        s.status = 3;
    }

    // kind 3, the actor's pose
    static void beginPose(BehaviorNode n) { pose(units[n.originX], n.originZ); }

    static void endPose(BehaviorNode n) {
        // Waits for the one-shot pose to finish, then stands the unit and starts the waiting
        // children.
        if (!units[n.originX].finished) return;
        stand(n.originX); done(n);
    }

    // kind 4, the actor's state before: guard, or an item used
    static void beginGuardOrItem(BehaviorNode n) {
        int a = n.originX, id = n.values[0];
        pose(units[a], 14);
        // Guard sets state[11], which halves damage in applyChange until the round ends. An item
        // is used only if one is still in the bag when the turn comes, for instance after another
        // member took the last one.
        if (n.originZ == 3) units[a].state[11] = 1;
        else if (lists[0].findByKey(id) != null) {
            int[] t = itemTable[id];
            ListNode.applyDelta(lists[0], id, 6, -1);
            // Item kinds map to change types: 0 (HP) gives 1, 1 (MP) gives 2, and 2 (effect) gives
            // 3 with the effect id.
            strike(n, a, n.originY, t[0] == 2 ? 3 : t[0] + 1, t[1], t[0] == 2 ? t[1] : 0);
        }
    }

    // kinds 4 and 10: done when the unit (10: every unit) has ended its pose
    static void endPoses(BehaviorNode n) {
        for (int i = 0; i < 6; i++) {
            Sprite u = units[i];
            // Waits while any unit concerned still plays a one-shot pose; kind 10 covers all
            // units, kind 4 only the actor.
            if (u != null && (n.kind == 10 || i == n.originX) && !u.looping && !u.finished) return;
        }
        for (int i = 0; i < 6; i++) if (units[i] != null && (n.kind == 10 || i == n.originX)) stand(i);
        done(n);
    }

    // kind 10, the round's end: guard ends, effects act and wear off
    static void beginRoundEnd(BehaviorNode n) {
        for (int i = 0; i < 6; i++) {
            if (!alive(i)) continue;
            Sprite u = units[i];
            int[] b = u.baseStats;
            // Guard ends here. A per-round HP change moves HP but never below 1 or above the
            // maximum and plays the hurt pose; MP gains statBonus[4] up to its maximum; then
            // decayStats runs.
            u.state[11] = 0;
            if (u.statBonus[2] != 0) { b[2] = Math.max(1, Math.min(b[3], b[2] + u.statBonus[2])); pose(u, 13); }
            b[4] = Math.min(b[5], b[4] + u.statBonus[4]);
            u.decayStats();
        }
    }

    // kind 6, the effect sprite on the target
    static void beginEffect(BehaviorNode n) {
        // The effect sprite is placed 4 pixels inside the target's home point and shown through
        // state[1].
        Sprite f = fx[n.originY];
        f.setPosition(homeX(n.originY) + 4, homeY(n.originY) + 4); f.state[1] = 1; pose(f, 13);
    }

    static void endEffect(BehaviorNode n) {
        // Hides the sprite once its pose ends and lets the hurt, change and fall nodes start.
        if (!fx[n.originY].finished) return;
        fx[n.originY].state[1] = 0; done(n);
    }

    // kind 7, the target's hurt pose
    static void beginHurt(BehaviorNode n) { if (alive(n.originY)) pose(units[n.originY], 13); }

    /**
     * Ends when the target is back in a looping pose or its pose has finished.
     */
    static void endHurt(BehaviorNode n) {
        Sprite u = units[n.originY];
        if (!u.looping && !u.finished) return;
        stand(n.originY); done(n);
    }

    // kind 8, the change: 0 damage, 1 HP healed, 2 MP healed, 3 none
    static void applyChange(BehaviorNode n) {
        int t = n.originY, z = n.originZ, v = n.values[0];
        if (!alive(t) || z == 3) return;
        int[] b = units[t].baseStats;
        // Damage is atk * power / 100 minus half the target's defence, at least 1, and halved by
        // the shift when guarding: attack 12 at power 100 on defence 4 gives 12 - 2 = 10, or 5
        // guarded. v turns negative and HP stays between 0 and the maximum.
        if (z == 0) v = -(Math.max(1, atk(units[n.originX]) * v / 100 - def(units[t]) / 2) >> units[t].state[11]);
        if (z == 2) b[4] = Math.min(b[5], b[4] + v); else b[2] = Math.max(0, Math.min(b[3], b[2] + v));
        shown[t] = v; shownTime[t] = 20;
    }

    // kind 9, an effect put on the target, then its fall at 0 HP
    static void applyEffect(BehaviorNode n) {
        int t = n.originY, e = n.values[0];
        // The mark 3 is the same one items set; effect id 0 means none.
        if (e > 0 && alive(t)) { units[t].statBonus[e] = 3; units[t].computeStats(); }
    }

    static void endFall(BehaviorNode n) {
        Sprite u = units[n.originY];
        // A unit at 0 HP falls in two steps: the first pass plays the hurt pose, and the next pass
        // after it ends clears state[1]. A living unit ends at once.
        if (u.state[1] == 1 && u.baseStats[2] <= 0) {
            if (!u.looping && !u.finished) return;
            if (n.phase == 0) { n.phase = 1; pose(u, 13); return; }
            u.state[1] = 0;
        }
        n.status = 3;
    }

    // kind 0, running away: it works more often the faster the runner is than the fastest foe
    static void queueRetreat(BehaviorNode n) {
        int f = 0;
        for (int i = 3; i < 6; i++) if (alive(i)) f = Math.max(f, spd(units[i]));
        // The chance to escape is 50 in 100 plus 10 per point of speed over the fastest living
        // foe: speed 9 against 5 gets 90 in 100, speed 5 against 9 gets 10.
        if (randomBetween(0, 99) >= 50 + 10 * (spd(units[n.originX]) - f)) return;
        outcome = 3;
        // On success every living member walks off to x 260 and a pause (12) follows; outcome 3
        // makes result() end the battle when the round ends.
        for (int i = 0; i < 3; i++) if (alive(i)) move(units[i], 260, homeY(i));
        node(n, 12, 0, 0, 0, 0, 0);
    }

    // kind 12, a pause; kind 13, a flash of the screen
    static void beginPause() { timer = 12; }
    /**
     * A 12-tick pause; the flash lasts 6 ticks and drawBattle whitens the screen on the odd
     * counts, three times.
     */
    static void tickPause(BehaviorNode n) { if (--timer <= 0) n.status = 3; }
    static void beginFlash() { flash = 6; }
    static void tickFlash(BehaviorNode n) { if (--flash <= 0) n.status = 3; }

    // the end: rewards, then the panels 9-14 one after another
    static void finish(int o) {
        // Rewards come only after a win: the foes' experience and gold are summed, each drop is
        // given (the last one is shown), and each foe is counted in the record.
        outcome = o; gotExp = gotGold = levelled = panelCount = panelAt = 0; drop = -1;
        if (o == 1) for (int i = 3; i < 6; i++) {
            if (units[i] == null) continue;
            int[] b = units[i].baseStats;
            gotExp += b[10]; gotGold += b[11];
            if (b[12] >= 0) { drop = b[12]; give(drop, 1); }
            ListNode.applyDelta(lists[10], b[0], 6, 1);
        }
        gold += gotGold;
        for (int i = 0; i < 3; i++) {
            if (!alive(i)) continue;
            int[] b = units[i].baseStats;
            // Only living members gain experience, and each level costs level * 25: 30 at level 1
            // reaches level 2 with 5 left, and the next needs 50. Several levels can come at once,
            // each adding 10 max HP, 3 max MP, 2 attack, and 1 each to defence, speed and skill
            // points.
            for (b[6] += gotExp; b[6] >= b[1] * 25; levelled |= 1 << i) {
                b[6] -= b[1] * 25; b[1]++; b[3] += 10; b[5] += 3; b[7] += 2; b[8]++; b[9]++; b[10]++;
            }
        }
        // The panel order is fixed: the outcome, then 12 and 11 on a win, the item when one
        // dropped, level-ups when any, and 14 unless the party lost.
        panels[panelCount++] = 9;
        if (o == 1) { panels[panelCount++] = 12; panels[panelCount++] = 11; }
        if (drop >= 0) panels[panelCount++] = 13;
        if (levelled != 0) panels[panelCount++] = 10;
        if (o != 2) panels[panelCount++] = 14;
        nextPanel();
    }

    static void nextPanel() {
        // Each panel opens as the previous one closes; after the last the battle ends.
        if (panelAt < panelCount) { open(panels[panelAt++], 0, 20, 90, 200, 120); return; }
        inBattle = encounterDue = false;
        // Fallen members come back with 1 HP, the foes are released, and a defeat returns to the
        // title.
        for (int i = 0; i < 3; i++) if (units[i] != null && units[i].state[1] == 0) { units[i].state[1] = 1; units[i].baseStats[2] = 1; }
        for (int i = 3; i < 6; i++) if (units[i] != null) { units[i].release(); units[i] = null; }
        if (outcome == 2) title();
    }

    /**
     * Either key closes the panel and opens the next.
     */
    static void updateBattlePanel(Widget w) { if (ok() || back()) { w.deselect(); nextPanel(); } }

    static void drawOutcome(Graphics g, Widget w) {
        g.setColor(0);
        g.drawString(new String[] {"", "Victory!", "Defeated...", "Escaped!"}[outcome], 120, 140, TOP_CENTER);
    }

    static void drawFoesBeaten(Graphics g, Widget w) {
        g.setColor(0);
        String s = "Beaten:";
        for (int i = 3; i < 6; i++) if (units[i] != null) s += " " + names[units[i].baseStats[0]];
        text(g, s, 30, 100, 180);
    }

    static void drawRewards(Graphics g, Widget w) { g.setColor(0); text(g, "EXP +" + gotExp + "  Gold +" + gotGold + "  (" + gold + "G)", 30, 100, 180); }

    static void drawItemFound(Graphics g, Widget w) { g.setColor(0); text(g, "Found: " + itemNames[drop], 30, 100, 180); }

    static void drawLevelUps(Graphics g, Widget w) {
        g.setColor(0);
        int y = 100;
        for (int i = 0; i < 3; i++) if ((levelled & 1 << i) != 0) y = text(g, names[units[i].baseStats[0]] + " reached Lv" + units[i].baseStats[1], 30, y, 180);
    }

    static void drawPartyStatus(Graphics g, Widget w) {
        for (int i = 0; i < 3; i++) if (units[i] != null) memberRow(g, units[i], 30, 96 + i * 36, 180);
    }

    static void drawBattle(Graphics g) {
        g.setColor(0x283850); g.fillRect(0, 0, 240, 320);
        g.setColor(0x406030); g.fillRect(0, 110, 240, 120);
        for (int i = 0; i < 6; i++) {
            Sprite u = units[i];
            if (u != null && u.state[1] == 1) {
                u.drawSprite(g, 0, 0);
                if (i >= 3) bar(g, u.posX, u.posY - 8, 24, u.baseStats[2], u.baseStats[3], 0);
            }
            if (fx[i].state[1] == 1) fx[i].drawSprite(g, 0, 0);
            g.setColor(shown[i] < 0 ? 0xFFFFFF : 0x80FF80);
            // The number moves from 30 pixels above the unit's home toward 10 above as shownTime
            // counts down from 20.
            if (shownTime[i] > 0) g.drawString("" + Math.abs(shown[i]), homeX(i) + 8, homeY(i) - 10 - shownTime[i], TOP_CENTER);
        }
        if (flash % 2 == 1) { g.setColor(0xFFFFFF); g.fillRect(0, 0, 240, 320); }
        panel(g, 0, 232, 240, 88);
        for (int i = 0; i < 3; i++) if (units[i] != null) memberRow(g, units[i], 104, 236 + i * 28, 130);
        // The choice menu is drawn only while choosing: a frame marks the current member's row,
        // and four rows show, scrolled so the cursor is at most the fourth.
        if (round != null || outcome != 0) return;
        g.setColor(0xE0A040); g.drawRect(100, 234 + cmdIdx * 28, 138, 27);
        String[] s = bState == 0 ? COMMANDS : labels((bState == 1 ? units[cmdIdx].skills : lists[0]).next, bState == 1 ? 3 : 0);
        if (bState == 3) {
            g.setColor(0xFFFF00); g.fillTriangle(homeX(tgt) + 4, homeY(tgt) - 14, homeX(tgt) + 12, homeY(tgt) - 14, homeX(tgt) + 8, homeY(tgt) - 6);
            s = new String[] {"Target?"};
        }
        rows(g, s, bCursor, Math.max(0, bCursor - 3), 4, 6, 236, 90, bState < 3);
    }
}
