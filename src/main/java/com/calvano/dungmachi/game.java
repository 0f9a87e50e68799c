/*
 * Runs the game's screens outside the dungeon as static functions over one shared save entry: the
 * splash and title sequences, character creation, the town with its inn, bar, guild and two shops,
 * the inventory, and the item and stat arithmetic behind them. Most functions build a screen on
 * myGraphic.fadeFrame or queue dialogue through textwin, then pass a define.gmode value that
 * selects the next step once the fade or window finishes. Each screen is therefore a chain of
 * short steps, not one method. The steps share g, which must stay the same object as
 * MainActivity.pref.game, plus static scratch fields that carry a menu choice into its confirm
 * step. When equipment or level changes, calc_param rebuilds the derived stats on a copy, and
 * callers store that copy back into both references.
 */
package com.calvano.dungmachi;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;

public class game {

    /**
     * Number of rating labels in hyoka_str; do_chara_roll clamps its rating index to HYOKA_MAX-1
     * so it stays inside that array.
     */
    static final int HYOKA_MAX = 6;
    /**
     * Slot count of the night smith's stock in vitem, which matches the five buttons do_vshop lays
     * out and the id < 5 test in do_vshop_menu.
     */
    static final int VSHOP_MAX = 5;
    /**
     * LUNCH_MAX, FOOD_MAX and DRINK_MAX give both the menu lengths and the divisors in the MP
     * recovery formulas, so changing one changes how much each menu entry restores.
     */
    public static final int LUNCH_MAX = 3;
    public static final int FOOD_MAX = 4;
    public static final int DRINK_MAX = 2;

    /**
     * Layout position and size of the animated title eye image; eye_start and eye_idle place each
     * replacement image in the same box, so the swap does not move on screen.
     */
    public static final int EYE_GRID_X = 912;
    public static final int EYE_GRID_Y = 140;
    public static final int EYE_SIZE_X = 184;
    public static final int EYE_SIZE_Y = 144;

    /**
     * Set when the player wakes up in the church after a defeat, and cleared when the inn is
     * picked from the town menu; do_room reads it to choose the greeting.
     */
    public static boolean dead_flg;

    /**
     * The active save entry. It must point to the same object as MainActivity.pref.game, so every
     * place that replaces it with a calc_param result assigns both.
     */
    public static myGameEntry g;
    /**
     * Experience still needed for the next level, computed in do_room_status and read later by
     * do_no_levelup for its message.
     */
    static int upexp;

    // 共通
    public static boolean g_battle;
    /**
     * Mode to return to when the inventory or status screen closes; set by whichever menu opened
     * it, e.g. GM_SHOP_RETRY from the shop.
     */
    public static define.gmode g_cmd_ret;
    /**
     * Inventory slot picked in do_inventry_menu, carried into equip_item, do_equip_item and
     * do_use_potion.
     */
    public static int g_item_no;

    // インベントリ
    static int g_sel_item;

    /**
     * Slot and price chosen in do_shop_sell, kept until do_shop_sell_yn so the confirm step pays
     * the same price that was shown.
     */
    static int sell_item;
    static int sell_gold;

    /**
     * Scratch state for character rolling: cnt counts completed roll sets and escalates the second
     * button label, total sums the current set, and iparam is the next stat index to roll.
     */
    static int cnt = 0;
    static int total = 0;
    static int iparam = 0;

    /**
     * Rating labels for the rolled total, indexed 0 to HYOKA_MAX-1 from the average stat minus 7.
     */
    static final String hyoka_str[] = {
            "デキンボーイ",
            "ちょｗｗひどくね",
            "まぁまぁかな",
            "なかなか良いね",
            "出来る子！",
            "超人○ルク！",
    };

    public static final String lunch_name[] = {
            "モーニング",
            "ランチセット",
            "幕の内弁当",
    };

    public static final String food_name[] = {
            "まかない",
            "定食",
            "旬の料理",
            "フルコース",
    };

    public static final String drink_name[] = {
            "ビール",
            "ワイン",
    };

    /**
     * Prices and button labels built by do_bar_day and do_bar_night and read again by the menu
     * handlers that follow, so the price charged is the one shown; only the first LUNCH_MAX,
     * FOOD_MAX or DRINK_MAX entries are filled for a given menu.
     */
    public static int fcost[] = new int[FOOD_MAX];
    public static String fstr[] = new String[FOOD_MAX];

    /**
     * Class change cost and chosen job, stored between do_class_change, do_class_change_menu and
     * do_class_change_yn.
     */
    static int gcost;
    static int gjob;

    /**
     * Level each inn scene needs, indexed by g.cg; do_room_event compares g.level with
     * cg_tbl[g.cg].
     */
    static final int cg_tbl[] = {10, 30, 60, 100, 100};

    /**
     * Guild offer text indexed by quest id, which is also the list position in the guild quest
     * menu.
     */
    static final String quest_mes[] = {
            "ダンジョン奥地に潜むボスを倒すとクエストクリアよ。準備はいい？",
            "ダンジョン中のモンスターを全て倒して欲しいの。やってくれる？",
            "ダンジョン奥地に隠された宝箱を探し出し、お宝ゲットよ。やってみる？",
            "救難信号を頼りに戦闘不能となったファミリアの救出、お願いできる？",
    };

    // レベルアップ時の能力上昇幅（ジョブ別）
    public static final int lvup_table[][] = {
            {3, 1, 1, 2, 1, 1},
            {1, 3, 1, 1, 1, 2},
            {1, 1, 3, 2, 1, 1},
            {1, 1, 1, 1, 3, 2},
    };

    /**
     * Stock rolled when the night smith opens; a sold entry has lv set to 0, which do_vshop shows
     * as sold out.
     */
    static myItemEntry vitem[] = new myItemEntry[VSHOP_MAX];

    /**
     * Equipment icons indexed [grade][type]; draw_eicon uses item.grade for the row and item.type
     * for the column, so grades run 0 to 3 and types 0 to 5.
     */
    public static final int eicon_pict[][] = {
            {R.drawable.eicon00, R.drawable.eicon01, R.drawable.eicon02, R.drawable.eicon03, R.drawable.eicon04, R.drawable.eicon05},
            {R.drawable.eicon10, R.drawable.eicon11, R.drawable.eicon12, R.drawable.eicon13, R.drawable.eicon14, R.drawable.eicon15},
            {R.drawable.eicon20, R.drawable.eicon21, R.drawable.eicon22, R.drawable.eicon23, R.drawable.eicon24, R.drawable.eicon25},
            {R.drawable.eicon30, R.drawable.eicon31, R.drawable.eicon32, R.drawable.eicon33, R.drawable.eicon34, R.drawable.eicon35},
    };

    static final int hestia_pict[] = {R.drawable.hestia0};

    /**
     * Gallery images indexed by CG flag number: 0 to 9 boss scenes, 10 to 14 event scenes, 15 and
     * up the inn scenes.
     */
    static final int mcg_pict[] = {
            R.drawable.mcg00, R.drawable.mcg01, R.drawable.mcg02, R.drawable.mcg03, R.drawable.mcg04,
            R.drawable.mcg05, R.drawable.mcg06, R.drawable.mcg07, R.drawable.mcg08, R.drawable.mcg09,
            R.drawable.mcg10, R.drawable.mcg11, R.drawable.mcg12, R.drawable.mcg13, R.drawable.mcg14,
            R.drawable.mcg15, R.drawable.mcg16, R.drawable.mcg17, R.drawable.mcg18,
    };

    public static final boolean __DEMO__ = true;

    // セーブデータのチェックサム
    public static int makesum(myPrefEntry pm) {

        // Checksum over level, exp and kill plus the file version and a fixed offset; int addition
        // wraps on overflow, which is harmless as long as writer and checker compute it the same
        // way.
        int sum = 0;
        sum += pm.game.level;
        sum += pm.game.exp;
        sum += pm.game.kill;
        return sum + pm.version + 12345678;
    }

    /**
     * Resets preferences for a fresh save file: settings to defaults, every CG flag cleared, the
     * game entry reset, and id1 derived from the current time.
     */
    public static void init_savedata() {

        MainActivity.pref.version = define.FILE_VERSION;
        MainActivity.pref.wave = true;
        MainActivity.pref.mp3 = true;
        MainActivity.pref.mes_speed = 2;
        MainActivity.pref.click_wait = false;
        MainActivity.pref.volume = 5;

        // Clearing the gallery flags also resets calc_cg_per to 0%.
        for (int i = 0; i < define.CG_MAX; i++) MainActivity.pref.cg[i] = false;

        // new_game puts level at 0, which is what makes game_main start character creation instead
        // of resuming.
        new_game();

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based. For the second month, day 3, 04:05:06 this gives 1*2678400
        // + 3*86400 + 4*3600 + 5*60 + 6 = 2952306. The largest possible value is about 32.2
        // million, well inside int range.
        MainActivity.pref.id1 = cal.get(Calendar.MONTH) * 3600 * 24 * 31 +
                cal.get(Calendar.DAY_OF_MONTH) * 3600 * 24 +
                cal.get(Calendar.HOUR_OF_DAY) * 3600 +
                cal.get(Calendar.MINUTE) * 60 +
                cal.get(Calendar.SECOND);
    }

    /**
     * Clears only kill, exp and level on the current entry; game_main then replaces the whole
     * entry when it sees level 0.
     */
    public static void new_game() {
        // ニューゲーム用

        MainActivity.pref.game.kill = 0;
        MainActivity.pref.game.exp = 0;
        MainActivity.pref.game.level = 0;
    }

