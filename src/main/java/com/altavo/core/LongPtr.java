/*
 * A mutable holder for one long handle value.
 */
package com.altavo.core;

public class LongPtr {
	public long handle;
}
