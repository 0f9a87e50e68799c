/*
 * Plain record holding a name, talk text and ten int values. Both constructors copy the two
 * strings into new String objects and take every other field as given; nothing here checks the
 * values.
 */
package com.calvano.dungmachi;

class myMonEntry {
	String name = new String();
	String talk = new String();
	int png;
	int at;
	int df;
	int hp;
	int sp;
	int exp;
	int stone;
	int item;
	int nlow;
	int num;
	myMonEntry(myMonEntry bup){
		name  = new String(bup.name);
		talk  = new String(bup.talk);
		png   = bup.png;
		at    = bup.at;
		df    = bup.df;
		hp    = bup.hp;
		sp    = bup.sp;
		exp   = bup.exp;
		stone = bup.stone;
		item  = bup.item;
		nlow  = bup.nlow;
		num   = bup.num;
	}
	myMonEntry(String name,String talk,int png, int at,int df,int hp,int sp,int exp,int stone,int item,int nlow,int num) {
		this.name = new String(name);
		this.talk = new String(talk);
		this.png   = png;
		this.at    = at;
		this.df    = df;
		this.hp    = hp;
		this.sp    = sp;
		this.exp   = exp;
		this.stone = stone;
		this.item  = item;
		this.nlow  = nlow;
		this.num   = num;
	}
}
