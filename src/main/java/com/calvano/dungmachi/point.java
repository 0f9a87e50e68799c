/*
 * Serializable integer x,y pair with zero, copy and coordinate constructors.
 */
package com.calvano.dungmachi;

import java.io.Serializable;

	class point implements Serializable
	{
		int x;
		int y;
		point()
		{
			this.x = 0;
			this.y = 0;
		}
		point(point p)
		{
			this.x = p.x;
			this.y = p.y;
		}
		point(int x,int y)
		{
			this.x = x;
			this.y = y;
		}
	};
