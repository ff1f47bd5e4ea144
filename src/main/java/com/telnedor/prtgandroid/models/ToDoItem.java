/*
 * Plain data record for one to-do entry, with public fields set directly.
 */
package com.telnedor.prtgandroid.models;

public class ToDoItem {
	public String datetime;
	public String name;
	public String message;
	public String status;
	public int priority;
	public int objid;
}
