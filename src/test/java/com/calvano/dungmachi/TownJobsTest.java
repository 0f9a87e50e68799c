/*
 * Plays the town features through MainActivity under Robolectric: character creation, the status
 * screen, inventory, shop, bar, inn and guild. Most tests begin with GameHost.town(seed, job),
 * then set fields of game.g such as gold, night, bar or hint to reach a branch, and read the
 * outcome back from game.g and MainActivity.pref. Buttons are found by label with choose and
 * click, or by index with press. advanceTo and advanceToInput step the game until a label or an
 * input mode appears within a time limit.
 */
package com.calvano.dungmachi;

import static com.calvano.dungmachi.GameHost.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 10 of PROJECT.md, each played through MainActivity from the town. */
@RunWith(RobolectricTestRunner.class)
public class TownJobsTest {
    static final define.gmode TOWN = define.gmode.GM_TOWN_MENU;

    /** Job 4: roll, reroll, pick a job (and pick again), confirm, tour, town. */
    @Test
    public void characterCreation() {
        // Seed 4 fixes the rolls, so the reroll's new stats are repeatable.
        GameHost h = new GameHost().start().seed(4);
        assertTrue(h.toTitle());
        assertTrue(h.choose("ゲームスタート"));
        assertTrue(h.advanceTo("リロール", 30000));
        int[] first = game.g.param.clone();
        assertTrue(h.click("リロール") && h.advanceTo("リロール", 30000));
        assertFalse(Arrays.equals(first, game.g.param));
        // Each rolled stat lies between 5 and 18.
        for (int p : game.g.param) assertTrue(p >= 5 && p <= 18);
        // The job is picked twice; the last choice, 忍者, is the one kept, as job 3 shows below.
        assertTrue(h.choose("□決定") && h.choose("魔法剣士") && h.choose("再選択") && h.choose("忍者") && h.choose("■決定") && h.choose("はい"));
        assertTrue(h.advanceToInput(TOWN, 120000));
        assertEquals(3, game.g.job);
        assertEquals(1, game.g.level);
        // A new character starts at level 1 with 200 gold and full HP, wears slots 0 to 2 and
        // leaves slots 3 and 4 empty.
        assertEquals(200, game.g.gold);
        assertEquals(game.g.hp_max, game.g.hp);
        assertEquals(Arrays.asList(0, 1, 2, -1, -1), Arrays.asList(game.g.equip[0], game.g.equip[1], game.g.equip[2], game.g.equip[3], game.g.equip[4]));
    }

    /** Job 5: the town menu and the status screen, back to town with a touch. */
    @Test
    public void townAndStatus() {
        GameHost h = GameHost.town(5, "戦士");
        // A label may be a button or screen text, so both are searched.
        String labels = h.buttons().toString() + h.screenText();
        for (String s : new String[] {"宿屋", "ステータス", "商店街", "持ち物", "酒場", "ギルド", "終了"}) assertTrue(s, labels.contains(s));
        assertTrue(h.click("ステータス"));
        assertTrue(h.runUntil(define.gmode.GM_CURSOR_WAIT2, 5000));
        assertTrue(h.screenText().contains("戦士 Lv.1"));
        h.touch();
        assertTrue(h.advanceToInput(TOWN, 10000));
    }

