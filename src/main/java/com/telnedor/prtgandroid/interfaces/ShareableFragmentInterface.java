/*
 * Lets an implementer supply a URL string and a subject string.
 */
package com.telnedor.prtgandroid.interfaces;

public interface ShareableFragmentInterface {
	public String getUrl();
	public String getSubject();
}
