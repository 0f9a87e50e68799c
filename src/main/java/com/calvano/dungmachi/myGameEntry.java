/*
 * Serializable record of one play: character parameters and stats, items, equipment, shop stock,
 * quest progress, the current maze and placements, and battle state, with array sizes taken from
 * define. The no-argument constructor fills every item, shop, monster and box slot with a fresh
 * object so none is null. The copy constructor copies every field, duplicates each array element
 * by element and builds new myItemEntry and point objects from the source's, so the copy holds no
 * array or slot object of the source.
 */
package com.calvano.dungmachi;

import java.io.Serializable;

class myGameEntry implements Serializable{

	//キャラクター
	//パラメータ
	int[] param = new int[define.PARAM_MAX];
	//上昇値の保存
	int[] param2 = new int[define.PARAM_MAX];
	//魔術番号の保存
	int[] magic = new int[define.MAGIC_TYPE_MAX];
	//アイテム
	myItemEntry[] item = new myItemEntry[define.ITEM_MAX];
	//装備品
	int[] equip = new int[define.EQUIP_MAX2];
	//ショップアイテム保存
	myItemEntry[] shop = new myItemEntry[define.SHOP_MAX];
	int rate;
	//クエスト達成情報
	int[] questf = new int[define.QUEST_MAX];
	
	//ステータス
	int hp;
	int hp_max;
	int mp;
	int mp_max;
	int at;
	int ac;
	
	boolean night;
	int bar;
	//ヒント
	int hint;
	
	//処理用データ
	boolean mp_attn;
	int job;
	int stone;
	int gold;
	int exp;
	int level;
	int boss;
	int cg;
	boolean last;
	
	//ダンジョン情報
	boolean[][] block_data = new boolean[define.DUNGGEON_MAX_SIZE][define.DUNGGEON_MAX_SIZE];
	/**
	 * Both grids are indexed [y][x], as the copy loop reads them, and are sized for
	 * DUNGGEON_MAX_SIZE whatever the current dungeon size.
	 */
	boolean[][] map_data = new boolean[define.DUNGGEON_MAX_SIZE][define.DUNGGEON_MAX_SIZE];
	//現在位置
	point now_pt = new point();
	//方向 上下左右を0-3までで表現
	int now_dir;
	int floor;
	//敵出現
	int encount;
	//ノルマ管理	
	int quest;
	int count;
	int kill;
	//戦闘処理
	int mons_id;
	int mons_num;
	int[] mons_hp = new int[define.MON_NUM_MAX];
	int[] mons_hpmax = new int[define.MON_NUM_MAX];
	int bt_turn;
	boolean bt_teki;
	//配置情報
	point boss_pt = new point();
	/**
	 * mons_pt pairs with mons_flg by index, as box_pt does with box_flg.
	 */
	point[] mons_pt = new point[define.MONS_MAX];
	boolean[] mons_flg = new boolean[define.MONS_MAX];
	point[] box_pt = new point[define.BOX_MAX];
	boolean[] box_flg = new boolean[define.BOX_MAX];
	
	//戻り先
	int ret;
	
	/**
	 * Fields not set here, such as param, param2, magic, equip, questf, mons_hp and bt_turn, keep
	 * Java's defaults of 0 or false.
	 */
	myGameEntry(){
		boss = 0; //11種
		cg = 0; //20種
		last = false;
		level = 0;
		exp = 0;
		gold = 0;
		stone = 0;
		job = define.CLASS_FIGHTER;
		hp = 0; hp_max = 0; mp = 0; mp_max = 0; at = 0; ac = 0;
		for(int a = 0; a < define.ITEM_MAX; a++){
			item[a] = new myItemEntry();
		}
		for(int a = 0; a<define.SHOP_MAX; a++){
			shop[a] = new myItemEntry();
		}
		rate = 0; night = false; bar = 0;hint = 0;mp_attn = false;
		for(int a = 0; a < define.MONS_MAX; a++){
			mons_pt[a] = new point();
			mons_flg[a] = false;
		}
		for(int a = 0; a < define.BOX_MAX; a++){
			box_pt[a] = new point();
			box_flg[a] = false;
		}
		now_dir = 0; floor = 0;encount = 0;
		quest = 0; count = 0; kill = 0;
		mons_id = 0; mons_num = 0;
		bt_teki = false;
		ret = 0;
	}
	myGameEntry(myGameEntry bup){
		//コピーコンストラクタ
		
		//管理変数類
		this.cg = bup.cg;
		this.boss = bup.boss;
		this.last = bup.last;
		
		//ステータス系
		this.level = bup.level;
		this.exp = bup.exp;
		//お金
		this.gold = bup.gold;
		this.stone = bup.stone;
		this.job = bup.job;
		//パラメータ
		for(int a = 0; a < define.PARAM_MAX; a++){
			this.param[a] = bup.param[a];
			this.param2[a] = bup.param2[a];
		}
		
		this.hp = bup.hp;
		this.hp_max = bup.hp_max;
		this.mp = bup.mp;
		this.mp_max = bup.mp_max;
		this.at = bup.at;
		this.ac = bup.ac;
		
		//魔術
		for(int a = 0; a < define.MAGIC_TYPE_MAX; a++){
			this.magic[a] = bup.magic[a];
		}
		
		//アイテム
		for(int a = 0; a < define.ITEM_MAX; a++){
			// Each slot gets its own myItemEntry built from the source one, so the two item arrays
			// share no element.
			this.item[a] = new myItemEntry(bup.item[a]);
		}
		//装備
		for(int a = 0; a < define.EQUIP_MAX2; a++){
			this.equip[a] = bup.equip[a];
		}
		for(int a = 0; a<define.SHOP_MAX; a++){
			this.shop[a] = new myItemEntry(bup.shop[a]);
		}
		
		this.rate = bup.rate;
		for(int a = 0; a < define.QUEST_MAX; a++){
			this.questf[a] = bup.questf[a];
		}
		
		this.night = bup.night;
		this.bar = bup.bar;
		this.hint = bup.hint;
		this.mp_attn = bup.mp_attn;
		//配置
		this.boss_pt = new point(bup.boss_pt);
		for(int a = 0; a < define.MONS_MAX; a++){
			this.mons_pt[a] = new point(bup.mons_pt[a]);
			this.mons_flg[a] = bup.mons_flg[a];
		}
		for(int a = 0; a < define.BOX_MAX; a++){
			this.box_pt[a] = new point(bup.box_pt[a]);
			this.box_flg[a] = bup.box_flg[a];
		}
		
		//迷路
		for(int y = 0; y < define.DUNGGEON_MAX_SIZE; y++){
			for(int x = 0; x < define.DUNGGEON_MAX_SIZE; x++){
				this.block_data[y][x] = bup.block_data[y][x];
				this.map_data[y][x] = bup.map_data[y][x];
			}
		}
		
		this.encount = bup.encount;
		this.now_pt = new point(bup.now_pt);
		this.now_dir = bup.now_dir;
		this.floor = bup.floor;
		this.quest = bup.quest;
		this.count = bup.count;
		this.kill = bup.kill;
		this.mons_id = bup.mons_id;
		this.mons_num = bup.mons_num;
		for(int a = 0; a < define.MON_NUM_MAX; a++){
			this.mons_hp[a] = bup.mons_hp[a];
			this.mons_hpmax[a] = bup.mons_hpmax[a];
		}
		this.bt_turn = bup.bt_turn;
		this.bt_teki = bup.bt_teki;
		this.ret = bup.ret;
	}
	
}
