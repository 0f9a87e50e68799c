/*
 * Holds the game-wide constants: base screen and layout sizes, colours, waits, the gmode list of
 * game states, and the index and count values for characters, monsters, directions, items,
 * equipment, classes, quests, return targets, magic, save files and CG. Several counts size the
 * fixed arrays in myGameEntry, so changing one changes the shape of that serializable state
 * object. Four non-final statics carry the current dungeon's sizes and start at 0, so
 * SHOWDOWN_COUNT gives 0 until DUNGGEON_SIZE is assigned.
 */
package com.calvano.dungmachi;

import android.graphics.Color;

public class define {
	
	//ゲームタイトル
	public static final String APP_TITLE = "ダンジョンまちター";

	//画面解像度
	public static final int DISP_SIZE_X = 640;
	public static final int DISP_SIZE_Y = 480;

	//基準となる解像度
	public static final int SCREEN_SIZE_X = 1280;
	public static final int SCREEN_SIZE_Y = 720;
	
	//カーソル位置・この座標はSCREEN_SIZE_XY基準
	public static final int CURSOR_X = SCREEN_SIZE_X - ( SCREEN_SIZE_X / 16 );
	public static final int CURSOR_Y = 668;
	
	//メッセージ表示ウィンドウ初期値
	public static final int DISP_X = 320;
	public static final int DISP_Y = 36;
	
	//gmode・ゲームモード、状態遷移もこれで
	public enum gmode{
		GM_NONE,
		//起動時の初期化
		GM_INIT,
		//IPLロゴ表示
		GM_IPL,GM_IPL2,GM_IPL3,GM_IPL_END,
		//オープニング
		GM_OP,GM_OP2,GM_OP3,
		//タイトル
		GM_TITLE_RETRY,GM_TITLE,GM_TITLE2,GM_TITLE3,GM_TITLE4,GM_TITLE5,
		GM_TITLE_WAIT,
		//ゲーム本編呼び出し用
		GM_GAME,
		//キャラメイキング
		GM_CHARA_MAKE,GM_CHARA_MAKE2,GM_CHARA_MAKE3,
		GM_CHARA_ROLL,GM_CHARA_ROLL_YN,
		GM_CHARA_MAKE4,GM_CHARA_ROLL_JOB,GM_CHARA_ROLL_JOB2,GM_CHARA_MAKE5,GM_CHARA_MAKE6,
		GM_CHARA_MAKE_YN,
		GM_CHARA_MAKE_END,
		//イントロ
		GM_INTRO,GM_INTRO2,GM_INTRO3,GM_INTRO4,GM_INTRO5,GM_INTRO6,
		//ゲーム開始処理
		GM_BEGIN_GAME,
		//町
		GM_TOWN,GM_TOWN2,GM_TOWN_MENU,GM_TOWN_RETRY,
		//ステータス一覧
		GM_STATUS,
		//アイテム管理画面
		GM_INVENTRY,GM_INVENTRY_MENU,GM_USE_POTION_YN,GM_INVENTRY_RETRY,
		//装備画面
		GM_EQUIP_ITEM,GM_EQUIP_YN,
		//ショップ共通
		GM_SHOP,GM_SHOP_MENU,GM_SHOP_RETRY,
		//ショップ購入画面
		GM_SHOP_BUY,GM_SHOP_BUY_MENU,GM_SHOP_BUY_YN,GM_SHOP_BUY_RETRY,
		//ショップ売却画面
		GM_SHOP_SELL,GM_SHOP_SELL_MENU,GM_SHOP_SELL_RETRY,GM_SHOP_SELL_YN,
		//Vショップ
		GM_VSHOP,GM_VSHOP_SETUP,GM_VSHOP_MENU,GM_VSHOP_BUY_YN,
		//バー
		GM_BAR_CLOSE,GM_BAR_CLOSE2,
		GM_BAR_DAY,GM_BAR_DAY_MENU,
		GM_BAR_NIGHT,GM_BAR_NIGHT_MENU,GM_BAR_DRINK_MENU,GM_BAR_HINT,
		//宿屋
		GM_ROOM,GM_ROOM_STATUS,GM_LEVELUP,GM_NO_LEVELUP,GM_ROOM_EVENT,GM_ROOM_END,
		//ギルド
		GM_GUILD,GM_GUILD_AFTER,GM_GUILD_MENU,GM_GUILD_MENU2,GM_QUEST_MENU,
		GM_QUEST_YN,GM_QUEST_START,GM_QUEST_START2,GM_CLASS_CHANGE,GM_CLASS_CHANGE_YN,
		GM_GUILD_RETRY,
		//換金画面
		GM_KANKIN,
		//クエスト開始処理
		GM_QUEST,
		//町移動処理
		GM_WARP_TOWN,
		//ダンジョン探索
		GM_DUNG_RETRY,GM_DUNG_MENU,GM_MOVE_ANIM,GM_MOVE_END,GM_MOVE_RIGHT,GM_MOVE_LEFT,
		GM_DUNG_BOX,GM_DUNG_BOX2,
		GM_GET_DROP_ITEM,GM_ITEM_OVER,GM_ITEM_OVER_YN,GM_ITEM_DEL,GM_ITEM_DEL_MENU,GM_ITEM_DEL_YN,
		GM_QUEST_COMP,
		//戦闘関係
		GM_BATTLE,GM_BATTLE_TALK,
		GM_BATTLE_TOP,GM_BATTLE_MENU,GM_BATTLE_MENU_RETRY,GM_BATTLE_WIN,GM_BATTLE_WIN2,GM_BATTLE_TURN_END,
		GM_ATTACK_END,GM_ATTACK,GM_ATTACK2,GM_ATTACK3,GM_MONS_ATTACK,GM_MONS_ATTACK2,GM_MONS_ATTACK3,
		GM_EXIT_QUEST,
		GM_FADE_BG,GM_FADE_VIEW,
		GM_MOVING,GM_DAMAGE,
		GM_ATTACK_END_CHECK,GM_ATTACK_END_CHECK2,
		GM_LAST_BATTLE,
		GM_MAGIC_MENU,GM_MAGIC_ATTACK,
		//ギャラリー CG画像を閲覧
		GM_GALLERY,GM_CG_WAIT,GM_GALLERY_RETRY,
		//ランキング
		GM_RANKING,
		//メッセージ表示
		GM_TEXTWIN,GM_SKIPWIN,
		//ポップアップ表示待ち
		GM_POPTPOST,
		//上下左右キー待ち
		GM_CURSOR_WAIT,GM_CURSOR_WAIT2,
		//入力待ち
		GM_INPUT_WAIT,GM_INPUT_CHARA,
		//ウェイト処理
		GM_DO_WAIT,
		
