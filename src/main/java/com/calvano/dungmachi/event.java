/*
 * Runs the game's mode state machine, with MainActivity.gnow holding the current mode. do_timer
 * advances the modes that progress over time, do_touch handles plain screen taps, and do_click
 * sends a chosen button index to the handler for the open menu. do_event takes a completion mode
 * and starts the next step for it. Modes with no case in do_event are stored in gnow, where
 * do_timer or do_click pick them up. do_wait parks the machine in GM_DO_WAIT until check_timer
 * passes, and do_timer then hands the stored mode to do_event.
 */
package com.calvano.dungmachi;

import android.view.View;
import android.widget.ImageView;

public class event {
	
	/**
	 * Mode passed to do_event when a GM_DO_WAIT pause ends; only do_wait sets it.
	 */
	static define.gmode do_wait_ret;
	/**
	 * Duration handed to myUtility.check_timer while gnow is GM_DO_WAIT; it uses the same units as
	 * the literal waits in do_timer.
	 */
	static int do_wait_timer;
	
	/**
	 * Runs the step for the current mode, then calls dungeon.battle_disp and myGraphic.moving_idle
	 * on every call, even for modes that reach default.
	 */
	public static void do_timer(){
		
		switch (MainActivity.gnow) {
		case GM_IPL:
			game.ipl();
			break;
		case GM_IPL2:
			// The check_timer baseline is not set here, so the 5000 wait counts from whatever last
			// reset it.
			if(myUtility.check_timer(5000)) {
				mySound.play_wav(mySound.WAV_KMAMI);
				MainActivity.gnow = define.gmode.GM_IPL3;
			}
			break;
		case GM_IPL3:
			if(myUtility.check_timer(11000)) {
				// Passes GM_OP to whiteout as the mode to move to, so the fade itself carries the
				// move to the opening.
				myGraphic.whiteout(define.FADE_NORMAL, define.gmode.GM_OP);
			}
			break;
		case GM_OP:
			game.mini_op();
			break;
		case GM_OP3:
			if(myUtility.check_timer(3500)) {
				game.title();
			}
			break;
		case GM_TITLE_WAIT:
			// The eye animation advances on one call in four, for example at flash_count 1, 5 and
			// 9.
			if(MainActivity.flash_count % 4 == 1) {
				game.eye_idle();
			}
			break;
		case GM_CHARA_ROLL:
			game.do_chara_roll();
			break;
		case GM_MOVE_ANIM:
			dungeon.mov_idle();
			break;
		case GM_MONS_ATTACK:
			dungeon.do_mons_attack();
			break;
		case GM_MONS_ATTACK2:
			if(myUtility.check_timer(300)) {
				dungeon.do_mons_attack2();
			}
			break;
		case GM_DAMAGE:
			dungeon.do_damage_idle();
			break;
		case GM_ATTACK_END_CHECK:
			dungeon.do_attack_end_chack();
			break;
		case GM_MAGIC_ATTACK:
			dungeon.do_magic_attack();
			break;
		case GM_TEXTWIN:
			textwin.idle_textwin();
			break;
		case GM_SKIPWIN:
			if(myUtility.check_timer(300)) textwin.pop_tpost();
			break;
		case GM_POPTPOST:
			textwin.pop_tpost();
			break;
		case GM_CURSOR_WAIT:
		case GM_CURSOR_WAIT2:
			// Blinks the text cursor. Only counts divisible by 4 change it, and flash_count/4
			// picks the state: count 4 gives 1 (odd, hidden), count 8 gives 2 (even, visible), so
			// each state lasts four counts.
			if(MainActivity.flash_count % 4 == 0) {
				if(MainActivity.flash_count / 4 % 2 > 0) {
					textwin.textCursor.setVisibility(View.INVISIBLE);
				}else textwin.textCursor.setVisibility(View.VISIBLE);
			}
			break;
		case GM_INPUT_WAIT:
			// Both idle hooks run in GM_INPUT_WAIT whichever menu is open.
			dungeon.idle_dung_menu();
			dungeon.idle_battle_menu();
			break;
		case GM_DO_WAIT:
			// If do_wait_ret is null, do_event does nothing, gnow stays GM_DO_WAIT, and
			// check_timer keeps being polled.
			if(myUtility.check_timer(do_wait_timer)) {
				do_event(do_wait_ret);
			}
			break;
		default:
			break;
		}
		dungeon.battle_disp();
		myGraphic.moving_idle();
	}
	
