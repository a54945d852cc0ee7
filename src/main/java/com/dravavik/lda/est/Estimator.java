/*
 * Defines a single no-argument operation that runs an estimation and reports failure through two
 * checked exceptions.
 */
package com.dravavik.lda.est;

import com.lhy.tool.ToolException;
import com.dravavik.lda.LDAException;

public interface Estimator {
	
	/**
	 * Takes no arguments, so an implementation must be fully set up before this is called.
	 */
	void estimate() throws ToolException, LDAException;
}
