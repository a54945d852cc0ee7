package com.dravavik.lda.est.em;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;

import org.apache.commons.math3.special.Gamma;

/**
 * Fits one shared Dirichlet parameter: every entry of params ends up equal to the single
 * maximizer, starting from params[0].
 */
public class LDAGradientAscent
{
	public static void estimate(double[] params, double[] gradientConstants, int M, double paramErrorThreshold) throws ToolException
	{
		int size = params.length;

		double param = params[0];
		// Only the sum of the constants enters the objective, because all dimensions share one
		// value.
		double constant = Utils.sum(gradientConstants);

		double paramError = Double.MAX_VALUE;
		double objectError = Double.MAX_VALUE;

		double step = 1.0d;

		double objectValue = getObject(M, params.length, param, constant);

		do
		{
			double oldParam = param;
			double oldObjectValue = objectValue;

			// 1. update the parameter
			param = param
					+ step * getGradient(M, size, param, constant);
			objectValue = getObject(M, size, param, constant);

			// the parameter must stay non-negative and the object value must
			// not decrease, otherwise halve the step and retry from the old
			// parameter.
			while (param < 0 || objectValue < oldObjectValue)
			{
				// Halving persists into later iterations; the step never grows back, so later
				// moves can only be as large or smaller.
				step = step / 2;
				param = oldParam;
				param = param
						+ step * getGradient(M, size, param, constant);
				objectValue = getObject(M, size, param, constant);
			}

			// Relative errors divide by the old values, so a starting parameter of zero gives an
			// infinite or NaN error on the first pass.
			paramError = Math.abs((param - oldParam) / oldParam);
			objectError = Math.abs((objectValue - oldObjectValue)
					/ oldObjectValue);

		}
		// vital to decide the convergence of maximization.
		while (paramError > paramErrorThreshold || objectError > paramErrorThreshold);

		// The estimate is written back in place, so the caller's array is the output.
		for (int i = 0; i < size; i++)
		{
			params[i] = param;
		}
	}

	/**
	 * The object function of the gradient ascent algorithm.
	 */
	private static double getObject(int M, int len, double alpha,
			double alphaGradConst) 
	{
		// Symmetric Dirichlet log-likelihood over M samples: M*(logGamma(K*a) - K*logGamma(a)) +
		// (a-1)*sum of constants.
		return M
				* (Gamma.logGamma(len * alpha) - len
						* Gamma.logGamma(alpha)) + (alpha - 1) * alphaGradConst;
	}

	/**
	 * Compute the gradient.
	 */
	private static double getGradient(int M, int len, double alpha,
			double alphaGradConst) 
	{
		// Derivative of the objective above with respect to a.
		return M * len * (Gamma.digamma(len * alpha) - Gamma.digamma(alpha))
				+ alphaGradConst;
	}

}
