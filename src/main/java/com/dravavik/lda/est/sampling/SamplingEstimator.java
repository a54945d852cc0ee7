/*
 * Trains an LDA topic model by collapsed Gibbs sampling and fits its per-topic Dirichlet alpha
 * between training rounds. The constructor builds the Model, a train evaluation pool, and
 * validation and test pools only when those files are given. estimate() repeats rounds of burn-in
 * sweeps, averaging sweeps that fill theta and phi, saving, evaluation and then an alpha update.
 * Rounds stop at the round limit, when alpha stops changing, or when the validation log-likelihood
 * settles. Every method reads and writes the count arrays held in model, which sampling(m, n)
 * keeps in step with each document's topic assignments.
 */
package com.dravavik.lda.est.sampling;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.lda.LDAException;
import com.dravavik.lda.est.Estimator;
import com.dravavik.lda.eval.EvaluationPool;
import com.dravavik.topicmodel.TopicModelException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.math3.special.Gamma;

/**
 *  @category LDA Sampling 估计模型
 *
 */

public class SamplingEstimator implements Estimator {
	private Model model = null;
	/**
	 * Stays null when no validation file is given; estimate() checks each optional pool before
	 * use.
	 */
	private EvaluationPool validationEvalPool = null;
	private EvaluationPool testEvalPool = null;
	private EvaluationPool trainEvalPool = null;

	private static final boolean DEBUG = false;
	private static final String FORMAT_ITER_BUILD = "Building: iter = %s, duration=%s";
	private static final String FORMAT_ESTIMATE_ALPHA = "	Estimating Alpha: iter = %s, error = %s, alpha : %s";
	private static final String FORMAT_UPDATE_ALPHA = "		Updating Alpha: iter = %s, error = %s, alpha : %s";
	private static final String FORMAT_SECTION_TITLE = "[Topic = %s, beta = %s] :";

	public SamplingEstimator(File dataset, File testDataFile, File validationDataFile, File keywordFile,
                             Integer topicNum, boolean isRestore) throws LDAException, TopicModelException, ToolException {
		Utils.println("Initiating train model...");
		this.model = new Model(dataset, keywordFile, topicNum, isRestore);
		this.trainEvalPool = new EvaluationPool("train", dataset, Constants.PATH_OUTPUT, model, isRestore);

		if (validationDataFile != null) {
			this.validationEvalPool = new EvaluationPool("validation", validationDataFile, Constants.PATH_OUTPUT, model, isRestore);
		}
		if (testDataFile != null) {
			this.testEvalPool = new EvaluationPool("test", testDataFile, Constants.PATH_OUTPUT, model, isRestore);
		}
	}

	/**
	 *  @description 构建仿真模型，包括LDA构建和alpha估计
	 */
	@Override
	public void estimate() throws ToolException, LDAException {
		model.getParams().list(System.out);
		// Starting at Double.MAX_VALUE lets the loop run at least once; logLikelihoodError keeps
		// this value in the first round because there is no earlier likelihood to compare.
		double alphaError = Double.MAX_VALUE;
		double logLikelihoodError = Double.MAX_VALUE;
		double logLikelihoodOld = Double.MAX_VALUE;
		BufferedWriter perpWriter = null;
		BufferedWriter alphaWriter = null;

		File perpFile = new File(Constants.PATH_OUTPUT, "perplexity");
		File alphaFile = new File(Constants.PATH_OUTPUT, "alpha_estimate");

		int alphaIter = 0;
		try {

			if (validationEvalPool != null || testEvalPool != null) {
				// When neither validation nor test data exists, perpWriter stays null and is still
				// passed to the output calls below.
				perpWriter = Utils.createBufferedWriter(perpFile, true);
				// Only the header is written here; the beta shown is the model's initial beta.
				Utils.writeAndPrint(perpWriter, String.format(FORMAT_SECTION_TITLE, model.topicNum, Model.BETA_INIT), true);
			}

			alphaWriter = Utils.createBufferedWriter(alphaFile);

			while (alphaIter < Model.ALPHA_ESTIMATE_ITER && alphaError > Model.ALPHA_ERROR_TOLERANCE) {
				burnin();
				estimateParams();
				model.saveResult();

				// Reset so the next round's burnin() and estimateParams() run their full counts;
				// otherwise both while loops would find their counters already at the limit and do
				// nothing.
				model.burninIter = 0;
				model.estimateIter = 0;

				if (validationEvalPool != null) {
					validationEvalPool.evaluate();
					double logLikelihood = validationEvalPool.getLogLikelihood(1);

					if (alphaIter != 0) {
						// Relative change, e.g. old −1000 and new −990 gives |10 / −1000| = 0.01.
						logLikelihoodError = Math.abs(Math.abs(logLikelihood - logLikelihoodOld) / logLikelihoodOld);
					}
					logLikelihoodOld = logLikelihood;
					validationEvalPool.outputEvaluation(perpWriter, "	[Validation] estIter = " + alphaIter + "; error = " + logLikelihoodError);

					// Breaking here skips the train evaluation and the alpha update for this
					// round.
					if (logLikelihoodError <= Model.LOGLHD_ERROR_TOLERANCE) {
						break;
					}
				}

				if (trainEvalPool != null) {
					trainEvalPool.evaluate();
					trainEvalPool.outputEvaluation(perpWriter, "	[Train] estIter = " + alphaIter);
				}

				//Estimate alpha parameter
				alphaIter++;
				// No alpha update after the last round, since no further sampling would use it.
				if (alphaIter < Model.ALPHA_ESTIMATE_ITER) {
					// The returned error is the total absolute change over all alphas during this
					// call, and it is tested in the loop condition.
					alphaError = estimateAlpha(alphaWriter);
					Utils.writeAndPrint(perpWriter, String.format(FORMAT_ESTIMATE_ALPHA, alphaIter, alphaError, Utils.convertToString(model.alphas, ",")), true);
				}
			}
			// Test data is scored once, with the final model.
			if (testEvalPool != null) {
				testEvalPool.evaluate();
				testEvalPool.outputEvaluation(perpWriter, "	[Test]");
			}

		} catch (IOException e) {
			throw new LDAException(e.toString());
		} finally {
			Utils.cleanup(perpWriter);
			Utils.cleanup(alphaWriter);
		}
	}

