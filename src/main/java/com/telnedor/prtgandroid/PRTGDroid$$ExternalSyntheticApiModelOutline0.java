/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.telnedor.prtgandroid;

public abstract class PRTGDroid$$ExternalSyntheticApiModelOutline0 {
}
