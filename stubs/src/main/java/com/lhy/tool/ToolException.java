/*
 * Stand-in for the com.lhy.tool utility library, which no registry serves: only the members
 * this project calls.
 */
package com.lhy.tool;

/**
 * Checked exception raised by the utility methods.
 */
public class ToolException extends Exception {

	public ToolException(String message) {
		super(message);
	}
}
