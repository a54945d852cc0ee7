/*
 * Checks that the estimated Dirichlet parameters, once normalised, match the mean of the
 * probability vectors, and that no vectors give null.
 */
package com.dravavik.lda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * Job: Dirichlet parameters from probability vectors.
 */
public class EstimateDirichletParamsTest {

	@Test
	public void alphaFollowsTheMeanOfTheVectors() {
		LinkedList<double[]> vectors = new LinkedList<double[]>(Arrays.asList(
				new double[] {0.20, 0.40, 0.40}, new double[] {0.30, 0.30, 0.40},
				new double[] {0.10, 0.50, 0.40}, new double[] {0.24, 0.36, 0.40}));
		double[] alpha = EstimateDirichletParams.estimate(vectors, 3);
		double sum = alpha[0] + alpha[1] + alpha[2];
		// The expected shares are the column means: (0.20+0.30+0.10+0.24)/4 = 0.21 and
		// (0.40+0.30+0.50+0.36)/4 = 0.39, with 0.40 for the last column.
		assertEquals(0.21, alpha[0] / sum, 0.01);
		assertEquals(0.39, alpha[1] / sum, 0.01);
		assertEquals(0.40, alpha[2] / sum, 0.01);
	}

	@Test
	public void emptyListGivesNull() {
		assertNull(EstimateDirichletParams.estimate(new LinkedList<double[]>(), 3));
	}
}
