/*
 * Pins the game's core rules by calling its static methods directly: save-slot choice at start-up,
 * item sorting, stat calculation, prices, random drops, maze generation, magic formulas, text
 * markup, the name word filter and the shop reset. The tests set game.g, myUtility.rnd or the
 * define sizes before use, because the methods under test read that shared static state. Seeding
 * myUtility.rnd with a fixed Random makes a random check repeat the same rolls on every run.
 * saveSlotChoice and textMarkup also start the activity through GameHost, so Robolectric supplies
 * the files directory and the views.
 */
package com.calvano.dungmachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, each group through the game's own code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a bag entry from the four fields the rules below read; every other field keeps
     * myItemEntry's defaults.
     */
    static myItemEntry item(int type, int grade, int param, int lv) {
        myItemEntry it = new myItemEntry();
        it.type = type;
        it.grade = grade;
        it.param = param;
        it.lv = lv;
        return it;
    }

    /**
     * Writes one save straight to DUNGMACHI_PREF plus the slot number. The checksum comes from
     * game.makesum, and adding 1 for an invalid save makes it disagree, so save 7 in the first
     * case below is skipped although it is the newest. Level 1 tells loaded data apart from fresh
     * data, which starts at level 0.
     */
    static void write(int slot, int saveNum, int gold, boolean valid) throws Exception {
        myPrefEntry p = new myPrefEntry();
        p.version = 1;
        p.save_num = saveNum;
        p.game.level = 1;
        p.game.gold = gold;
        p.sum = game.makesum(p) + (valid ? 0 : 1);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "DUNGMACHI_PREF" + slot)))) {
            out.writeObject(p);
        }
    }

    /** The newest slot with a good checksum wins; a tie keeps the earlier slot; none valid makes fresh data. */
    @Test
    public void saveSlotChoice() throws Exception {
        // Saves 5, 7 (bad checksum) and 6: the newest valid one, in slot 2, is the one loaded.
        write(0, 5, 500, true);
        write(1, 7, 700, false);
        write(2, 6, 600, true);
        GameHost h = new GameHost().start();
        assertEquals(600, game.g.gold);
        assertEquals(6, MainActivity.pref.save_num);
        // The activity is destroyed so that the next start reads the files again.
        h.controller.destroy();

        // Slots 0 and 1 both hold save 8 and slot 2's save 9 is invalid, so the tie goes to slot 0
        // and gold is 800, not 801.
        write(0, 8, 800, true);
        write(1, 8, 801, true);
        write(2, 9, 900, false);
        h.start();
        assertEquals(800, game.g.gold);
        h.controller.destroy();

        // With all three checksums wrong, the game falls back to fresh data and sets save_flg.
        for (int i = 0; i < 3; i++) write(i, 9, 1, false);
        h.start();
        assertEquals(0, game.g.level);
        assertEquals(0, game.g.gold);
        assertTrue(MainActivity.save_flg);
    }

    /** sort_items orders by type, grade, param and price, packs the free slots last and follows the equipment. */
    @Test
    public void sortItems() {
        // Items sit in slots 0, 1, 3, 5 and 6 with gaps between them; equip holds bag indexes, so
        // equip[0]=3 points at the 0/0/1/2 weapon and equip[1]=5 at the type-1 item.
        game.g = new myGameEntry();
        game.g.item[0] = item(5, 0, 0, 1);
        game.g.item[1] = item(0, 1, 2, 1);
        game.g.item[3] = item(0, 0, 1, 2);
        game.g.item[5] = item(1, 0, 0, 1);
        game.g.item[6] = item(0, 0, 1, 1);
        game.g.equip[0] = 3;
        game.g.equip[1] = 5;
        game.g.equip[2] = 4; // an empty slot
        game.g.equip[3] = game.g.equip[4] = -1;
        game.sort_items();
        // Expected type/grade/param/lv per slot after sorting: the two 0/0/1 entries differ only
        // in lv, and lv 1 comes first.
        int[][] want = {{0, 0, 1, 1}, {0, 0, 1, 2}, {0, 1, 2, 1}, {1, 0, 0, 1}, {5, 0, 0, 1}};
        for (int i = 0; i < want.length; i++) {
            myItemEntry it = game.g.item[i];
            assertEquals("slot " + i, want[i][0] + "/" + want[i][1] + "/" + want[i][2] + "/" + want[i][3], it.type + "/" + it.grade + "/" + it.param + "/" + it.lv);
        }
        // Every slot from 5 to 19 is empty after packing.
        for (int i = 5; i < 20; i++) assertEquals(0, game.g.item[i].lv);
        // The equipment follows its items: slot 3 moved to 1 and slot 5 to 3, while the pointer at
        // empty slot 4 becomes -1. scan_aki then reports 5, the first free slot.
        assertEquals(1, game.g.equip[0]);
        assertEquals(3, game.g.equip[1]);
        assertEquals(-1, game.g.equip[2]);
        assertEquals(5, game.scan_aki());
    }

    /** calc_param: stats from level, base values and each equipment slot's own rule. */
    @Test
    public void calcParam() {
        // A fresh entry with level 3 and six base stats; equip[i]=i wears item i in slot i.
        myGameEntry g = new myGameEntry();
        g.level = 3;
        g.param = new int[] {10, 10, 8, 12, 9, 7};
        g.item[0] = item(0, 0, 1, 2);  // at +3
        g.item[1] = item(1, 2, 5, 1);  // ac +2*1+2, stats 5 and 0 +1
        g.item[2] = item(2, 0, 1, 1);  // ac +2
        g.item[3] = item(3, 3, 0, 2);  // ac +2+3, every stat +2
        g.item[4] = item(4, 1, 3, 1);  // stat 3 +1
        for (int i = 0; i < 5; i++) g.equip[i] = i;
        g.hp = 7;
        myGameEntry c = game.calc_param(g);
        // Read as level, plus the weapon's bonus, plus base stat 0 raised by the two stat items:
        // 3+3+(10+1+2)=19.
        assertEquals(3 + 3 + (10 + 1 + 2), c.at);
        assertEquals(3 + 4 + 2 + 5, c.ac);
        // Level times 2 plus twice stat 3 after the +2 and +1 bonuses: 6+(12+2+1)*2=36.
        assertEquals(3 * 2 + (12 + 2 + 1) * 2, c.hp_max);
        assertEquals(3 * 2 + (10 + 2) + (8 + 2), c.mp_max);
        assertEquals(3 + 12, c.magic[0]);
        assertEquals(3 + (12 + 10) / 2, c.magic[1]);
        assertEquals(3 + 10, c.magic[2]);
        // Current HP is carried over as it was, not raised to the new maximum.
        assertEquals(7, c.hp);
        assertEquals(0, g.at); // the input is left as it was
    }

    /** item_cost by its three rules, and the shop's fifth for a sale. */
    @Test
    public void itemCost() {
        // Prices are pinned by example: a type-5 item costs 100 at grade 0 and 300 at grade 1, and
        // the gear below costs 900 and 1440.
        assertEquals(100, game.item_cost(item(5, 0, 0, 1)));
        assertEquals(300, game.item_cost(item(5, 1, 0, 1)));
        assertEquals(900, game.item_cost(item(0, 0, 1, 2)));
        assertEquals(1440, game.item_cost(item(1, 2, 3, 1)));
        // A sale pays a fifth of item_cost: 900/5=180, the same rule the sell step in TownJobsTest
        // checks.
        assertEquals(180, game.item_cost(item(0, 0, 1, 2)) / 5);
    }

    /** make_drop stays inside its ranges for every type, grade and level it can roll. */
    @Test
    public void makeDropRanges() {
        // A fixed seed makes the 3000 rolls repeatable.
        myUtility.rnd = new Random(1);
        game.g = new myGameEntry();
        game.g.level = 10;
        boolean[] grades = new boolean[4];
        for (int n = 0; n < 3000; n++) {
            // Floors cycle 0 to 9, so each floor is rolled 300 times.
            int floor = n % 10;
            myItemEntry it = game.make_drop(floor, 6, 4, 40);
            grades[it.grade] = true;
            assertTrue(it.type >= 0 && it.type <= 5);
            if (it.type == 5) {
                assertEquals(1, it.lv);
                assertEquals(0, it.param);
                continue;
            }
            // The level ceiling grows with the floor in integer division: (0*5+10)/15+1=1 on floor
            // 0 and (9*5+10)/15+1=4 on floor 9.
            assertTrue(it.lv >= 1 && it.lv <= (floor * 5 + 10) / 15 + 1);
            if (it.type == 4) assertTrue(it.grade > 0);
            // Grade-0 param stays below 4 for types 0 and 1 and below 2 otherwise; grade 3 has
            // param 0; grades 1 and 2 keep it below 6.
            if (it.grade == 0) assertTrue(it.param < (it.type < 2 ? 4 : 2));
            if (it.grade == 3) assertEquals(0, it.param);
            if (it.grade == 1 || it.grade == 2) assertTrue(it.param < 6);
        }
        // Every grade from 0 to 3 must turn up at least once across the rolls.
        for (boolean seen : grades) assertTrue(seen);
        // With these arguments the test expects a grade-0 item of type 2.
        myItemEntry given = game.make_drop(3, 2, 0, 0);
        assertEquals(2, given.type);
        assertEquals(0, given.grade);
    }

    /** do_make: every room can be reached from the start, the outer ring and the start's east wall stay closed. */
    @Test
    public void mazeReachesEveryRoom() {
        // Each route width rebuilds the sizes do_make reads; route 5, for example, gives an 11 by
        // 11 grid with 25 rooms at odd coordinates.
        for (int route = 5; route <= 10; route++) {
            myUtility.rnd = new Random(route);
            define.ROUTE_SIZE = route;
            define.DUNGGEON_SIZE = route * 2 + 1;
            define.TBL_SIZE = route * route;
            define.TBL_SIZE2 = define.DUNGGEON_SIZE * define.DUNGGEON_SIZE;
            dungeon.do_make();
            int n = define.DUNGGEON_SIZE;
            // block_data is indexed [y][x], and true means open.
            boolean[][] open = dungeon.block_data;
            boolean[][] seen = new boolean[n][n];
            // Breadth-first search from the start room (1,1) over open cells; it never checks
            // bounds and relies on the outer ring being closed, as asserted below.
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            queue.add(new int[] {1, 1});
            seen[1][1] = true;
            while (!queue.isEmpty()) {
                int[] c = queue.poll();
                for (int d = 0; d < 4; d++) {
                    int x = c[0] + dungeon.dir_x[d], y = c[1] + dungeon.dir_y[d];
                    if (open[y][x] && !seen[y][x]) {
                        seen[y][x] = true;
                        queue.add(new int[] {x, y});
                    }
                }
            }
            // Every cell with two odd coordinates must have been reached.
            for (int y = 1; y < n; y += 2) for (int x = 1; x < n; x += 2) assertTrue(route + ": room " + x + "," + y, seen[y][x]);
            for (int i = 0; i < n; i++) assertFalse(open[0][i] || open[n - 1][i] || open[i][0] || open[i][n - 1]);
            // Cell x=2, y=1, east of the start, is closed, while x=1, y=2, south of it, is open.
            assertFalse(open[1][2]);
            assertTrue(open[2][1]);
        }
    }

    /** Magic levels by threshold, costs by type, and the heal as the larger of its two formulas. */
    @Test
    public void magic() {
        // Thresholds as pinned: 14 gives level 0, 15 to 34 give level 1, 35 gives level 2, 80
        // level 3 and 175 level 4.
        int[] lv = {dungeon.magic_lv(14), dungeon.magic_lv(15), dungeon.magic_lv(34), dungeon.magic_lv(35), dungeon.magic_lv(80), dungeon.magic_lv(175)};
        assertEquals("[0, 1, 1, 2, 3, 4]", java.util.Arrays.toString(lv));
        // magic_cost(type, level): type 3 costs nothing, and type 0 rises from 10 at level 0 to
        // 124 at level 3.
        assertEquals(10, dungeon.magic_cost(0, 0));
        assertEquals(3, dungeon.magic_cost(1, 0));
        assertEquals(5, dungeon.magic_cost(2, 0));
        assertEquals(124, dungeon.magic_cost(0, 3));
        assertEquals(0, dungeon.magic_cost(3, 0));
        game.g = new myGameEntry();
        game.g.hp_max = 40;
        game.g.magic[2] = 30;
        assertEquals(15, dungeon.calc_dios(0)); // 40/4 against 30/2
        assertEquals(60, dungeon.calc_dios(3)); // 40 against 15*4
        // With magic[2] at 10 the HP side wins: the larger of 40/4=10 and 10/2=5 is 10.
        game.g.magic[2] = 10;
        assertEquals(10, dungeon.calc_dios(0));
    }

    /** Text markup: '*' breaks a line, '%x' opens and closes a colour, '~' keeps an icon's place; the window shows the same. */
    @Test
    public void textMarkup() {
        // With false, '*' becomes <br> and a %b pair becomes an Aqua font tag; with true, the
        // markup is stripped so only the text remains, and '~' becomes '・'.
        assertEquals("A<br><font color=\"Aqua\">B</font>C", myGraphic.convert_talktext("A*%bB%bC", false));
        assertEquals("AB!C", myGraphic.convert_talktext("A%yB%y!C", true));
        assertEquals("・x", myGraphic.convert_talktext("~x", true));
        // The text window needs a running activity, so this part starts one and goes to the title.
        GameHost h = new GameHost().start();
        assertTrue(h.toTitle());
        textwin.init_win();
        // The %R and %G pairs should become red and green spans, and '*' a newline.
        textwin.text_win("Red %Rstop%R and %Ggo%G*next");
        textwin.do_win(define.gmode.GM_TITLE_RETRY);
        // The shown text is checked only after the state reaches GM_CURSOR_WAIT.
        assertTrue(h.runUntil(define.gmode.GM_CURSOR_WAIT, 10000));
        Spanned shown = (Spanned) textwin.textWindow.getText();
        assertEquals("Red stop and go\nnext", shown.toString());
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("stop", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
        // Colours are ARGB: opaque red for the first span, opaque green for the second.
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        assertEquals(0xFF00FF00, spans[1].getForegroundColor());
    }

    /** NG words are found anywhere in a name. */
    @Test
    public void ngWords() {
        // Listed words are caught even inside a longer name; an empty name passes.
        assertTrue(ranking.check_ngword("エッチ"));
        assertTrue(ranking.check_ngword("僕は童貞です"));
        assertFalse(ranking.check_ngword("ベル"));
        assertFalse(ranking.check_ngword(""));
    }

    /** shop_reset: the rate's floor, the fixed potions and plain gear, and quest floors inside the trial. */
    @Test
    public void shopReset() {
        // Seed 7 with 200 resets for each boss value gives many draws of the rate and the quest
        // floors.
        myUtility.rnd = new Random(7);
        game.g = new myGameEntry();
        for (int boss = 0; boss <= 1; boss++) {
            game.g.boss = boss;
            for (int n = 0; n < 200; n++) {
                game.shop_reset();
                assertTrue(game.g.rate >= 3 && game.g.rate <= 20);
                // questf[0] always equals boss, and every entry stays between 0 and boss.
                assertEquals(boss, game.g.questf[0]);
                for (int f : game.g.questf) assertTrue(f >= 0 && f <= boss);
            }
            // shop[0] is type 5, shop[1] has grade 1, and shop[2] to shop[6] hold one item of each
            // type 0 to 4.
            assertEquals(5, game.g.shop[0].type);
            assertEquals(1, game.g.shop[1].grade);
            for (int i = 0; i < 5; i++) assertEquals(i, game.g.shop[i + 2].type);
        }
    }
}