	/**
	 *  @description  LDA构建
	 */
	private void burnin() {
		long startTime = System.currentTimeMillis();

		while (model.burninIter < model.burninIterNum) {
			sampling();
			// With burninIterNum = 250, the model is saved at sweeps 0, 100, 200 and 249.
			if (model.burninIter % 100 == 0 || model.burninIter == model.burninIterNum -1) {
				model.saveModel();
				Utils.println(String.format(FORMAT_ITER_BUILD, model.burninIter, (System.currentTimeMillis()-startTime)/1000.0));
				startTime = System.currentTimeMillis();
			}
			model.burninIter++;
		}
	}

	/**
	 *  @description  Gibbs采样
	 */
	private void sampling() {
		// Assignments are updated in place, so later tokens in the sweep see earlier tokens' new
		// topics.
		for (int m = 0; m < model.data.getDocumentSize(); m++) {
			for (int n = 0; n < model.data.getDocument(m).wordNum; n++) {
				int topic = sampling(m, n);
				model.data.getDocument(m).topics[n] = topic;
			}
		}
	}

	/**
	 *  @description 具体实现采样过程
	 */
	private int sampling(int m, int n) {

		int topic = model.data.getDocument(m).topics[n];
		int word = model.data.getDocument(m).words[n];

		// Removing the token first makes the conditional below use counts of all other tokens
		// only.
		model.topicWord[topic][word]--;
		model.topicWordSum[topic]--;
		model.documentTopic[m][topic]--;
		model.documentTopicSum[m]--;

		double[] beta_sum = model.betaSum;
		double alpha_sum = model.getAlphaSum();
		double[] p = new double[model.topicNum];
		double sum = 0;

		for (int j = 0; j < model.topicNum; j++) {
			// Smoothed topic-word rate times smoothed document-topic rate; the second denominator
			// is the same for every j, so it cancels when p is normalized.
			p[j] = (model.topicWord[j][word] + model.betas[j][word])/(model.topicWordSum[j] + beta_sum[j])*
					((model.documentTopic[m][j] + model.alphas[j])/(model.documentTopicSum[m] + alpha_sum))
			;
			sum += p[j];
		}
		// Normalizes p into a running cumulative sum and picks the first topic whose cumulative
		// value exceeds u, e.g. p = [0.2, 0.5, 0.3] and u = 0.6 give 0.2, then 0.7, so topic 1.
		double u = Math.random();

		for (topic = 0; topic < p.length; topic++) {
			p[topic] /= sum;
			if (topic != 0) {
				p[topic] += p[topic-1];
			}
			if (p[topic] > u) {
				break;
			}
		}

		// Rounding can leave the last cumulative value at or below u. The loop then ends with
		// topic == topicNum: after the log, the last topic is taken, as for a draw past the last
		// bucket.
		if (topic >= model.topicNum) {
			Utils.err("u = " + u + ", sum = " + sum);
			topic = model.topicNum - 1;
		}

		// Adds the token back under its new topic, leaving every total as before the call.
		model.topicWord[topic][word]++;
		model.topicWordSum[topic]++;
		model.documentTopic[m][topic]++;
		model.documentTopicSum[m]++;

		return topic;
	}

