/*
 * Bundles one dungeon's route, maze hue, gold, monster and box placement values with its monster
 * data; both constructors wrap that data in a new myMonEntry rather than keeping the given
 * reference.
 */
package com.calvano.dungmachi;

class myDungeonEntry{
	//ルート
	int route;
	//迷路色
	int hue;
	//ゴールド
	int gold;
	//敵配置
	int mons;
	//宝箱配置
	int boxs;
	//敵データ
	myMonEntry mon;
	
	myDungeonEntry(int r,int h,int g,int m,int bo,myMonEntry md){
		route = r;hue = h;gold = g;mons = m;boxs = bo;mon = new myMonEntry(md);
	}
	//コピーコンストラクタ
	myDungeonEntry(myDungeonEntry d){
		route = d.route;
		hue = d.hue;
		gold = d.gold;
		mons = d.mons;
		boxs = d.boxs;
		mon = new myMonEntry(d.mon);
	}
}