		/**
		 * Kept last, so its ordinal() equals the number of states listed before it; inserting a
		 * state anywhere shifts the ordinal of every later one.
		 */
		GM_MAX
	}
	
	//フォントサイズ
	public static final int FONT_SIZE = 24;
	//影付き
	public static final int FONT_KAGE = 2;
	//メッセージウィンドウサイズ
	public static final int WIN_SIZE = 190;

	//基本色
	public static final int COLOR_WHITE = Color.WHITE;
	public static final int COLOR_BLACK = Color.BLACK;
	
	//その他の色
	public static final int COLOR_LGRAY = 0xffbfbfbf;
	/**
	 * Like COLOR_LGRAY above, these are packed ARGB ints whose top byte 0xff makes them fully
	 * opaque, the same format as the Color constants used for white and black.
	 */
	public static final int COLOR_GRAY = 0xff888888;
	public static final int COLOR_DGRAY = 0xff3f3f3f;
	public static final int COLOR_RED = 0xffff0000;
	public static final int COLOR_PINK = 0xffff00ff;
	public static final int COLOR_DRED = 0xff7f0000;
	public static final int COLOR_YELLOW = 0xffffff00;
	public static final int COLOR_GREEN = 0xff00ff00;
	public static final int COLOR_SEAN = 0xff00ffff;
	public static final int COLOR_BLUE = 0xff0000ff;
	//背景色
	public static final int COLOR_BG = Color.rgb(76, 188, 145);
	
