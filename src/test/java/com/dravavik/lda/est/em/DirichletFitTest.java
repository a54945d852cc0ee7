package com.dravavik.lda.est.em;

import static org.junit.Assert.assertArrayEquals;

import org.apache.commons.math3.special.Gamma;
import org.junit.Test;

/**
 * Job: Dirichlet fit inside the M-steps. The gradient constants are chosen so that the gradient
 * vanishes at a known alpha, which each method must reach from its start.
 */
public class DirichletFitTest {

	@Test
	public void newtonRaphsonReachesTheMaximiser() throws Exception {
		double[] target = {2.0, 3.0, 5.0};
		int M = 10;
		double[] constants = new double[target.length];
		for (int i = 0; i < target.length; i++) {
			constants[i] = M * (Gamma.digamma(target[i]) - Gamma.digamma(10.0));
		}
		double[] params = {1.0, 1.0, 1.0};
		new LDANewtonRaphson().estimate(params, constants, M, 1e-10, 0);
		assertArrayEquals(target, params, 1e-4);
	}

	/** Fits from start, with constants whose maximiser is target, and returns the fit. */
	private static double[] fit(double[] target, double[] start, boolean isStrict) throws Exception {
		int M = 40;
		double sum = 0;
		for (double t : target) {
			sum += t;
		}
		double[] constants = new double[target.length];
		for (int i = 0; i < target.length; i++) {
			constants[i] = M * (Gamma.digamma(target[i]) - Gamma.digamma(sum));
		}
		new LDANewtonRaphson().estimate(start, constants, M, 1e-8, 1e-8, isStrict, 0);
		return start;
	}

	@Test(timeout = 10000)
	public void newtonRaphsonKeepsParametersPositiveOnTheWayDown() throws Exception {
		double[] target = {0.1, 0.2, 0.3};
		// a full Newton step from 1 lands below 0
		assertArrayEquals(target, fit(target, new double[] {1.0, 1.0, 1.0}, true), 1e-6);
		// the objective is negative and rises: a relative change below 0 is no convergence
		assertArrayEquals(target, fit(target, new double[] {0.001, 0.001, 0.001}, false), 1e-6);
	}

	@Test
	public void gradientAscentReachesTheSymmetricMaximiser() throws Exception {
		int M = 10, K = 3;
		double total = M * K * (Gamma.digamma(2.0) - Gamma.digamma(6.0));
		double[] constants = {total / 2, total / 2, 0.0};
		double[] params = {0.5, 0.5, 0.5};
		LDAGradientAscent.estimate(params, constants, M, 1e-10);
		assertArrayEquals(new double[] {2.0, 2.0, 2.0}, params, 1e-3);
	}
}
