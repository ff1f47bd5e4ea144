/*
 * Plain data holders: a channel with its name and last value, and gauge entries grouped in a list
 * whose fields start with default values.
 */
package com.telnedor.prtgandroid.models;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Channel {
	public static class GaugeInfo {
		public ArrayList<Gauge> data;
	}

	public static class Gauge {
		public String name = "";
		/**
		 * status and lastvalueraw both start at -1000, while the text fields start empty rather
		 * than null.
		 */
		public int status = -1000;
		public boolean ispercent = false;
		public boolean islookup = false;
		public boolean limitmode = false;
		public String lastvalue = "";
		public BigDecimal lastvalueraw = new BigDecimal(-1000);
		public String alltimeminimum = "";
		public String alltimemaximum = "";
	}
	
	public String name;
	public String lastvalue;
	
	public String getName() {
		return name;
	}
	
	public String getLastvalue() {
		return lastvalue;
	}
}