	/**
	 * Returns true when the tap was used, either by the text window or by a mode case below. It
	 * returns false only when neither took it, so the caller can handle the tap itself.
	 */
	public static boolean do_touch() {
		boolean ret = true;
		// The empty statement means a tap used by the text window skips the mode switch entirely.
		if(textwin.touch_textwin()) ;
		else {
			switch (MainActivity.gnow) {
			case GM_IPL2:
			case GM_IPL3:
				// Moving to GM_NONE first means do_timer falls to its default case during the
				// fade, so the GM_IPL2/GM_IPL3 timers cannot fire a second sound or whiteout.
				MainActivity.gnow = define.gmode.GM_NONE;
				mySound.play_wav(mySound.WAV_CLICK);
				mySound.stop_bgm();
				myGraphic.whiteout(define.FADE_NORMAL, define.gmode.GM_OP);
				break;
			case GM_OP2:
			case GM_OP3:
				mySound.play_wav(mySound.WAV_CLICK);
				// A tap during the opening skips straight to the title.
				game.title(); break;
			case GM_CG_WAIT:
				mySound.play_wav(mySound.WAV_DROP);
				game.gallery();
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * idx is the position of the chosen button. In GM_INPUT_WAIT the handler is picked from
	 * textwin.input_ret, the mode given when the input window was opened (for example
	 * GM_GUILD_MENU in do_event). Clicks in any other mode are ignored.
	 */
	public static void do_click(int idx) {
		switch (MainActivity.gnow) {
		case GM_TITLE_WAIT:
			game.do_mainmenu(idx);
			break;
		case GM_INVENTRY_MENU:
			game.do_inventry_menu(idx);
			break;
		case GM_SHOP_BUY_MENU:
			game.do_shop_buy(idx);
			break;
		case GM_SHOP_SELL_MENU:
			game.do_shop_sell(idx);
			break;
		case GM_VSHOP_MENU:
			game.do_vshop_menu(idx);
			break;
		case GM_QUEST_MENU:
			game.do_quest_menu(idx);
			break;
		case GM_ITEM_DEL_MENU:
			dungeon.do_item_del_menu(idx);
			break;
		case GM_GALLERY:
			game.do_gallery_menu(idx);
			break;
		case GM_RANKING:
			ranking.do_ranking_btn(idx);
			break;
		case GM_INPUT_WAIT:
			switch(textwin.input_ret){
			case GM_CHARA_ROLL_YN:
				game.do_chara_roll_yn(idx);
				break;
			case GM_CHARA_ROLL_JOB:
				game.do_chara_roll_job(idx);
				break;
			case GM_CHARA_ROLL_JOB2:
				game.do_chara_roll_job2(idx);
				break;
			case GM_CHARA_MAKE_YN:
				game.do_chara_make_yn(idx);
				break;
			case GM_TOWN_MENU:
				game.do_town_menu(idx);
				break;
			case GM_USE_POTION_YN:
				game.do_use_potion(idx);
				break;
			case GM_EQUIP_YN:
				game.do_equip_item(idx);
				break;
			case GM_SHOP_MENU:
				game.do_shop_menu(idx);
				break;
			case GM_SHOP_BUY_YN:
				game.do_shop_buy_yn(idx);
				break;
			case GM_SHOP_SELL_YN:
				game.do_shop_sell_yn(idx);
				break;
			case GM_VSHOP_BUY_YN:
				game.do_vshop_buy_yn(idx);
				break;
			case GM_BAR_DAY_MENU:
				game.do_bar_day_menu(idx);
				break;
			case GM_BAR_NIGHT_MENU:
				game.do_bar_night_menu(idx);
				break;
			case GM_BAR_DRINK_MENU:
				game.do_bar_drink_menu(idx);
				break;
			case GM_GUILD_MENU:
				game.do_guild_menu(idx);
				break;
			case GM_GUILD_MENU2:
				// The after-hours guild window shows only the last two of the four full guild
				// choices. Adding 2 maps them onto do_guild_menu's indices: idx 0 becomes 2 (換金)
				// and idx 1 becomes 3 (外へ出る).
				game.do_guild_menu(idx+2);
				break;
			case GM_QUEST_YN:
				game.do_quest_yn(idx);
				break;
			case GM_CLASS_CHANGE:
				game.do_class_change_menu(idx);
				break;
			case GM_CLASS_CHANGE_YN:
				game.do_class_change_yn(idx);
				break;
			case GM_KANKIN:
				game.do_kankin(idx);
				break;
			case GM_DUNG_MENU:
				dungeon.do_dung_menu(idx);
				break;
			case GM_ITEM_OVER_YN:
				dungeon.do_item_over(idx);
				break;
			case GM_ITEM_DEL_YN:
				dungeon.do_item_del_yn(idx);
				break;
			case GM_BATTLE_MENU:
				dungeon.do_battle_menu(idx);
				break;
			case GM_MAGIC_MENU:
				dungeon.do_magic_menu(idx);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null ret is ignored. Any mode without a case here becomes gnow unchanged, so callers can
	 * pass a waiting mode to do_event to switch into it.
	 */
	public static void do_event(define.gmode ret) {
		if(ret!=null) switch (ret) {
		case GM_TITLE_RETRY:
			game.title();
			break;
		case GM_TITLE:
			game.title2();
			break;
		case GM_TITLE2:
			game.title3();
			break;
		case GM_TITLE3:
			myGraphic.whiteout(define.FADE_VERYFAST, define.gmode.GM_TITLE4);
			break;
		case GM_TITLE4:
			game.title4();
			break;
		case GM_TITLE5:
			game.title5();
			break;
		case GM_GAME:
			game.game_main();
			break;
		case GM_CHARA_MAKE:
			game.do_chara_make2();
			break;
		case GM_CHARA_MAKE2:
			game.do_chara_make3();
			break;
		case GM_CHARA_MAKE4:
			game.do_chara_make4();
			break;
		case GM_CHARA_MAKE5:
			game.do_chara_make5();
			break;
		case GM_CHARA_MAKE6:
			game.do_chara_make6();
			break;
		case GM_CHARA_MAKE_END:
			game.do_chara_make_end();
			break;
		case GM_INTRO:
			game.do_intro();
			break;
		case GM_INTRO2:
			game.do_intro2();
			break;
		case GM_INTRO3:
			game.disp_status2();
			myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_INTRO4);
			break;
		case GM_INTRO4:
			game.do_intro4();
			break;
		case GM_INTRO5:
			game.disp_inv();
			myButton.init_button();
			myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_INTRO6);
			break;
		case GM_INTRO6:
			game.do_intro6();
			break;
		case GM_BEGIN_GAME:
			game.begin_game();
			break;
		case GM_TOWN:
			// warn once about low MP, otherwise go straight to the town menu
			if(!game.g.mp_attn &&
				game.g.mp*2 <= game.g.mp_max) {
				textwin.init_win();
				textwin.talk_win(define.CHARA_LILIRUKA, "ベルさま、ＭＰが回復していません。"
					+"*先に酒場でＭＰを回復してはいかがでしょう。");
				// Setting mp_attn keeps the warning from showing again while the flag stays true.
				game.g.mp_attn = true;
				// Returns to GM_TOWN2 rather than GM_TOWN, so after the dialog the town opens
				// without a second MP check.
				textwin.do_win(define.gmode.GM_TOWN2);
				// This break sits inside the if. Without a warning, GM_TOWN falls through into
				// GM_TOWN2 and opens the town directly.
				break;
			}
		case GM_TOWN2:
			game.do_town2();
			break;
		case GM_TOWN_RETRY:
			game.do_town();
			break;
		case GM_STATUS:
			game.disp_magic_win(game.g.magic);
			// game.g_cmd_ret is the mode the cursor wait returns to after the magic window.
			textwin.cursor_wait(game.g_cmd_ret);
			break;
		case GM_INVENTRY:
			game.do_inventry_setup();
			break;
		case GM_INVENTRY_RETRY:
			game.do_inventry();
			break;
		case GM_EQUIP_ITEM:
			game.equip_item();
			break;
		case GM_SHOP:
			game.do_shop2();
			break;
		case GM_SHOP_RETRY:
			game.do_shop();
			break;
		case GM_SHOP_BUY:
			game.do_shop_buy_menu();
			break;
		case GM_SHOP_BUY_RETRY:
			game.do_shop_buy_setup();
			break;
		case GM_SHOP_SELL:
			game.do_shop_sell_menu();
			break;
		case GM_SHOP_SELL_RETRY:
			game.do_shop_sell_setup();
			break;
		case GM_VSHOP:
			game.do_vshop();
			break;
		case GM_VSHOP_SETUP:
			game.do_vshop_setup();
			break;
		case GM_BAR_CLOSE:
			game.do_bar_close();
			break;
		case GM_BAR_CLOSE2:
			game.do_bar_close2();
			break;
		case GM_BAR_DAY:
			game.do_bar_day();
			break;
		case GM_BAR_DAY_MENU:
			// The day menu fills three slots from fstr[0..2]; the null slots stay empty and the
			// last slot is leaving. The night menu below adds fstr[3].
			textwin.input_win6("何を食べる？", game.fstr[0], game.fstr[1],
					game.fstr[2], null, null,
					"□店を出る", define.gmode.GM_BAR_DAY_MENU);
			break;
		case GM_BAR_NIGHT:
			game.do_bar_night();
			break;
		case GM_BAR_NIGHT_MENU:
			textwin.input_win6("何を食べる？", game.fstr[0], game.fstr[1],
				game.fstr[2], game.fstr[3], null,
				"□店を出る", define.gmode.GM_BAR_NIGHT_MENU);
			break;
		case GM_BAR_HINT:
			game.do_bar_hint();
			break;
		case GM_ROOM:
			game.do_room();
			break;
		case GM_ROOM_STATUS:
			game.do_room_status();
			break;
		case GM_LEVELUP:
			game.do_levelup();
			break;
		case GM_NO_LEVELUP:
			game.do_no_levelup();
			break;
		case GM_ROOM_EVENT:
			game.do_room_event();
			break;
		case GM_ROOM_END:
			game.do_room_end();
			break;
		case GM_GUILD:
			textwin.input_talk_win(define.CHARA_EINA,
					"今日は何の御用かしら？",
					"■クエスト","■クラスチェンジ",
					"■換金","□外へ出る",
					null, define.gmode.GM_GUILD_MENU);
			break;
		case GM_GUILD_AFTER:
			textwin.input_talk_win(define.CHARA_EINA,
					"今日の業務は終了よ。換金だけ受け付けているわ。",
					"■換金","□外へ出る",
					null, null,
					null, define.gmode.GM_GUILD_MENU2);
			break;
		case GM_QUEST_MENU:
		{
			// The 24 is passed as given to text_win2.
			textwin.text_win2("クエストを選んで下さい。", 24);
			// Setting gnow directly lets do_click send the chosen index to game.do_quest_menu.
			MainActivity.gnow = define.gmode.GM_QUEST_MENU;
		}
			break;
		case GM_QUEST_START:
		{
			mySound.play_wav(mySound.WAV_DOSA);
			ImageView image = myGraphic.load_image(R.drawable.dung2);
			// The dungeon image is added to gameFrame before fade_view, which is given
			// GM_QUEST_START2 as the mode to continue with.
			myGraphic.gameFrame.addView(image, myGraphic.createParam(320, 36, 640, 480)) ;
			myGraphic.fade_view(image, define.FADE_FAST, define.gmode.GM_QUEST_START2, false, null);
		}
			break;
		case GM_QUEST_START2:
		{
			// do_warp takes GM_QUEST as its target, which leads back here to
			// dungeon.do_quest(false).
			game.do_warp(define.gmode.GM_QUEST);
		}
			break;
		case GM_GUILD_RETRY:
			game.do_guild();
			break;
		case GM_QUEST:
			dungeon.do_quest(false);
			break;
		case GM_WARP_TOWN:
			game.do_warp(define.gmode.GM_BEGIN_GAME);
			break;
		case GM_DUNG_RETRY:
			dungeon.do_dung();
			break;
		case GM_DUNG_MENU:
			dungeon.do_dung_menu_setup();
			break;
		case GM_MOVE_END:
			dungeon.do_move_end();
			break;
		case GM_MOVE_RIGHT:
			dungeon.do_move_right();
			break;
		case GM_MOVE_LEFT:
			dungeon.do_move_left();
			break;
		case GM_DUNG_BOX:
			dungeon.do_dung_box();
			break;
		case GM_DUNG_BOX2:
			dungeon.do_drop_item();
			break;
		case GM_GET_DROP_ITEM:
			dungeon.get_item();
			break;
		case GM_ITEM_OVER:
			textwin.input_talk_win(define.CHARA_LILIRUKA,
					"ベルさま、アイテムがいっぱいです。"
							+"どうしましょう？",
					"■持ち物を捨てる",
					"□あきらめる",
					null,null,null,
					define.gmode.GM_ITEM_OVER_YN);
			break;
		case GM_ITEM_DEL:
			dungeon.do_item_del();
			break;
		case GM_QUEST_COMP:
			textwin.init_win();
			textwin.talk_win(define.CHARA_LILIRUKA,
					"クエスト完了です。街に戻りましょう。");
			// Closing the message leads to GM_EXIT_QUEST, which stops the music and warps to
			// GM_BEGIN_GAME.
			textwin.do_win(define.gmode.GM_EXIT_QUEST);
			break;
		case GM_BATTLE:
			dungeon.do_battle();
			break;
		case GM_BATTLE_TALK:
			dungeon.do_battle_talk();
			break;
		case GM_BATTLE_TOP:
			dungeon.do_battle_top();
			break;
		case GM_BATTLE_MENU:
			dungeon.do_battle_menu_setup();
			break;
		case GM_BATTLE_MENU_RETRY:
			dungeon.do_battle_menu_retry();
			break;
		case GM_BATTLE_WIN:
			dungeon.do_battle_win();
			break;
		case GM_BATTLE_WIN2:
			dungeon.do_battle_win2();
			break;
		case GM_BATTLE_TURN_END:
			dungeon.do_battle_turn_end();
			break;
		case GM_ATTACK_END:
			dungeon.do_attack_end();
			break;
		case GM_ATTACK2:
			dungeon.do_attack2();
			break;
		case GM_ATTACK3:
			dungeon.do_attack3();
			break;
		case GM_MONS_ATTACK3:
			dungeon.do_mons_attack3();
			break;
		case GM_EXIT_QUEST:
			mySound.stop_bgm();
			game.do_warp(define.gmode.GM_BEGIN_GAME);
			break;
		case GM_ATTACK_END_CHECK:
			dungeon.do_attack_end_chack();
			break;
		case GM_ATTACK_END_CHECK2:
			dungeon.do_attack_end_chack2();
			break;
		case GM_LAST_BATTLE:
			game.last_battle();
			break;
		case GM_GALLERY_RETRY:
			mySound.play_wav(mySound.WAV_DROP);
			game.gallery();
			break;
		case GM_POPTPOST:
			textwin.pop_tpost();
			break;
		default:
			MainActivity.gnow = ret;
			break;
		}
	}

	/**
	 * Stores both fields before switching gnow, so the GM_DO_WAIT case in do_timer always sees a
	 * matching duration and mode. A second call before the wait ends replaces the pending mode and
	 * duration.
	 */
	public static void do_wait(int i, define.gmode ret) {
		do_wait_timer = i;
		do_wait_ret = ret;
		MainActivity.gnow = define.gmode.GM_DO_WAIT;
	}

}
