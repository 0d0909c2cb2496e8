/*
 * Tests for the game, which run its logic headless through the static state of GameCanvas.
 * device() builds a 240x320 emulated device once for the class, so images, the canvas and record
 * stores work without a window. start() then builds a fresh IMARPG7 before each test and clears
 * the key fields, because they are static and would otherwise carry over. Each test sets
 * GameCanvas.presses and calls tick() through keys(), then reads statics such as screens, lists,
 * gold and the party sprites.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class GameTest {
    /**
     * Short aliases, so a test's key sequence reads as the moves a player would make.
     */
    static final int OK = GameCanvas.K_OK, BACK = GameCanvas.K_BACK, UP = GameCanvas.K_UP, DOWN = GameCanvas.K_DOWN;

    @BeforeClass
    public static void device() throws Exception {
        // Resources resolve against the test classpath through GameTest.class. platformRequest
        // refuses every request by returning false.
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return GameTest.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        // The display rectangle is set to 240x320, the same size as the off-screen image that
        // paint() draws on.
        DeviceImpl device = DeviceImpl.create(ctx, GameTest.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
        DeviceFactory.setDevice(device);
        Common common = new Common(ctx);
        // Game saves go through this record store manager, so the save and load test needs no
        // storage outside the JVM.
        common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        MIDletBridge.setMicroEmulator(common);
    }

    @Before
    public void start() {
        // Building the MIDlet sets IMARPG7.canvas, which the first test checks. Both key fields
        // are static, so they are zeroed here.
        new IMARPG7();
        GameCanvas.presses = GameCanvas.keys = 0;
    }

    // one tick a key (0: none)
    static void keys(int... k) {
        for (int i = 0; i < k.length; i++) { GameCanvas.presses = k[i]; GameCanvas.tick(); }
    }

    static Sprite member(int i) { return GameCanvas.characters[i]; }
    /**
     * Returns 0 when the key has no node, so a removed row reads the same as a zero count.
     */
    static int count(int list, int key) { ListNode n = GameCanvas.lists[list].findByKey(key); return n == null ? 0 : n.value; }
    /**
     * Only checks that drawing runs without throwing; nothing on the image is asserted.
     */
    static void paint() { GameCanvas.draw(Image.createImage(240, 320).getGraphics()); }

    @Test
    public void theGameStartsOnTheTitle() {
        assertNotNull(IMARPG7.canvas);
        // Type 42 is the title screen; aLostBattleGoesBackToTheTitle expects it again after a
        // defeat.
        assertEquals(42, GameCanvas.screens[0].type);
        keys(0);
        paint();
    }

    @Test
    public void sharedRulesAndKeys() {
        ListNode h = GameCanvas.head();
        // Deltas add up on one key: 2 + 3 gives 5, and adding -5 reaches zero, which removes the
        // node.
        ListNode.applyDelta(h, 5, 6, 2);
        ListNode.applyDelta(h, 5, 6, 3);
        assertEquals(5, h.findByKey(5).value);
        ListNode.applyDelta(h, 5, 6, -5);
        assertNull(h.findByKey(5));
        h.key = 9;
        ListNode.applyDelta(h, 2, 6, 1);
        assertEquals(1, h.findByKey(2).value);
        // directionTo returns -1 when both points are the same.
        assertEquals(1, GameCanvas.directionTo(0, 0, 9, 3));
        assertEquals(0, GameCanvas.directionTo(0, 0, 2, -5));
        assertEquals(-1, GameCanvas.directionTo(4, 4, 4, 4));
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // Edges that only touch do not count: the second rectangle starts at x 10, where the first
        // one ends.
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        // ceilDiv rounds away from zero: -7/2 gives -4, and 7/2 gives 4.
        assertEquals(-4, GameCanvas.ceilDiv(-7, 2));
        assertEquals(4, GameCanvas.ceilDiv(7, 2));
        // keyPressed and keyReleased set and clear the held state that isAnyKeyHeld reads; both
        // key code -1 and key code 56 are checked.
        IMARPG7.canvas.keyPressed(-1);
        assertTrue(GameCanvas.isAnyKeyHeld(UP));
        IMARPG7.canvas.keyReleased(-1);
        assertFalse(GameCanvas.isAnyKeyHeld(UP));
        IMARPG7.canvas.keyPressed(56);
        assertTrue(GameCanvas.isAnyKeyHeld(DOWN));
    }

    @Test
    public void titleEntryOpensItsScreenAndBackCloses() {
        // The menu choice opens the title screen's child 1 and focus moves to it. BACK deactivates
        // it and focus returns to the title.
        keys(DOWN, DOWN, OK, 0);
        Widget settings = GameCanvas.screens[0].children[1];
        assertSame(settings, GameCanvas.focus());
        keys(BACK);
        assertFalse(settings.active);
        assertSame(GameCanvas.screens[0], GameCanvas.focus());
    }

    @Test
    public void aSaveLoadsBackPartyAndPlace() {
        GameCanvas.newGame();
        GameCanvas.loadMap(2);
        GameCanvas.player.setPosition(50, 60);
        member(0).baseStats[1] = 7;
        // BACK opens the menu and the OK presses save. The title reset and newGameData() below
        // clear the state, so the later asserts can only pass on loaded data.
        keys(BACK, OK, 0, OK);
        assertEquals("Saved", GameCanvas.msg);
        GameCanvas.title();
        GameCanvas.newGameData();
        // The second slot was never written, so it reports "Empty slot". UP back to the first slot
        // then loads it.
        keys(DOWN, OK, 0, DOWN, OK);
        assertEquals("Empty slot", GameCanvas.msg);
        keys(OK, UP, OK);
        assertEquals(40, GameCanvas.screens[0].type);
        assertEquals(2, GameCanvas.place);
        assertEquals(50, GameCanvas.player.posX);
        assertEquals(7, member(0).baseStats[1]);
    }

    @Test
    public void walkingStopsAtAWallAndAClearStepGoesAllTheWay() {
        GameCanvas.newGame();
        Sprite p = GameCanvas.player;
        p.setPosition(64, 8);
        // GameCanvas.keys is the held state, so movement comes from the held key with no press.
        // Going up from y 8, a wall stops the player at 4; going down from 4, the clear step of 6
        // reaches 10.
        GameCanvas.keys = UP;
        keys(0);
        assertEquals(4, p.posY);
        GameCanvas.keys = DOWN;
        keys(0);
        assertEquals(10, p.posY);
    }

    @Test
    public void aMonsterTouchStartsABattleAgainstAGroupOfItsTable() {
        GameCanvas.newGame();
        GameCanvas.loadMap(1);
        Sprite m = GameCanvas.actors[0];
        // state[0] of 4 marks this actor as the encounter source. The player is placed 12 above
        // it, so one tick makes contact.
        assertEquals(4, m.state[0]);
        GameCanvas.player.setPosition(m.posX, m.posY - 12);
        keys(0);
        assertTrue(GameCanvas.encounterDue);
        // Either group may be chosen, so both are accepted.
        assertTrue(GameCanvas.encounterGroup == 0 || GameCanvas.encounterGroup == 1);
        assertTrue(GameCanvas.inBattle);
        assertEquals(0, m.state[1]);
    }

    @Test
    public void talkPagesToItsEndAndCloses() {
        GameCanvas.newGame();
        GameCanvas.player.setPosition(32, 40);
        GameCanvas.player.setFrame(0);
        // The first talk key opens a type 44 text screen with more than five lines. The second
        // goes to page 1, and the third closes it, leaving depth 1.
        keys(GameCanvas.K_TALK);
        assertEquals(44, GameCanvas.screens[1].type);
        assertTrue(GameCanvas.textLines.length > 5);
        keys(GameCanvas.K_TALK);
        assertEquals(1, GameCanvas.textPage);
        keys(GameCanvas.K_TALK);
        assertEquals(1, GameCanvas.depth);
    }

    @Test
    public void theRoadLeadsToTheChosenPlace() {
        GameCanvas.newGame();
        keys(0);
        // After one idle tick, stepping onto (112, 310) opens the type 41 place list. DOWN and OK
        // pick place 1, and its map is loaded.
        GameCanvas.player.setPosition(112, 310);
        keys(0);
        assertEquals(41, GameCanvas.screens[1].type);
        keys(DOWN, OK);
        assertEquals(1, GameCanvas.place);
        assertSame(GameCanvas.MAPS[1], GameCanvas.map);
    }

    @Test
    public void anItemUsedOnAMemberHealsItAndTheLastOneLeavesTheList() {
        GameCanvas.newGame();
        // HP is baseStats[2]. Item 0 takes it from 5 to 55, a heal of 50, and leaves 2 in the bag.
        // Using the last item 1 removes its row altogether.
        member(0).baseStats[2] = 5;
        keys(GameCanvas.K_MENU, OK, 0, 0, OK, 0, 0, OK, 0);
        assertEquals(55, member(0).baseStats[2]);
        assertEquals(2, count(0, 0));
        GameCanvas.useItem(1, member(1));
        assertEquals(0, count(0, 1));
        assertNull(GameCanvas.lists[0].findByKey(1));
    }

    @Test
    public void aListWrapsOrStopsAsBuiltAndAnswersItsParent() {
        GameCanvas.newGame();
        // The list at cursors[5] wraps: UP lands it on 2. The list at cursors[19] stops: UP leaves
        // it at 0. BACK closes child 3, and focus goes back to its parent w.
        Widget w = GameCanvas.open(27, 0, 0, 0, 0, 0);
        keys(OK, 0, UP);
        assertEquals(2, GameCanvas.cursors[5]);
        keys(DOWN, OK, 0, 0);
        assertTrue(w.children[3].active);
        keys(0, UP);
        assertEquals(0, GameCanvas.cursors[19]);
        keys(BACK, 0, 0);
        assertFalse(w.children[3].active);
        assertSame(w, GameCanvas.focus());
    }

    @Test
    public void gatherPartyLeavesOutWhoIsNotInTheParty() {
        GameCanvas.newGame();
        // baseStats[13] of 0 drops member 1, so the party lists two members and slot 1 holds index
        // 2.
        member(1).baseStats[13] = 0;
        GameCanvas.gatherParty();
        assertEquals(2, GameCanvas.partySize);
        assertEquals(2, GameCanvas.party[1]);
    }

    @Test
    public void equippingFromTheBagChangesStatsAndSwapsTheItems() {
        GameCanvas.newGame();
        Sprite ryu = member(0);
        int def = GameCanvas.def(ryu), atk = GameCanvas.atk(ryu);
        // After the swap, baseStats[14] holds item 6. Defence goes up by 3 and attack down by 4.
        // The old item 4 goes back to bag list 4, and no item 6 stays there.
        keys(GameCanvas.K_MENU, DOWN, DOWN, DOWN, OK, OK, 0, 0, 0, OK, 0, 0, OK, 0);
        assertEquals(6, ryu.baseStats[14]);
        assertEquals(def + 3, GameCanvas.def(ryu));
        assertEquals(atk - 4, GameCanvas.atk(ryu));
        assertEquals(1, count(4, 4));
        assertEquals(0, count(4, 6));
    }

    @Test
    public void aBookTeachesOnlyWhoKnowsTheSkillItGrowsFrom() {
        GameCanvas.newGame();
        // Member 1 lacks the prerequisite, so learn returns the refusal and adds no skill. Member
        // 0, through screen 33, learns it and uses up the last book in list 9.
        assertEquals("Needs Slash", GameCanvas.learn(member(1), 1));
        assertNull(member(1).skills.findByKey(1));
        GameCanvas.selectedMember = member(0);
        GameCanvas.open(33, 0, 40, 70, 160, 146);
        keys(0, OK, 0);
        assertNotNull(member(0).skills.findByKey(1));
        assertEquals(0, count(9, 1));
    }

    @Test
    public void trainingRaisesASkillForASkillPoint() {
        GameCanvas.newGame();
        GameCanvas.selectedMember = member(0);
        GameCanvas.open(32, 0, 40, 70, 160, 146);
        keys(0, OK, 0);
        // Training takes skill 0 to 2 and spends the only skill point in baseStats[10], so a
        // second train is refused. fill() with an empty array leaves a list with no entries.
        assertEquals(2, member(0).skills.findByKey(0).value);
        assertEquals(0, member(0).baseStats[10]);
        assertEquals("No skill points", GameCanvas.train(member(0), 0));
        GameCanvas.newGame();
        keys(GameCanvas.K_MENU, DOWN, DOWN, DOWN, DOWN, OK, 0, DOWN, OK, 0);
        assertEquals(32, GameCanvas.focus().type);
        assertSame(member(1), GameCanvas.selectedMember);
        paint();
        GameCanvas.fill(member(1).skills, new int[0]);
        assertEquals(0, GameCanvas.open(32, 0, 40, 70, 160, 146).children[0].entryCount);
    }

    @Test
    public void theRecordShowsABeatenMonster() {
        GameCanvas.newGame();
        // Record list 10 gets entries for monsters 3 and 5; one DOWN then OK leaves hoverIndex at
        // 2.
        ListNode.applyDelta(GameCanvas.lists[10], 3, 6, 1);
        ListNode.applyDelta(GameCanvas.lists[10], 5, 6, 2);
        GameCanvas.open(34, 0, 40, 60, 160, 190);
        keys(DOWN, OK);
        assertEquals(2, GameCanvas.screens[1].hoverIndex);
    }

    @Test
    public void buyingTwoTakesTwicePriceAndSellingTheLastRemovesTheRow() {
        GameCanvas.newGame();
        GameCanvas.openShop();
        // Starting gold is 100, so buying two of item 0 for 40 leaves 60, and the count goes from
        // 3 to 5. At 10 gold, trade(0, …) is refused with no change. Selling the last item 1 adds
        // 20 and removes its row from lists 0 and 8.
        keys(OK, 0, OK, 0, 0, UP, OK, 0);
        assertEquals(60, GameCanvas.gold);
        assertEquals(5, count(0, 0));
        GameCanvas.gold = 10;
        assertEquals("Not enough money", GameCanvas.trade(0, 4, 1));
        assertEquals(10, GameCanvas.gold);
        assertEquals(0, count(4, 4));
        GameCanvas.trade(1, 1, 1);
        assertEquals(30, GameCanvas.gold);
        assertNull(GameCanvas.lists[0].findByKey(1));
        assertNull(GameCanvas.lists[8].findByKey(1));
    }

    static void battle(int... k) {
        GameCanvas.newGame();
        GameCanvas.startBattle(0);
        keys(k);
        // The loop stops when round becomes null or after 400 ticks, so a battle that never ends
        // cannot hang the test.
        for (int i = 0; i < 400 && GameCanvas.round != null; i++) keys(0);
    }

    @Test
    public void anAttackTakesWhatTheStatsGiveOffTheTarget() {
        battle(OK, OK, DOWN, DOWN, DOWN, OK, DOWN, DOWN, DOWN, OK);
        Sprite slime = GameCanvas.units[3];
        // The slime starts at 30 HP, the table default restored in a later test, and loses attack
        // minus half its defence, divided as ints.
        assertEquals(30 - (GameCanvas.atk(member(0)) - GameCanvas.def(slime) / 2), slime.baseStats[2]);
        assertEquals(31, BehaviorNode.poolTop);
        Sprite ryu = GameCanvas.units[0];
        GameCanvas.pose(ryu, 13);
        Image img = Image.createImage(240, 320);
        ryu.drawSprite(img.getGraphics(), ryu.posX - 100, ryu.posY - 100);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 104, 100, 1, 1);
        // The mask drops the alpha byte, so only the RGB of the posed sprite's pixel is compared.
        assertEquals(0x2040C0, px[0] & 0xFFFFFF);
    }

    @Test
    public void anEffectRaisesItsStatAndWearsOff() {
        GameCanvas.newGame();
        Sprite kai = member(2);
        // A bonus of 3 raises Kai's attack from 10 to 13; it holds for two decayStats calls and is
        // gone after the third.
        kai.statBonus[26] = 3;
        kai.computeStats();
        assertEquals(13, GameCanvas.atk(kai));
        kai.decayStats(); kai.decayStats();
        assertEquals(13, GameCanvas.atk(kai));
        kai.decayStats();
        assertEquals(10, GameCanvas.atk(kai));
    }

    @Test
    public void theLastFoesFallEndsTheBattleWithItsRewards() {
        GameCanvas.newGame();
        GameCanvas.enemyTable[0][3] = 1;
        GameCanvas.heroTable[0][6] = 20;
        // The enemy and hero tables are static and shared, so finally puts back 30 and 0 for the
        // tests that follow.
        try { battle(OK, OK, OK, OK, OK, OK); } finally { GameCanvas.enemyTable[0][3] = 30; GameCanvas.heroTable[0][6] = 0; }
        assertEquals(0, GameCanvas.units[3].state[1]);
        // The win adds 5 gold to the starting 100 and one item 0, taking it from 3 to 4, and
        // records monster 3 once. The result screen is type 9.
        assertEquals(105, GameCanvas.gold);
        assertEquals(2, member(0).baseStats[1]);
        assertEquals(1, member(0).baseStats[6]);
        assertEquals(10, GameCanvas.panels[4]);
        assertEquals(4, count(0, 0));
        assertEquals(1, count(10, 3));
        assertEquals(9, GameCanvas.screens[1].type);
    }

    @Test
    public void runningAwayEndsTheBattleWithoutRewards() {
        GameCanvas.heroTable[0][9] = 100;
        // With heroTable[0][9] set to 100, the escape ends with outcome 3. Gold stays at 100 and
        // nothing is recorded; two OKs then leave the battle.
        try { battle(UP, OK, DOWN, DOWN, DOWN, OK, DOWN, DOWN, DOWN, OK); } finally { GameCanvas.heroTable[0][9] = 7; }
        assertEquals(3, GameCanvas.outcome);
        assertEquals(100, GameCanvas.gold);
        assertEquals(0, count(10, 3));
        keys(OK, OK);
        assertFalse(GameCanvas.inBattle);
    }

    @Test
    public void aLostBattleGoesBackToTheTitle() {
        GameCanvas.newGame();
        // Members 1 and 2 start at 0 HP and member 0 at 1, so the battle is lost with outcome 2.
        // OK then returns to the type 42 title.
        member(0).baseStats[2] = 1;
        member(1).baseStats[2] = member(2).baseStats[2] = 0;
        GameCanvas.startBattle(6);
        keys(UP, UP, OK);
        for (int i = 0; i < 400 && GameCanvas.round != null; i++) keys(0);
        assertEquals(2, GameCanvas.outcome);
        keys(OK);
        assertEquals(42, GameCanvas.screens[0].type);
    }
}