    /**
     * Builds the opening splash: a white fade frame holding a 600x240 panel in which a wide sky
     * image scrolls, an animated character view plays once, and a logo sits on top, then fades
     * toward GM_IPL2 with the intro music.
     */
    public static void ipl() {

        final int IPL_X = 340;
        final int IPL_Y = 240;

        // fadeFrame is replaced here, so every view below must be added after this line to be part
        // of the fade.
        myGraphic.fadeFrame = myGraphic.new_frame(Color.WHITE);

        // Transparent placeholder whose background becomes the frame animation; a plain View is
        // enough because the drawable is shown as its background.
        View viewTomoyo = new View(myGraphic.mContext);
        viewTomoyo.setBackgroundColor(Color.argb(0, 0, 0, 0));

        ImageView imageSkybg = myGraphic.load_image(R.drawable.skybg);

        // Views added to a FrameLayout later draw on top, so the order sky image, animated view,
        // logo sets the stacking from back to front.
        FrameLayout skyFrame = myGraphic.new_frame(Color.argb(0, 0, 0, 0));
        // The panel is 600 wide while the sky image added next is 680 wide; the 80-unit difference
        // is exactly the distance the scroll animation moves it.
        myGraphic.fadeFrame.addView(skyFrame, myGraphic.createParam(IPL_X, IPL_Y, 600, 240));

        skyFrame.addView(imageSkybg, myGraphic.createParam(0, 0, 680, 240));
        skyFrame.addView(viewTomoyo, myGraphic.createParam(0, 0, 288, 240));

        skyFrame.addView(myGraphic.load_image(R.drawable.aklogo), myGraphic.createParam(0, 0, 600, 240));

        // Frames are added with their display time in milliseconds; the first thirteen add up to
        // 5850 ms and the last holds for 10000 ms, 15850 ms in all.
        AnimationDrawable tanim = new AnimationDrawable();

        Drawable R_tomoyo00 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo00);
        Drawable R_tomoyo01 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo01);
        Drawable R_tomoyo02 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo02);
        Drawable R_tomoyo03 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo03);
        Drawable R_tomoyo04 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo04);
        Drawable R_tomoyo05 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo05);
        Drawable R_tomoyo06 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo06);
        Drawable R_tomoyo07 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo07);
        Drawable R_tomoyo08 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo08);
        Drawable R_tomoyo09 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo09);
        Drawable R_tomoyo10 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo10);
        Drawable R_tomoyo11 = myGraphic.mContext.getApplicationContext().getResources().getDrawable(R.drawable.tomoyo11);

        tanim.addFrame(R_tomoyo00, 1350);
        tanim.addFrame(R_tomoyo01,  150);
        tanim.addFrame(R_tomoyo02,  300);
        tanim.addFrame(R_tomoyo00, 2700);
        tanim.addFrame(R_tomoyo01,  150);
        tanim.addFrame(R_tomoyo03,  150);
        tanim.addFrame(R_tomoyo04,  150);
        tanim.addFrame(R_tomoyo05,  150);
        tanim.addFrame(R_tomoyo06,  150);
        tanim.addFrame(R_tomoyo07,  150);
        tanim.addFrame(R_tomoyo08,  150);
        tanim.addFrame(R_tomoyo09,  150);
        tanim.addFrame(R_tomoyo10,  150);
        // Frame 00 and frame 01 appear more than once, so the same drawable objects are reused
        // rather than loaded again.
        tanim.addFrame(R_tomoyo11, 10000);

        // One-shot play stops on the final frame instead of looping back to the first.
        tanim.setOneShot(true);

        viewTomoyo.setBackgroundDrawable(tanim);

        tanim.start();

        // X moves from its own origin to -80 times myGraphic.xy_odds; Y stays fixed. Without
        // setFillAfter the image returns to its start once the 13000 ms run ends.
        TranslateAnimation skyanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -80.0f * myGraphic.xy_odds, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        skyanim.setDuration(13000);
        imageSkybg.startAnimation(skyanim);

        // The music starts without looping, and the timer starts after the fade is requested.
        myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_IPL2);
        mySound.play_bgm(mySound.BGM_IPL, false);

        myUtility.start_timer();

        // Cleared at the end of the splash so later code does not treat this launch as a resume.
        MainActivity.resume_flg = false;
    }

    /**
     * Starts the looping title music once, then the zoom scene; mini_op2 alone can replay the zoom
     * without restarting the music.
     */
    public static void mini_op() {

        mySound.play_bgm(mySound.BGM_TITLE, true);
        mini_op2();
        myUtility.start_timer();
    }

    public static void mini_op2() {

        ImageView imageOP = myGraphic.set_fade_bg(R.drawable.city, false);

        // Scales from 100% to 110% around the image centre (pivots at 0.5 of its own size).
        ScaleAnimation opanim = new ScaleAnimation(1, 1.1f, 1, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f , ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_OP3);

        // setFillAfter keeps the zoomed frame after the 3500 ms run instead of snapping back to
        // full size.
        opanim.setFillAfter(true);
        opanim.setDuration(3500);
        imageOP.startAnimation(opanim);
    }

    /**
     * First of the title steps: loads the plain background and fades to GM_TITLE; title2, title3
     * and title4 then add the title art and logo one fade at a time.
     */
    public static void title() {

        mySound.play_bgm(mySound.BGM_TITLE, true);

        myGraphic.set_fade_bg(R.drawable.mainbg, true);
        myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_TITLE);
    }

    /**
     * Adds the full-screen title art on gameFrame and fades only that view, continuing to
     * GM_TITLE2.
     */
    public static void title2() {

        ImageView image = myGraphic.load_image(R.drawable.title0);
        myGraphic.gameFrame.addView(image, myGraphic.createParam(0, 0, 1280, 720));
        myGraphic.fade_view(image, define.FADE_NORMAL, define.gmode.GM_TITLE2, false, null);
    }

    public static void title3() {

        ImageView image = myGraphic.load_image(R.drawable.logo);
        myGraphic.gameFrame.addView(image, myGraphic.createParam(64, 36, 530, 320));
        myGraphic.fade_view(image, define.FADE_NORMAL, define.gmode.GM_TITLE3, false, null);
    }

    /**
     * Shortcut version of the title build-up: rebuilds background, art and logo in one fade frame
     * and fades quickly to GM_TITLE5, with a sound effect.
     */
    public static void title4() {

        mySound.play_wav(mySound.WAV_SHAKIN);

        myGraphic.set_fade_bg(R.drawable.mainbg, true);
        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.title), myGraphic.createParam(0, 0, 1280, 720));
        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.logo), myGraphic.createParam(64, 36, 530, 320));
        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_TITLE5);
    }

    /**
     * Creates the three title buttons and starts the eye animation, then switches to GM_TITLE_WAIT
     * directly, with no fade, so input is taken on this screen.
     */
    public static void title5() {

        // Buttons are reset first; the ids 0, 1 and 2 given here are the cases handled by
        // do_mainmenu.
        myButton.init_button();
        set_btn(myGraphic.gameFrame, 0, 84, 400, 80, "ゲームスタート");
        // The second label shows the gallery completion, e.g. "ＣＧ達成率 35％" for 35, using a
        // three-wide number field.
        set_btn(myGraphic.gameFrame, 1, 128, 500, 64, new String(String.format("ＣＧ達成率%3d％", calc_cg_per())));
        set_btn(myGraphic.gameFrame, 2, 128, 580, 64, "ランキング");

        eye_start();

        MainActivity.gnow = define.gmode.GM_TITLE_WAIT;
    }

    /**
     * eye_now is 1 while the alternate image is on screen and 0 otherwise; eye_cnt counts ticks
     * since the last reset.
     */
    public static int eye_now = 0;
    public static int eye_cnt = 0;
    public static ImageView eye_image;

    /**
     * Must run before the first eye_idle, because eye_idle removes eye_image before adding the
     * next one.
     */
    public static void eye_start() {

        eye_now = eye_cnt = 0;
        eye_image = myGraphic.load_image(R.drawable.title1);
        myGraphic.gameFrame.addView(eye_image, myGraphic.createParam(EYE_GRID_X, EYE_GRID_Y, EYE_SIZE_X, EYE_SIZE_Y));
    }

    /**
     * Replaces the eye image with the next frame on each call. Normally it alternates title1 on
     * odd counts and title2 on even counts; once more than 10 ticks have passed, a draw of 1 from
     * get_random(30) shows title3, and the next call shows title4 and restarts the count.
     */
    public static void eye_idle() {

        // The old image is removed before a new one is loaded, so only one eye view sits in
        // gameFrame at a time.
        myGraphic.gameFrame.removeView(eye_image);

        switch(eye_now) {

            // The call after title3 shows title4 and resets both counters, so the count-to-10 wait
            // starts again.
            case 1:
                eye_now = eye_cnt = 0;
                eye_image = myGraphic.load_image(R.drawable.title4);
                break;

            default:
                eye_cnt++;
                // For example, counts 1 to 10 only alternate; from 11 on, each call has the
                // get_random(30) chance of switching to title3.
                if (eye_cnt > 10 && myUtility.get_random(30) == 1) {
                    eye_now = 1;
                    eye_image = myGraphic.load_image(R.drawable.title3);
                }
                else if ((eye_cnt % 2) == 1) eye_image = myGraphic.load_image(R.drawable.title1);
                else                         eye_image = myGraphic.load_image(R.drawable.title2);
                break;
        }

        myGraphic.gameFrame.addView(eye_image, myGraphic.createParam(EYE_GRID_X, EYE_GRID_Y, EYE_SIZE_X, EYE_SIZE_Y));
    }

    /**
     * Percentage of set CG flags, rounded down by integer division: 5 flags set out of a CG_MAX of
     * 21 would give 500/21 = 23.
     */
    public static int calc_cg_per() {

        int n = 0;
        for (int i = 0; i < define.CG_MAX; i++) if (MainActivity.pref.cg[i]) n++;
        return n * 100 / define.CG_MAX;
    }

    /**
     * Places a button whose width is six times its height, e.g. height 64 gives 384 by 64, and
     * gives it the default press sound.
     */
    public static void set_btn(FrameLayout frame, int id, int x, int y, int ysize, String str) {

        int xsize = ysize * 6;

        myButton.set_button(frame, id, x, y, xsize, ysize, str);
        myButton.set_button_snd(id, mySound.WAV_PONG);
    }

    /**
     * dparam_image2 holds the overlay added by the latest fading disp_param call.
     */
    public static ImageView dparam_image;
    public static ImageView dparam_image2;
    public static String dparam_str;
    public static int dparam_x;
    public static int dparam_y;

    /**
     * Draws a 256x40 label plate with text starting at its horizontal middle, 10 below its top.
     * With fade above 0 it adds a second plate and fades it, going to ret when done; with fade 0
     * nothing animates and ret is ignored, so callers pass null.
     */
    public static void disp_param(FrameLayout frame, int x, int y, String str, int color, int fade, define.gmode ret) {

        frame.addView(myGraphic.load_image(R.drawable.param), myGraphic.createParam(x, y, 256, 40));
        myGraphic.draw_text(frame, x + 128, y + 10, 18, str, color, true);

        // The overlay is faded with frame passed in, so the fade works on this view inside that
        // frame.
        if (fade > 0) {
            dparam_image2 = myGraphic.load_image(R.drawable.param2);
            frame.addView(dparam_image2, myGraphic.createParam(x, y, 256, 40));
            myGraphic.fade_view(dparam_image2, fade, ret, true, frame);
        }
    }

    /**
     * Label plate for an equipped item: the item name starts 9 right of the plate's middle and the
     * 18-unit icon sits left of it.
     */
    public static void disp_param_item(FrameLayout frame, int x, int y, myItemEntry item, int color) {

        frame.addView(myGraphic.load_image(R.drawable.param), myGraphic.createParam(x, y, 256, 40));

        int xpos = x + 128 + 9;

        myGraphic.draw_text(frame, xpos, y + 10, 18, make_item_name(item), color, true);
        // draw_text sets myGraphic.g_text_width, so the name must be drawn before the icon
        // position is worked out from it.
        draw_eicon(frame, item, x + 128 - 9 - myGraphic.g_text_width / 2, y + 10, 18);
    }

    /**
     * Entry point after the title: level 0 means no character exists yet, anything else resumes
     * from the saved state.
     */
    public static void game_main() {

        // A fresh myGameEntry is stored in both MainActivity.pref.game and g, so the two refer to
        // the same object from here on.
        if (g.level == 0) {

            mySound.play_bgm(mySound.BGM_HAPPY, true);

            MainActivity.pref.game = g = new myGameEntry();

            do_chara_make(define.gmode.GM_CHARA_MAKE);
        }
        else begin_game();
    }

    /**
     * キャラメイク
     */
    public static void do_chara_make(define.gmode ret) {

        // Base screen for character creation: background, portrait and name plate. ret decides
        // whether this leads into the intro talk (GM_CHARA_MAKE) or the stat roll (GM_CHARA_ROLL).
        myGraphic.set_fade_bg(R.drawable.mainbg, true);

        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.beru), myGraphic.createParam(482, 70, 316, 650));

        disp_param(myGraphic.fadeFrame, 512, 36, data.chara_name[define.CHARA_BERU], define.COLOR_WHITE, 0, null);
        myGraphic.fade_bg(define.FADE_FAST, ret);
    }

    /**
     * Queues the two explanation lines and resets cnt, the number of completed roll sets, so the
     * second button label starts at its first wording.
     */
    public static void do_chara_make2() {

        textwin.init_win();
        textwin.talk_win(define.CHARA_HESTIA, "ゲームを始める前にキミの初期値をロールするよ。");
        textwin.talk_win(define.CHARA_HESTIA, "何度でもリロール出来るから気に入ったら決定ボタンを押してくれ。*ちなみに各能力の平均値は１０だ。");
        textwin.do_win(define.gmode.GM_CHARA_MAKE2);
        cnt = 0;
    }

    /**
     * Clears the running total and stat index before a new set of rolls; do_chara_roll counts up
     * from iparam 0.
     */
    public static void do_chara_make3() {

        total = 0;
        iparam = 0;
        do_chara_make(define.gmode.GM_CHARA_ROLL);
    }

    /**
     * Rolls one stat per call. Each fade of its label returns to GM_CHARA_ROLL, so the stats
     * appear one by one until iparam reaches PARAM_MAX, then the total and its rating are offered
     * with reroll and accept choices.
     */
    public static void do_chara_roll() {

        if (iparam < define.PARAM_MAX) {

            // Two columns and a new row every two stats: iparam 3 gives x = 1*512 + 256 = 768 and
            // y = 1*120 + 200 = 320.
            int x = (iparam & 0x01) * 512 + 256;
            int y = (iparam / 2) * 120 + 200;

            // Sum of three get_random(7) draws, so middle values come up more often than extremes;
            // sums below 5 are raised to 5.
            int n = myUtility.get_random(7) + myUtility.get_random(7) + myUtility.get_random(7);
            if (n < 5) n = 5;
            total += n;

            g.param[iparam] = n;
            // The label fades very fast and returns to GM_CHARA_ROLL, which is what steps the roll
            // to the next stat.
            disp_param(myGraphic.gameFrame, x, y, new String(String.format("%s%4d", data.param_name[iparam], n)), define.COLOR_YELLOW, define.FADE_VERYFAST, define.gmode.GM_CHARA_ROLL
            );

            mySound.play_wav(mySound.WAV_REACH);
            iparam++;
        }
        else {
            // cnt counts finished sets and is not reset on reroll, so the second button wording
            // changes after 5 and again after 10 sets.
            cnt++;
            // The average stat minus 7 picks the rating, clamped to 0..5: a total of 63 over six
            // stats gives 63/6 - 7 = 3. The "%%g" in the format becomes "%g" markup for the
            // window.
            int n = total / define.PARAM_MAX - 7;
            if (n < 0) n= 0;
            if (n > (HYOKA_MAX-1)) n = HYOKA_MAX-1;
            textwin.input_win(new String(String.format("能力値合計%3d　%%g%s", total, hyoka_str[n])), "■リロール", cnt < 5 ? "□決定" : cnt < 10 ? "□あきらめる" : "□あきらめろ", null, null, null, define.gmode.GM_CHARA_ROLL_YN
            );
        }
    }

    /**
     * Button 0 rerolls by returning to GM_CHARA_MAKE2, the same mode the intro talk ends in; any
     * other button keeps the stats and moves on to job selection.
     */
    public static void do_chara_roll_yn(int id) {

        if (id == 0) {
            do_chara_make(define.gmode.GM_CHARA_MAKE2);
        }
        else {

            textwin.init_win();
            textwin.talk_win(define.CHARA_HESTIA, "次にジョブクラス（職業）を選んでおくれ。");
            textwin.talk_win(define.CHARA_HESTIA, "クラスによってレベルアップ時に伸びるパラメーターが違うから、*自分の目指したいものを選んでくれればいいよ。");
            textwin.talk_win(define.CHARA_HESTIA2, "最初は生命力が増える戦士か聖騎士がおすすめかな。ちなみに*クラスは何時でも変更可能だ。（費用が必要だけど）");
            textwin.do_win(define.gmode.GM_CHARA_MAKE4);
        }
    }

    public static void do_chara_make4() {

        textwin.input_win(
                "ジョブクラスを選んで下さい",
                "■戦士", "■魔法剣士", "■聖騎士", "■忍者", null,
                define.gmode.GM_CHARA_ROLL_JOB
        );
    }

    /**
     * The pressed button index becomes the job directly, so the four job buttons must stay in the
     * order of the lvup_table rows and data.job_info.
     */
    public static void do_chara_roll_job(int id) {

        g.job = id;
        textwin.input_talk_win(
                define.CHARA_HESTIA,
                data.job_info[g.job],
                "■決定", "□再選択",
                null, null, null,
                define.gmode.GM_CHARA_ROLL_JOB2);
    }

    public static void do_chara_roll_job2(int id) {

        // Button 1 is reselect and reopens the job list; the job already stored in g.job is
        // overwritten on the next pick.
        if (id == 1) do_chara_make4();
        else {
            disp_param(myGraphic.gameFrame, 192, 40, "レベル 1", define.COLOR_WHITE, define.FADE_VERYFAST, define.gmode.GM_CHARA_MAKE5);
            mySound.play_wav(mySound.WAV_REACH);
        }
    }

    public static void do_chara_make5() {

        disp_param(myGraphic.gameFrame, 832, 40, data.job_name[g.job], define.COLOR_WHITE, define.FADE_VERYFAST, define.gmode.GM_CHARA_MAKE6);
        mySound.play_wav(mySound.WAV_REACH);
    }

    public static void do_chara_make6() {

        textwin.input_talk_win(define.CHARA_HESTIA, "これでいいかい？",
                "■はい", "□いいえ",
                null, null, null,
                define.gmode.GM_CHARA_MAKE_YN);
    }

    /**
     * Button 1 (no) restarts from the roll with cnt reset; g.job is left as chosen until it is
     * picked again.
     */
    public static void do_chara_make_yn(int id) {

        textwin.init_win();

        if (id == 1) {

            textwin.talk_win(define.CHARA_HESTIA3, "ちょｗｗｗ");
            textwin.do_win(define.gmode.GM_CHARA_MAKE2);
            cnt = 0;
        }
        else {

            textwin.talk_win(define.CHARA_HESTIA, "おっけー、はじめるよ！！");
            textwin.do_win(define.gmode.GM_CHARA_MAKE_END);
        }
    }

    /**
     * Turns the rolled character into a playable one: level 1, the return point set to town, 200
     * gold, four starting items, three of them equipped, derived stats computed, a full shop and
     * quest list, then the warp into the intro.
     */
    public static void do_chara_make_end() {

        g.level = 1;
        g.ret = define.RET_TOWN;
        g.gold = 200;
        // Starting sword, armor, shield and potion go in slots 0 to 3 with grade 0, param 0 and lv
        // 1; lv 1 also marks each slot as occupied for scan_aki and sort_items.
        g.item[0].type = define.EQUIP_SWORD; g.item[0].grade = 0; g.item[0].param = 0; g.item[0].lv = 1;
        g.item[1].type = define.EQUIP_ARMOR; g.item[1].grade = 0; g.item[1].param = 0; g.item[1].lv = 1;
        g.item[2].type = define.EQUIP_SHIELD; g.item[2].grade = 0; g.item[2].param = 0; g.item[2].lv = 1;
        g.item[3].type = define.EQUIP_POSION; g.item[3].grade = 0; g.item[3].param = 0; g.item[3].lv = 1;
        // The equip table holds inventory slot numbers, with -1 for an empty slot; the potion is
        // not equipped.
        g.equip[define.EQUIP_SWORD] = 0;
        g.equip[define.EQUIP_ARMOR] = 1;
        g.equip[define.EQUIP_SHIELD] = 2;
        g.equip[define.EQUIP_GUNT] = -1;
        g.equip[define.EQUIP_AMULET] = -1;

        // calc_param works on a copy, so the result is stored back and g re-pointed before hp_max
        // and mp_max are read.
        MainActivity.pref.game = calc_param(g);
        g = MainActivity.pref.game;

        // HP and MP start full; this depends on hp_max and mp_max already being set by calc_param
        // above.
        g.hp = g.hp_max;
        g.mp = g.mp_max;

        // Fills the exchange rate, shop stock and quest floors for the first day.
        shop_reset();

        mySound.stop_bgm();
        // Music stops before the warp so the intro can start its own track.
        do_warp(define.gmode.GM_INTRO);
    }

    /**
     * Opens the tutorial on the town background with the logo and place label, continuing to
     * GM_INTRO2.
     */
    public static void do_intro() {

        mySound.play_bgm(mySound.BGM_TITLE, true);

        myGraphic.set_fade_bg(R.drawable.city, true);

        disp_mini_logo(myGraphic.fadeFrame);
        disp_param(myGraphic.fadeFrame, 44, 212, "迷宮都市オラリオ", define.COLOR_WHITE, 0, null);

        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_INTRO2);
    }

    /**
     * Queues the first part of the tutorial talk with scene changes between lines; t_disp_town
     * calls are queued in the same order as the lines, so each background appears between the
     * lines around it.
     */
    public static void do_intro2() {

        textwin.init_win();

        textwin.talk_win(define.CHARA_HESTIA, "ヘスティア・ファミリアにようこそ！*ここは迷宮都市オラリオ。");
        textwin.talk_win(define.CHARA_HESTIA5, "下界のしもべ達よ、*ボクの為にダンジョンで戦って存分楽しませてくれ！");
        textwin.talk_win(define.CHARA_BERU1, "えーっと、戦うのはここの人達のためじゃなくて、あくまでも神様の*趣味ってことなんですよね？テンションだだ下がりなんですけど‥‥");
        textwin.talk_win(define.CHARA_HESTIA3, "ダンジョンにはエロカワイイ魔物も沢山居ると聞き及んでいる。*それらを倒してコレクションするのも重要なミッションだよ、ベルくん！");
        textwin.talk_win(define.CHARA_BERU4, "あれ？神様、そーゆー趣味あったんでしたっけ？*放映終わってから、随分キャラ変わりましたねぇ。");
        textwin.talk_win(define.CHARA_HESTIA4, "いちいちうるさいなー、ベルくんは。*とりあえずゲームの流れを教えとくからよくお聞き。");

        textwin.t_disp_town(R.drawable.town, "広場");

        textwin.talk_win(define.CHARA_HESTIA, "プレイヤーはホームである街の広場からスタートさ！*%y宿屋%y、%y商店街%y、%y酒場%y、%yギルド%yの４つの場所に自由に行き来できる。");

        textwin.t_disp_town(R.drawable.room, "宿屋");

        textwin.talk_win(define.CHARA_HESTIA, "まずはボクたちの宿泊している宿屋。*ＨＰの回復とステータスの更新を行うんだ。");

        textwin.do_win(define.gmode.GM_INTRO3);
    }

    /**
     * Second tutorial part, shown after the status screen (its first line refers to it), covering
     * the shop, bar, guild and dungeon entrance before GM_INTRO5.
     */
    public static void do_intro4() {

        textwin.init_win();

        textwin.talk_win(define.CHARA_HESTIA, "これがキミのステータスだ。*ステータスは何時でも確認できるよ。");

        textwin.t_disp_town(R.drawable.shop, "商店街");

        textwin.talk_win(define.CHARA_HESTIA, "商店街ではダンジョン探索に必要な武器や鎧、薬などが売ってるよ。");
        textwin.talk_win(define.CHARA_HESTIA, "商品は定期的に入れ替わるからマメにチェックしておこう。*掘り出し物が入ってくる時もあるかも‥‥");

        textwin.t_disp_town(R.drawable.bar, "酒場");

        textwin.talk_win(define.CHARA_HESTIA, "酒場では飲んだり食ったりしてＭＰを回復。*ついでにヒントや噂話も聞けたりする。");
        textwin.talk_win(define.CHARA_BERU3, "ＭＰは酒場でないと回復しないんですね。");
        textwin.talk_win(define.CHARA_HESTIA, "そうだよ。魔法は何かと便利だけどお金が掛かるんだ。*ボクとしては倹約して欲しいところだけど‥‥");

        textwin.t_disp_town(R.drawable.guild, "ギルド");

        textwin.talk_win(define.CHARA_HESTIA, "ギルドではダンジョン探索やモンスター掃討、他のファミリアの救助など*様々なクエストの受付を行ってる。");

        textwin.talk_win(define.CHARA_BERU, "ここでクエストを引き受けてダンジョンに入るんですね。");
        textwin.talk_win(define.CHARA_HESTIA, "そうさ、倒したモンスターから回収した魔石もここで換金するんだよ。*さぁキミも例外なくボクのＡＴＭとして日夜しっかり働くんだ！");
        textwin.talk_win(define.CHARA_BERU1, "うわっ！*妻子持ちのリーマンがゲームの中でまでこんなコト言われたくないですよね。");

        textwin.t_disp_town(R.drawable.dung1, "ダンジョン入口");

        textwin.talk_win(define.CHARA_HESTIA, "ここがダンジョンの入り口さ。*ダンジョン最下層にいるボスを倒せばキミも英雄となれる！");
        textwin.talk_win(define.CHARA_HESTIA, "ちなみにダンジョンは地下10階まであるよ。*無論下へ行けば行くほど強敵が待ってる。");
        textwin.talk_win(define.CHARA_BERU1, "あ～、ボクは細く長くで充分です‥‥");

        textwin.do_win(define.gmode.GM_INTRO5);
    }

    /**
     * Last tutorial part, introducing the inventory and ending in GM_BEGIN_GAME.
     */
    public static void do_intro6() {

        textwin.init_win();

        textwin.talk_win(define.CHARA_HESTIA, "最後に自分の持ち物を確認しておこう。*%G★%Gが着いてるのは装備しているアイテムだよ。");
        textwin.talk_win(define.CHARA_LILIRUKA, "ベルさま、現在の持ち物です。*アイテム名のボタンを押すと装備したり使ったりできますよ。");

        textwin.talk_win(define.CHARA_HESTIA, "これで説明は終了！*さぁ早速ギルドへ行ってクエストを受けてこよう。");

        textwin.do_win(define.gmode.GM_BEGIN_GAME);
    }

    /**
     * Sets up a one-monster fight against boss index 10 and starts it. g.ret is RET_BOSS, so a
     * save taken during the fight resumes in dungeon.do_battle through begin_game.
     */
    public static void last_battle() {

        g.mons_id = 10;
        g.mons_num = 1;
        g.bt_turn = 0;
        g.mons_hpmax[0] = data.boss[10].hp;
        g.mons_hp[0] = g.mons_hpmax[0];
        g.mons_flg[0] = true;
        g.bt_turn = 0;
        g.bt_teki = false;
        g.ret = define.RET_BOSS;

        dungeon.do_battle();
    }

    /**
     * Resumes according to g.ret as left in the save. RET_DUNG and RET_BATTLE return to a quest,
     * RET_BOSS to a battle, RET_WIN to the quest report, and RET_LOSE and RET_LOSE2 to the church
     * revival. Anything else goes to town.
     */
    public static void begin_game() {

        // Marks that a game is running; the town menu's exit path clears it after saving.
        MainActivity.save_flg = true;

        switch (g.ret) {

            case define.RET_DUNG:
            case define.RET_BATTLE:
                dungeon.do_quest(true);
                break;

            case define.RET_BOSS:
                dungeon.do_battle();
                break;

            case define.RET_WIN:

                // The dungeon is rebuilt from the saved floor so dungeon.dung.gold is there for
                // the reward lines below even after a reload.
                dungeon.dung = dungeon.make_dung(g.floor);

                switch (g.quest) {

                    case define.QUEST_BOSS:

                        textwin.init_win();

                        // Every boss other than 10 gets the return-to-town line and warp; boss 10
                        // skips it and goes to the ending below.
                        if (g.mons_id != 10) {

                            textwin.talk_win(define.CHARA_LILIRUKA, "クエスト完了です。街に戻りましょう。");
                            textwin.t_warp();
                        }
                        if (!g.last) {

                            // Boss 9 on a run that has not yet been finished leads into the final
                            // scene, and return skips the shared do_win at the end of the switch.
                            if (g.mons_id == 9) {

                                textwin.t_bgm(mySound.BGM_TOWN);
                                textwin.t_disp_town(R.drawable.town2, "広場");

                                textwin.talk_win(define.CHARA_HESTIA, "おめでとうベルくん！すごいよ！*ついに最下層の地下１０Ｆまでクリアしたんだね。");
                                textwin.talk_win(define.CHARA_BERU4, "あれ？神さま、わざわざ迎えに来てくれたんですか？*これからギルドに報告してから戻るつもりなので‥");
                                textwin.talk_win(define.CHARA_HESTIA, "うん。でもキミに見せたい物があるんだ。*先に宿屋へ帰って来てくれるかい？");
                                textwin.talk_win(define.CHARA_BERU, "わかりました。神さまがそうおっしゃるなら‥‥");

                                textwin.t_disp_town(R.drawable.room3, "宿屋");

                                textwin.talk_win(define.CHARA_BERU2, "楽しみだなぁ！神さま、ナニしてくれるんだろ？*あんなコトとか、こんなコトとか‥‥");

                                textwin.t_bgm(mySound.BGM_STOP);
                                textwin.t_wav(mySound.WAV_ENCOUNT);
                                textwin.t_whiteout(define.FADE_FAST);
                                textwin.do_win(define.gmode.GM_LAST_BATTLE);
                                return;
                            }
                            // Beating boss 10 sets g.last so later calls skip this branch, and
                            // g.ret is set to town before the ending so a reload lands in town.
                            if (g.mons_id == 10) {

                                g.last = true;
                                g.ret = define.RET_TOWN;
                                ending(define.gmode.GM_TITLE_RETRY);
                                return;
                            }
                        }

                        g.ret = define.RET_TOWN;
                        textwin.t_disp_town(R.drawable.guild2, "ギルド");
                        textwin.t_bgm_once(mySound.BGM_WIN);

                        // Floor 1 (shown as 2F) unlocks nothing; g.boss is not raised. Otherwise
                        // the message names floor+2: clearing floor index 3 (4F) reports 5 and
                        // raises g.boss, which moves the boss quest down a floor at the next
                        // shop_reset.
                        if (g.floor == 1) {
                            textwin.talk_win(define.CHARA_EINA, "残念だけど、体験版では３Ｆ以降は開放されないの。*続きは製品版で冒険してね。");
                        }
                        else {
                            textwin.talk_win(define.CHARA_EINA, new String(String.format("おめでとう！これで%d階のクエストを受注できるようになったわ。", g.floor+2)));
                            g.boss++;
                        }

                        break;

                    case define.QUEST_KILL:

                        textwin.init_win();
                        textwin.t_disp_town(R.drawable.guild2, "ギルド");
                        mySound.play_bgm(mySound.BGM_WIN, false);
                        textwin.talk_win(define.CHARA_EINA, "これで街の人々も安心して通行できるようになったわ！*全てベルくんのおかげよ！");
                        g.ret = define.RET_TOWN;
                        // The clear-all quest pays four times the dungeon gold, matching the 4x
                        // shown in the guild list. QUEST_TREASURE falls to default and
                        // pays nothing here.
                        textwin.t_gold(dungeon.dung.gold * 4);
                        break;

                    case define.QUEST_HELP:

                        textwin.init_win();
                        textwin.t_disp_town(R.drawable.guild2, "ギルド");
                        mySound.play_bgm(mySound.BGM_WIN, false);
                        textwin.talk_win(define.CHARA_EINA, "ありがとうベルくん！賞金を受け取って！");
                        g.ret = define.RET_TOWN;
                        textwin.t_gold(dungeon.dung.gold);
                        break;

                    default:

                        textwin.init_win();
                        break;
                }

                // Reached by every quest result except the two early returns above.
                textwin.do_win(define.gmode.GM_TOWN_RETRY);
                break;

            case define.RET_LOSE:
            case define.RET_LOSE2:

                // Revival leaves exactly 1 HP. RET_LOSE continues to the inn, RET_LOSE2 to town. dead_flg
                // changes the inn greeting.
                g.hp = 1;
                mySound.play_bgm(mySound.BGM_TOWN, true);
                textwin.init_win();
                textwin.t_disp_town(R.drawable.church, "教会");

                textwin.talk_win(define.CHARA_EYES, "あの‥‥‥‥大丈夫ですか？");
                textwin.talk_win(define.CHARA_BERU4, "‥‥‥‥う‥‥ん‥‥‥‥あれっ、ここは？");
                textwin.talk_win(define.CHARA_EYES, "助かったようね‥‥‥‥よかった。");
                textwin.talk_win(define.CHARA_EINA, "もう！ベルくん、いつも言ってるでしょ、冒険者が冒険しちゃ駄目って！*アイズさんが助けてくれたからよかったものの‥‥");
                textwin.talk_win(define.CHARA_BERU2, "あはは‥‥‥‥‥‥サーセン、気ィつけます。");
                dead_flg = true;
                textwin.do_win(g.ret==define.RET_LOSE ? define.gmode.GM_ROOM : define.gmode.GM_TOWN_RETRY);
                break;

            default:

                do_town();
                break;
        }
    }

    /**
     * Marks the player as in town and shows the square. At night a bar visit (g.bar > 0) selects
     * the later-night picture, and night uses GM_TOWN2 where day uses GM_TOWN.
     */
    public static void do_town() {

        mySound.play_bgm(mySound.BGM_TOWN, true);

        g.ret = define.RET_TOWN;
        if (g.night) {
            if (g.bar >0) disp_town(R.drawable.town3, "広場", define.FADE_FAST, define.gmode.GM_TOWN2);
            else disp_town(R.drawable.town2, "広場", define.FADE_FAST, define.gmode.GM_TOWN2);
        }
        else disp_town(R.drawable.town, "広場", define.FADE_FAST, define.gmode.GM_TOWN);
    }

    /**
     * Eight-slot town menu. Button ids follow the argument order, so slot 5 is left null and
     * do_town_menu has no case 5; the last slot (7) falls to the default exit.
     */
    public static void do_town2() {

        mySound.play_wav(mySound.WAV_TICK);

        textwin.input_win8(
                "どこへ行く？",
                "■宿屋",
                "□ステータス",
                "■商店街",
                "□持ち物",
                "■酒場",
                null,
                "■ギルド",
                "□終了",
                define.gmode.GM_TOWN_MENU);
    }

    /**
     * Routes the town menu choice. Inventory and status set g_cmd_ret to GM_TOWN_RETRY so closing
     * them comes back here.
     */
    public static void do_town_menu(int id) {

        switch (id) {
            // Going to the inn from town resets the defeat greeting; the church path goes to the
            // inn without passing here, so it keeps dead_flg set.
            case 0: dead_flg = false; do_room();break;
            case 1: g_cmd_ret = define.gmode.GM_TOWN_RETRY; disp_status2(); myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_STATUS); break;
            case 2: do_shop(); break;
            case 3: g_battle = false; g_cmd_ret = define.gmode.GM_TOWN_RETRY; do_inventry(); break;
            case 4: do_bar(); break;
            case 6: do_guild();break;
            default:

                // The checksum must be computed before save_data so the stored sum matches the
                // saved fields.
                MainActivity.pref.sum = makesum(MainActivity.pref);

                myUtility.save_data();
                // Cleared after saving, so it stays set while a game is open.
                MainActivity.save_flg = false;
                title();
                break;
        }
    }

    /**
     * ＭＰ回復
     */
    public static void mp_charge(int mp, define.gmode ret) {

        // Adds and clamps to mp_max; the message shows the requested amount even when less is
        // actually restored. It queues onto the current window, so callers may add talk lines
        // first and must not call init_win in between.
        g.mp += mp; if (g.mp > g.mp_max) g.mp = g.mp_max;
        textwin.t_wav(mySound.WAV_KAIFUKU3);
        textwin.text_win(new String(String.format("ＭＰが%%b%d%%b回復した！*（ＭＰ %d/%d）", mp, g.mp, g.mp_max)));
        textwin.do_win(ret);
    }

    /**
     *      酒場
     */
    public static void do_bar() {

        // g.bar above 0 means the bar was already used today, so it shows closed: GM_BAR_CLOSE at
        // night and the second closed variant by day.
        if (g.bar > 0) {
            if (g.night) disp_town(R.drawable.bar2, "酒場", define.FADE_FAST, define.gmode.GM_BAR_CLOSE);
            else disp_town(R.drawable.bar, "酒場", define.FADE_FAST, define.gmode.GM_BAR_CLOSE2);
        }
        else disp_town(R.drawable.bar, "酒場", define.FADE_FAST, g.night ? define.gmode.GM_BAR_NIGHT : define.gmode.GM_BAR_DAY);
    }

    /**
     * Daytime bar. When missing more than a fifth of MP it shows the paid lunch menu; otherwise it
     * hands over a free lunch worth mp_max/5. With mp_max 24 the fifth is 4: MP 20 gets the free
     * lunch, MP 19 gets the menu.
     */
    public static void do_bar_day() {

        if ((g.mp + g.mp_max / 5) < g.mp_max) {

            for (int i = 0; i < LUNCH_MAX; i++) {

                // Price grows with the item and with every four levels: at level 5 the multiplier
                // is 2, giving 3*2*5*2 = 60, 4*3*5*2 = 120 and 5*4*5*2 = 200.
                fcost[i] = (i+3) * (i+2) * 5 * (g.level / 4 + 1);
                fstr[i] = new String(String.format("■%s(%dv)", lunch_name[i], fcost[i]));
            }

            textwin.init_win();
            textwin.talk_win(define.CHARA_SILL, "いらっしゃいませ！ご注文をどうぞ。");
            textwin.do_win(define.gmode.GM_BAR_DAY_MENU);
        }
        else {

            textwin.init_win();
            textwin.talk_win(define.CHARA_SILL, "おはようございます！はい、お弁当をどうぞ。");
            textwin.talk_win(define.CHARA_BERU1, "いつもすいません‥‥‥ありがとうございます。");
            // g.bar = 1 closes the bar for the rest of the day, even for the free lunch.
            g.bar = 1;
            mp_charge(g.mp_max / 5, define.gmode.GM_TOWN_RETRY);
        }
    }

    /**
     * Handles a lunch choice. Id 5 leaves, a price above the gold on hand refuses and reopens the
     * menu, and otherwise it pays and restores MP.
     */
    public static void do_bar_day_menu(int id) {

        if (id == 5) {

            event.do_event(define.gmode.GM_TOWN_RETRY);
        }
        else if (g.gold < fcost[id]) {

            textwin.init_win();
            textwin.talk_win(define.CHARA_SILL, "ごめんなさい‥‥当店ではツケはやってないの。");
            textwin.do_win(define.gmode.GM_BAR_DAY);
            mySound.play_wav(mySound.WAV_BOO);
        }
        else {

            textwin.init_win();
            g.bar = 1;
            g.gold -= fcost[id];
            // The multiplication comes before the division so small mp_max values still give
            // something: mp_max 24 restores 8, 16 or 24 for the three lunches.
            mp_charge((id+1) * g.mp_max / LUNCH_MAX, define.gmode.GM_BAR_HINT);
        }
    }

    /**
     * 酒場（夜）
     */
    public static void do_bar_night() {

        // The reverse of the day test: missing at most a fifth of MP offers only drinks, more than
        // that offers the food menu.
        if ( (g.mp + g.mp_max / 5) >= g.mp_max) {

            for (int i = 0; i < DRINK_MAX; i++) {

                // Drink prices at level 5 (multiplier 2) are 2*5*2 = 20 and 3*5*2 = 30.
                fcost[i] = (i+2) * 5 * (g.level / 4 + 1);
                fstr[i] = new String(String.format("■%s(%dv)", drink_name[i], fcost[i]));
            }

            textwin.input_talk_win(
                    define.CHARA_SILL, "いらっしゃいませ！お飲み物はいかがですか？",
                    fstr[0], fstr[1], "□店を出る",
                    null, null,
                    define.gmode.GM_BAR_DRINK_MENU);
        }
        else {

            for (int i = 0; i < FOOD_MAX; i++) {

                // Food prices are the square of (i+2) times 5 times the level multiplier: at level
                // 5 they are 40, 90, 160 and 250.
                fcost[i] = (i+2) * (i+2) * 5 * (g.level / 4 + 1);
                fstr[i] = new String(String.format("■%s(%dv)", food_name[i], fcost[i]));
            }

            textwin.init_win();
            textwin.talk_win(define.CHARA_SILL, "いらっしゃいませ！ご注文をどうぞ。");
            textwin.do_win(define.gmode.GM_BAR_NIGHT_MENU);
        }
    }

    public static void do_bar_drink_menu(int id) {

        // The third button, index DRINK_MAX, is the leave option.
        if (id == DRINK_MAX) {

            event.do_event(define.gmode.GM_TOWN_RETRY);
        }
        else {

            textwin.init_win();

            // Unlike lunch and food, a drink is still served when the gold is short; only the
            // charge is skipped.
            if (g.gold < fcost[id]) {
                textwin.talk_win(define.CHARA_SILL, "持ち合わせが無いんですか？‥‥はぁ、仕方ありませんね。*今回だけはおごって差し上げますわ。");
            }
            else {
                g.gold -= fcost[id];
            }

            g.bar = 1;
            // The divisor is 6 for the first drink and 5 for the second: mp_max 24 gives 24/6 = 4
            // and 24/5 = 4.
            mp_charge(g.mp_max / (5 +1 - id), define.gmode.GM_BAR_HINT);
        }
    }

    public static void do_bar_night_menu(int id) {

        // Id 5 leaves, as on the lunch menu; a short purse returns to GM_BAR_NIGHT.
        if (id == 5) {

            event.do_event(define.gmode.GM_TOWN_RETRY);
        }
        else if (g.gold < fcost[id]) {

            textwin.init_win();
            textwin.talk_win(define.CHARA_SILL, "ごめんなさい‥‥当店ではツケはやってないの。");
            textwin.do_win(define.gmode.GM_BAR_NIGHT);
            mySound.play_wav(mySound.WAV_BOO);
        }
        else {

            textwin.init_win();
            g.bar = 1;
            g.gold -= fcost[id];
            // Each food step restores another quarter: mp_max 24 gives 6, 12, 18 or 24.
            mp_charge((id+1) * g.mp_max / FOOD_MAX, define.gmode.GM_BAR_HINT);
        }
    }

    /**
     * One hint per visit chosen by the running counter g.hint: an opening line by hint % 3, then a
     * fixed game tip for hints 2 to 9 or a trivia line by hint % 24 for 0, 1 and 10 upward.
     */
    public static void do_bar_hint() {

        textwin.init_win();

        switch (g.hint % 3) {
            case 0: textwin.talk_win(define.CHARA_RYU, "お前にヒントをくれてやろう。*お前がやられたらシルが悲しむからな。"); break;
            case 1: textwin.talk_win(define.CHARA_RYU, "噂話を聞きに来たのか？*それなら、ひとつ重要なことを教えてやろう。"); break;
            case 2: textwin.talk_win(define.CHARA_RYU, "私はこう見えても元冒険者の端くれだ。*お前に助言を授けよう。"); break;
            default: break;
        }

        // Counts 2 to 9 map to game tips; every other count, including the first two visits, falls
        // to the trivia list.
        switch (g.hint) {

            case 2: textwin.talk_win(define.CHARA_RYU, "武器や防具などの装備は買ったり拾ったりするだけでは駄目だ。*持ち物コマンドから選択して装備しないと能力に影響がないぞ。"); break;
            case 3: textwin.talk_win(define.CHARA_RYU, "街の商品や換金レートは宿泊して日が変わるたびに変化する。*逆に言えばその日のうちは変化することはない。覚えておけ。"); break;
            case 4: textwin.talk_win(define.CHARA_RYU, "防御力の強い敵には魔法攻撃が有効だ。"); break;
            case 5: textwin.talk_win(define.CHARA_RYU, "素早さの能力が上がると敵の攻撃を回避するだけでなく*複数回、攻撃が出来るぞ。"); break;
            case 6: textwin.talk_win(define.CHARA_RYU, "防御魔法は１０ターンの戦闘中ずっと効果がある。*重ねがけも可能だ。"); break;
            case 7: textwin.talk_win(define.CHARA_RYU, "モンスター掃討ミッションは１度でも敵を逃がすと達成しない。*そんな時はすぐに帰還した方がよいぞ。"); break;
            case 8: textwin.talk_win(define.CHARA_RYU, "モンスターに殺されるとたとえ教会で復活しても魔石を全て敵に*取られてしまうぞ。ゲームだからと言って、やはり無茶は禁物だ。"); break;
            case 9: textwin.talk_win(define.CHARA_RYU, "ダンジョンの最下層が１０階というのはあくまでも言い伝えだ。*実際にはもっと下の階が存在するらしい。まぁ、プレイヤーのヤル気次第だが。"); break;

            default:

                switch (g.hint % 24) {

                    case 0: textwin.talk_win(define.CHARA_RYU, "冒頭で主人公の関係者が見せしめに殺されて*村を焼かれるのはもはや風物詩。悲しいことだ。"); break;
                    case 1: textwin.talk_win(define.CHARA_RYU, "返事がないのは、ただの屍だ。"); break;
                    case 2: textwin.talk_win(define.CHARA_RYU, "主人公は朝寝坊し、幼なじみが起こしに来る。*そして育ててくれたおじいちゃんがショボイ剣をくれる。"); break;
                    case 3: textwin.talk_win(define.CHARA_RYU, "中盤で船が手に入ることはありがたいが、*海上で巨大生物から攻撃されるのはいかがなものか。"); break;
                    case 4: textwin.talk_win(define.CHARA_RYU, "古代文明は自分達が作った強力すぎる兵器で*自滅するのは別にいつものこと。"); break;
                    case 5: textwin.talk_win(define.CHARA_RYU, "ハローワーク？*ああ、ダーマ神殿のことか。"); break;
                    case 6: textwin.talk_win(define.CHARA_RYU, "見ず知らずの主人公に大事な届け物の依頼とか、*頭がおかしい‥‥"); break;
                    case 7: textwin.talk_win(define.CHARA_RYU, "あんた達よそ者かい？悪いことは言わん。*さっさとこの町から出て行くんじゃ"); break;
                    case 8: textwin.talk_win(define.CHARA_RYU, "この町がおかしくなったのは、今の王様になってからじゃ"); break;
                    case 9: textwin.talk_win(define.CHARA_RYU, "なにしてるかって？ツボの中身を見てるんだよ*時々薬草とか入ってるんだよ"); break;
                    case 10: textwin.talk_win(define.CHARA_RYU, "深夜の商店街に立ち寄ったことはあるか？*店舗を持てない鍛冶屋が行商に来ているぞ。"); break;
                    case 11: textwin.talk_win(define.CHARA_RYU, "イロイッカイズツ"); break;
                    case 12: textwin.talk_win(define.CHARA_RYU, "二人の女神と六人の神官。それと銀だ！"); break;
                    case 13: textwin.talk_win(define.CHARA_RYU, "モンスターと敵対する時は常に体半分、中心軸からずらして構えよ。*これが太古から伝わる伝説の奥義、半キャラずらしだ！"); break;
                    case 14: textwin.talk_win(define.CHARA_RYU, "太古の冒険者は英文字の形をした魔物と戦っていたらしい。*当時は戦って命を落とすより道中で餓死する者の方が多かったそうだ。"); break;
                    case 15: textwin.talk_win(define.CHARA_RYU, "太古の世界では冒険を始める前に*とても長いディスクロードという儀式が必要であった。"); textwin.talk_win(define.CHARA_RYU, "ディスクロードとは石版を所定の祠に何枚も入れ替えるという、*それは気の遠くなる儀式であった。"); textwin.talk_win(define.CHARA_RYU, "あまりの苦行ゆえ、ロードするぞ戦記などと揶揄されたものだ。"); break;
                    case 16: textwin.talk_win(define.CHARA_RYU, "ディスクロードという儀式は冒険中にも要求される場合があった。"); textwin.talk_win(define.CHARA_RYU, "注意すべきは階層をまたぐ時だ。ひとたび足を踏み外して*落ちようものならその階数分ディスクロードの儀式が必要だったそうだ。"); textwin.talk_win(define.CHARA_RYU, "無論ジャンプして上層に飛び移ろうものなら細心の注意が必要だ。"); textwin.talk_win(define.CHARA_RYU, "たとえば1Fから3Fに飛び移ろうとして失敗し元の1Fに戻った場合、*→2F→3F→2F→1Fと合計４回のディスクチェンジが必要とされた‥"); break;
                    case 17: textwin.talk_win(define.CHARA_RYU, "村の美少女の脚力は冒険者の３倍だ。それに勘もイイ。*ヤツらは魔物を蹴散らし常に冒険者のルートを先回りして待ち伏せてる。"); textwin.talk_win(define.CHARA_RYU, "行く先々で偶然のごとくヒロインと再会するのはそのためだ。"); break;
                    case 18: textwin.talk_win(define.CHARA_RYU, "何の説明もなくスタートボタン押した瞬間、*何も無い草原や森に放り出されることはよくあることだ。"); break;
                    case 19: textwin.talk_win(define.CHARA_RYU, "敵だった時には非常に強かったが、*味方になった途端弱くなって役に立たない者は多い。"); break;
                    case 20: textwin.talk_win(define.CHARA_RYU, "苦労してお金を貯めて買った武器より*拾った武器のほうが強かったとき、人は多くを学ぶ。"); break;
                    case 21: textwin.talk_win(define.CHARA_RYU, "主人公達は村や街にある民家に不法侵入した上、*棚の中にあるものを勝手に持って行く。よい子は真似しないように。"); break;
                    case 22: textwin.talk_win(define.CHARA_RYU, "リセットボタンを押しながら電源を切れば*大抵のことは何とかなるものだ。"); break;
                    case 23: textwin.talk_win(define.CHARA_RYU, "最強の武器が全然最強じゃないことはよくあること。*隠しダンジョンを探せ。"); break;
                    default: break;
                }
                break;
        }

        // The counter rises after the window is queued, so this visit used the old value; reaching
        // 10 is also what lets do_shop open the night smith.
        textwin.do_win(define.gmode.GM_TOWN_RETRY);
        ++g.hint;
    }

    public static void do_bar_close() {
        textwin.init_win();
        textwin.talk_win(define.CHARA_BERU3, "お店が閉まってる。");
        textwin.do_win(define.gmode.GM_TOWN_RETRY);
    }

    public static void do_bar_close2() {
        textwin.init_win();

        // Picks one of two closed messages at random, depending on whether get_random(2) returns
        // above 0.
        if (myUtility.get_random(2) > 0) textwin.talk_win(define.CHARA_SILL, "ごめんなさい、お店は準備中なの。*夕方になったらまた来てくださいね。");
        else textwin.talk_win(define.CHARA_RYU, "シルなら店の買い出しに出掛けたぞ。*用があるなら夕方また出直してこい。");
        textwin.do_win(define.gmode.GM_TOWN_RETRY);
    }

    /**
     * Inn visit. By day nobody updates the stats and it returns to town with no rest; at night it
     * greets the player, whites out and goes to GM_ROOM_STATUS.
     */
    public static void do_room() {

        textwin.init_win();

        if (g.night == false) {

            textwin.t_disp_town(R.drawable.room, "宿屋");

            // The level's parity picks the daytime scene, so it changes each time the level
            // changes.
            if ((g.level & 1) == 1) textwin.talk_win(define.CHARA_BERU1, "神さまが居ない‥‥*パートで出ているのかな？");
            else {
                textwin.talk_win(define.CHARA_HESTIA5, "Ｚｚｚｚｚ‥‥‥");
                textwin.talk_win(define.CHARA_BERU1, "神さま、まだ寝ているのですか‥‥*そっとしておこう。");
            }

            textwin.do_win(define.gmode.GM_TOWN_RETRY);
        }
        else {

            // A bar visit tonight selects room3 instead of room2 as the night room picture.
            if (g.bar > 0) textwin.t_disp_town(R.drawable.room3, "宿屋");
            else textwin.t_disp_town(R.drawable.room2, "宿屋");

            // dead_flg is set by the church scene in begin_game, which sends the player straight
            // here.
            if (dead_flg) {

                textwin.talk_win(define.CHARA_HESTIA4, "またヴァレンなにがしの世話になったのかい？");
                textwin.talk_win(define.CHARA_BERU1, "神さま～、不機嫌すぎますよ。こうして助かったんだし");
                textwin.talk_win(define.CHARA_HESTIA4, "ったく誰のせいだと思ってるんだい？面白くないったら‥‥*ふん、ステータス更新するよ。");
            }
            else {
                textwin.talk_win(define.CHARA_HESTIA, "ベルくん、おかえり！！ごくろうさま！*早速ステータスを更新しよう。");
            }

            textwin.t_whiteout(define.FADE_FAST);
            textwin.do_win(define.gmode.GM_ROOM_STATUS);
        }
    }

    /**
     * Experience total that is compared against g.exp: do_room_status calls it with level+1, so
     * level 1 needs 3*2*5 = 30 and level 2 needs 4*3*5 = 60.
     */
    public static int next_level_exp(int lv) {

        return ( (lv+1) * lv * 5 );
    }

    public static void do_room_status() {

        // A value of 0 or less means enough experience for at least one level.
        upexp = next_level_exp(g.level + 1) - g.exp;

            if (upexp <= 0) {

                // Levels are applied to a copy, so disp_pm can show old values from g next to new
                // ones before g is replaced.
                myGameEntry gnew = new myGameEntry(g);

                // Can gain several levels at once: level 1 with 70 exp passes 30 and then 60,
                // stops at 100, and ends at level 3.
                while (gnew.exp >= next_level_exp(gnew.level + 1)) {

                    gnew.level++;

                    for (int i = 0; i < define.PARAM_MAX; i++) {
                        // Each stat gains a random amount bounded by the job's lvup_table entry
                        // plus one, and one more point when the stat is below half the new level.
                        gnew.param[i] += myUtility.get_random(lvup_table[gnew.job][i]+1) + (gnew.param[i] < gnew.level/2 ? 1 : 0);
                    }
                }

                // Derived values such as hp_max and at are rebuilt for the new level before being
                // shown and stored.
                gnew = calc_param(gnew);
                disp_pm(gnew, true);
                // Stored back into both references so they stay the same object.
                MainActivity.pref.game = gnew;
                g = MainActivity.pref.game;

                myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_LEVELUP);
                mySound.play_wav(mySound.WAV_LEVELUP);
            }
            else {
                // No level: the status screen shows the experience still needed, and the
                // no-levelup message reads upexp.
                disp_status2();
                myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_NO_LEVELUP);
                mySound.play_wav(mySound.WAV_TOJYO);
            }
    }

    /**
     * After the level-up screen fades in, it flashes and lists the spells known at the new magic
     * values, then waits for a tap before the inn event.
     */
    public static void do_levelup() {

        myGraphic.flashing(null);
        disp_magic_win(g.magic);
        textwin.cursor_wait(define.gmode.GM_ROOM_EVENT
        );
    }

    public static void do_no_levelup() {

        textwin.init_win();
        textwin.talk_win(define.CHARA_HESTIA, new String(String.format("残念ながらレベルアップはナシだ。*次のレベルまであと%%G%dEXP%%Gだよベルくん。", upexp)));

        textwin.do_win(define.gmode.GM_ROOM_EVENT);
    }

    /**
     * Plays an inn scene when its level is reached, then the good-night line and a slow blackout
     * into GM_ROOM_END.
     */
    public static void do_room_event() {

        textwin.init_win();

        // The g.cg < 1 term means only scene 0 can pass, at level cg_tbl[0] = 10 or above; it then
        // sets gallery flag 15 and g.cg becomes 1.
        if (g.cg < 4 && g.level >= cg_tbl[g.cg] && g.cg < 1) {

            textwin.t_disp_town(R.drawable.room3, "宿屋");
            // Flags 15 and up are the row of inn scenes shown by gallery and opened in
            // do_gallery_menu.
            MainActivity.pref.cg[15 + g.cg] = true;

            switch (g.cg) {

                case 0:

                    textwin.talk_win(define.CHARA_HESTIA3, "ベルくんの活躍を祝して、ボクがとっておきの話をして*キミを勇気付けてあげよう。");
                    textwin.talk_win(define.CHARA_BERU, "祝福ですか？お気遣いありがとうございます。");
                    textwin.t_cg(R.drawable.hestia0);

                    textwin.talk_win(define.CHARA_HESTIA, "実はベルくんのいない間に大変なコトがあってね。*ボクが部屋でくつろいでるとカサカサと音がしたんだ。");
                    textwin.talk_win(define.CHARA_BERU4, "部屋って、この宿屋の中ですか？");
                    textwin.talk_win(define.CHARA_HESTIA3, "そうだよ。なんとモンスターが部屋の中に現れたんだよ。");
                    textwin.talk_win(define.CHARA_BERU4, "それって大変じゃないですか！*神さま‥‥‥って話してるぐらいだから無事なんですよね？");
                    textwin.talk_win(define.CHARA_HESTIA, "当たり前じゃないか。*話の続きはまたレベルアップしてから話そう。");
                    textwin.talk_win(define.CHARA_BERU2, "ええーっ、気になるなぁ。勇気付けというストレスでしかないわ。");
                    break;

                default: break;
            }

            ++g.cg;
        }

        // Reached whether or not a scene played, so each night ends the same way.
        textwin.t_disp_town(R.drawable.room4, "宿屋");
        textwin.talk_win(define.CHARA_HESTIA2, "今日はもうお休み。また明日から本気出そう。");
        textwin.t_bgm(mySound.BGM_STOP);
        textwin.t_wav(mySound.WAV_REFRESH);
        textwin.t_blackout(define.FADE_VERYSLOW);
        textwin.do_win(define.gmode.GM_ROOM_END);
    }

    /**
     * Starts the next day: daytime, bar reopened, HP full, new shop stock, rate and quests, then a
     * save. MP is not restored here; only the bar restores it.
     */
    public static void do_room_end() {

        g.night = false;
        g.bar = 0;
        g.hp = g.hp_max;
        shop_reset();

        // Checksum first, then save, as in the town exit.
        MainActivity.pref.sum = makesum(MainActivity.pref);
        myUtility.save_data();

        do_town();
    }

    /**
     * ギルド
     */
    public static void do_guild() {

        // At night the guild is shut once the bar was visited; before that it opens its evening
        // mode GM_GUILD_AFTER.
        if (g.night) {
            if (g.bar >0) {
                textwin.init_win();
                textwin.t_disp_town(R.drawable.guild3, "ギルド");
                textwin.talk_win(define.CHARA_BERU3, "門が閉まってて中には入れない。");
                textwin.do_win(define.gmode.GM_TOWN_RETRY);
            }
            else disp_town(R.drawable.guild2, "ギルド", define.FADE_FAST, define.gmode.GM_GUILD_AFTER);
        }
        else disp_town(R.drawable.guild, "ギルド", define.FADE_FAST, define.gmode.GM_GUILD);
    }

    /**
     * Guild menu: 0 lists quests, 1 starts a class change, 2 exchanges magic stones, anything else
     * returns to town.
     */
    public static void do_guild_menu(int id) {

        switch (id) {

            case 0:

                // The list position doubles as the quest type, so i is compared with QUEST_BOSS
                // and the others, and quest_mes is indexed by it.
                disp_town_mini(R.drawable.guild, "公募中クエスト");
                disp_status(myGraphic.fadeFrame);

                // Buttons are reset before the list so ids 0 to QUEST_MAX-1 and 5 are the only
                // live ones.
                myButton.init_button();

                for (int i = 0; i < define.QUEST_MAX; i++) {

                    // Rows are 96 apart starting at 36: quest 2 sits at y 228.
                    int y = i * 96 + 36;
                    ImageView image = myGraphic.load_image(R.drawable.r_0010001);
                    // A dungeon is built for each quest floor only to get its hue for the icon
                    // tint and its gold for the reward line.
                    myDungeonEntry dg = dungeon.make_dung(g.questf[i]);
                    // The filter is reset, given this dungeon's hue and applied, in that order, so
                    // each icon gets its own tint.
                    myGraphic.initColorFilter();
                    myGraphic.setHue(dg.hue);
                    myGraphic.setColorFilter(image);

                    myGraphic.fadeFrame.addView(image, myGraphic.createParam(372, y, 96, 72));

                    myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.btnbar), myGraphic.createParam(740, y + 4 + 8 - 16, 272, 80));

                    // Floors are stored from 0 and shown from 1: questf 3 appears as "4F".
                    set_btn(myGraphic.fadeFrame, i, 448, y + 8, 56, new String(String.format("%dF %s", g.questf[i]+1, data.quest_name[i])));

                    int j = g.boss;
                    int n;

                    switch (i) {

                        // With the boss quest on floor g.boss this gives 5 stars, or 4 while floor
                        // 9 is held back for the final boss.
                        case define.QUEST_BOSS: n = g.questf[i] + 5 - j; break;
                        // Other quests get easier the further they are below the boss floor and
                        // the later they are in the list, with at least one star: floor 2, boss 3,
                        // quest 2 gives 2+4-3-2 = 1.
                        default: n = g.questf[i] + 4 - j - i; if (n <= 0) n = 1; break;
                    }

                    String str = new String("難易度：%y");
                    for (int k = 0; k < n; k++) str += "★";
                    myGraphic.draw_html(myGraphic.fadeFrame, 800, y + 6 + 8, 20, str, define.COLOR_WHITE, false);
                    switch (i) {

                        // The boss reward names the floor it opens, g.boss+2 counted from 1; while
                        // the last boss is still ahead at g.boss 9 it shows "?".
                        case define.QUEST_BOSS: if((g.last==false) && (g.boss==9)) str = new String("報酬：%b？"); else str = new String(String.format("報酬：%%b%dFの開放", g.boss+2)); break;
                        case define.QUEST_TREASURE: str = new String("報酬：%b宝箱の中身"); break;
                        // The clear-all quest shows four times the dungeon gold, matching what
                        // begin_game pays.
                        default: str = new String(String.format("報酬：%%b%dv", (i==define.QUEST_KILL ? 4:1) * dg.gold)); break;
                    }

                    myGraphic.draw_html(myGraphic.fadeFrame, 800, y + 6 + 22 + 8, 20, str, define.COLOR_WHITE, false);
                }

                // Back button 5 gets the drop sound instead of the default.
                set_btn(myGraphic.fadeFrame, 5, 400, 450, 40, "□もどる");
                myButton.set_button_snd(5, mySound.WAV_DROP);

                myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_QUEST_MENU);

                break;

            case 1: do_class_change(); break;

            case 2:

                // With no stones it refuses and returns to the guild; otherwise it asks with
                // today's rate, which shop_reset changes each day.
                if (g.stone == 0) {
                    textwin.init_win();
                    textwin.talk_win(define.CHARA_EINA, "ベルくん、魔石を持ってないじゃない！ひやかしは勘弁してね。");
                    mySound.play_wav(mySound.WAV_BOO);
                    textwin.do_win(define.gmode.GM_GUILD_RETRY);
                }
                else {
                    textwin.input_talk_win(define.CHARA_EINA, 	new String(String.format("魔石%d個を換金しますか？（本日の換金レート %d.00）", g.stone, g.rate)), "■換金する", "□やめる", null,	null,	null, define.gmode.GM_KANKIN);
                }
                break;

            default:

                do_town();
                break;
        }
    }

    public static void do_kankin(int id) {

        if (id == 0) {
            // For example, 12 stones at rate 7 pay 84.
            int n = g.stone * g.rate;
            g.stone = 0;
            // At night the guild is in its evening mode, so the result goes back to town; by day
            // it returns to the guild.
            get_gold(n, g.night ? define.gmode.GM_TOWN_RETRY : define.gmode.GM_GUILD_RETRY);
        }
        else do_guild();
    }

    public static void do_quest_menu(int id) {

        if (id == 5) do_guild();
        else {
            // Kept in g so begin_game can pick the reward after the dungeon, even after a reload.
            g.quest = id;
            textwin.input_talk_win(define.CHARA_EINA, quest_mes[id], "■引き受ける", "□やめる", null, null, null, define.gmode.GM_QUEST_YN);
        }
    }

    public static void do_quest_yn(int id) {

        if (id == 0) {

            // The floor is fixed when the quest is accepted, from the list shown today.
            g.floor = g.questf[g.quest];

            textwin.init_win();
            textwin.talk_win(define.CHARA_EINA, myUtility.get_random(2) == 1 ? "ベルくん、がんばってね！" : "頼んだわよ。しっかりね！");

            textwin.t_bgm(mySound.BGM_STOP);

            textwin.t_disp_town(R.drawable.dung1, "ダンジョン入口");

            textwin.do_win(define.gmode.GM_QUEST_START);
        }
        else do_guild();
    }

    /**
     * Cost grows with level: level 4 pays (4+1)*50 = 250.
     */
    public static void do_class_change() {
        gcost = (g.level + 1) * 50;
        textwin.input_talk_win(define.CHARA_EINA, new String(String.format("ジョブクラスを選んで下さい（費用 %dv）", gcost)), 	"■戦士", "■魔法剣士", "■聖騎士", "■忍者", "□キャンセル",	define.gmode.GM_CLASS_CHANGE);
    }

    public static void do_class_change_menu(int id) {

        // Button 4 is cancel; buttons 0 to 3 are jobs in the same order as at character creation.
        if (id == 4) do_guild();
        else {

            gjob = id;
            textwin.input_talk_win(
                    define.CHARA_EINA,
                    data.job_info[id],
                    "■決定", "□再選択",
                    null, null, null,
                    define.gmode.GM_CLASS_CHANGE_YN);
        }
    }

    public static void do_class_change_yn(int id) {

        if (id == 0) {
            // The gold check runs even when the same job is picked again, although the fee is then
            // not taken.
            if (gcost > g.gold) {
                textwin.init_win();
                textwin.talk_win(define.CHARA_EINA, "残念だけど費用が足りないみたいね。先に換金してみたらどうかしら？");
                textwin.do_win(define.gmode.GM_GUILD);
                mySound.play_wav(mySound.WAV_BOO);
            }
            else {

                // Only a real change costs gold; stats are not recomputed here, and level-ups read
                // the new job from lvup_table.
                if (g.job != gjob) g.gold -= gcost;
                g.job = gjob;
                mySound.play_wav(mySound.WAV_KAIFUKU3);
                myGraphic.flashing(define.gmode.GM_GUILD_RETRY);
            }
        }
        else do_class_change();
    }

    /**
     * インベントリ
     */
    public static void do_inventry() {
        // Builds the item list and fades to GM_INVENTRY, where do_inventry_setup adds the buttons
        // that need the text window.
        disp_inv();
        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_INVENTRY);
    }

    public static void do_inventry_setup() {

        textwin.text_win2("所有アイテム:", 24);

        // Id 20 is above every item slot id, so do_inventry_menu can tell it apart.
        set_btn(textwin.textwinFrame, 20, 60, 620, 40, "もどる");
        myButton.set_button_snd(20, mySound.WAV_DROP);

        // Marks the buttons of equipped slots; empty equip entries are -1 and skipped.
        for (int i = 0; i < define.EQUIP_MAX2; i++) {

            int n = g.equip[i];
            if (n >= 0) myButton.set_button_nclick(n, true);
        }

        // Sets the mode directly so button presses go to do_inventry_menu.
        MainActivity.gnow = define.gmode.GM_INVENTRY_MENU;
    }

    public static void do_inventry_menu(int id) {

        // Back returns to whichever screen set g_cmd_ret.
        if (id == 20) event.do_event(g_cmd_ret);
        else {

            g_item_no = id;

            // Potions can be used at any time, even in battle; other items are refused during
            // battle.
            if (g.item[g_item_no].type == define.EQUIP_POSION) {

                textwin.g_icon_item = g.item[g_item_no];
                textwin.g_icon_x = 352;
                textwin.g_icon_y = 610;
                textwin.input_talk_win(define.CHARA_LILIRUKA,
                        new String(String.format("~%%y%s%%yを使いますか？",
                                make_item_name(g.item[g_item_no]))), "■はい", "□いいえ", null, null, null,
                        define.gmode.GM_USE_POTION_YN);
            }
            else if (g_battle) {
                textwin.init_win();
                textwin.talk_win(define.CHARA_LILIRUKA, "ベルさま、戦闘中に装備は変更できません。");
                textwin.do_win(define.gmode.GM_INVENTRY);
            }
            else {

                // The choice is previewed on a copy: the slot for the item's type is pointed at
                // the pick and stats are rebuilt, so disp_pm can compare before and after without
                // changing g.
                myGameEntry	gm = new myGameEntry(g);

                gm.equip[g.item[g_item_no].type] = g_item_no;

                myGameEntry gm2 = calc_param(gm);

                // false compares equipped stats (param2), not base stats.
                disp_pm(gm2, false);

                myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_EQUIP_ITEM);
            }
        }
    }

    /**
     * Confirms the equip previewed by do_inventry_menu. The icon is drawn after the window so it
     * sits on top of it.
     */
    public static void equip_item() {

        textwin.input_win(
                new String(String.format("~%%G%s%%Gを装備しますか？", make_item_name(g.item[g_item_no]))),
                "■装備する", "□やめる",
                null, null, null,
                define.gmode.GM_EQUIP_YN);

        draw_eicon(textwin.textwinFrame, g.item[g_item_no], 60, 578, 24);
    }

    public static void do_equip_item(int id) {
        // The change is made to g and then replaced by calc_param's copy, so both references are
        // updated together.
        if (id == 0) { g.equip[g.item[g_item_no].type] = g_item_no; MainActivity.pref.game = calc_param(g); g = MainActivity.pref.game; mySound.play_wav(mySound.WAV_DOSA);
            textwin.g_icon_item = g.item[g_item_no];
            textwin.g_icon_x = 60;
            textwin.g_icon_y = 578;
            textwin.init_win();
            textwin.text_win(new String(String.format("~%%y%s%%yを装備した。", make_item_name(g.item[g_item_no]))));
            textwin.do_win(define.gmode.GM_INVENTRY_RETRY);
        }
        else do_inventry();
    }

    /**
     * Adds HP and clamps. The full-recovery wording is chosen when the amount alone is at least
     * hp_max, e.g. 40 on hp_max 30; a 10-point heal at 25 of 30 still reports 10.
     */
    public static void hp_heal(int hp, define.gmode ret) {

        String str;
        g.hp += hp;
        if (g.hp > g.hp_max) g.hp = g.hp_max;
        if (hp >= g.hp_max) str = new String(String.format("ＨＰが%%b全回復%%bした！*（ＨＰ %d/%d）", g.hp, g.hp_max));
        else str = new String(String.format("ＨＰが%%b%d%%b回復した！*（ＨＰ %d/%d）", hp, g.hp, g.hp_max));
        mySound.play_wav(mySound.WAV_KAIFUKU1);
        myGraphic.flashing(null);
        textwin.init_win();
        textwin.text_win(str);
        textwin.do_win(ret);
    }

    /**
     * lv 0 frees the slot; grade is still intact when hp_heal reads it on the next line.
     */
    public static void do_use_potion(int id) {
        if (id == 0) {

            g.item[g_item_no].lv = 0;
            hp_heal(dungeon.calc_dios(g.item[g_item_no].grade), g_battle ? define.gmode.GM_ATTACK_END : g_cmd_ret);
            // The window was already queued inside hp_heal, and the sort then closes the gap left
            // by the used potion.
            sort_items();
        }
        else do_inventry();
    }

    /**
     * At night after one bar visit, once ten hints have been heard, the smith opens; g.bar becomes
     * 2 so he appears once per night, and the regular shop is closed after any bar visit.
     */
    public static void do_shop() {
        if (g.night && g.bar == 1 && g.hint >= 10) {

            g.bar = 2;
            // Item i is forced to type i, with a random grade from floor g.boss+3 and luck
            // level*2, so each night's stock is stronger than the day shop.
            for (int i = 0; i < VSHOP_MAX; i++) vitem[i] = make_drop(g.boss+3, i, 4, g.level*2);

            textwin.init_win();
            textwin.t_disp_town(R.drawable.vshop, "商店街");
            textwin.talk_win(define.CHARA_WELF, "よう、俺の顧客ちゃん！*落ちぶれた鍛冶屋だが腕は確かだ。見てってくれ。");

            textwin.do_win(define.gmode.GM_VSHOP);
        }
        else if (g.night && g.bar > 0) {
            textwin.init_win();
            textwin.t_disp_town(R.drawable.shop2, "商店街");
            textwin.talk_win(define.CHARA_BERU3, "お店が閉まってる。閉店時間を過ぎているようだ。");
            textwin.do_win(define.gmode.GM_TOWN_RETRY);
        }
        else disp_town(R.drawable.shop, "商店街", define.FADE_FAST, define.gmode.GM_SHOP);
    }

    /**
     * ヴェルフの店
     */
    public static void do_vshop() {

        disp_town_mini(R.drawable.vshop, "ヴェルフの店");
        myButton.init_button();

        for (int i = 0; i < VSHOP_MAX; i++) {

            myItemEntry item = vitem[i];

            int x = 352;
            int y = i * 48 + 36;

            // Sold entries (lv 0) show a label and get no button, so their ids never reach the
            // menu.
            if (item.lv >= 1) {

                myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.btnbar), myGraphic.createParam(576, y+4, 240, 40));
                myGraphic.draw_text(myGraphic.fadeFrame, 642, y+4+1, 18, make_item_info1(item), define.COLOR_WHITE, false);
                myGraphic.draw_text(myGraphic.fadeFrame, 642, y+4+1+20, 18, make_item_info2(item), define.COLOR_YELLOW, false);

                myGraphic.draw_text(myGraphic.fadeFrame, 800, y+10, 24, new String(String.format("%8dv", item_cost(item))), define.COLOR_PINK, false);

                set_btn(myGraphic.fadeFrame, i, x, y, 48, "");
                myGraphic.draw_text(myGraphic.fadeFrame, 496, y+12, 24, make_item_name(item), define.COLOR_WHITE, true);
                // Drawn after the name because it uses the width draw_text just measured.
                draw_eicon(myGraphic.fadeFrame, item, 496 - myGraphic.g_text_width/2 - 24, y+12, 24);
            }
            else myGraphic.draw_text(myGraphic.fadeFrame, 452, y+10, 24, "売り切れ", define.COLOR_LGRAY, false);
        }

        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_VSHOP_SETUP);
    }

    public static void do_vshop_setup() {

        textwin.text_win2(new String(String.format("どれを購入しますか？（所持金 %dv）", g.gold)), 24);

        // Id 5 leaves and id 6 opens the inventory; item ids are 0 to 4.
        set_btn(textwin.textwinFrame, 5, 316, 620, 40, "□店を出る");
        myButton.set_button_snd(5, mySound.WAV_DROP);
        set_btn(textwin.textwinFrame, 6, 60, 620, 40, "□持ち物");

        MainActivity.gnow = define.gmode.GM_VSHOP_MENU;
        mySound.play_wav(mySound.WAV_DROP2);
    }

    public static void do_vshop_menu(int id) {
        // The inventory returns to GM_VSHOP so the stock is redrawn afterward.
        if (id == 6) {
            g_battle = false;
            g_cmd_ret = define.gmode.GM_VSHOP;
            do_inventry();
        }
        else if (id < 5) {
            g_sel_item = id;
            myItemEntry item = vitem[id];
            textwin.g_icon_item = item;
            textwin.g_icon_x = 352;
            textwin.g_icon_y = 610;
            textwin.input_talk_win(define.CHARA_WELF, new String(String.format("~%%y%s%%y %%r%dv%%r 購入するのか？（所持金 %dv）", make_item_name(item), item_cost(item), g.gold)), "■購入する", "□やめておく", null, null, null, define.gmode.GM_VSHOP_BUY_YN);
        }
        else do_town();
    }

    /**
     * Checks gold, then a free slot, then buys: the item is copied into inventory before the stock
     * entry is marked sold, and the name is built while lv still holds its level.
     */
    public static void do_vshop_buy_yn(int id) {

        if (id == 0) {

            myItemEntry item = vitem[g_sel_item];

            if (g.gold < item_cost(item)) {

                textwin.init_win();
                mySound.play_wav(mySound.WAV_BOO);
                textwin.talk_win(define.CHARA_WELF, "なんだ？金がねぇのか？*なんなら体で払ってもらってもいいんだぜ。");
                textwin.talk_win(define.CHARA_BERU1, "ヴェルフさん、男色罪は重罪ですよｗｗｗｗ");
                textwin.do_win(define.gmode.GM_VSHOP);
            }
            else {

                // -1 means all ITEM_MAX slots are in use.
                int p = scan_aki();

                if (p < 0) {

                    textwin.init_win();
                    mySound.play_wav(mySound.WAV_BOO);
                    textwin.talk_win(define.CHARA_WELF, "おっと、持ち物が一杯のようだな。*ウチは不用品の下取りはしない。今回は諦めるんだな。");
                    textwin.do_win(define.gmode.GM_VSHOP);
                }
                else {

                    mySound.play_wav(mySound.WAV_MART);

                    g.gold -= item_cost(item);

                    // A copy is stored, so setting lv 0 on the stock entry below does not empty
                    // the purchased item.
                    g.item[p] = new myItemEntry(item);

                    textwin.g_icon_item = g.item[p];
                    textwin.g_icon_x = 60;
                    textwin.g_icon_y = 578;
                    textwin.text_win(new String(String.format("~%%y%s%%yを購入した。",	make_item_name(item))));
                    item.lv = 0;

                    sort_items();

                    textwin.do_win(define.gmode.GM_VSHOP);
                }
            }
        }
        else do_vshop();
    }

    /**
     * 商店街
     */
    public static void do_shop2() {
        // Button ids follow the order: 0 buy, 1 sell, 2 inventory, 3 leave.
        textwin.input_talk_win(
                define.CHARA_LILIRUKA,
                "ベルさま、何か御利用ですか？",
                "■買う", "■売る", "□持ち物", "□店を出る", null,
                define.gmode.GM_SHOP_MENU);
    }

    public static void do_shop_menu(int id) {

        switch (id) {
            case 0: do_shop_buy_setup(); break;
            case 1: do_shop_sell_setup(); break;
            // Out of battle, with the return set to GM_SHOP_RETRY.
            case 2: g_battle = false; g_cmd_ret = define.gmode.GM_SHOP_RETRY; do_inventry(); break;
            default: do_town(); break;
        }
    }

    /**
     * Same layout as the smith: one row per shop slot with stat lines, a pink price, a name button
     * and icon, or a sold-out label.
     */
    public static void do_shop_buy_setup() {

        disp_town_mini(R.drawable.shop, "商品一覧");
        myButton.init_button();

        for (int i = 0; i < define.SHOP_MAX; i++) {

            myItemEntry item = g.shop[i];

            int x = 352;
            int y = i * 48 + 36;

            if (item.lv >= 1) {

                myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.btnbar), myGraphic.createParam(576, y+4, 240, 40));
                myGraphic.draw_text(myGraphic.fadeFrame, 642, y+4+1, 18, make_item_info1(item), define.COLOR_WHITE, false);
                myGraphic.draw_text(myGraphic.fadeFrame, 642, y+4+1+20, 18, make_item_info2(item), define.COLOR_YELLOW, false);

                myGraphic.draw_text(myGraphic.fadeFrame, 800, y+10, 24, new String(String.format("%8dv", item_cost(item))), define.COLOR_PINK, false);

                set_btn(myGraphic.fadeFrame, i, x, y, 48, "");
                myGraphic.draw_text(myGraphic.fadeFrame, 496, y+12, 24, make_item_name(item), define.COLOR_WHITE, true);
                draw_eicon(myGraphic.fadeFrame, item, 496 - myGraphic.g_text_width/2 - 24, y+12, 24);
            }
            else myGraphic.draw_text(myGraphic.fadeFrame, 452, y+10, 24, "売り切れ", define.COLOR_LGRAY, false);
        }

        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_SHOP_BUY);
    }

    public static void do_shop_buy_menu() {

        textwin.text_win2(new String(String.format("どれを購入しますか？（所持金 %dv）", g.gold)), 24);

        // Id 10 is cancel, one past the ten stock ids that shop_reset fills.
        set_btn(textwin.textwinFrame, 10, 60, 620, 40, "□やめる");
        myButton.set_button_snd(10, mySound.WAV_DROP);

        MainActivity.gnow = define.gmode.GM_SHOP_BUY_MENU;
        mySound.play_wav(mySound.WAV_DROP2);
    }

    /**
     * Ids below 10 are stock slots; 10 goes back to the shop front.
     */
    public static void do_shop_buy(int id) {

        if (id < 10) {

            g_sel_item = id;

            myItemEntry item = g.shop[id];

            textwin.g_icon_item = item;
            textwin.g_icon_x = 352;
            textwin.g_icon_y = 610;
            textwin.input_talk_win(define.CHARA_LILIRUKA, new String(String.format("~%%y%s%%y %%r%dv%%r 購入しますか？（所持金 %dv）", make_item_name(item), item_cost(item), g.gold)), "■購入する", "□やめておく", null, null, null, define.gmode.GM_SHOP_BUY_YN);
        }
        else do_shop();
    }

    public static void do_shop_buy_yn(int id) {

        if (id == 0) {

            myItemEntry item = g.shop[g_sel_item];

            if (g.gold < item_cost(item)) {

                textwin.init_win();
                mySound.play_wav(mySound.WAV_BOO);

                textwin.talk_win(define.CHARA_LILIRUKA, "ベルさま、お金が足りません。無い袖は振れませんよ。");
                textwin.do_win(define.gmode.GM_SHOP_BUY_RETRY);
            }
            else {

                int p = scan_aki();

                if (p < 0) {

                    textwin.init_win();
                    mySound.play_wav(mySound.WAV_BOO);

                    textwin.talk_win(define.CHARA_LILIRUKA, "ベルさま、持ち物が一杯です！*先に何か売ってから購入しましょう。");
                    textwin.do_win(define.gmode.GM_SHOP_BUY_RETRY);
                }
                else {

                    mySound.play_wav(mySound.WAV_MART);

                    g.gold -= item_cost(item);

                    // Copy first, then the stock entry is marked sold after the name has been
                    // built, as in the smith.
                    g.item[p] = new myItemEntry(item);

                    textwin.g_icon_item = g.item[p];
                    textwin.g_icon_x = 60;
                    textwin.g_icon_y = 578;
                    textwin.text_win(new String(String.format("~%%y%s%%yを購入した。",	make_item_name(item))));
                    item.lv = 0;

                    sort_items();

                    textwin.do_win(define.gmode.GM_SHOP_BUY_RETRY);
                }
            }
        }
        else do_shop_buy_setup();
    }

    public static void do_shop_sell_setup() {

        disp_inv();
        myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_SHOP_SELL);
    }

    public static void do_shop_sell_menu() {

        textwin.text_win2("売るアイテムを選択してください。", 24);

        set_btn(textwin.textwinFrame, 20, 60, 620, 40, "やめる");
        myButton.set_button_snd(20, mySound.WAV_DROP);

        MainActivity.gnow = define.gmode.GM_SHOP_SELL_MENU;
        mySound.play_wav(mySound.WAV_DROP2);
    }

    /**
     * Ids below 20 are inventory slots; 20 cancels.
     */
    public static void do_shop_sell(int id) {

        if (id < 20) {

            sell_item = id;
            // Items sell for a fifth of their price: 900 sells for 180.
            sell_gold = item_cost(g.item[id]) / 5;

            textwin.g_icon_item = g.item[id];
            textwin.g_icon_x = 352;
            textwin.g_icon_y = 610;
            textwin.input_talk_win(define.CHARA_LILIRUKA, new String(String.format("~%%y%s%%yの売値は%%b%dv%%bです。売却しますか？", make_item_name(g.item[id]), sell_gold)), "■売却する", "□やめておく", null, null, null, define.gmode.GM_SHOP_SELL_YN);
        }
        else do_shop();
    }

    public static void do_shop_sell_yn(int id) {

        if (id == 0) {

            // Frees the slot and drops any equip reference to it, compacts the list, then rebuilds
            // stats so a sold equipped item no longer counts.
            del_item(sell_item);
            sort_items();

            MainActivity.pref.game = calc_param(g);
            g = MainActivity.pref.game;

            get_gold(sell_gold, define.gmode.GM_SHOP_SELL_RETRY);
        }
        else do_shop_sell_setup();
    }

    /**
     * Adds gold and queues its own window, so it replaces any text queued before it.
     */
    public static void get_gold(int n, define.gmode ret) {

            g.gold += n;
            textwin.init_win();
            textwin.text_win(new String(String.format("%%b%dv%%b受け取った！*（所持金 %dv）", n, g.gold)));
            textwin.do_win(ret);
            mySound.play_wav(mySound.WAV_MART);
    }

    /**
     * Returns the first slot whose lv is 0, the empty marker used everywhere in this file.
     */
    public static int scan_aki() {

        for (int i = 0; i < define.ITEM_MAX; i++) if (g.item[i].lv == 0) return (i);
        return (-1);
    }

    public static void del_item(int p) {

        final int type = g.item[p].type;
        // Only equipment types are looked up in the equip table; potions are never equipped.
        if (type < define.EQUIP_POSION && g.equip[type] == p) g.equip[type] = -1;
        g.item[p].lv = 0;
    }

    /**
     * Packs occupied slots to the front sorted by type, then grade, then param, then price, all
     * ascending, and remaps the equip table to the new slot numbers.
     */
    public static void sort_items() {

        // Fixed length 20, so ITEM_MAX must not exceed 20.
        int stbl[] = new int[20];
        myItemEntry bi[] = new myItemEntry[20];
        int equip[] = new int[5];

        int n = 0;

        // Every slot is snapshotted and emptied first, so slots past the last occupied one end up
        // empty.
        for (int i = 0; i < define.ITEM_MAX; i++) {
            bi[i] = new myItemEntry(g.item[i]);
            g.item[i].lv = 0;
        }
        // stbl lists the old slot numbers of occupied items; n is their count.
        for (int i = 0; i < define.ITEM_MAX; i++) if (bi[i].lv > 0) {stbl[n++] = i;}

        // Each position is compared with every later one and swapped when the later item sorts
        // first, so after the pass for i the smallest remaining item is at i.
        for (int i = 0; i < n-1; i++) {

            for (int j = i; j < n; j++) {

                boolean swap = false;

                if (bi[stbl[i]].type > bi[stbl[j]].type) swap = true;
                else if (bi[stbl[i]].type == bi[stbl[j]].type) {

                    if (bi[stbl[i]].grade > bi[stbl[j]].grade) swap = true;
                    else if (bi[stbl[i]].grade == bi[stbl[j]].grade) {

                        if (bi[stbl[i]].param > bi[stbl[j]].param) swap = true;
                        else if (bi[stbl[i]].param == bi[stbl[j]].param) {
                            if (item_cost(bi[stbl[i]]) > item_cost(bi[stbl[j]])) swap = true;
                        }
                    }
                }

                if (swap) {

                    int bup = stbl[i];
                    stbl[i] = stbl[j];
                    stbl[j] = bup;
                }
            }
        }

        for (int i = 0; i < define.EQUIP_MAX2; i++) equip[i] = -1;

        for (int i = 0; i < n; i++) {

            int t = bi[stbl[i]].type;
            // An equipped item's new position goes into the new table, e.g. a weapon moving from
            // old slot 4 to position 0 gives equip 0.
            if (t < 5 && g.equip[t] == stbl[i]) equip[t] = i;
            g.item[i] = new myItemEntry(bi[stbl[i]]);
        }

        // Equip entries whose item was not found stay -1.
        for (int i = 0; i < define.EQUIP_MAX2; i++) g.equip[i] = equip[i];
    }

    /**
     * Icon row is the grade, column the type.
     */
    public static void draw_eicon(FrameLayout frame, myItemEntry item, int x, int y, int size) {

        frame.addView(myGraphic.load_image(eicon_pict[item.grade][item.type]), myGraphic.createParam(x, y, size, size));
    }

    /**
     * Standard place screen: background, frame art, the place picture, logo, name plate and status
     * column. A fade of 0 only builds the views and leaves the transition to the caller.
     */
    public static void disp_town(int bg, String str, int fade, define.gmode ret) {

        myGraphic.set_fade_bg(R.drawable.mainbg, true);
        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.mainbg2), myGraphic.createParam(0, 0, 1280, 720));
        myGraphic.fadeFrame.addView(myGraphic.load_image(bg), myGraphic.createParam(320, 36, 640, 480));
        disp_mini_logo(myGraphic.fadeFrame);
        disp_param(myGraphic.fadeFrame, 44, 212, str, define.COLOR_WHITE, 0, null);

        disp_status(myGraphic.fadeFrame);

        if (fade != 0) myGraphic.fade_bg(fade, ret);
    }

    /**
     * Smaller variant used for menus, with the place picture at the lower left and no status
     * column.
     */
    public static void disp_town_mini(int bg, String str) {

        myGraphic.set_fade_bg(R.drawable.mainbg, true);
        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.mainbg3), myGraphic.createParam(0, 0, 1280, 720));

        disp_mini_logo(myGraphic.fadeFrame);

        myGraphic.fadeFrame.addView(myGraphic.load_image(bg), myGraphic.createParam(20, 268, 320, 240));

        disp_param(myGraphic.fadeFrame, 44, 212, str, define.COLOR_WHITE, 0, null);
    }

    /**
     * Lays out items in two columns of ten: slot 13 goes to x 352 + 464 = 816, y 3*48 + 36 = 180.
     * Empty slots get no button.
     */
    static void disp_inv() {

        disp_town_mini(R.drawable.box, "持ち物");
        myButton.init_button();

        for (int i = 0; i < define.ITEM_MAX; i++) {

            myItemEntry item = g.item[i];

            if (item.lv > 0) {

                int x = (i / 10) * 464 + 352;
                int y = (i % 10) * 48 + 36;

                myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.btnbar), myGraphic.createParam(x+464-240, y+4, 240, 40));
                myGraphic.draw_text(myGraphic.fadeFrame, x+288 + 2, y+4+1, 18, make_item_info1(item), define.COLOR_WHITE, false);
                myGraphic.draw_text(myGraphic.fadeFrame, x+288 + 2, y+4+1+20, 18, make_item_info2(item), define.COLOR_YELLOW, false);

                set_btn(myGraphic.fadeFrame, i, x, y, 48, "");
                myGraphic.draw_text(myGraphic.fadeFrame, x+144, y+12, 24, make_item_name(item), define.COLOR_WHITE, true);
                // The icon goes left of the centred name and the star right of it, both using the
                // width draw_text just measured.
                draw_eicon(myGraphic.fadeFrame, item, x+144-myGraphic.g_text_width/2-24, y+12, 24);

                // The star marks the slot the equip table points to for this item's type.
                if (item.type < define.EQUIP_POSION && g.equip[item.type] == i) {

                    myGraphic.draw_text(myGraphic.fadeFrame, x+144+myGraphic.g_text_width/2, y+12, 24, "★", define.COLOR_GREEN, false);
                }
            }
        }
    }

    public static void disp_status_sub(FrameLayout frame) {

        int color = define.COLOR_WHITE;

        disp_param(frame, 1000, 36, new String(String.format("%s Lv.%d", data.job_name[g.job], g.level)), define.COLOR_WHITE, 0, null);

        // HP below a quarter shows pink: hp_max 30 gives 7, so 6 HP is pink and 7 is white.
        if (g.hp < g.hp_max / 4) color = define.COLOR_PINK;

        disp_param(frame, 1000, 360, new String(String.format("ＨＰ %d/%d", g.hp, g.hp_max)), color, 0, null);
        disp_param(frame, 1000, 408, new String(String.format("ＭＰ %d/%d", g.mp, g.mp_max)), define.COLOR_WHITE, 0, null);

        disp_param(frame, 1000, 476, new String(String.format("所持金 %dv", g.gold)), define.COLOR_WHITE, 0, null);
    }

    public static void disp_status(FrameLayout frame) {

        frame.addView(myGraphic.load_image(R.drawable.beru), myGraphic.createParam(960, 70, 316, 650));

        disp_status_sub(frame);
    }

    /**
     * Builds one line per magic type listing the spells known at that magic value; "%y" pairs mark
     * the type names and "*" separates lines as in the other window strings.
     */
    public static void disp_magic_win(int[] magic) {

        String str = new String();

        for (int i = 0; i < define.MAGIC_TYPE_MAX; i++) {

            // The known spell count comes from dungeon.magic_lv, and the first n names are listed.
            int n = dungeon.magic_lv(magic[i]);
            str += "%y"+data.magic_type_name[i] + "： " + "%y";
            if (n == 0) str += "なし";
            else for (int j = 0; j < n; j++) {

                if (j > 0) str += "、";
                str += data.magic_name2[i][j];
            }
            // The marker is added only after the first two lines, so the last line has no trailing
            // separator.
            if (i < 3 -1) str += "*";
        }

        textwin.text_win2(str, 24);
    }

    public static void disp_status2() {

        myGraphic.set_fade_bg(R.drawable.mainbg, true);
        disp_mini_logo(myGraphic.fadeFrame);

        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.beru), myGraphic.createParam(482, 70, 316, 650));

        disp_status_sub(myGraphic.fadeFrame);

        for (int i = 0; i < define.PARAM_MAX; i++) {

            String str;

            // A stat raised by equipment shows as equipped(base), e.g. 14(12).
            if (g.param2[i] > g.param[i]) {
                str = new String(String.format("%s %d(%d)", data.param_name[i], g.param2[i], g.param[i]));
            }
            else
                str = new String(String.format("%s %d", data.param_name[i], g.param[i]));

            disp_param(myGraphic.fadeFrame, 64, i * 48 + 232, str, define.COLOR_WHITE, 0, null);
        }

        disp_param(myGraphic.fadeFrame, 512, 36, data.chara_name[define.CHARA_BERU], define.COLOR_WHITE, 0, null);

        disp_param(myGraphic.fadeFrame, 296, 104, new String(String.format("EXP %d", g.exp)), define.COLOR_WHITE, 0, null);

        // 0 or less means enough experience to level at the next inn stay.
        int n = next_level_exp(g.level + 1) - g.exp;
        if (n > 0) disp_param(myGraphic.fadeFrame, 312, 148, new String(String.format("次のLvまで %d", n)), define.COLOR_WHITE, 0, null);
        else disp_param(myGraphic.fadeFrame, 312, 148, new String("レベルアップ！"), define.COLOR_LGRAY, 0, null);

        disp_param(myGraphic.fadeFrame, 728, 104, new String(String.format("魔石 %d", g.stone)), define.COLOR_WHITE, 0, null);

        // 装備品
        for (int i = 0; i < define.EQUIP_MAX2; i++) {

            // Positions by equip slot index, in the same order as the equip table.
            int[] eqx = {384, 512, 640, 384, 640};
            int[] eqy = {320, 380, 436, 490, 260};

            int n1 = g.equip[i];
            if (n1 >= 0) disp_param_item(myGraphic.fadeFrame, eqx[i], eqy[i], g.item[n1], define.COLOR_WHITE);
            else disp_param(myGraphic.fadeFrame, eqx[i], eqy[i], new String(String.format("%s:なし", data.equip_name[i])), define.COLOR_LGRAY, 0, null);
        }

        disp_param(myGraphic.fadeFrame, 1000, 96, new String(String.format("攻撃力 %d", g.at)), define.COLOR_WHITE, 0, null);
        disp_param(myGraphic.fadeFrame, 1000, 144, new String(String.format("防御力 %d", g.ac)), define.COLOR_WHITE, 0, null);

        disp_param(myGraphic.fadeFrame, 1000, 204, new String(String.format("攻撃魔法 %d", g.magic[define.MAGIC_TYPE_AT])), define.COLOR_WHITE, 0, null);
        disp_param(myGraphic.fadeFrame, 1000, 252, new String(String.format("防御魔法 %d", g.magic[define.MAGIC_TYPE_DF])), define.COLOR_WHITE, 0, null);
        disp_param(myGraphic.fadeFrame, 1000, 300, new String(String.format("回復魔法 %d", g.magic[define.MAGIC_TYPE_RP])), define.COLOR_WHITE, 0, null);
    }

    /**
     * Shows one value, or old→new when it changed: pink for a drop, COLOR_SEAN for a rise.
     */
    public static void disp_param_pm(int x, int y, String title, int op, int np) {

        if (op == np) {
            disp_param(myGraphic.fadeFrame, x, y, new String(String.format("%s %d", title, op)), define.COLOR_WHITE, 0, null);
        }
        else {

            int i;
            if (op > np) i = define.COLOR_PINK;
            else i = define.COLOR_SEAN;

            disp_param(myGraphic.fadeFrame, x, y, new String(String.format("%s %d→%d", title, op, np)), i, 0, null);
        }
    }

    /**
     * Comparison screen between g and gnew: level-up compares base stats, an equip preview
     * compares equipped stats. Gold is always taken from g.
     */
    public static void disp_pm(myGameEntry gnew, boolean levelup) {

        if (levelup) myGraphic.set_fade_bg(R.drawable.levelup, true);
        else myGraphic.set_fade_bg(R.drawable.mainbg, true);

        disp_mini_logo(myGraphic.fadeFrame);

        myGraphic.fadeFrame.addView(myGraphic.load_image(R.drawable.beru), myGraphic.createParam(482, 70, 316, 650));

        disp_param_pm(1000, 36, new String(String.format("%s Lv.", data.job_name[gnew.job])), g.level, gnew.level);
        disp_param_pm(1000, 360, "ＨＰ", g.hp_max, gnew.hp_max);
        disp_param_pm(1000, 408, "ＭＰ", g.mp_max, gnew.mp_max);

        disp_param(myGraphic.fadeFrame, 1000, 476, new String(String.format("所持金 %dv", g.gold)), define.COLOR_WHITE, 0, null);

        for (int i = 0; i < define.PARAM_MAX; i++) {

            if (levelup) disp_param_pm(64, i * 48 + 232, data.param_name[i], g.param[i], gnew.param[i]);
            else disp_param_pm(64, i * 48 + 232, data.param_name[i], g.param2[i], gnew.param2[i]);
        }

        disp_param(myGraphic.fadeFrame, 512, 36, data.chara_name[define.CHARA_BERU], define.COLOR_WHITE, 0, null);

        disp_param(myGraphic.fadeFrame, 296, 104, new String(String.format("EXP %d", gnew.exp)), define.COLOR_WHITE, 0, null);

        int n = next_level_exp(gnew.level + 1) - gnew.exp;

        if (n > 0) disp_param(myGraphic.fadeFrame, 312, 148, new String(String.format("次のLvまで %d", n)), define.COLOR_LGRAY, 0, null);
        else disp_param(myGraphic.fadeFrame, 312, 148, "レベルアップ！", define.COLOR_YELLOW, 0, null);

        disp_param(myGraphic.fadeFrame, 728, 104, new String(String.format("魔石 %d", gnew.stone)), define.COLOR_WHITE, 0, null);

        // 装備品
        for (int i = 0; i < define.EQUIP_MAX2; i++) {

            int[] eqx = {384, 512, 640, 384, 640};
            int[] eqy = {320, 380, 436, 490, 260};

            int n1 = gnew.equip[i];

            if (n1 >= 0) {

                // Slots whose item changed are shown green.
                if (n1 != g.equip[i]) disp_param_item(myGraphic.fadeFrame, eqx[i], eqy[i], gnew.item[n1], define.COLOR_GREEN);
                else disp_param_item(myGraphic.fadeFrame, eqx[i], eqy[i], gnew.item[n1], define.COLOR_WHITE);
            }
            else disp_param(myGraphic.fadeFrame, eqx[i], eqy[i], new String(String.format("%s:なし", data.equip_name[i])), define.COLOR_LGRAY, 0, null);
        }

        disp_param_pm(1000, 96, "攻撃力", g.at, gnew.at);
        disp_param_pm(1000, 144, "防御力", g.ac, gnew.ac);

        disp_param_pm(1000, 204, "攻撃魔法", g.magic[define.MAGIC_TYPE_AT], gnew.magic[define.MAGIC_TYPE_AT]);
        disp_param_pm(1000, 252, "防御魔法", g.magic[define.MAGIC_TYPE_DF], gnew.magic[define.MAGIC_TYPE_DF]);
        disp_param_pm(1000, 300, "回復魔法", g.magic[define.MAGIC_TYPE_RP], gnew.magic[define.MAGIC_TYPE_RP]);
    }

    public static void disp_mini_logo(FrameLayout frame) { frame.addView(myGraphic.load_image(R.drawable.logo), myGraphic.createParam(32, 36, 265, 160)); }

    /**
     * Plays the warp sound and whites out toward ret.
     */
    public static void do_warp(define.gmode ret) {

        mySound.play_wav(mySound.WAV_WARP);
        myGraphic.whiteout(define.FADE_SLOW, ret);
    }

    /**
     * Name from the table [type][param][grade]. Potions show only the name; plain equipment shows
     * +lv-1 above level 1, so lv 3 reads "+2"; special grades show +lv.
     */
    public static String make_item_name(myItemEntry item) {

        String s;

        if (item.type == define.EQUIP_POSION) s = data.item_name[item.type][item.param][item.grade];
        else switch (item.grade) {

            case define.GRADE_NORMAL:

                if (item.lv > 1) s = new String(String.format("%s+%d", data.item_name[item.type][item.param][item.grade], item.lv-1));
                else s = data.item_name[item.type][item.param][item.grade];
                break;

            default: s = new String(String.format("%s+%d", data.item_name[item.type][item.param][item.grade], item.lv)); break;
        }

        return s;
    }

    public static String make_item_info1(myItemEntry item) {

        String s = "";

        switch (item.type) {

            case define.EQUIP_SWORD:
                // Same formulas as calc_param: a grade-0 sword with param 2 and lv 3 shows +5; a
                // grade-1 armor at lv 2 shows 2*2 + 1 = 5.
                if (item.grade == 0) s = new String(String.format("攻撃力+%d", item.lv + item.param));
                else s = new String(String.format("攻撃力+%d", item.lv + item.grade));
                break;

            case define.EQUIP_ARMOR:
                if (item.grade == 0) s = new String(String.format("防御力+%d", item.lv * 2 + item.param));
                else s = new String(String.format("防御力+%d", item.lv * 2 + item.grade));
                break;

            case define.EQUIP_SHIELD:
            case define.EQUIP_GUNT:
                if (item.grade == 0) s = new String(String.format("防御力+%d", item.lv + item.param));
                else s = new String(String.format("防御力+%d", item.lv + item.grade));
                break;

            default:
                break;
        }

        return s;
    }

    public static String make_item_info2(myItemEntry item) {

        String s = "";

        if (item.type == define.EQUIP_POSION) {

            switch (item.grade) {

                case define.GRADE_NORMAL: s = "回復:小"; break;
                case define.GRADE_SP1: s = "回復:中"; break;
                case define.GRADE_SP2: s = "回復:大"; break;
                case define.GRADE_SP3: s = "全回復"; break;
            }
        }
        else {
            switch (item.grade) {

                case define.GRADE_NORMAL: break;
                case define.GRADE_SP1: s = new String(String.format("%s+%d", data.param_name[item.param], item.lv)); break;
                // The second stat wraps with % PARAM_MAX, so the last stat pairs with the first,
                // as in calc_param.
                case define.GRADE_SP2: s = new String(String.format("%s+%d、%s+%d", data.param_name[item.param], item.lv, data.param_name[(item.param+1) % define.PARAM_MAX], item.lv)); break;
                case define.GRADE_SP3: s = new String(String.format("全能力+%d", item.lv)); break;
            }
        }

        return s;
    }

    /**
     * Rolls a new item. type 6 means a random type and any other value forces it; grade 4 means a
     * random grade. floor and luck raise the chance of higher grades, and floor and g.level raise
     * the level range.
     */
    public static myItemEntry make_drop(int floor, int type, int grade, int luck) {

        // アイテム種別の出現比率テーブル
        int equip_tbl[] = new int[20];

        // The table starts as four 0s, five 1s, six 2s, two 3s, one 4 and two 5s; after shuffling,
        // its first entry is the type.
        equip_tbl[4] = 1;
        equip_tbl[5] = 1;
        equip_tbl[6] = 1;
        equip_tbl[7] = 1;
        equip_tbl[8] = 1;

        equip_tbl[9] = 2;
        equip_tbl[10] = 2;
        equip_tbl[11] = 2;
        equip_tbl[12] = 2;
        equip_tbl[13] = 2;
        equip_tbl[14] = 2;

        equip_tbl[15] = 3;
        equip_tbl[16] = 3;

        equip_tbl[17] = 4;

        equip_tbl[18] = 5;
        equip_tbl[19] = 5;

        myUtility.s_shuffle(equip_tbl, 20);

        myItemEntry item = new myItemEntry();

        item.type = equip_tbl[0];
        if (type != 6) item.type = type;

        // Grade starts at 0 or 1 by get_random(2), then n is compared with random draws below 150
        // and 800, so a higher n makes grades 2 and 3 more likely, and grade 3 is checked last so
        // it wins when both pass.
        if (grade == 4) {
            grade = myUtility.get_random(2);
            // For the smith at boss 3, level 10, luck 20, the bound is 6*2 + 2 + 10 = 24.
            int n = myUtility.get_random(floor*2 + g.level / 5 + luck/2);
            if (n > myUtility.get_random(150)) grade = 2;
            if (n > myUtility.get_random(800)) grade = 3;
        }

        // An amulet is not made at grade 0; it is raised to 1.
        int i = ( (item.type == define.EQUIP_AMULET) && (grade == 0) ) ? 1 : grade;
        // The bound grows with floor and level: floor 3 at level 9 gives (15 + 9)/15 + 1 = 2, and
        // the result is get_random(2) plus 1.
        int lv = myUtility.get_random( (floor * 5 + g.level) / 15 + 1) + 1;
        item.param = myUtility.get_random(6);
        item.grade = i;

        // Potions ignore level and param and are set to lv 1, the occupied marker.
        if (item.type == define.EQUIP_POSION) {
            item.param = 0;
            item.lv = 1;
        }
        else {
            switch (item.grade) {

                case define.GRADE_NORMAL:
                    item.lv = lv;
                    switch (item.type) {
                        case define.EQUIP_SWORD:
                        case define.EQUIP_ARMOR:
                            // Plain weapons and armor roll param from get_random(4), shields and
                            // the GUNT slot from get_random(2); that param is the bonus in info1
                            // and calc_param.
                            item.param = myUtility.get_random(4);
                            break;

                        case define.EQUIP_SHIELD:
                        case define.EQUIP_GUNT:
                            item.param = myUtility.get_random(2);
                            break;

                        default:
                            break;
                    }
                    break;

                case define.GRADE_SP1:
                    item.lv = lv;
                    break;

                case define.GRADE_SP2:
                    // Higher grades give up level to make up for their bonus, with a floor of 1.
                    lv--;
                    if (lv < 1) lv = 1;
                    item.lv = lv;
                    break;

                case define.GRADE_SP3:
                    lv -= 2;
                    if (lv < 1) lv = 1;
                    item.param = 0;
                    item.lv = lv;
                    break;
            }
        }

        return (item);
    }

    /**
     * Potions cost (grade+2)*(grade+1) times their table entry. Plain equipment costs
     * (param+2)*(half the entry)*(lv+1)*lv: type 0, param 1, lv 2 gives 3*50*3*2 = 900. Special
     * grades cost entry*(lv+1)*lv*(grade+1)^2: type 0, grade 2, lv 1 gives 100*2*9 = 1800.
     */
    public static int item_cost(myItemEntry item) {

        final int[] cost = {100, 80, 60, 120, 200, 50};
        return (item.type == define.EQUIP_POSION ? ((item.grade+2) * (item.grade+1) * cost[define.EQUIP_POSION]) : item.grade == 0 ? (item.param+2) * (cost[item.type]/2) * (item.lv+1) * (item.lv) : cost[item.type] * (item.lv+1) * (item.lv) * (item.grade+1) * (item.grade + 1));
    }

    /**
     * Daily reroll: stone exchange rate, ten shop slots and quest floors; also clears mp_attn.
     */
    public static void shop_reset() {

        // Two get_random(11) draws, raised to a floor that is itself get_random(3) + 3, so a low
        // roll is lifted to that floor.
        int r = myUtility.get_random(11) + myUtility.get_random(11);
        int rs = myUtility.get_random(3) + 3;

        if (r < rs) r = rs;

        g.rate = r;

        // Slots 0 and 1 hold the two cheapest potions, grade 0 and 1.
        g.shop[0].type = define.EQUIP_POSION;  g.shop[0].grade = 0; g.shop[0].param = 0; g.shop[0].lv = 1;
        g.shop[1].type = define.EQUIP_POSION;  g.shop[1].grade = 1; g.shop[1].param = 0; g.shop[1].lv = 1;
        // Slots 2 to 6 force types 0 to 4 at grade 0; slots 7 to 9 take random type and grade at
        // the boss floor.
        for (int i = 0; i < 5; i++) g.shop[i+2] = make_drop(g.boss, i, 0, 0);
        for (int i = 7; i < 10; i++) g.shop[i] = make_drop(g.boss, 6, 4, 0);

        for (int i = 0; i < define.QUEST_MAX; i++) {

            int j = g.boss;
            // Until the last boss is beaten the other quests stay above floor index 9.
            if (!g.last && j > 9) j = 9;

            // For g.boss 0 to 2 a floor from get_random(g.boss+1); from 3 up, up to two below the
            // capped floor: boss 3 gives 1 to 3.
            switch (g.boss) {
                case 0:case 1:case 2: g.questf[i] = myUtility.get_random(g.boss+1); break;
                default: g.questf[i] = j - myUtility.get_random(3); break;
            }

            // Quest 0 is the boss quest and uses the boss floor, except floor 9 while boss 10 is
            // pending.
            if (i == 0) {
                g.questf[i] = g.boss;
                if (g.boss == 10 && g.last == false) g.questf[i] = 9;
            }
        }

        g.mp_attn = false;
    }

    /**
     * Builds derived stats on a new copy and returns it; gin itself is not changed, so callers
     * must store the result.
     */
    public static myGameEntry calc_param(myGameEntry gin) {

        myGameEntry gm = new myGameEntry(gin);

        // Attack and defence start at the level; equipment and STR are added below.
        gm.ac = gm.level; gm.at = gm.level;

        for (int i = 0; i < define.PARAM_MAX; i++) {

            // 基本
            gm.param2[i] = gm.param[i];
        }

        // The loop index is the equip slot, so the slot, not the item type, decides which formula
        // adds to at or ac.
        for (int i = 0; i < define.EQUIP_MAX2; i++) {

            int id = gm.equip[i];

            if (id >= 0) {

                myItemEntry item = gm.item[id];

                // Grade bonuses raise equipped stats: SP1 one stat by lv, SP2 that stat and the
                // next, SP3 all stats.
                switch (item.grade) {

                    case define.GRADE_SP1:
                        gm.param2[item.param] += item.lv;
                        break;

                    case define.GRADE_SP2:
                        gm.param2[item.param] += item.lv;
                        gm.param2[(item.param+1) % define.PARAM_MAX] += item.lv;
                        break;

                    case define.GRADE_SP3: for(int j = 0; j < define.PARAM_MAX; j++) gm.param2[j] += item.lv; break;
                }

                switch (i) {

                    case define.EQUIP_SWORD: if (item.grade == 0) gm.at += item.lv + item.param; else gm.at += item.lv + item.grade; break; // 武器
                    case define.EQUIP_ARMOR: if (item.grade == 0) gm.ac += item.lv*2 + item.param; else gm.ac += item.lv*2 + item.grade; break;
                    case define.EQUIP_SHIELD:
                    case define.EQUIP_GUNT: if (item.grade == 0) gm.ac += item.lv + item.param; else gm.ac += item.lv + item.grade; break;
                }
            }
        }

        // Worked example: level 3 with param2[PARAM_VT] = 12 gives hp_max 6 + 24 = 30. With
        // param2[PARAM_IQ] = 10 and param2[PARAM_PRI] = 8, mp_max is 6 + 18 = 24 and
        // magic[MAGIC_TYPE_DF] is 3 + 9 = 12.
        gm.hp_max = gm.level*2 + gm.param2[define.PARAM_VT]*2;
        gm.mp_max = gm.level*2 + gm.param2[define.PARAM_IQ] + gm.param2[define.PARAM_PRI];
        gm.magic[define.MAGIC_TYPE_AT] = gm.level + gm.param2[define.PARAM_IQ];
        gm.magic[define.MAGIC_TYPE_DF] = gm.level + (gm.param2[define.PARAM_IQ] + gm.param2[define.PARAM_PRI])/2;
        gm.magic[define.MAGIC_TYPE_RP] = gm.level + gm.param2[define.PARAM_PRI];
        // Strength is added after the weapon bonus, so at = level + weapon + param2[PARAM_STR].
        gm.at += gm.param2[define.PARAM_STR];

        return (gm);
    }

    /**
     * タイトル
     */
    public static void do_mainmenu(int id) {

        // The ids match title5's buttons: 0 start, 1 gallery, 2 ranking.
        switch (id) {
            case 0: mySound.play_wav(mySound.WAV_GSTART); mySound.stop_bgm(); myGraphic.blackout(define.FADE_NORMAL, define.gmode.GM_GAME); break;
            case 1: mySound.play_wav(mySound.WAV_CGMODE); gallery(); break;
            case 2: mySound.play_wav(mySound.WAV_RANKING); ranking.do_ranking(); break;
            default: break;
        }
    }

    static void ending(define.gmode ret) {
    }

    /**
     * Gallery: boss scenes in a grid of five per row, event scenes across the top and inn scenes
     * across row 550. Each button id equals its CG flag number; locked scenes show a
     * half-transparent white box with no button.
     */
    static void gallery() {

        mySound.play_bgm(mySound.BGM_CG, true);
        myGraphic.set_fade_bg(R.drawable.corkfne, true);

        disp_param(myGraphic.fadeFrame, 1024, 600, new String(String.format("達成率 %d％", calc_cg_per())), define.COLOR_WHITE, 0, null);

        myButton.init_button();

        for (int i = 0; i < define.CG_BOSS_MAX; i++) {

            // Boss scene 7 sits at x 16 + 2*252 = 520, y 220 + 152 = 372.
            int x = 16 + (i%5) * 252;
            int y = 220 + (i/5) * 152;

            if (MainActivity.pref.cg[i]) myButton.set_view_button(myGraphic.fadeFrame, i, myGraphic.load_image(mcg_pict[i]), myGraphic.createParam(x, y, 240, 135));
            else myGraphic.fadeFrame.addView(myGraphic.color_view(Color.argb(127, 255, 255, 255)), myGraphic.createParam(x, y, 240, 135));
        }

        for (int i = 0; i < define.CG_HESTIA_MAX; i++) {

            int x = 16 + i * 252;
            int y = 550;
            int n = i + 15;

            if (MainActivity.pref.cg[n]) myButton.set_view_button(myGraphic.fadeFrame, n, myGraphic.load_image(mcg_pict[n]), myGraphic.createParam(x, y, 240, 135));
            else myGraphic.fadeFrame.addView(myGraphic.color_view(Color.argb(127, 255, 255, 255)), myGraphic.createParam(x, y, 240, 135));
        }

        for (int i = 0; i < define.CG_EVENT_MAX; i++) {

            int x = 16 + i * 252;
            int y = 36;
            int n = i + 10;

            if (MainActivity.pref.cg[n]) myButton.set_view_button(myGraphic.fadeFrame, n, myGraphic.load_image(mcg_pict[n]), myGraphic.createParam(x, y, 240, 135));
            else myGraphic.fadeFrame.addView(myGraphic.color_view(Color.argb(127, 255, 255, 255)), myGraphic.createParam(x, y, 240, 135));
        }

        // The ending button appears only once its flag is set; back is id 20.
        if (MainActivity.pref.cg[define.CG_ENDING]) set_btn(myGraphic.fadeFrame, define.CG_ENDING, 1024, 550, 40, "エンディング");
        set_btn(myGraphic.fadeFrame, 20, 1024, 650, 40, "もどる");
        myButton.set_button_snd(20, mySound.WAV_DROP);

        myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_GALLERY);
    }

    /**
     * Ids 20 and CG_ENDING are checked first; other ids pick an image set by range: below 10 boss
     * scenes, 10 to 14 events, 15 up inn scenes.
     */
    static void do_gallery_menu(int id) {
        if (id == 20) title();
        else if (id == define.CG_ENDING) { textwin.init_win(); ending(define.gmode.GM_GALLERY_RETRY); }
        else {

            // The offsets turn the flag number into each array's index, e.g. flag 15 reads
            // hestia_pict[0].
            if (id < 10) myGraphic.set_fade_bg(dungeon.eboss_pict[id], true);
            else if (id < 15) myGraphic.set_fade_bg(dungeon.event_pict[id - 10], true);
            else myGraphic.set_fade_bg(hestia_pict[id - 10 - 5], true);

            myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_CG_WAIT);
        }
    }
}
