/*
 * Fits a Dirichlet parameter vector to a list of probability vectors by fixed-point iteration.
 * Each pass sets alpha_k to the inverse digamma of digamma(sum of the previous alphas) plus the
 * mean log of component k. digamma and trigamma are series approximations: they recurse upward
 * until x reaches C, then apply an asymptotic expansion. solveDigamma inverts digamma by Newton
 * steps that use trigamma. estimate validates its input with check first and returns null if
 * validation fails.
 */
package com.dravavik.lda;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.math3.special.Gamma;

/**
 * Estimate Dirichlet parameter using Newton's method
 * 
 *
 */
public class EstimateDirichletParams{
	/**
	 * Negative of the Euler–Mascheroni constant, i.e. digamma(1), used by the small-x
	 * approximation.
	 */
	private static final double digamma_1 = -0.577215664901532860606512090082;
	/**
	 * For 0 < x ≤ S, digamma and trigamma use only their leading small-x terms.
	 */
	private static final double S = 0.00001;
	/**
	 * At or above this value the asymptotic series is used; below it the recurrence steps x up by
	 * 1, e.g. x = 3.2 takes 37 steps to reach 40.2.
	 */
	private static final double C = 40.0;
	/**
	 * Estimate parameter
	 * @param probabilities
	 * @param K
	 * @return
	 */
	public static double[] estimate(LinkedList<double[]> probabilities, int K){
		if(!check(probabilities, K)){
			System.err.println("Estimating input format is not correct.");
			return null;
		}
		// A fixed count of passes with no convergence test.
		int iterNum = 1000;
		// Starts at 1 for each component, where digamma is finite.
		double[] alpha = new double[K];
		Arrays.fill(alpha, 1.0);
		for(int iter=0; iter<iterNum; iter++){
			// Snapshot so that every k in one pass sees the same sum of alphas, unaffected by
			// components already updated in this pass.
			double[] alpha_old = Arrays.copyOf(alpha, alpha.length);
			for(int k=0; k<alpha.length; k++){
				double y = digamma(sum(alpha_old)) + averageLogP(probabilities, k);
				alpha[k] = solveDigamma(y);
			}
		}
		return alpha;
	}
	
	/**
	 * Objective function
	 * @param probabilities
	 * @param alpha_new
	 * @return
	 */
	private static double objectFunction(LinkedList<double[]> probabilities, double[] alpha_new, double[] alpha_old, int K){
		double[] logGamma = new double[K];
		double[] alphaLogP = new double[K];
		for(int i=0; i<K; i++){
			logGamma[i] = Math.log(Gamma.gamma(alpha_new[i]));
			alphaLogP[i] = (alpha_new[i]-1.0)*averageLogP(probabilities, i);
		}
		double constant = Math.log(sum(alpha_old)) - sum(alpha_old)*digamma(sum(alpha_old));
		return sum(alpha_new)*digamma(sum(alpha_old)) - sum(logGamma) + sum(alphaLogP) + constant;
	}
	
	/**
	 * I_k
	 * @param probabilities
	 * @param k
	 * @return
	 */
	private static double averageLogP(LinkedList<double[]> probabilities, int k){
		// Mean of log p_k over all vectors; a single zero entry makes the result negative
		// infinity.
		double sum = 0.0;
		for(int i=0; i<probabilities.size(); i++){
			sum += Math.log(probabilities.get(i)[k]);
		}
		return sum/probabilities.size();
	}
	
	/**
	 * Check the validity of input
	 * @param probabilities
	 * @param K
	 * @return
	 */
	private static boolean check(LinkedList<double[]> probabilities, int K){
		if(probabilities == null || probabilities.isEmpty() || K<=0){
			return false;
		}
		for(double[] prob : probabilities){
			// Vectors longer than K are accepted; only their first K entries are read.
			if(prob==null || prob.length<K){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * vertor sum
	 * @param array
	 * @return
	 */
	private static double sum(double[] array){
		double sum = 0.0;
		if(array != null){
			for(double a : array){
				sum += a;
			}
		}
		return sum;
	}
	
	/**
	 * Newton iteration from x = 1: x ← x − (digamma(x) − y)/trigamma(x), stopping within 1e-14 of
	 * y or after 100 steps, and returning the last x in either case.
	 */
	private static double solveDigamma(double y){
		int iter = 0;
		int iterMax = 100;
		double e = 1e-14;
		double x = 1.0;
		while(iter < iterMax){
			if(Math.abs(digamma(x)-y) <= e){
				break;
			}
			x = x - (digamma(x)-y)/trigamma(x);
			System.out.println(x);
			iter++;
		}
		
		return x;
	}
	
	public static double digamma(double x){
		if((x>0) && (x<=S)){
			return digamma_1 - 1/x;
		}else if(x>=C){
			double x_x = 1/(x*x);
			// Asymptotic expansion of ln x − 1/(2x) in powers of 1/x².
			return Math.log(x) - 1/(2*x) - x_x*(1/12.0 - x_x*(1/120.0 + x_x/252.0));
		}else{
			// Recurrence digamma(x) = digamma(x+1) − 1/x, applied until x reaches C.
			return digamma(x+1) - 1/x;
		}
	}
	
	public static double trigamma(double x){
		double x_x = 1/(x*x);
		if((x>0) && (x<=S)){
			return x_x;
		}else if(x>=C){
			double x_x_2 = 1/(x*x*x);
			// Asymptotic expansion beginning 1/x + 1/(2x²) + 1/(6x³).
			return 1/x + 0.5*x_x + x_x_2*(1/6.0 - x_x*(1/30.0 + x_x*(1/42.0)));
		}else{
			// Recurrence trigamma(x) = trigamma(x+1) + 1/x².
			return trigamma(1.0+x) + x_x;
		}
	}
	
	/**
	 * Prints Commons Math digamma and this class's trigamma at one point, then solveDigamma(1).
	 */
	public static void main(String[] args) {
		System.out.println(Gamma.digamma(3.2031714683717927)+","+trigamma(3.2031714683717927)+","+solveDigamma(1));
	}
}