	//共通値
	//オートモードのウェイト
	public static final int AUTOMODE_WAIT = 500;
	//フェードウェイト
	public static final int FADE_VERYFAST = 350;
	public static final int FADE_FAST = 700;
	public static final int FADE_NORMAL = 1500;
	public static final int FADE_SLOW = 2500;
	public static final int FADE_VERYSLOW = 4000;
	//アニメーションウェイト(ms)
	public static final int WAIT_ANIM = 80;
	//キャラ種類
	public static final int CHARA_BERU  = 0;
	public static final int CHARA_BERU1 = 1;
	public static final int CHARA_BERU2 = 2;
	public static final int CHARA_BERU3 = 3;
	public static final int CHARA_BERU4 = 4;
	public static final int CHARA_HESTIA  = 5;
	public static final int CHARA_HESTIA2 = 6;
	public static final int CHARA_HESTIA3 = 7;
	public static final int CHARA_HESTIA4 = 8;
	public static final int CHARA_HESTIA5 = 9;
	public static final int CHARA_EINA = 10;
	public static final int CHARA_EYES = 11;
	public static final int CHARA_SILL = 12;
	public static final int CHARA_RYU = 13;
	public static final int CHARA_LILIRUKA = 14;
	public static final int CHARA_WELF = 15;
	/**
	 * One past the last index, CHARA_WELF = 15, so it can size arrays indexed by the character
	 * constants.
	 */
	public static final int CHARA_MAX = 16;
	//モンスター種類
	public static final int MON_IKA = 0;
	public static final int MON_COIN = 1;
	public static final int MON_GOBBRIN = 2;
	public static final int MON_CONBASS = 3;
	public static final int MON_CHUCHU  = 4;
	public static final int MON_DOBBEL  = 5;
	public static final int MON_YUPHO   = 6;
	public static final int MON_MUMMY   = 7;
	public static final int MON_MIMIK   = 8;
	public static final int MON_NYAMORI = 9;
	public static final int MON_LOVE = 10;
	public static final int MON_TANK = 11;
	public static final int MON_SAKURA = 12;
	public static final int MON_THIEF = 13;
	public static final int MON_NON = 14;
	/**
	 * Counts indices 0 to 14, MON_NON included.
	 */
	public static final int MON_MAX = 15;
	
	/**
	 * Sizes mons_hp and mons_hpmax in myGameEntry, so four monster hit-point slots exist at a
	 * time.
	 */
	public static final int MON_NUM_MAX  = 4;
	//ダンジョン内の敵配置数
	public static final int MONS_MAX = 40;
	
