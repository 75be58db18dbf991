/*
 * Boxes one mutable int, handle, that can be shared by reference.
 */
package com.altavo.core;

public class IntPtr {
 
	public int handle;
}
