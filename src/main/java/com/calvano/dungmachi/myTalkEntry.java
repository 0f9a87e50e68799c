/*
 * Stores a type, a parameter and text, with null text becoming empty.
 */
package com.calvano.dungmachi;

class myTalkEntry
{
	int type;
	int param;
	String str;

	myTalkEntry(int t, int p, String s)
	{
		type = t;
		param = p;
		if (s == null)
		{
			str = new String();
		}
		else
		{
			str = new String(s);
		}
	}
}
