/*
 * Queues scripted text-window steps (narration, character or monster lines, fades, music, sound
 * effects, pictures, town display, waits) in a fixed array and plays them back one at a time,
 * steered by the game mode in MainActivity.gnow. do_win resets the playback index and calls
 * pop_tpost, which either starts an effect that is handed GM_POPTPOST as its return mode, or
 * prepares a text entry and switches to GM_TEXTWIN so idle_textwin can reveal it step by step.
 * touch_textwin turns taps into fast-forwarding or ending the cursor wait. Once the queue is used
 * up, event.do_event receives the saved mode. The input_win variants show choice buttons and enter
 * GM_INPUT_WAIT. All state is static and shared.
 */
package com.calvano.dungmachi;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class textwin {
	public static final int TEXT_WIN_X = 60;
	public static  final int CHARA_WIN_X = 352;

	public static final int TTYPE_NONE=0;
	public static final int TTYPE_TEXT=1;
	public static final int TTYPE_TALK=2;
	public static final int TTYPE_MONS=3;
	public static final int TTYPE_BOUT=4;
	public static final int TTYPE_WOUT=5;
	public static final int TTYPE_BGM=6;
	public static final int TTYPE_BGM2=7;
	public static final int TTYPE_WAV=8;
	public static final int TTYPE_TOWN=10;
	public static final int TTYPE_CG=11;
	public static final int TTYPE_CG2=12;
	public static final int TTYPE_WAIT=20;

	/**
	 * Per-step reveal interval: mes_speed 2 gives 90. A speed of 0 gives 0, which idle_textwin's
	 * loop condition treats like a tap and reveals the whole string at once.
	 */
	public static int TEXT_WAIT() {return MainActivity.pref.mes_speed*45;}

	public final static int TPOST_MAX=32;
	/**
	 * Every queuing method writes at tpost_count with no bounds check. Only init_win and
	 * input_talk_win reset the count, so at most TPOST_MAX entries fit between resets.
	 */
	public static myTalkEntry[] tpost = new myTalkEntry[TPOST_MAX];
	public static int tpost_count=0;
	/**
	 * Index of the next entry to play. pop_tpost advances it before an effect finishes, so
	 * returning through GM_POPTPOST moves on to the following entry.
	 */
	public static int tpost_now;
	public static FrameLayout textwinFrame = null;
	public static TextView textWindow,textCursor;
	/**
	 * Written by touch handling and read by the reveal loop in idle_textwin.
	 */
	public static volatile int mes_wait;
	public static volatile boolean mes_click=false;
	public static int text_cursor;
	public static String text_str,text_str2;
	public static define.gmode input_ret,cwait_ret,text_ret;
	public static myItemEntry g_icon_item;
	public static int g_icon_x,g_icon_y;
	/**
	 * True while a <font> tag opened by a '%' code is still unclosed in text_str2.
	 */
	public static boolean text_color_flg;
	/**
	 * Labels shared by all choice windows. input_win fills only 0 to 4 and reads only those.
	 */
	static String[] input_str = new String[8];


	/*  テキストウィンドウ制御  */
	public static void init_win() {
		close_win();
		tpost_count=0;
	}
	public static void close_win() {
		if(textwinFrame!=null) {
			textwinFrame.removeAllViews();
			myGraphic.gameFrame.removeView(textwinFrame);
			textwinFrame=null;
		}
	}
	public static void open_win() {
		// An existing frame is reused after clearing its children, so each call also drops earlier
		// names, text views and buttons before the window background is added again.
		if(textwinFrame!=null) textwinFrame.removeAllViews();
		else {
			textwinFrame=myGraphic.new_frame(0x000000);
			myGraphic.gameFrame.addView(textwinFrame);
		}
		ImageView window=myGraphic.load_image(R.drawable.window);
		textwinFrame.addView(window,myGraphic.createParam(0, 530, 1280, 190));
	}
	public static void text_win2(final String str, int text_size) {
		open_win();
		init_textwin(TEXT_WIN_X, 578, 1220, 142, text_size);
		textWindow.setText(Html.fromHtml(myGraphic.convert_talktext(str,false)));
	}
	public static void init_textwin(int x,int y,int width,int height,int text_size) {
		textWindow=myGraphic.init_textview(Color.WHITE, text_size);
		// The top edge is moved up by the text ascent, so the y passed in is not the view's top
		// edge.
		textwinFrame.addView(textWindow,myGraphic.createParam(x,y-myGraphic.getTextAscent(text_size),width,height));
	}

	/*  キャラクター会話制御  */
	public static void text_win(String str) {
		// Queuing methods only append. Nothing plays until do_win.
		tpost[tpost_count]=new myTalkEntry(TTYPE_TEXT,0,str);
		tpost_count++;
	}

	public static void talk_win(int id,String str) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_TALK,id,str);
		tpost_count++;
	}
	public static void mons_win(String str) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_MONS,0,str);
		tpost_count++;
	}
	public static void t_disp_town(int dir,String str) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_TOWN,dir,str);
		tpost_count++;
	}
	public static void t_blackout(int time) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_BOUT,time,null);
		tpost_count++;
	}
	public static void t_whiteout(int time) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_WOUT,time,null);
		tpost_count++;
	}
	public static void t_cg(int pict) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_CG,pict,null);
		tpost_count++;
	}
	public static void t_cg2(int pict) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_CG2,pict,null);
		tpost_count++;
	}
	public static void t_bgm(int bgm) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_BGM,bgm,null);
		tpost_count++;
	}
	public static void t_bgm_once(int bgm) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_BGM2,bgm,null);
		tpost_count++;
	}
	public static void t_wav(int wav) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_WAV,wav,null);
		tpost_count++;
	}
	public static void t_wait(int time) {
		tpost[tpost_count]=new myTalkEntry(TTYPE_WAIT,time,null);
		tpost_count++;
	}
	public static void t_gold(int gold) {
		// The gold is added when the entry is queued, not when it is shown. For example, 50 gold
		// with a new balance of 300 yields "%b50v%b受け取った！*（所持金 300v）": the amount in aqua, then a
		// line break.
		game.g.gold+=gold;
		t_wav(mySound.WAV_MART);
		text_win(new String(String.format("%%b%dv%%b受け取った！*（所持金 %dv）",gold,game.g.gold)));
	}
	public static void t_warp() {
		t_wav(mySound.WAV_WARP);
		t_whiteout(define.FADE_SLOW);
	}
	public static void do_win(define.gmode ret) {
		// tpost_count is not reset here, so the same queue can be replayed from index 0.
		text_ret=ret; tpost_now=0; pop_tpost();
	}
	public static void pop_tpost() {
		// Effect cases that hand control to a callee leave gnow at GM_NONE. Only the sound cases
		// below set GM_POPTPOST themselves, because they finish instantly.
		MainActivity.gnow = define.gmode.GM_NONE;
		if(tpost_count>tpost_now) {
			switch(tpost[tpost_now].type) {
			case TTYPE_TEXT:
				open_win();
				init_textwin(TEXT_WIN_X, 578, 1220, 142,24);
				break;
			case TTYPE_TALK:
				open_win();
				// キャラクター名表示
				myGraphic.draw_text(textwinFrame, CHARA_WIN_X, 578, 24, data.chara_name[tpost[tpost_now].param], Color.CYAN, false);
				init_textwin(CHARA_WIN_X, 610, 928, 110,24);
				// キャラクター画像表示
				ImageView chara = myGraphic.load_image(data.chara_pict[tpost[tpost_now].param]);
				textwinFrame.addView(chara,myGraphic.createParam(0,360,384,360));
				break;
			case TTYPE_MONS:
				open_win();
				myGraphic.draw_text(textwinFrame, TEXT_WIN_X+188, 578, 24, dungeon.mon.name, Color.CYAN, false);
				init_textwin(TEXT_WIN_X+188, 610, 1032, 110,24);
				break;
			case TTYPE_BOUT:
				myGraphic.blackout(tpost[tpost_now].param, define.gmode.GM_POPTPOST);
				// The index is advanced before the effect completes, so the entry is not replayed.
				tpost_now++; return;
			case TTYPE_WOUT:
				myGraphic.whiteout(tpost[tpost_now].param, define.gmode.GM_POPTPOST);
				tpost_now++; return;
			case TTYPE_BGM:
				mySound.play_bgm(tpost[tpost_now].param, true);
				tpost_now++;MainActivity.gnow = define.gmode.GM_POPTPOST;return;
			case TTYPE_BGM2:
				mySound.play_bgm(tpost[tpost_now].param, false);
				tpost_now++;MainActivity.gnow = define.gmode.GM_POPTPOST;return;
			case TTYPE_WAV:
				mySound.play_wav(tpost[tpost_now].param);
				tpost_now++;MainActivity.gnow = define.gmode.GM_POPTPOST;return;
			case TTYPE_TOWN:
				game.disp_town(tpost[tpost_now].param, tpost[tpost_now].str, define.FADE_FAST, define.gmode.GM_POPTPOST);
				tpost_now++;return;
			case TTYPE_CG:
				myGraphic.set_fade_bg(tpost[tpost_now].param, true);
				myGraphic.fade_bg(define.FADE_NORMAL, define.gmode.GM_POPTPOST);
				tpost_now++;return;
			case TTYPE_CG2:
				// A new image view is added to gameFrame for every CG2 entry and is not removed
				// here.
				ImageView image = myGraphic.load_image(tpost[tpost_now].param);
				myGraphic.gameFrame.addView(image);
				myGraphic.fade_view(image, define.FADE_NORMAL, define.gmode.GM_POPTPOST,false,null);
				tpost_now++;return;
			case TTYPE_WAIT:
				myUtility.start_timer();
				event.do_wait(tpost[tpost_now].param, define.gmode.GM_POPTPOST);
				tpost_now++;return;
			// Any other type, including TTYPE_NONE, falls through to the text setup below without
			// opening a window.
			default: break;
			}
			// Reached by text entries only. Resets the reveal state so idle_textwin starts from
			// the first character of the entry's string.
			text_cursor=0;
			text_color_flg=false;
			mes_wait=TEXT_WAIT();
			mes_click=false;
			text_str=tpost[tpost_now].str;
			text_str2=new String();
			myUtility.start_timer();
			tpost_now++;
			MainActivity.gnow = define.gmode.GM_TEXTWIN;
		} else {
			// Queue exhausted: control passes on with the mode given to do_win.
			event.do_event(text_ret);
		}
	}
	// '*' = line break, '~' = item icon, '%x' toggles colour x
	public static void idle_textwin() {
		// Each time the interval elapses, one step is appended; a '%x' pair counts as one step.
		// After a tap, or when mes_wait is 0, the do-while runs to the end of the string in this
		// single call.
		if(myUtility.check_timer(mes_wait) || mes_click) {
			myUtility.start_timer();
			do {
				// text_str must be non-empty, because this charAt runs before any length check.
				switch(text_str.charAt(text_cursor)) {
				case '*':
					text_str2+="<br>";
					break;
				case '~':
					// The icon is drawn at g_icon_x/g_icon_y, and a black dot holds its place in
					// the text.
					game.draw_eicon(textwinFrame, g_icon_item, g_icon_x, g_icon_y, 24);
					text_str2+="<font color=\"Black\">・</font>";
					break;
				case '%':
					// The letter after '%' is consumed. A second '%x' closes the open tag whatever
					// x is, so "%bAB%b" shows AB in aqua.
					char c = text_str.charAt(++text_cursor);
					if(text_color_flg) {
						text_str2+="</font>";
						text_color_flg=false;
					} else {
						text_str2+="<font color=\"";
						switch(c) {
							case 'r':	text_str2+="Fuchsia\">";	break;
							case 'R':	text_str2+="Red\">";	break;
							case 'b':	text_str2+="Aqua\">";	break;
							case 'B':	text_str2+="Blue\">";	break;
							case 'y':	text_str2+="Yellow\">";	break;
							case 'G':	text_str2+="Green\">";	break;
							case 'g':	text_str2+="Silver\">";	break;
							default:break;
						}
						text_color_flg=true;
					}
					break;
				default:
					text_str2+=text_str.charAt(text_cursor);	break;
				}
				text_cursor++;
			} while (text_str.length()>text_cursor && (mes_click || mes_wait==0));
			// The whole accumulated HTML is re-rendered on each step.
			textWindow.setText(Html.fromHtml(text_str2));
			// When input_talk_win started the text, choice buttons follow. Otherwise the
			// pref.click_wait setting chooses between GM_SKIPWIN, with its timer restarted, and
			// the ▼ cursor wait.
			if(text_str.length()<=text_cursor) {
				if(text_ret == define.gmode.GM_INPUT_CHARA) {
					input_talk_win_sub();
				} else {
					if(MainActivity.pref.click_wait) {
						myUtility.start_timer();
						MainActivity.gnow=define.gmode.GM_SKIPWIN;
					} else start_click_wait();
				}
			}
		}
	}
	/**
	 * Adds the ▼ marker, created invisible, and waits for a tap. end_click_wait removes it and
	 * plays the next queued entry.
	 */
	public static void start_click_wait() {
		textCursor=myGraphic.init_textview(Color.GREEN, 24);
		textCursor.setText("▼");
		textCursor.setVisibility(View.INVISIBLE);
		myGraphic.gameFrame.addView(textCursor,myGraphic.createParam(1200, 668, 32, 32));
		MainActivity.gnow = define.gmode.GM_CURSOR_WAIT;
	}
	public static void end_click_wait() {
		myGraphic.gameFrame.removeView(textCursor);
		pop_tpost();
	}
	/**
	 * Same marker outside the queue. The tap ends in event.do_event with the mode given here.
	 */
	public static void cursor_wait(define.gmode ret) {
		cwait_ret = ret;
		textCursor=myGraphic.init_textview(Color.GREEN, 24);
		textCursor.setText("▼");
		textCursor.setVisibility(View.INVISIBLE);
		myGraphic.gameFrame.addView(textCursor,myGraphic.createParam(1200, 668, 32, 32));
		MainActivity.gnow = define.gmode.GM_CURSOR_WAIT2;
	}
	public static void cursor_wait_end() {
		mySound.play_wav(mySound.WAV_DROP);
		myGraphic.gameFrame.removeView(textCursor);
		event.do_event(cwait_ret);
	}
	public static boolean touch_textwin() {
		switch(MainActivity.gnow) {
			// The first tap only sets mes_click. The next idle_textwin call finishes the string,
			// and a later tap ends the wait.
			case GM_TEXTWIN:	mes_click=true; return true;
			case GM_CURSOR_WAIT:	end_click_wait(); return true;
			case GM_CURSOR_WAIT2:	cursor_wait_end(); return true;
			default: break;
		}
		return false;
	}

	/*  ユーザーからの入力取得  */
	public static void input_win(String s,String s1,String s2,String s3,String s4,String s5,define.gmode ret) {
		input_ret = ret;
		input_str[0] = s1; input_str[1] = s2; input_str[2] = s3;
		input_str[3] = s4; input_str[4] = s5;
		open_win();
		myGraphic.draw_html(textwinFrame, TEXT_WIN_X, 578, 24, s, Color.WHITE, false);

		myButton.init_button();
		int max = 0;
		int sx=TEXT_WIN_X, sy=40+578;
		// Null labels are skipped but keep their index as button id. Each button is its label's
		// width at size 20, at least 160, plus 40, laid out left to right from x 60. Widths 100
		// and 200 give buttons 200 wide at x 60 and 240 wide at x 260. max, the last present
		// index, gets WAV_DROP.
		for(int i=0; i<5; i++) {
			int w = (input_str[i] != null)?myGraphic.getTextWidth(input_str[i],20):0;
			if(w>0) {
				if(w<160) w=160;
				myButton.set_button(textwinFrame, i, sx, sy, w+40, 40, input_str[i]);
				max=i;
				sx += (w+40);
			}
		}
		myButton.set_button_snd(max,mySound.WAV_DROP);
		mySound.play_wav(mySound.WAV_DROP2);
		MainActivity.gnow=define.gmode.GM_INPUT_WAIT;
	}
	static void input_win_sub(String title,int inum) {
		open_win();
		myGraphic.draw_html(textwinFrame, TEXT_WIN_X, 578, 24, title, Color.WHITE, false);
		myButton.init_button();
		int max = 0;
		for(int i=0; i<inum; i++) {
			if(input_str[i] != null) {
				// Two rows, with i/2 as the column, each column 1160/(inum/2) wide. For inum 6 the
				// width is 386, so i=3 sits at x 446, y 650.
				int sx=TEXT_WIN_X+i/2*(1160/(inum/2)),sy=610+i%2*40;
				myButton.set_button(textwinFrame, i, sx, sy, 1160/(inum/2), 40, input_str[i]);
				max=i;
			}
		}
		myButton.set_button_snd(max,mySound.WAV_DROP);
		// The 8-choice window opens without WAV_DROP2.
		if(inum != 8) mySound.play_wav(mySound.WAV_DROP2);
		MainActivity.gnow=define.gmode.GM_INPUT_WAIT;
	}
	public static void input_win6(String s,String s1,String s2,String s3,String s4,String s5,String s6,define.gmode ret) {
		input_ret = ret;
		input_str[0] = s1; input_str[1] = s2; input_str[2] = s3;
		input_str[3] = s4; input_str[4] = s5; input_str[5] = s6;
		input_win_sub(s, 6);
	}
	public static void input_win8(String s,String s1,String s2,String s3,String s4,String s5,String s6,String s7,String s8,define.gmode ret) {
		input_ret = ret;
		input_str[0] = s1; input_str[1] = s2; input_str[2] = s3; input_str[3] = s4;
		input_str[4] = s5; input_str[5] = s6; input_str[6] = s7; input_str[7] = s8;
		input_win_sub(s, 8);
	}
	public static void input_talk_win(int id,String str,String s1,String s2,String s3,String s4,String s5,define.gmode ret) {
		// Reveals str like a queued talk entry, but sets text_ret to GM_INPUT_CHARA so the end of
		// the text leads to input_talk_win_sub. Resetting tpost_count discards any queued entries.
		input_ret = ret;
		input_str[0] = s1; input_str[1] = s2; input_str[2] = s3;
		input_str[3] = s4; input_str[4] = s5;
		open_win();
		// キャラクター名表示
		myGraphic.draw_text(textwinFrame, CHARA_WIN_X, 578, 24, data.chara_name[id], Color.CYAN, false);
		init_textwin(CHARA_WIN_X, 610, 928, 110,24);
		// キャラクター画像表示
		ImageView chara = myGraphic.load_image(data.chara_pict[id]);
		textwinFrame.addView(chara,myGraphic.createParam(0,360,384,360));

		text_cursor=0;
		text_color_flg=false;
		mes_wait=TEXT_WAIT();
		mes_click=false;
		text_str=new String(str);
		text_str2=new String();
		myUtility.start_timer();
		tpost_count=0;
		text_ret=define.gmode.GM_INPUT_CHARA;
		tpost_now=0;
		MainActivity.gnow = define.gmode.GM_TEXTWIN;
	}
	public static void input_talk_win_sub() {
		myButton.init_button();
		int max = 0;
		// Like input_win, but starts at the text column, y 638, with a minimum label width of 120.
		int sx=CHARA_WIN_X, sy=40+598;
		for(int i=0; i<5; i++) {
			int w = (input_str[i] != null)?myGraphic.getTextWidth(input_str[i],20):0;
			if(w>0) {
				if(w<120) w=120;
				myButton.set_button(textwinFrame, i, sx, sy, w+40, 40, input_str[i]);
				max=i;
				sx += (w+40);
			}
		}
		myButton.set_button_snd(max,mySound.WAV_DROP);
		mySound.play_wav(mySound.WAV_DROP2);
		MainActivity.gnow=define.gmode.GM_INPUT_WAIT;
	}
}
