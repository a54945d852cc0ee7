/*
 * Stand-in for the com.lhy.tool utility library, which no registry serves: only the members
 * this project calls.
 */
package com.lhy.tool.util;

import java.math.BigDecimal;

/**
 * BigDecimal arithmetic helpers.
 */
public final class ArithUtils {

	private ArithUtils() {
	}

	/**
	 * The exact product of a BigDecimal and a double.
	 */
	public static BigDecimal mul(BigDecimal value, double factor) {
		return value.multiply(new BigDecimal(factor));
	}
}
