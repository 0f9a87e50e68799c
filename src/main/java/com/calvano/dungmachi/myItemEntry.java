/*
 * Serializable record of four int item values, with a constructor that zeroes them and one that
 * copies another entry.
 */
package com.calvano.dungmachi;

import java.io.Serializable;

class myItemEntry implements Serializable {
	int type;
	int grade;
	int param;
	int lv;
	myItemEntry(){
		lv     = 0;
		param  = 0;
		grade  = 0;
		type   = 0;
	}
	myItemEntry(myItemEntry bup){
		type   = bup.type;
		grade  = bup.grade;
		param  = bup.param;
		lv     = bup.lv;
	}
}
