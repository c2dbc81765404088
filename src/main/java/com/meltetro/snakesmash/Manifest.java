/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.meltetro.snakesmash;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.meltetro.snakesmash.permission.C2D_MESSAGE";
	}
}
