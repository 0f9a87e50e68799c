/*
 * Serializable settings record holding CG_MAX flags, an embedded myGameEntry, a name and scalar
 * options. The default constructor clears the flags and zeroes five counters, leaving the other
 * fields at Java defaults. The copy constructor copies every field, rebuilding the game entry
 * through myGameEntry's copy constructor.
 */
package com.calvano.dungmachi;

import java.io.Serializable;

// 設定
class myPrefEntry implements Serializable {
	boolean[] cg = new boolean[define.CG_MAX];
	myGameEntry game = new myGameEntry();
	String name = new String();
	int version;
	int save_num;
	int sum;
	int avatar;
	int id2;
	int id1;
	boolean wave;
	boolean mp3;
	int volume;	// 音量
	boolean fscreen;
	int mes_speed;	// 文字送り
	boolean click_wait;
	myPrefEntry(){
		for(int i = 0;i < define.CG_MAX;i++) cg[i] = false;
		save_num = 0;
		sum      = 0;
		avatar   = 0;
		id2      = 0;
		id1      = 0;
	}
	myPrefEntry(myPrefEntry p){
		version = p.version;
		wave = p.wave;
		mp3 = p.mp3;
		volume = p.volume;
		fscreen = p.fscreen;
		mes_speed = p.mes_speed;
		click_wait = p.click_wait;
        // Copies the flags element by element into this entry's own array, so the two entries do
        // not share it; p.cg must hold at least CG_MAX entries.
        for(int i = 0;i < define.CG_MAX;i++) cg[i] = p.cg[i];
		game = new myGameEntry(p.game);
		id1 = p.id1;
		id2 = p.id2;
		name = new String(p.name);
		avatar = p.avatar;
		sum = p.sum;
		save_num = p.save_num;
	}
}