	//上下左右
	public static final int DIR_UP = 0;
	/**
	 * Directions run clockwise from up, so (dir + 1) % DIR_MAX is the one to the right and (dir +
	 * 3) % DIR_MAX the one to the left; for example DIR_LEFT 3 + 1 wraps to DIR_UP 0.
	 */
	public static final int DIR_RIGHT = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;
	public static final int DIR_MAX = 4;
	//最大ルート
	public static final int ROUTE_MAX_SIZE = 10;
	//ダンジョン最大サイズ
	public static final int DUNGGEON_MAX_SIZE = 21;
	//テーブルサイズ
	public static final int TBL_MAX_SIZE = 100;
	/**
	 * 21 * 21 = 441, one entry per cell of the largest maze, the same extent as block_data and
	 * map_data in myGameEntry.
	 */
	public static final int TBL_MAX_SIZE2 = DUNGGEON_MAX_SIZE*DUNGGEON_MAX_SIZE; //441;
	//アイテム・装備
	public static final int ITEM_MAX = 20;
	/**
	 * ITEM_MAX and SHOP_MAX size myGameEntry.item and myGameEntry.shop, and both of its
	 * constructors fill every one of those slots with a myItemEntry.
	 */
	public static final int SHOP_MAX = 10;
	public static final int EQUIP_MAX = 6;
	/**
	 * EQUIP_MAX counts all six slot constants below; EQUIP_MAX2 sizes myGameEntry.equip, which
	 * therefore has slots for EQUIP_SWORD through EQUIP_AMULET.
	 */
	public static final int EQUIP_MAX2 = 5;
	public static final int EQUIP_SWORD = 0;
	public static final int EQUIP_ARMOR = 1;
	public static final int EQUIP_SHIELD = 2;
	public static final int EQUIP_GUNT = 3;
	public static final int EQUIP_AMULET = 4;
	public static final int EQUIP_POSION = 5;
	//クラス
	public static final int CLASS_FIGHTER = 0;
	public static final int CLASS_MAGICKINGHT = 1;
	public static final int CLASS_CRUSADER = 2;
	public static final int CLASS_NINJYA = 3;
	/**
	 * CLASS_MAX counts the four classes above; myGameEntry starts job at CLASS_FIGHTER.
	 */
	public static final int CLASS_MAX = 4;
	//グレード
	public static final int GRADE_NORMAL = 0;
	public static final int GRADE_SP1 = 1;
	public static final int GRADE_SP2 = 2;
	public static final int GRADE_SP3 = 3;
	public static final int GRADE_MAX = 4;
	//クエスト
	public static final int QUEST_BOSS = 0;
	public static final int QUEST_KILL = 1;
	public static final int QUEST_TREASURE = 2;
	public static final int QUEST_HELP = 3;
	/**
	 * Sizes myGameEntry.questf, one entry per quest type.
	 */
	public static final int QUEST_MAX = 4;
	//戻り先
	public static final int RET_TOWN= 0;
	public static final int RET_DUNG= 1;
	public static final int RET_BATTLE= 2;
	public static final int RET_BOSS= 3;
	public static final int RET_WIN = 4;
	public static final int RET_LOSE = 5;
	public static final int RET_LOSE2 = 6;
	/**
	 * One past RET_LOSE2, the number of return targets.
	 */
	public static final int RET_MAX = 7;
	//ダンジョンサイズ
	public static int DUNGGEON_SIZE;
	/**
	 * Not final: these hold the current dungeon's sizes, start at 0 until assigned, and are shared
	 * by all code that reads them.
	 */
	public static int ROUTE_SIZE;
	public static int TBL_SIZE;
	public static int TBL_SIZE2;
	/**
	 * Computed on each call from DUNGGEON_SIZE as one and a half times it with integer division:
	 * 21 gives 21 + 10 = 31, and it returns 0 while DUNGGEON_SIZE is unset.
	 */
	public static int SHOWDOWN_COUNT(){return DUNGGEON_SIZE + DUNGGEON_SIZE/2;};
	//魔術種類
	public static final int MAGIC_TYPE_AT = 0; //攻撃魔術
	public static final int MAGIC_TYPE_DF = 1; //防御魔術
	public static final int MAGIC_TYPE_RP = 2; //回復魔術
	/**
	 * Sizes myGameEntry.magic.
	 */
	public static final int MAGIC_TYPE_MAX = 3; 
	public static final int MAGIC_MAX = 4; 
	//宝箱
	public static final int BOX_MAX = 5;
	//セーブファイル数
	public static final int FILE_NUMBER = 3;
	//ファイルバージョン
	public static final int FILE_VERSION = 1;
	public static final String SAVE_FILE_NAME = "/DUNGMACHI_PREF"; //セーブファイル名
	//パラメータ
	public static final int PARAM_STR = 0;
	public static final int PARAM_IQ = 1;
	public static final int PARAM_PRI = 2;
	public static final int PARAM_VT = 3;
	public static final int PARAM_SP = 4;
	public static final int PARAM_LUCK = 5;
	/**
	 * Sizes param and param2.
	 */
	public static final int PARAM_MAX = 6;
	public static final int STR_SIZE = 256;
	public static final int TALK_MIN_TIME = 1000;
	public static final int BOSS_MAX = 11;
	//CG
	public static final int CG_BOSS_MAX = 10;
	public static final int CG_MAX = 20;
	public static final int CG_HESTIA_MAX = 4;
	public static final int CG_EVENT_MAX = 5;
	/**
	 * Last index below CG_MAX, which is 20.
	 */
	public static final int CG_ENDING = 19;
}
