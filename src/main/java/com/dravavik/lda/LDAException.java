/*
 * Checked exception carrying only a message; LDA's constructor catches it around estimator setup
 * and estimation.
 */
package com.dravavik.lda;

public class LDAException extends Exception {

	public LDAException(String errMessage) {
		super(errMessage);
	}

}
