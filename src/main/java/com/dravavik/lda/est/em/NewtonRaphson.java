package com.dravavik.lda.est.em;

import com.lhy.tool.ToolException;

/**
 * Using the Newton-Raphson algorithm to find the numeric solution of the
 * parameters of Dirichlet distribution.<br>
 * <br>
 * 
 * The gradient orientation in every iteration matters for the convergence.<br>
 * 
 */

public abstract class NewtonRaphson
{
	/**
	 * Compute the gradient orientation of the given dimension of the
	 * parameters.
	 * 
	 * @throws ToolException
	 */
	public double getGradientOrientation(int topicId) throws ToolException
	{

		double[] gradient = getGradient();

		double[] hessianDiagonal = getHessianDiagonal();

		// getHessianZ returns the shared term, so here z stands for its reciprocal.
		double z = 1.0d / getHessianZ();

		double upperSum = 0;
		double downSum = 0;

		for (int i = 0; i < gradient.length; i++)
		{
			upperSum += gradient[i] / hessianDiagonal[i];
			downSum += 1.0d / hessianDiagonal[i];
		}

		// Component topicId of H^-1 g: (g_i - sum(g/h)/(1/z + sum(1/h))) / h_i. A zero Hessian
		// entry makes this infinite.
		return (gradient[topicId] - upperSum / (z + downSum))
				/ hessianDiagonal[topicId];
	}

	/**
	 * Get the hessian diagonal of the parameters.
	 */
	public abstract double[] getHessianDiagonal();

	/**
	 * Get the last item in the hessian matrix.
	 * 
	 * @throws ToolException
	 */
	public abstract double getHessianZ() throws ToolException;

	/**
	 * Get the gradient of the parameters.
	 * 
	 * @throws ToolException
	 */
	public abstract double[] getGradient() throws ToolException;

}
