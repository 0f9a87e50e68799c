package com.calvano.dungmachi;

import static com.calvano.dungmachi.GameHost.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 to 14 of PROJECT.md, played in the maze through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DungeonJobsTest {
    static final define.gmode MENU = define.gmode.GM_DUNG_MENU;
    static final define.gmode TOWN = define.gmode.GM_TOWN_MENU;
    static final long LONG = 1200000;

    /** Gives the character the stats to win any battle of the trial's floors. */
    static void strong() {
        game.g.param[0] = game.g.param[3] = game.g.param[4] = 200;
        MainActivity.pref.game = game.g = game.calc_param(game.g);
        game.g.hp = game.g.hp_max;
    }

    static boolean inTown() {
        return waiting(TOWN);
    }

    /** Job 11: turns by button and by tapping the view, a refused step into a wall, a step, the map, menus, 帰還. */
    @Test
    public void dungeonMoves() {
        GameHost h = GameHost.town(11, "戦士");
        assertTrue(h.quest(0));
        assertEquals(0, game.g.now_dir);
        h.press(0);
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(3, game.g.now_dir);
        h.tap(920, 276); // the view's right strip
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(0, game.g.now_dir);
        h.tap(640, 476); // the bottom strip: U-turn
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(2, game.g.now_dir);
        h.tap(360, 276); // the left strip
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(1, game.g.now_dir);
        assertFalse("seed 11's maze walls the start's east side", dungeon.dir_block(1, 1, 1));
        h.press(2);
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(1, game.g.now_pt.x);
        assertEquals(1, game.g.now_pt.y);
        h.press(3);
        assertTrue(h.advanceToInput(MENU, 5000));
        h.press(4);
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(0, game.g.now_dir);
        h.tap(640, 236); // the centre: forward
        assertTrue(h.advanceToInput(MENU, 5000));
        assertEquals(2, game.g.now_pt.y);
        assertTrue(game.g.map_data[3][1]);
        assertEquals(dungeon.dir_str[0], dungeon.cursorView.getText().toString());
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) dungeon.cursorView.getLayoutParams();
        assertEquals((int) (dungeon.mmap_x(1) * myGraphic.xy_odds), at.leftMargin);

        h.press(1); // status
        assertTrue(h.runUntil(define.gmode.GM_CURSOR_WAIT2, 5000));
        h.touch();
        assertTrue(h.advanceToInput(MENU, 5000));
        h.press(5); // items
        assertTrue(h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 5000) && h.click("もどる"));
        assertTrue(h.advanceToInput(MENU, 5000));
        int mp = game.g.mp;
        h.press(6); // healing magic, not learned yet or cast
        assertTrue(h.advanceToInput(dungeon.magic_lv(game.g.magic[2]) == 0 ? MENU : define.gmode.GM_MAGIC_MENU, 5000));
        assertEquals(mp, game.g.mp);
        if (waiting(define.gmode.GM_MAGIC_MENU)) {
            h.press(5);
            assertTrue(h.advanceToInput(MENU, 5000));
        }
        h.press(7); // 帰還
        assertTrue(h.advanceToInput(TOWN, 30000));
        assertEquals(0, game.g.ret);
        assertTrue(game.g.night);
    }

    /** Job 12: with a full bag a find is given up once, then taken for a discarded item. */
    @Test
    public void fullBag() {
        GameHost h = GameHost.town(12, "戦士");
        strong();
        for (int i = 4; i < 20; i++) game.g.item[i] = new myItemEntry(game.g.item[3]);
        assertTrue(h.quest(1));
        findWithFullBag(h);
        assertTrue(h.click("あきらめる") && h.advanceToInput(MENU, 30000));
        assertEquals(-1, game.scan_aki());
        findWithFullBag(h);
        myItemEntry found = dungeon.g_drop;
        assertTrue(h.click("持ち物を捨てる") && h.advanceToInput(define.gmode.GM_ITEM_DEL_MENU, 10000));
        h.press(19);
        assertTrue(h.advanceToInput(define.gmode.GM_ITEM_DEL_YN, 10000));
        h.press(0);
        assertTrue(h.state(), h.play(() -> !waiting(define.gmode.GM_ITEM_DEL_YN) && MainActivity.gnow != define.gmode.GM_TEXTWIN
            && MainActivity.gnow != define.gmode.GM_CURSOR_WAIT, 30000));
        assertEquals(-1, game.scan_aki());
        boolean kept = false;
        for (myItemEntry it : game.g.item) {
            kept |= it.type == found.type && it.grade == found.grade && it.param == found.param && it.lv == found.lv;
        }
        assertTrue(kept);
    }

    /** Plays clear-all quests, a new one each day, until a box or drop finds the bag full. */
    static void findWithFullBag(GameHost h) {
        for (int day = 0; day < 5; day++) {
            assertTrue(h.state(), h.play(() -> waiting(define.gmode.GM_ITEM_OVER_YN) || inTown(), LONG));
            if (!inTown()) return;
            assertTrue(h.newDay() && h.quest(1));
        }
        throw new AssertionError("nothing found in five days");
    }

    /** Job 13 and issue 4: attack by tap, status, magic refusals, items (gear refused, a potion ends the turn), the turn limit, a win, a defeat. */
    @Test
    public void battle() {
        GameHost h = GameHost.town(13, "戦士");
        strong();
        game.g.item[4] = new myItemEntry(game.g.item[0]); // a spare weapon
        game.g.item[5] = new myItemEntry(game.g.item[3]); // a second potion
        assertTrue(h.quest(1));
        assertTrue(h.state(), h.play(() -> waiting(define.gmode.GM_BATTLE_MENU), LONG));
        assertTrue(myButton.myButton_btn[7].isShown()); // 逃げる, in a normal battle

        h.press(1); // status
        assertTrue(h.runUntil(define.gmode.GM_CURSOR_WAIT2, 5000));
        h.touch();
        assertTrue(h.advanceToInput(define.gmode.GM_BATTLE_MENU, 10000));

        int turn = game.g.bt_turn;
        game.g.magic[0] = 0; // whatever the roll gave
        h.press(2); // attack magic: not learned
        assertTrue(h.advanceToInput(define.gmode.GM_BATTLE_MENU, 10000));
        game.g.magic[0] = 20;
        game.g.mp = 0;
        h.press(2);
        assertTrue(h.advanceToInput(define.gmode.GM_MAGIC_MENU, 10000));
        h.press(0); // short of MP
        assertTrue(h.advanceToInput(define.gmode.GM_BATTLE_MENU, 10000));
        assertEquals(turn, game.g.bt_turn);

        h.press(3); // items
        assertTrue(h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 10000));
        int weapon = game.g.equip[0];
        h.press(GameHost.slotOf(0)); // the spare
        assertTrue(h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 10000));
        assertEquals(weapon, game.g.equip[0]); // refused in battle
        h.press(GameHost.slotOf(5));
        assertTrue(h.choose("はい") && h.advanceToInput(define.gmode.GM_BATTLE_MENU, 20000));
        assertEquals(turn + 1, game.g.bt_turn); // the potion took the turn

        game.g.bt_turn = 9;
        h.press(3);
        assertTrue(h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 10000));
        h.press(GameHost.slotOf(5));
        assertTrue(h.choose("はい") && h.advanceToInput(MENU, 30000)); // the enemy fled after turn 10
        assertEquals(1, game.g.ret);

        int exp = game.g.exp;
        assertTrue(h.state(), h.play(() -> waiting(define.gmode.GM_BATTLE_MENU), LONG));
        h.tap(640, 276); // attack by touching the view
        assertTrue(h.advanceToInput(MENU, 60000));
        assertTrue(game.g.exp > exp);
        assertTrue(game.g.stone > 0);

        game.g.param[3] = game.g.param[4] = game.g.param[5] = 0;
        MainActivity.pref.game = game.g = game.calc_param(game.g);
        game.g.hp = 1;
        assertTrue(h.state(), h.play(() -> game.g.ret == 5 && game.g.hp == 1, LONG)); // beaten, revived at the church
        assertEquals(0, game.g.stone);
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, 120000));
        assertEquals(0f, myGraphic.mainFrame.getTranslationX(), 0f); // the hits' shakes ended at rest
        assertEquals(0f, myGraphic.mainFrame.getTranslationY(), 0f);
    }

    /** Job 14: the boss quest opens 2F; 2F's boss gives the trial message; clear-all, chest and rescue pay. */
    @Test
    public void quests() {
        GameHost h = GameHost.town(14, "戦士");
        strong();
        assertTrue(h.quest(0));
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, LONG));
        assertEquals(1, game.g.boss);
        assertTrue(MainActivity.pref.cg[0]);
        assertTrue(h.newDay()); // a new day
        assertEquals(1, game.g.questf[0]);
        assertTrue(h.quest(0));
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, LONG));
        assertEquals(1, game.g.boss); // the trial keeps 3F closed
        assertTrue(MainActivity.pref.cg[1]);

        assertTrue(h.newDay());
        int gold = game.g.gold;
        assertTrue(h.quest(1));
        int pay = dungeon.dung.gold * 4;
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, LONG));
        assertEquals(gold + pay, game.g.gold);

        int items = 20 - countFree();
        assertTrue(h.newDay());
        assertTrue(h.quest(2));
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, LONG));
        assertTrue(20 - countFree() > items);

        gold = game.g.gold;
        assertTrue(h.newDay());
        assertTrue(h.quest(3));
        int floor = game.g.floor;
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, LONG));
        assertEquals(gold + dungeon.dung.gold, game.g.gold);
        assertTrue(MainActivity.pref.cg[10 + floor % 5]);
    }

    static int countFree() {
        int n = 0;
        for (myItemEntry it : game.g.item) if (it.lv == 0) n++;
        return n;
    }

    /** Issue 4: a boss report interrupted by closing the app, then resumed, raises g.boss once. */
    @Test
    public void reportResumedOnce() {
        GameHost h = GameHost.town(15, "戦士");
        strong();
        assertTrue(h.quest(0));
        assertTrue(h.state(), h.play(() -> game.g.boss == 1, LONG));
        h.restart();
        assertTrue(h.toTitle() && h.choose("ゲームスタート"));
        assertTrue(h.state(), h.play(DungeonJobsTest::inTown, 60000));
        assertEquals(1, game.g.boss);
        assertEquals(0, game.g.ret);
    }
}
