/*
 * Mutable holder of one device's values in public fields, with no behaviour; nothing is validated
 * or derived here.
 */
package com.telnedor.prtgandroid.models;

public class Device {

	public int objid;
	public String name;
	public String basetype;
	public String favorite;
	public String favorite_raw;
	public int status_raw;
	public String group;
	public String probe;
	public String icon;
	public int    priority;
	public int     parentid;
	public int[]  probegroupdevice;
}
