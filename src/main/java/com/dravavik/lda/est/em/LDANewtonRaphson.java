package com.dravavik.lda.est.em;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;

import java.util.Arrays;

import org.apache.commons.math3.special.Gamma;

/**
 * Keeps references to the caller's arrays; parameters is updated in place across iterations.
 */
public class LDANewtonRaphson extends NewtonRaphson
{
	private double[] parameters = null;
	private double[] gradientConstants = null;
	private int M;

	/**
	 * Must be refreshed before the gradient and Hessian are read, because getGradient and
	 * getHessianZ use it rather than recomputing the sum.
	 */
	double paramSum;

	/**
	 * Estimates the parameters with strict convergence, using the same
	 * threshold for the parameter error and the function value error.
	 * 
	 * @throws ToolException
	 */
	public void estimate(double[] parameters, double[] gradientConstants,
			int M, double errorThreshold, int debug) throws ToolException
	{
		this.estimate(parameters, gradientConstants, M, errorThreshold, errorThreshold,
				true, debug);
	}
	
	public void estimate(double[] parameters, double[] gradientConstants,
			int M, double paramErrorThreshold, double fValueErrorThreshold, boolean isConvergenceStrict, int debug) throws ToolException
	{
		// Utils.err is expected to throw; if it returned, mismatched lengths would fail later with
		// an index error.
		if (Utils.isEmpty(parameters) || Utils.isEmpty(gradientConstants)
				|| parameters.length != gradientConstants.length)
		{
			Utils.err("Empty arguments or the length of params "
					+ "and gradients doesnot matched.");
		}

		this.parameters = parameters;
		this.gradientConstants = gradientConstants;
		this.M = M;

		// vital to decide the convergence of maximization.
		double paramError = Double.MAX_VALUE;
		double fValueError = Double.MAX_VALUE;
		
		double fValue = getObjectFunctionValue();

		do
		{
			// Snapshot needed because the update below modifies parameters in place.
			double[] oldParams = Arrays.copyOf(parameters, parameters.length);
			double fValueOld = fValue;

			// get every gradient orientation.
			double[] gradientOrientation = new double[parameters.length];

			// update sum
			paramSum = Utils.sum(parameters);
			// first,compute the gradient orientation of every dimension.
			for (int paramId = 0; paramId < parameters.length; paramId++)
			{
				// All directions are computed before any parameter changes, so each uses the same
				// gradient and Hessian. Each call rebuilds the full gradient and Hessian, so one
				// pass costs quadratic work in the dimension count.
				gradientOrientation[paramId] = this
						.getGradientOrientation(paramId);
			}
			// second, update the parameters.
			double step = 1.0d;
			boolean isPositive;
			do
			{
				isPositive = true;
				for (int paramId = 0; paramId < parameters.length; paramId++)
				{
					// Newton step x - H^-1 g. A step that leaves a parameter non-positive, where the
					// gamma functions are undefined, is halved and retried from the old parameters.
					parameters[paramId] = oldParams[paramId] - step * gradientOrientation[paramId];
					isPositive &= parameters[paramId] > 0;
				}
				step = step / 2;
			}
			while (!isPositive);

			fValue = getObjectFunctionValue();

			// compute the errors.
			paramError = Utils.sumOfDiffAbs(parameters, oldParams);
			// Relative change of the objective, whichever its sign.
			fValueError = Math.abs((fValue - fValueOld) / fValueOld);

			if (debug == 2)
			{
				Utils.println("\t\t[M-step] paramError = "
						+ paramError + "; fValueError = " + fValueError
						+ "; fValue = " + fValue + "; param = "
						+ Utils.convertToString(parameters, ","));
			}
		}
		// It depends on two condition
     	while(!convergence(paramError, fValueError, paramErrorThreshold, fValueErrorThreshold, isConvergenceStrict));
		// Level 1 prints only the final state; level 2 also prints every iteration.
		if(debug >=1)
			Utils.println("\t[M-step] paramError = "
					+ paramError + "; fValueError = " + fValueError
					+ "; fValue = " + fValue + "; params = "
					+ Utils.convertToString(parameters, ","));
	}

	public double getObjectFunctionValue() throws ToolException
	{
		double sum = 0;
		for (int i = 0; i < parameters.length; i++)
		{
			// Dirichlet log-likelihood over M samples, summed per dimension.
			sum += (parameters[i] - 1) * gradientConstants[i] - M * Gamma.logGamma(parameters[i]); 
		}
		sum += M * Gamma.logGamma(Utils.sum(parameters));
		return sum;
	}

	@Override
	public double[] getHessianDiagonal()
	{
		double[] hessianDiagonal = new double[parameters.length];
		for (int i = 0; i < parameters.length; i++)
		{
			hessianDiagonal[i] = -1 * M * Gamma.trigamma(parameters[i]);
		}
		return hessianDiagonal;
	}

	@Override
	public double getHessianZ() throws ToolException
	{
		return M * Gamma.trigamma(paramSum);
	}

	@Override
	public double[] getGradient() throws ToolException
	{
		double[] gradient = new double[parameters.length];
		for (int i = 0; i < parameters.length; i++)
		{
			gradient[i] = M
					* (Gamma.digamma(paramSum) - Gamma.digamma(parameters[i]))
					+ gradientConstants[i];
		}
		return gradient;
	}
	
	/**
	 * Strict needs both errors under their thresholds; otherwise either one suffices.
	 */
	private boolean convergence(double paramError, double fValueError, double paramErrorThreshold, double fValueErrorThreshold, boolean isStrict) {
		if(isStrict) {
			if(paramError <= paramErrorThreshold &&
					fValueError <= fValueErrorThreshold) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if(paramError <= paramErrorThreshold ||
					fValueError <= fValueErrorThreshold) {
				return true;
			}
			else {
				return false;
			}
		}
	}
}
