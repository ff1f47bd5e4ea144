/*
 * Holds a library's name and id; the first toString call replaces "&apos;" with an apostrophe in
 * name, and parsedName stops the replacement from running again.
 */
package com.telnedor.prtgandroid.models;

public class Library {
   	
	public String name;
   	public int  objid;
	boolean parsedName;
	
	@Override
   	public String toString()
   	{
   		if (!parsedName) {
   			name = name.replace("&apos;", "'");
   			parsedName = true;
   		}
   		
   		return name;
   	}
   	
}