	/**
	 *  @description 计算平均后的theta/phi
	 */
	private void estimateParams() {
		// Fresh arrays each round, so the sums start at zero; each sweep adds one point estimate
		// of phi and theta, and the final division turns the sums into averages.
		double Kalpha = model.getAlphaSum();

		model.theta = new double[model.documentNum][model.topicNum];
		model.phi = new double[model.topicNum][model.dictionary.getSize()];

		while (model.estimateIter < model.estimateIterNum) {
			sampling();
			for (int k = 0; k < model.topicNum; k++) {
				for (int v = 0; v < model.dictionary.getSize(); v++) {
					model.phi[k][v] += (model.topicWord[k][v] + model.betas[k][v])/(model.topicWordSum[k] + model.betaSum[k]);
				}
			}

			for (int m = 0; m < model.data.getDocumentSize(); m++) {
				for (int k = 0; k < model.topicNum; k++) {
					model.theta[m][k] += (model.documentTopic[m][k] + model.alphas[k])/(model.documentTopicSum[m] + Kalpha);
				}
			}
			if (model.estimateIter % 100 == 0) {
				Utils.println("Estimating: iter = " + model.estimateIter);
			}
			model.estimateIter++;
		}

		for (int k = 0; k < model.topicNum; k++) {
			for (int v = 0; v < model.dictionary.getSize(); v++) {
				// The divisor is estimateIterNum, not the number of sweeps this call ran; the two
				// match when estimateIter starts at 0, as after the reset in estimate().
				model.phi[k][v] /= model.estimateIterNum;
			}
		}
		for (int m = 0; m < model.data.getDocumentSize(); m++) {
			for (int k = 0; k < model.topicNum; k++) {
				model.theta[m][k] /= model.estimateIterNum;
			}
		}
	}

	/**
	 * Single-sample phi from the current counts, with no averaging over sweeps.
	 */
	private void estimatePhi() {
		model.phi = new double[model.topicNum][model.dictionary.getSize()];

		for (int k = 0; k < model.topicNum; k++) {
			for (int v = 0; v < model.dictionary.getSize(); v++) {
				model.phi[k][v] = (model.topicWord[k][v] + model.betas[k][v])/(model.topicWordSum[k] + model.betaSum[k]);
			}
		}
	}

	/**
	 * Calls updateAlpha() until one step changes alpha by at most the tolerance, and returns the
	 * total absolute change since entry.
	 */
	private double estimateAlpha(BufferedWriter alphaWriter) throws ToolException {
		double[] alpha_old = Arrays.copyOf(model.alphas, model.alphas.length);
		double error = Double.MAX_VALUE;
		int iter = 0;
		while (error > Model.ALPHA_ERROR_TOLERANCE) {
			error = updateAlpha();
			if (alphaWriter != null) {
				// Steps are counted only when a writer is present, since iter is used only in the
				// log line.
				iter++;
				try {
					Utils.write(alphaWriter, String.format(FORMAT_UPDATE_ALPHA, iter, error, Utils.convertToString(model.alphas, ",")), true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Utils.sumOfDiffAbs(model.alphas, alpha_old);
	}

	/**
	 * One pass of the fixed-point update alpha_k ← alpha_k·Σ_m[ψ(n_mk+α_k)−ψ(α_k)] /
	 * Σ_m[ψ(n_m+Σα)−ψ(Σα)], done in place topic by topic; it returns the L1 change of the pass.
	 */
	private double updateAlpha() throws ToolException {
		double[] alpha_old = Arrays.copyOf(model.alphas, model.alphas.length);
		double alpha_sum = model.getAlphaSum();

		for (int k = 0; k < model.alphas.length; k++) {
			double numerator = 0, denominator = 0;
			for (int m = 0; m < model.data.getDocumentSize(); m++) {
				// The denominator is recomputed for each k because alpha_sum changes after every
				// topic.
				denominator += Gamma.digamma(model.documentTopicSum[m] + alpha_sum)
						- Gamma.digamma(alpha_sum);
				numerator += Gamma.digamma(model.documentTopic[m][k] + model.alphas[k])
						- Gamma.digamma(model.alphas[k]);
			}
			// Keeps alpha_sum equal to the current total, so later topics in this pass use
			// already-updated alphas.
			alpha_sum -= model.alphas[k];
			model.alphas[k] = model.alphas[k]*(numerator/denominator);
			alpha_sum += model.alphas[k];
		}
		return Utils.sumOfDiffAbs(model.alphas, alpha_old);
	}

	/**
	 * Perplexity exp(−Σ log p(w) / termNum), where p(w) = Σ_k phi[k][w]·theta[m][k] uses the
	 * averaged estimates.
	 */
	private double getTrainPerplexity() {
		double exp = 0.0;
		for (int m = 0; m<model.documentNum; m++) {
			for (int n = 1; n < model.data.getDocument(m).wordNum; n++) {
				double sum = 0;
				int w = model.data.getDocument(m).words[n];
				for (int k=0; k < model.topicNum; k++) {
					sum += model.phi[k][w] * model.theta[m][k];
				}
				exp += Math.log(sum);
			}
		}
		return Math.exp(-1 * exp/model.data.getTermNum());
	}
}
