/*
 * Stand-in for the vendor's native image reader (its native library is not available): there is
 * nothing to initialize.
 */
package com.rd.ireader;

public class ExImageReader {

	public static void native_init() {
	}
}
