/*
 * Holds one board cell: its grid column and row, its pixel position for drawing, and whether it is
 * up.
 */
package com.telnedor.prtgandroid.seriousbusiness.gameoflife;

public class Sensor {
	public int x, y;
	public int column, row;
	public boolean isUp;

	public Sensor(int c, int r, int x, int y, boolean isUp) {
		column = c;
		row = r;
		this.x = x;
		this.y = y;
		this.isUp = isUp;
	}

	public void setUp(boolean isUp2) {
		isUp = isUp2;
	}
}