    /** Job 6: equip a bought shield after the preview; a potion heals and is used up. */
    @Test
    public void inventory() {
        GameHost h = GameHost.town(6, "戦士");
        assertTrue(h.choose("商店街") && h.choose("買う") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        // shop[4] holds the plain type-2 item, since shopReset pins shop[i+2].type to i; seed 6
        // makes its price affordable.
        assertTrue("seed 6's type-2 item is within the starting gold", game.item_cost(game.g.shop[4]) <= game.g.gold);
        h.press(4); // the plain item of type 2
        assertTrue(h.choose("購入する") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        assertTrue(h.choose("やめる") && h.choose("店を出る") && h.advanceToInput(TOWN, 10000));
        // slotOf(2) finds the bought item in the bag; -1 would mean none.
        int bought = GameHost.slotOf(2);
        assertTrue(bought >= 0);
        int ac = game.g.ac;
        assertTrue(h.choose("持ち物") && h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 10000));
        // The worn weapon's button is disabled.
        assertFalse(h.buttons().get(game.g.equip[0]).isEnabled()); // equipped gear is marked
        Button row = myButton.myButton_btn[bought];
        ViewGroup list = (ViewGroup) row.getParent();
        // Each button's name label is the next child in the same list.
        TextView name = (TextView) list.getChildAt(list.indexOfChild(row) + 1);
        assertEquals(game.make_item_name(game.g.item[bought]), name.getText().toString());
        assertTrue(row.isEnabled() && row.getZ() <= name.getZ()); // the name is drawn over its button
        h.press(bought);
        assertTrue(h.advanceTo("装備する", 10000));
        // Choosing the item only previews it; ac changes once 装備する is pressed, and then it equals
        // a fresh calc_param.
        assertEquals(ac, game.g.ac); // only a preview so far
        assertTrue(h.click("装備する") && h.advanceToInput(define.gmode.GM_INVENTRY_MENU, 10000));
        assertEquals(bought, game.g.equip[2]);
        assertEquals(game.calc_param(game.g).ac, game.g.ac);

        // HP at 1 makes the heal visible; after use no type-5 item remains.
        game.g.hp = 1;
        h.press(GameHost.slotOf(5));
        assertTrue(h.choose("はい") && h.advanceToInput(TOWN, 10000));
        assertTrue(game.g.hp > 1);
        assertEquals(-1, GameHost.slotOf(5));
    }

    /** Job 7: two purchases, one refused without gold and one with a full bag, a sale, the night smith. */
    @Test
    public void shop() {
        GameHost h = GameHost.town(7, "戦士");
        // 10000 gold covers both items; afterwards gold is 10000 minus the two prices.
        game.g.gold = 10000;
        assertTrue(h.choose("商店街") && h.choose("買う") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        int[] costs = {game.item_cost(game.g.shop[0]), game.item_cost(game.g.shop[1])};
        for (int i = 0; i < 2; i++) {
            h.press(i);
            assertTrue(h.choose("購入する") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        }
        assertEquals(10000 - costs[0] - costs[1], game.g.gold);
        // A bought item leaves the shop with lv 0, and the bag's first free slot is 6.
        assertEquals(0, game.g.shop[0].lv); // sold out
        assertEquals(6, game.scan_aki());

        // With no gold the purchase is refused and the item stays on sale.
        game.g.gold = 0;
        h.press(2);
        assertTrue(h.choose("購入する") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        assertTrue(h.screenText(), game.g.shop[2].lv > 0);
        game.g.gold = 100000;
        // Copying item 0 into slots 6 to 19 fills the bag, so the buy is refused and gold stays
        // 100000.
        for (int i = 6; i < 20; i++) game.g.item[i] = new myItemEntry(game.g.item[0]);
        h.press(2);
        assertTrue(h.choose("購入する") && h.advanceToInput(define.gmode.GM_SHOP_BUY_MENU, 10000));
        assertEquals(100000, game.g.gold);
        assertTrue(game.g.shop[2].lv > 0);

        assertTrue(h.choose("やめる") && h.choose("売る") && h.advanceToInput(define.gmode.GM_SHOP_SELL_MENU, 10000));
        // Selling item 0 pays a fifth of its cost and unequips it, since it was worn.
        int price = game.item_cost(game.g.item[0]) / 5;
        h.press(0);
        assertTrue(h.choose("売却する") && h.advanceToInput(define.gmode.GM_SHOP_SELL_MENU, 10000));
        assertEquals(100000 + price, game.g.gold);
        assertEquals(-1, game.g.equip[0]); // the sold weapon was worn
        assertTrue(h.choose("やめる") && h.choose("店を出る") && h.advanceToInput(TOWN, 10000));

        // Night, bar 1, hint 10 and a free slot 19 lead the shopping street to the night smith
        // (GM_VSHOP_MENU); the visit sets bar to 2.
        game.g.night = true;
        game.g.bar = 1;
        game.g.hint = 10;
        game.g.item[19].lv = 0;
        assertTrue(h.choose("商店街") && h.advanceToInput(define.gmode.GM_VSHOP_MENU, 30000));
        assertEquals(2, game.g.bar);
        int cost = game.item_cost(game.vitem[0]);
        h.press(0);
        assertTrue(h.choose("購入する") && h.advanceToInput(define.gmode.GM_VSHOP_MENU, 10000));
        assertEquals(100000 + price - cost, game.g.gold);
        // A bought smith item drops to lv 0.
        assertEquals(0, game.vitem[0].lv);
    }

    /** Job 8: a day lunch (and none without gold), a hint, closed after; a free lunch; a night drink. */
    @Test
    public void bar() {
        GameHost h = GameHost.town(8, "魔法剣士");
        // With no gold the day lunch is refused and MP stays 0.
        game.g.mp = 0;
        game.g.gold = 0;
        assertTrue(h.choose("酒場") && h.advanceToInput(define.gmode.GM_BAR_DAY_MENU, 20000));
        h.press(0);
        assertTrue(h.advanceToInput(define.gmode.GM_BAR_DAY_MENU, 20000));
        assertEquals(0, game.g.mp);
        // At 200 gold the lunch costs 30, restores MP to mp_max/3 and gives one hint; a second
        // visit finds the bar closed.
        game.g.gold = 200;
        h.press(0);
        assertTrue(h.advanceToInput(TOWN, 30000));
        assertEquals(game.g.mp_max / 3, game.g.mp);
        assertEquals(170, game.g.gold);
        assertEquals(1, game.g.hint);
        assertTrue(h.choose("酒場") && h.advanceToInput(TOWN, 20000));
        assertEquals(170, game.g.gold); // closed

        // bar 0 with full MP gives the boxed lunch instead: free, and bar becomes 1.
        game.g.bar = 0;
        game.g.mp = game.g.mp_max;
        assertTrue(h.choose("酒場") && h.advanceToInput(TOWN, 20000));
        assertEquals(1, game.g.bar); // the boxed lunch
        assertEquals(170, game.g.gold);

        game.g.bar = 0;
        // At night the drink costs 10 and gives another hint: gold goes from 170 to 160, hint from
        // 1 to 2.
        game.g.night = true;
        assertTrue(h.choose("酒場") && h.advanceToInput(define.gmode.GM_BAR_DRINK_MENU, 20000));
        h.press(0);
        assertTrue(h.advanceToInput(TOWN, 30000));
        assertEquals(160, game.g.gold);
        assertEquals(2, game.g.hint);
    }

    /** Job 9: nobody in by day; at night a level-up, the level-10 event, a new day and a save. */
    @Test
    public void inn() {
        GameHost h = GameHost.town(9, "聖騎士");
        // By day the inn does nothing: no level gain, and it stays day.
        assertTrue(h.choose("宿屋") && h.advanceToInput(TOWN, 20000));
        assertEquals(1, game.g.level);
        assertFalse(game.g.night);

        // Night, level 9 and exactly the exp for level 10 make the stay level up; shop[0].lv 0
        // lets the restock be seen.
        game.g.night = true;
        game.g.level = 9;
        game.g.exp = game.next_level_exp(10);
        game.g.shop[0].lv = 0;
        int[] stats = game.g.param.clone();
        int saves = MainActivity.pref.save_num;
        assertTrue(h.newDay());
        assertEquals(10, game.g.level);
        // No stat may fall, and at least one must rise.
        int gained = 0;
        for (int i = 0; i < 6; i++) {
            assertTrue(game.g.param[i] >= stats[i]);
            gained += game.g.param[i] - stats[i];
        }
        assertTrue(gained > 0);
        // Reaching level 10 unlocks CG 15 and sets g.cg to 1.
        assertTrue(MainActivity.pref.cg[15]);
        assertEquals(1, game.g.cg);
        assertFalse(game.g.night);
        assertEquals(game.g.hp_max, game.g.hp);
        assertEquals(1, game.g.shop[0].lv);
        // The new day saves once, to slot (saves+1) % 3.
        assertEquals(saves + 1, MainActivity.pref.save_num);
        assertTrue(new java.io.File(MainActivity.myPath, "DUNGMACHI_PREF" + (saves + 1) % 3).exists());

        game.g.night = true;
        // A second night stay with no exp to spare returns to town without a level.
        assertTrue(h.choose("宿屋") && h.advanceTo("ギルド", 60000));
        assertEquals(10, game.g.level); // the EXP still needed is told
    }

    /** Job 10: four quests, a decline; class change and its refusal; stones; after hours; closed. */
    @Test
    public void guild() {
        GameHost h = GameHost.town(10, "戦士");
        assertTrue(h.choose("ギルド") && h.choose("クエスト") && h.advanceToInput(define.gmode.GM_QUEST_MENU, 10000));
        for (int i = 0; i < 4; i++) {
            Button b = h.buttons().get(i);
            // Each quest button begins with its floor, questf[i]+1, followed by F.
            assertTrue(b.getText().toString().startsWith((game.g.questf[i] + 1) + "F"));
        }
        assertTrue(h.screenText().contains("★"));
        // Declining quest 1 returns to the guild menu.
        h.press(1);
        assertTrue(h.choose("やめる") && h.advanceTo("クラスチェンジ", 10000));

        // Changing to 忍者 costs 100 and leaves 100 of the starting 200; at 99 gold the change to 戦士
        // is refused, with job and gold unchanged.
        assertTrue(h.click("クラスチェンジ") && h.choose("忍者") && h.choose("決定") && h.advanceTo("クラスチェンジ", 10000));
        assertEquals(3, game.g.job);
        assertEquals(100, game.g.gold);
        game.g.gold = 99;
        assertTrue(h.click("クラスチェンジ") && h.choose("戦士") && h.choose("決定") && h.advanceTo("クラスチェンジ", 10000));
        assertEquals(3, game.g.job);
        assertEquals(99, game.g.gold);

        // With no stones 換金 pays nothing; 5 stones pay 5*rate and leave 0.
        assertTrue(h.click("換金") && h.advanceTo("クラスチェンジ", 10000));
        assertEquals(99, game.g.gold);
        game.g.stone = 5;
        assertTrue(h.click("換金") && h.choose("換金する") && h.advanceTo("クラスチェンジ", 10000));
        assertEquals(99 + 5 * game.g.rate, game.g.gold);
        assertEquals(0, game.g.stone);
        assertTrue(h.click("外へ出る") && h.advanceToInput(TOWN, 10000));

        game.g.night = true;
        // After hours the guild offers two buttons.
        assertTrue(h.choose("ギルド") && h.advanceToInput(define.gmode.GM_GUILD_MENU2, 10000));
        assertEquals(2, h.buttons().size());
        assertTrue(h.click("外へ出る") && h.advanceToInput(TOWN, 10000));
        // At night with bar 1 the guild is closed: the game returns to town without entering
        // either guild menu.
        game.g.bar = 1;
        assertTrue(h.choose("ギルド") && h.advanceToInput(TOWN, 10000));
        assertFalse(waiting(define.gmode.GM_GUILD_MENU2));
        assertNotEquals(define.gmode.GM_QUEST_MENU, MainActivity.gnow);
    }
}
