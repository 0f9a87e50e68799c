/*
 * Hosts the game: onCreate picks the newest save slot whose checksum matches, sets up graphics,
 * buttons and sound, and switches the mode to GM_IPL. While the activity is resumed, a 50 ms timer
 * posts each tick to the main thread, where event.do_timer drives the game, and screen presses go
 * to event.do_touch. Settings and progress live in the static pref. Each change sets save_flg, and
 * the data is written with a fresh checksum on pause or on save-and-exit. An options menu edits
 * the settings, and on API 13 and below the menu key opens a top submenu that leads to each group.
 */
package com.calvano.dungmachi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Non-null only while a timer runs, which is how startTimer and cancelTimer avoid starting
     * two.
     */
    Timer mTimer = null;
    MyTimerTask timerTask;
	/**
	 * Created in onCreate on the main thread, so ticks posted through it run game code on the UI
	 * thread.
	 */
	Handler mHandler = null;
    public static myPrefEntry pref;
    /**
     * Cleared after each checksummed write in onPause and on save-and-exit, so a pause that
     * follows an exit does not write again.
     */
    public static boolean save_flg = false;	// データの保存が必要か
	/**
	 * Set on every onPause, so onResume restarts the BGM only after a pause and not on first
	 * launch.
	 */
	public static boolean resume_flg = false;		// 時間を止めたかどうか
	/**
	 * Grows by one per 50 ms tick, about 20 per second, and onCreate does not reset it.
	 */
	public static int flash_count = 0;
    public static define.gmode gnow;		// 現在のモード
    public static String myPath;

    /**
     * Reads FLAG_NEEDS_MENU_KEY from WindowManager.LayoutParams by reflection, then adds or clears
     * it on the window. Where no such public field exists, the exception is swallowed and the
     * window is left as it was.
     */
    void setLegacyOverflow(Window window, boolean flag)
    {
        try {
            Field field =  WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int needsMenuKey = field.getInt(null);

            if(flag) {
                window.addFlags(needsMenuKey);
            }
            else {
                window.clearFlags(needsMenuKey);
            }
        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here because static fields outlive an activity instance, so prepare_menu must not
        // use a menu_file from an earlier one.
        gmenubar = false;
        resume_flg = false;
        gnow = define.gmode.GM_NONE;
        myUtility.init_random();
        mHandler = new Handler();
        myPath = new String(getFilesDir().getPath()); 
        myGraphic.init_graphic(this,(WindowManager)getSystemService(Context.WINDOW_SERVICE));
    	setContentView(myGraphic.sysFrame);
        // メニューキーを必要とするフラグを設定する
        setLegacyOverflow(getWindow(), true);
    	myButton.init_button();
    	// データのロード
    	pref = null;
    	// Keeps, among the FILE_NUMBER slots whose stored sum matches game.makesum, the one with
    	// the highest save_num. With valid slots at save_num 4 and 7, the 7 wins. On equal numbers
    	// the lower slot stays, since only a strictly greater number replaces it.
    	for (int i=0; i<define.FILE_NUMBER; i++) {
    		myPrefEntry tmp = myUtility.load_data(i);
    		if (game.makesum(tmp) == tmp.sum) {
    			if (pref==null) pref = new myPrefEntry(tmp);
    			else {
    				if (pref.save_num<tmp.save_num) {
    					// 新しいデータ
    					pref = new myPrefEntry(tmp);
    				}
    			}
    		}    		
    	}
    	// No slot passed the checksum, so defaults are used and save_flg makes the next pause
    	// write them.
    	if (pref==null) {
    		pref = new myPrefEntry();
    		game.init_savedata();
    		save_flg = true;
    	}
    	// Done only after pref is settled, so game.g comes from the entry used for the rest of
    	// this run.
    	game.g = pref.game;
    	// 音を準備
    	mySound.init_sound(this);
    	// ゲーム開始
    	gnow = define.gmode.GM_IPL;
    }
    
    /**
     * Builds a daemon Timer whose first tick comes after 50 ms, then one every 50 ms, and does
     * nothing if one is already running.
     */
    public void startTimer() {
        if (mTimer == null) {
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 50,50);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so mTimer is nulled and startTimer builds a new
     * one.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	// Ticks stop while paused, and onResume starts a fresh timer.
    	cancelTimer();
    	resume_flg = true;
    	mySound.pause_bgm();
    	if (save_flg) {
    		// The checksum is recomputed just before writing so the load check in onCreate accepts
    		// this entry next launch.
    		pref.sum = game.makesum(pref);
    		myUtility.save_data();
    		save_flg = false;
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
    	if (resume_flg) mySound.restart_bgm();
    	startTimer();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only ACTION_DOWN is passed on, with event.do_touch deciding whether it was consumed;
        // move and up events return false.
        switch(motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	return event.do_touch();
        default: return false;
        }
    }
    
	/**
	 * Runs on the Timer's background thread, so it only posts the work to mHandler; flash_count,
	 * the random generator and event.do_timer are then used on the main thread.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
		    		flash_count++;
		    		// 乱数を更新
		    		myUtility.get_random(100);
		    		// タイマーイベント
		    		event.do_timer();
				}
			});

		}
	}
	
	// メニュー用定数
    public static final int MENU_FILE             =  1;
    public static final int MENU_FILE_CLEAR       =  2;
    public static final int MENU_FILE_EXIT        =  3;
    public static final int MENU_OPTION           =  4;
    public static final int MENU_OPTION_MP3       =  5;
    public static final int MENU_OPTION_WAV       =  6;
    public static final int MENU_OPTION_AUTO      =  7;	// クリック待ちしない
    public static final int MENU_MESSPEED         = 12;
    public static final int MENU_MESSPEED_0       = 13;
    public static final int MENU_MESSPEED_1       = 14;
    public static final int MENU_MESSPEED_2       = 15;
    public static final int MENU_MESSPEED_3       = 16;
    public static final int MENU_VOLUME           = 17;
    public static final int MENU_VOLUME_0         = 18;	// 消音
    public static final int MENU_VOLUME_1         = 19;
    public static final int MENU_VOLUME_2         = 20;
    public static final int MENU_VOLUME_3         = 21;
    public static final int MENU_VOLUME_4         = 22;
    public static final int MENU_VOLUME_5         = 23;	// 最大音量
    public static final int MENU_HELP             = 30;
    public static final int MENU_HELP_HTML        = 31;
    public static final int MENU_HELP_RANK        = 32;
    public static final int MENU_HELP_HP          = 33;
    public static final int MENU_HELP_VERSION     = 34;
    public static final int MENU_TOP              = 35;	// Android 3.2 以下用メニュー
    public static final int MENU_FILE2            = 36;
    public static final int MENU_OPTION2          = 37;
    public static final int MENU_MESSPEED2        = 38;
    public static final int MENU_VOLUME2          = 39;
    public static final int MENU_HELP2            = 41;
    
    public static SubMenu menu_file;
    public static SubMenu menu_option;
    public static SubMenu menu_messpeed;
    public static SubMenu menu_volume;
    public static SubMenu menu_help;
    public static SubMenu menu_top;
    public static boolean gmenubar;		// メニューバーが表示されているか
    
    /**
     * Kept from onCreateOptionsMenu for forwarding entries of the top submenu, and null until that
     * first call, which dispatchKeyEvent checks.
     */
    private Menu mainMenu;
    
	// オプションメニューを追加
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// ファイル
    	menu_file = menu.addSubMenu(Menu.NONE,MENU_FILE,Menu.NONE,"ファイル").setIcon(android.R.drawable.ic_menu_save);
        MenuItem item = menu_file.add(Menu.NONE,MENU_FILE_CLEAR,Menu.NONE,"データのリセット");
        item.setEnabled(gnow==define.gmode.GM_TITLE_WAIT);	// メニューを出すのは初期値なのでTITLE_WAITのみとする
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // アクションバーには表示しない
        menu_file.add(Menu.NONE,MENU_FILE_EXIT, Menu.NONE, "セーブして終了");
    	// オプション
    	menu_option = menu.addSubMenu(Menu.NONE,MENU_OPTION,Menu.NONE,"オプション").setIcon(android.R.drawable.ic_menu_preferences);
    	item = menu_option.add(Menu.NONE,MENU_OPTION_MP3,Menu.NONE, "ＢＧＭ");
    	item.setCheckable(true);
    	item.setChecked(pref.mp3);
    	item = menu_option.add(Menu.NONE,MENU_OPTION_WAV,Menu.NONE, "効果音");
    	item.setCheckable(true);
    	item.setChecked(pref.wave);
    	item = menu_option.add(Menu.NONE,MENU_OPTION_AUTO,Menu.NONE, "クリック待ちしない");
    	item.setCheckable(true);
    	item.setChecked(pref.click_wait);
    	// メッセージ速度
    	gmenubar = true;
    	menu_messpeed = menu.addSubMenu(Menu.NONE,MENU_MESSPEED,Menu.NONE,"メッセージ速度").setIcon(android.R.drawable.ic_menu_sort_by_size);
    	menu_messpeed.add(Menu.NONE,MENU_MESSPEED_3, Menu.NONE, "遅い");
    	menu_messpeed.add(Menu.NONE,MENU_MESSPEED_2, Menu.NONE, "普通");
    	menu_messpeed.add(Menu.NONE,MENU_MESSPEED_1, Menu.NONE, "速い");
    	menu_messpeed.add(Menu.NONE,MENU_MESSPEED_0, Menu.NONE, "ウエイト無し");
    	menu_messpeed.setGroupCheckable(Menu.NONE, true, true);
    	// mes_speed must be 0 to 3 for findItem to return an item: mes_speed 2 gives id 15, the
    	// item listed as 普通.
    	menu_messpeed.findItem(MENU_MESSPEED_0+pref.mes_speed).setChecked(true);
    	// 音量設定
    	menu_volume = menu.addSubMenu(Menu.NONE,MENU_VOLUME,Menu.NONE,"音量").setIcon(android.R.drawable.ic_menu_info_details);
    	menu_volume.add(Menu.NONE,MENU_VOLUME_5,Menu.NONE, "５（最大）");
    	menu_volume.add(Menu.NONE,MENU_VOLUME_4,Menu.NONE, "４");
    	menu_volume.add(Menu.NONE,MENU_VOLUME_3,Menu.NONE, "３");
    	menu_volume.add(Menu.NONE,MENU_VOLUME_2,Menu.NONE, "２");
    	menu_volume.add(Menu.NONE,MENU_VOLUME_1,Menu.NONE, "１（最小）");
    	menu_volume.add(Menu.NONE,MENU_VOLUME_0,Menu.NONE, "消音");
    	menu_volume.setGroupCheckable(Menu.NONE, true, true);
    	// volume must be 0 to 5 here in the same way: volume 4 gives id 22, the item labelled ４.
    	menu_volume.findItem(MENU_VOLUME_0+pref.volume).setChecked(true);
    	// ヘルプ
    	menu_help = menu.addSubMenu(Menu.NONE,MENU_HELP,Menu.NONE,"ヘルプ").setIcon(android.R.drawable.ic_menu_help);
    	menu_help.add(Menu.NONE,MENU_HELP_HTML, Menu.NONE, "遊び方");
    	menu_help.add(Menu.NONE,MENU_HELP_RANK, Menu.NONE, "ランキングページ");
    	menu_help.add(Menu.NONE,MENU_HELP_HP,   Menu.NONE, "サンプル工房のサイト");
    	menu_help.add(Menu.NONE,MENU_HELP_VERSION, Menu.NONE, "バージョン情報");
    	// The extra submenu holds one entry per group, and onOptionsItemSelected forwards each to
    	// the matching submenu above.
    	if(android.os.Build.VERSION.SDK_INT<=13) {
    		// Android 3.2 以下用メニュー
    		menu_top = menu.addSubMenu(Menu.NONE,MENU_TOP,Menu.NONE,"オプションメニュー").setIcon(android.R.drawable.ic_menu_agenda);
        	menu_top.add(Menu.NONE,MENU_FILE2, Menu.NONE, "ファイル").setIcon(android.R.drawable.ic_menu_save);
        	menu_top.add(Menu.NONE,MENU_OPTION2, Menu.NONE, "オプション").setIcon(android.R.drawable.ic_menu_preferences);
        	menu_top.add(Menu.NONE,MENU_MESSPEED2, Menu.NONE, "メッセージ速度").setIcon(android.R.drawable.ic_menu_sort_by_size);
        	menu_top.add(Menu.NONE,MENU_VOLUME2, Menu.NONE, "音量").setIcon(android.R.drawable.ic_menu_info_details);
        	menu_top.add(Menu.NONE,MENU_HELP2, Menu.NONE, "ヘルプ").setIcon(android.R.drawable.ic_menu_help);
    	}
    	mainMenu=menu;
        return super.onCreateOptionsMenu(menu);
    }
    
    // オプションメニューアイテムが選択された時
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_FILE_CLEAR:
        	// データのリセット
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        	alertDialog.setTitle("データのリセット").setMessage("ゲームデータを初期化します。よろしいですか？\n（ＣＧデータは継承されます）")
        	.setPositiveButton("はい", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					game.new_game();
					// Summed after new_game so the reset data passes the load check.
					pref.sum = game.makesum(pref);
					myUtility.save_data();
					myUtility.messageBox("データのリセット", "ゲームデータを初期化しました。");
					game.title();
				}
        	}).setNegativeButton("いいえ", null).show();
        	break;
        case MENU_FILE_EXIT:
        	// アプリを終了する（セーブ）
        	if (save_flg) {
        		pref.sum = game.makesum(pref);
        		myUtility.save_data();
        		save_flg = false;
        	}
        	finish();
        	break;
        case MENU_OPTION_MP3:
        	// ＢＧＭの再生・停止を切り替え
        	pref.mp3 = !pref.mp3;
        	item.setChecked(pref.mp3);
        	// Turning BGM on resumes it, and turning it off pauses it.
        	if (pref.mp3) mySound.restart_bgm();
        	else mySound.pause_bgm();
        	save_flg = true;
        	break;
        case MENU_OPTION_WAV:
        	// 効果音の再生・停止を切り替え
        	pref.wave = !pref.wave;
        	item.setChecked(pref.wave);
        	// Turning effects off also stops any effect now playing.
        	if (!pref.wave) mySound.stop_wav();
        	save_flg = true;
        	break;
        case MENU_OPTION_AUTO:
        	// クリック待ちしない
        	pref.click_wait = !pref.click_wait;
        	item.setChecked(pref.click_wait);
        	save_flg = true;
        	break;
        case MENU_MESSPEED_0:
        case MENU_MESSPEED_1:
        case MENU_MESSPEED_2:
        case MENU_MESSPEED_3:
        	// メッセージ速度
        	item.setChecked(true);
        	// Ids 13 to 16 map to mes_speed 0 to 3; MENU_MESSPEED_1 (14) gives 1, so these ids
        	// must also stay consecutive.
        	pref.mes_speed = item.getItemId() - MENU_MESSPEED_0;
        	// When a text window is showing, its wait is refreshed so the new speed applies to the
        	// message on screen.
        	if (MainActivity.gnow==define.gmode.GM_TEXTWIN) textwin.mes_wait = textwin.TEXT_WAIT();
        	save_flg = true;
        	break;
        case MENU_VOLUME_0:
        case MENU_VOLUME_1:
        case MENU_VOLUME_2:
        case MENU_VOLUME_3:
        case MENU_VOLUME_4:
        case MENU_VOLUME_5:
        	// 音量設定
        	item.setChecked(true);
        	// Volume ids 18 to 23 map to volume 0 to 5. For example, MENU_VOLUME_3 (21) gives 3,
        	// so MENU_VOLUME_0 to MENU_VOLUME_5 must stay consecutive.
        	pref.volume = item.getItemId() - MENU_VOLUME_0;
        	// Applies the new pref.volume to the BGM.
        	mySound.set_bgm_volume();
        	save_flg = true;
        	break;
        case MENU_HELP_HTML:
        	myUtility.open_url("http://www.sample-studio.example/dungmachi/help/");
        	break;
        case MENU_HELP_RANK:
        	// ランキングページ             
        	myUtility.open_url("http://www.sample-studio.example/dungmachi/view.cgi");
        	break;
        case MENU_HELP_HP:
        	// 制作者ホームページ             
        	myUtility.open_url("http://www.sample-studio.example/");
        	break;
        case MENU_HELP_VERSION:
        	// バージョン情報／制作者情報
            myUtility.messageBox("バージョン情報", "ダンジョンまちター体験版\nAndroid版 バージョン 1.0\n\nCopyright(C) 2015\nBy Example Studio");
            break;
        // Its submenu opens by itself, so nothing more is done.
        case MENU_TOP:
        	break;
        case MENU_FILE2:
        	// Each top entry opens its submenu by performing that submenu's own item id on
        	// mainMenu.
        	mainMenu.performIdentifierAction(menu_file.getItem().getItemId(),0);
        	break;
        case MENU_OPTION2:
        	mainMenu.performIdentifierAction(menu_option.getItem().getItemId(),0);
        	break;
        case MENU_MESSPEED2:
        	mainMenu.performIdentifierAction(menu_messpeed.getItem().getItemId(),0);
        	break;
        case MENU_VOLUME2:
        	mainMenu.performIdentifierAction(menu_volume.getItem().getItemId(),0);
        	break;
        case MENU_HELP2:
        	mainMenu.performIdentifierAction(menu_help.getItem().getItemId(),0);
        	break;
        }
        // Every case, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    // メニュー項目の制御（メニューが表示されるたびに呼び出される）
    static void prepare_menu() {
    	// Skipped until onCreateOptionsMenu has built menu_file. The reset item is enabled only
    	// while gnow is GM_TITLE_WAIT, so a reset can start only from the title wait screen.
    	if (gmenubar) {
    		// ファイルメニューの「データのリセット」項目
    		MenuItem item = menu_file.findItem(MENU_FILE_CLEAR);
    		item.setEnabled(gnow==define.gmode.GM_TITLE_WAIT);
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	prepare_menu();
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            // Android 3.2 以下ではメニューキーでトップメニューを表示する
            if ((mainMenu != null)&&(android.os.Build.VERSION.SDK_INT<=13)) {
            	prepare_menu();
            	mainMenu.performIdentifierAction(menu_top.getItem().getItemId(), 0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
