/*
 * Fits a topic model to a training dataset by variational expectation-maximization. Each outer
 * pass runs a per-document E-step, which updates word-topic responsibilities (phi) and document
 * Dirichlet parameters (varGamma), then an M-step, which rebuilds topic-word weights and
 * re-estimates alpha with a Newton-Raphson helper. The constructor loads the data and sets up
 * every array, and estimate() must be called after it. During training wordProb holds unnormalized
 * weights, and wordProbSum holds their per-topic totals, so every read divides through by
 * wordProbSum. After estimate() finishes, wordProb holds normalized probabilities and the results
 * and evaluations have been written to the output directory.
 */
package com.dravavik.lda.est.em;

import com.csvreader.CsvWriter;
import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.lda.LDAException;
import com.dravavik.lda.data.RTMDataset;
import com.dravavik.lda.est.Estimator;
import com.dravavik.lda.eval.EvaluationModel;
import com.dravavik.lda.eval.EvaluationPool;
import com.dravavik.lda.util.Cokus;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;
import com.dravavik.topicmodel.data.Document;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;

/**
 * Passed to its own evaluation pools as the model, exposing topic count, alpha, dictionary and
 * word weights through the interface getters.
 */
public class EMEstimatorNew implements Dictionary.DictionaryListener, EvaluationModel, Estimator {
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_1 = false;
	private static final boolean ENABLE_COKUS = true;
	/**
	 * Directory that holds the dictionary file for the training set and the default output
	 * directory used by main.
	 */
	private static final File PATH_OUTPUT_EM = new File(Constants.PATH_OUTPUT, "em");
	/**
	 * Prefixes every output file name, e.g. "perplexity" becomes "em_perplexity".
	 */
	private static final String FORMAT = "em_%s";
	private static final String FILE_NAME_ALPHA_INIT = "alpha_init";
	private static final String FILE_NAME_WORD_PROB_INIT = "word_prob_init";
	/**
	 * Outer, inner and alpha stopping thresholds are all relative changes, not absolute ones.
	 */
	private static final double EM_THRESHOLD = 1e-5;
	private static final double E_THRESHOLD = 1e-5;
	private static final double ALPHA_THRESHOLD = 1e-5;
	private static final int MAX_EM_ITER_NUM = 300;

	static {
		// Seeds the Cokus generator once with a fixed value, so random() repeats its sequence
		// across runs when nothing else draws from it first.
		if (ENABLE_COKUS)
			Cokus.cokusseed(4357);
	}
	private int TOPWORD_NUM = 20;
	private int TOPIC_NUM = 10;
	/**
	 * One matrix per document, indexed [unique-word position][topic]; after an E-step each row
	 * holds probabilities that sum to one.
	 */
	private ArrayList<double[][]> phi = null;
	/**
	 * Indexed [document][topic]; rewritten in place by every E-step.
	 */
	private double[][] varGamma = null;
	/**
	 * Indexed [topic][word id]; unnormalized expected counts until the final normalization in
	 * estimate().
	 */
	private double[][] wordProb = null;
	/**
	 * Per-topic row totals of wordProb, kept in step with it so log(wordProb) - log(wordProbSum)
	 * is a normalized log probability.
	 */
	private double[] wordProbSum = null;
	/**
	 * Handed as an array to the Newton-Raphson step in updateAlpha; that step never reassigns the
	 * field, so any update lands inside this array.
	 */
	private double[] alpha = null;

	private File outputPath = null;
	private Dataset data = null;
	private EvaluationPool evalPool = null;
	private EvaluationPool trainEvalPool = null;
	private Dictionary dictionary = null;

	/**
	 * initNewModel must run first because it creates the dictionary and the arrays the listener
	 * and the pools rely on; a null testDataFile leaves evalPool null, and estimate() then skips
	 * test evaluation.
	 */
	public EMEstimatorNew(File trainDataFile, File testDataFile, File outputPath, File alphaInitFile,
			File wordProbInitFile, int topicNum) throws LDAException, TopicModelException, ToolException {
		this.TOPIC_NUM = topicNum;
		initNewModel(trainDataFile, outputPath, alphaInitFile, wordProbInitFile);
		dictionary.addDictionaryListener(this);

		// initialize evaluation pools
		trainEvalPool = new EvaluationPool("train", trainDataFile, outputPath, this, false);
		if (testDataFile != null) {
			this.evalPool = new EvaluationPool("test", testDataFile, outputPath, this, false);
		}
	}

	/**
	 * Widens each wordProb row to the current dictionary size, copying old weights and leaving new
	 * words at 0; e.g. growing from 500 to 600 words zeroes columns 500-599, and wordProbSum stays
	 * valid because the new entries add nothing.
	 */
	public void dictionaryChanged() {
		double[][] wordProbNew = new double[TOPIC_NUM][this.dictionary.getSize()];
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			for (int word = 0; word < wordProb[topic].length; word++) {
				wordProbNew[topic][word] = wordProb[topic][word];
			}
		}
		wordProb = wordProbNew;
	}

	@Override
	public int getTopicNum() {
		return TOPIC_NUM;
	}

	@Override
	public double[] getAlphas() {
		return alpha;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	@Override
	public double[][] getWordProb() {
		return wordProb;
	}

	/**
	 * Called by initNewModel with isRestore false to read the training file and fill the
	 * dictionary.
	 */
	@Override
	public Dataset getDataset(File dataFile, Dictionary dictionary, File dicFile, boolean isRestore)
			throws TopicModelException {
		return new RTMDataset(dataFile, dicFile, dictionary, isRestore);
	}

	/**
	 * Runs outer EM passes until the relative likelihood change reaches EM_THRESHOLD or
	 * MAX_EM_ITER_NUM passes are done, logging each pass, then normalizes, stores and evaluates.
	 */
	@Override
	public void estimate() throws ToolException, LDAException {
		getParams().list(System.out);
		double logLikelihood = 0.0;
		// MAX_VALUE marks that no earlier likelihood exists yet, so the first pass computes no
		// error and error stays at MAX_VALUE, which keeps the loop going.
		double logLikelihoodOld = Double.MAX_VALUE;
		double error = Double.MAX_VALUE;
		int iter = 0;
		long startTime = System.currentTimeMillis();
		BufferedWriter perWriter = null;
		File perOutputFile = new File(outputPath, String.format(FORMAT, "perplexity"));
		double[] alphaOld = null;
		double[][] wordProbOld = null;
		double[] wordProbSumOld = null;
		do {
			// mStep in the last iteration actually used new Value of current, therefore it should be stored here.
			alphaOld = Arrays.copyOf(alpha, alpha.length);
			// Snapshots are taken before the E-step because the M-step overwrites these fields,
			// and a failed pass must roll back to the values that produced the last finite
			// likelihood.
			wordProbOld = Utils.copyOf(wordProb);
			wordProbSumOld = Arrays.copyOf(wordProbSum, wordProbSum.length);

			// EStep and MStep
			try {
				// The returned likelihood is computed with the parameters from before this pass's
				// M-step.
				logLikelihood = EStep();
				MStep();
			} catch (LDAException e) {
				logLikelihood = Double.NaN;
				e.printStackTrace();
			} catch (StackOverflowError e) { // exception from calculateLogLikelihood()
				logLikelihood = Double.NaN;
				e.printStackTrace();
				break;
			}

			// Stop immediately if NaN or Infinite.
			if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
				Utils.err("logLikelihood = " + logLikelihood);
				// reset value to last validate iteration
				alpha = alphaOld;
				wordProb = wordProbOld;
				wordProbSum = wordProbSumOld;
				break;
			}

			// Convergent Rule.
			if (logLikelihoodOld != Double.MAX_VALUE) {
				// in case of log likelihood becomes infinite small
				error = Math.abs((logLikelihood - logLikelihoodOld) / logLikelihoodOld);
			}

			// print
			if (iter % 1 == 0) {
				try {
					if (perWriter == null) {
						perWriter = Utils.createBufferedWriter(perOutputFile, true);
						Utils.writeAndPrint(perWriter, String.format("[Topic = %s]", TOPIC_NUM), true);
					}
					Utils.writeAndPrint(
							perWriter,
							"\t[EM] iter = " + iter + "; LogLikelihood = " + logLikelihood + "; Perplexity = "
									+ calculatePerplexity(logLikelihood) + "; error = " + error
									+ "; OldLogLikelihood = " + logLikelihoodOld + "; Duration = "
									+ (System.currentTimeMillis() - startTime) / 1000.0, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reset here, so Duration reports the time of one pass, not the total time.
				startTime = System.currentTimeMillis();
			}
			logLikelihoodOld = logLikelihood;
		} while (error > EM_THRESHOLD && ++iter < MAX_EM_ITER_NUM); // top-level

		if (error <= EM_THRESHOLD) {
			Utils.println("Converged.");
		} else {
			Utils.println("Not Converged.");
		}

		// normalize beta
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			for (int word = 0; word < dictionary.getSize(); word++) {
				wordProb[topic][word] = wordProb[topic][word] / wordProbSum[topic];
			}
		}

		// write top k words with prob.
		storeResult(outputPath);

		// evaluate
		try {
			// Evaluation lines are appended to the same perplexity log, after the per-pass lines.
			trainEvalPool.evaluate();
			trainEvalPool.outputEvaluation(perWriter, "\t[train]");
			if (this.evalPool != null) {
				this.evalPool.evaluate();
				this.evalPool.outputEvaluation(perWriter, "\t[Test] ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Utils.cleanup(perWriter);

	}

	/**
	 * Runs the E-step on every document and returns the summed log-likelihood.
	 */
	private double EStep() throws ToolException, LDAException {
		// Each document's phi matrix and varGamma row are updated in place; the result is the sum
		// of their per-document bounds.
		double logLikelihood = 0.0;
		for (int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			logLikelihood = logLikelihood + EStep(this.data.getDocument(doc), phi.get(doc), varGamma[doc]);
		}
		return logLikelihood;
	}

	/**
	 * Iterates phi and varGamma for one document until the bound stops rising by more than
	 * E_THRESHOLD, and returns the final bound.
	 */
	private double EStep(Document doc, double[][] phi, double[] varGamma) throws ToolException, LDAException {
		double logLikelihoodError = Double.MAX_VALUE;
		double logLikelihoodOld = Double.MAX_VALUE;
		int iterNum = 0;

		// Initial value of phi, recommended value is (1/topicNum)
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			// Starts each topic at alpha plus an even share of the document's words; e.g. alpha
			// 0.2, 50 words and 10 topics give 5.2.
			varGamma[topic] = alpha[topic] + (doc.wordNum * 1.0 / TOPIC_NUM);
			for (int position = 0; position < doc.getUniqueWordNum(); position++) {
				phi[position][topic] = -1.0 * Math.log(TOPIC_NUM);
			}
		}

		// internal E Step, updating phi and varGamma until converge
		do {
			// Expected count of each topic in this document, weighted by word occurrences.
			double[] phiSum = new double[TOPIC_NUM];
			double sum = 0;
			for (int position = 0; position < doc.getUniqueWordNum(); position++) {
				// calculate phi value, normalize, and cumulate phiSum
				int word = doc.uniqueWords[position];
				int count = doc.uniqueWordCounts[position];
				sum = 0.0;
				for (int topic = 0; topic < TOPIC_NUM; topic++) {
					// Computes log phi up to a constant; the digamma of the varGamma total is the
					// same for every topic, so the normalization below removes it and it can be
					// left out.
					phi[position][topic] = FastMath.log(wordProb[topic][word]) - FastMath.log(wordProbSum[topic])
							+ Gamma.digamma(varGamma[topic]);
					// Normalization, note this has already taken log. Therefore the order
					// should be changed.
					if (topic == 0) {
						// Leaves sum holding the log of the normalizer, combined pairwise through
						// Utils.logSum so no exponentials are summed directly.
						sum = phi[position][topic];
					} else {
						sum = Utils.logSum(sum, phi[position][topic]);
					}
				}

				// normalize phi, and sum of phi in every document
				for (int topic = 0; topic < TOPIC_NUM; topic++) {

					// log(a/b) = log(a) - log(b)
					phi[position][topic] = FastMath.exp(phi[position][topic] - sum);
					// Underflowed values are raised to exp(-100), so later log(phi) in the
					// likelihood stays finite.
					if (phi[position][topic] == 0) {
						phi[position][topic] = FastMath.exp(-100);
					}
					// Each unique word stands for count occurrences; e.g. count 3 with phi 0.4
					// adds 1.2.
					phiSum[topic] += (phi[position][topic] * count);

					// A normalized value above 1 aborts the whole pass with an exception that
					// estimate() catches.
					if (phi[position][topic] > 1 && DEBUG) {
						System.err.println("phi >= 1 :::" + phi[position][topic] + "; sum=" + sum);
						throw new LDAException("Bad initial values.....");
					}
				}
			}
			// calculate varyGamma
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				// Standard update: prior plus the expected topic counts just accumulated.
				varGamma[topic] = alpha[topic] + phiSum[topic];
			}

			// calculate error
			double logLikelihood = calculateLogLikelihood(doc, phi, varGamma);
			if (logLikelihoodOld != Double.MIN_VALUE) {
				// Signed relative change: old -100 and new -90 give 0.1 and the loop continues,
				// while a drop to -110 gives -0.1 and it stops; a NaN error also stops it, and the
				// NaN is then returned.
				logLikelihoodError = (logLikelihoodOld - logLikelihood) / (logLikelihoodOld);
			}
			logLikelihoodOld = logLikelihood;
			iterNum++;
		} while (logLikelihoodError > E_THRESHOLD);
		return logLikelihoodOld;
	}

	/**
	 * Word weights and alpha read disjoint state (phi versus varGamma and alpha), so the order of
	 * the two updates does not change the result.
	 */
	private void MStep() throws ToolException {
		updateWordProb();
		updateAlpha();
	}

	private void updateWordProb() {
		// Both arrays are cleared first because the loop below only adds to them.
		Utils.fills(wordProb, 0.0);
		Utils.fills(wordProbSum, 0.0);
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			for (int doc = 0; doc < this.data.getDocumentSize(); doc++) {
				for (int position = 0; position < this.data.getDocument(doc).getUniqueWordNum(); position++) {
					int word = this.data.getDocument(doc).uniqueWords[position];
					// Count-weighted responsibility; words that appear in no document keep weight
					// 0.
					double value = phi.get(doc)[position][topic] * this.data.getDocument(doc).uniqueWordCounts[position];
					wordProb[topic][word] += value;
					wordProbSum[topic] += value;
				}
			}
		}
	}

	private void updateAlpha() throws ToolException {
		LDANewtonRaphson newtonRaphson = new LDANewtonRaphson();
		
		// Passes the summed digamma differences of varGamma and the document count as the
		// statistics from which the new alpha is estimated.
		newtonRaphson.estimate(alpha, digammaVarGammaDiff(), this.data.getDocumentSize(), ALPHA_THRESHOLD, 0);

		// DEBUG INFORMATION 
		Utils.println("\t\t[M-step] Alpha = " + Utils.convertToString(alpha, ","));
	}

	/**
	 * Newton step for a Hessian of diagonal h plus a constant z: (g_k - c) / h_k, where c =
	 * sum(g/h) / (1/z + sum(1/h)).
	 */
	private double getGradientOrientation(int topic, double[] digammaVarGammaDiff) throws ToolException {
		double[] gradient = getAlphaGradient(digammaVarGammaDiff);
		double[] hessianDiagonal = getAlphaHessianDiagonal();
		double invHessianZ = 1.0 / getAlphaHessianZ();
		double divSum = 0.0;
		double invHessianDiagSum = 0.0;
		for (int k = 0; k < TOPIC_NUM; k++) {
			divSum += gradient[k] / hessianDiagonal[k];
			invHessianDiagSum += 1.0 / hessianDiagonal[k];
		}
		return (gradient[topic] - (divSum) / (invHessianZ + invHessianDiagSum)) / hessianDiagonal[topic];
	}

	private double[] getAlphaHessianDiagonal() {
		double[] hessianDiagonal = new double[TOPIC_NUM];
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			// h_k = -D * trigamma(alpha_k), where D is the document count.
			hessianDiagonal[topic] = -1.0 * this.data.getDocumentSize() * Gamma.trigamma(alpha[topic]);
		}
		return hessianDiagonal;
	}

	private double getAlphaHessianZ() throws ToolException {
		// The constant part z = D * trigamma(sum of alpha) that appears in every Hessian entry.
		return this.data.getDocumentSize() * Gamma.trigamma(Utils.sum(alpha));
	}

	private double[] getAlphaGradient(double[] digammaVarGammaDiff) throws ToolException {
		double[] gradient = new double[TOPIC_NUM];
		double alphaSum = Utils.sum(alpha);
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			// Gradient of the bound with respect to alpha_k: D * (digamma(sum alpha) -
			// digamma(alpha_k)) plus the summed document statistic.
			gradient[topic] = this.data.getDocumentSize() * (Gamma.digamma(alphaSum) - Gamma.digamma(alpha[topic]))
					+ digammaVarGammaDiff[topic];
		}
		return gradient;
	}

	/**
	 * For each topic, sums digamma(varGamma[d][k]) - digamma(sum over k of varGamma[d]) across all
	 * documents.
	 */
	private double[] digammaVarGammaDiff() {
		double[] sum = new double[TOPIC_NUM];
		for (int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			double varGammaSum = 0.0;
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				varGammaSum += varGamma[doc][topic];
			}
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				sum[topic] += Gamma.digamma(varGamma[doc][topic]) - Gamma.digamma(varGammaSum);
			}
		}
		return sum;
	}

	private double calculatePerplexity(double logLikelihood) {
		// Example: a log-likelihood of -50000 over 10000 terms gives exp(5), about 148.4.
		return FastMath.exp(-1.0 * logLikelihood / this.data.getTermNum());
	}

	/**
	 * log-likelihood of all documents
	 */
	private double calculateLogLikelihood() throws StackOverflowError {
		double logLikelihood = 0.0;
		for (int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			logLikelihood += calculateLogLikelihood(this.data.getDocument(doc), phi.get(doc), varGamma[doc]);
		}
		return logLikelihood;
	}

	/**
	 * log-likelihood of a given document
	 */
	private double calculateLogLikelihood(Document doc, double[][] phi, double[] varGamma) throws StackOverflowError {
		double logLikelihood = 0.0;
		double varGammaSum = 0.0;
		double alphaSum = 0.0;
		double[] digammaDiff = new double[TOPIC_NUM];

		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			alphaSum += alpha[topic];
			varGammaSum += varGamma[topic];
		}

		// E[log p(theta | alpha)] - E[log q(theta | gamma)]; Eq. 15 of Blei et al
		logLikelihood += Gamma.logGamma(alphaSum);
		logLikelihood -= Gamma.logGamma(varGammaSum);
		if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
			System.err.println("alphaSum=" + alphaSum + ";varGammaSum=" + varGammaSum);
			return logLikelihood;
		}
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			digammaDiff[topic] = Gamma.digamma(varGamma[topic]) - Gamma.digamma(varGammaSum);
			logLikelihood += Gamma.logGamma(varGamma[topic]) - Gamma.logGamma(alpha[topic])
					+ (alpha[topic] - varGamma[topic]) * digammaDiff[topic];
			if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
				System.err.println("varGamma[doc][topic]=" + varGamma[topic] + ";alpha[topic]=" + alpha[topic]);
				return logLikelihood;
			}
		}

		// E[log p(z | theta)] - E[log q(z | phi)]; Eq 15 of Blei
		for (int position = 0; position < doc.getUniqueWordNum(); position++) {
			int word = doc.uniqueWords[position];
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				// Weighted by word count; log(wordProb) - log(wordProbSum) is the normalized log
				// word probability for the topic.
				logLikelihood += doc.uniqueWordCounts[position]
						* phi[position][topic]
						* (digammaDiff[topic] - FastMath.log(phi[position][topic]) + FastMath
								.log(wordProb[topic][word]) - FastMath.log(wordProbSum[topic]));
				if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
					System.err.println("phi.get(doc)[position][topic]=" + phi[position][topic]
							+ ";wordProb[topic][word]=" + wordProb[topic][word]);
					return logLikelihood;
				}
			}
		}

		return logLikelihood;
	}

	private void initNewModel(File trainDataFile, File outputPath, File alphaInitFile, File wordProbInitFile)
			throws LDAException, TopicModelException, ToolException {
		// Order matters: the dataset load fills the dictionary, which sizes wordProb, and the
		// documents' unique-word counts size each phi matrix.
		this.outputPath = outputPath;

		// load train data file and initiate related parameters
		this.dictionary = new Dictionary();
		// The dictionary file goes under PATH_OUTPUT_EM, not outputPath.
		this.data = getDataset(trainDataFile, this.dictionary, new File(PATH_OUTPUT_EM, "dictionary"), false);

		// initialize sufficient statistics
		this.phi = new ArrayList<double[][]>();
		for (int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			this.phi.add(new double[this.data.getDocument(doc).getUniqueWordNum()][TOPIC_NUM]);
		}
		this.varGamma = new double[this.data.getDocumentSize()][TOPIC_NUM];
		initWordProb(wordProbInitFile);

		// initialize parameter of Dirichlet distribution
		initAlpha(alphaInitFile);

		// store initial value
		if (!store(alpha, new File(outputPath, String.format(FORMAT, FILE_NAME_ALPHA_INIT)), false)) {
			Utils.err("Failded to store alpha_init.");
		}
		if (!store(wordProb, new File(outputPath, String.format(FORMAT, FILE_NAME_WORD_PROB_INIT)), false)) {
			Utils.err("Failed to store word_prob_init.");
		}
	}

	/**
	 * Sizes wordProb from the current dictionary and sets wordProbSum to match, either from random
	 * values or from a tab-separated file.
	 */
	private void initWordProb(File inputFile) throws ToolException {
		wordProb = new double[TOPIC_NUM][this.dictionary.getSize()];
		wordProbSum = new double[TOPIC_NUM];

		if (inputFile == null) {
			Utils.println("Randomly initiating wordProb value..");
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				for (int word = 0; word < wordProb[topic].length; word++) {
					// Each weight lies in [1/V, 1 + 1/V); e.g. V = 1000 gives values in [0.001,
					// 1.001), so none is zero.
					wordProb[topic][word] = (random() + (1.0 / this.dictionary.getSize()));
					wordProbSum[topic] = wordProbSum[topic] + wordProb[topic][word];
				}
			}
		} else {
			Utils.println("Loading WordProb...");
			wordProb = Utils.load2Array(inputFile, "\t");
			// Only the first row's length is checked against the dictionary size.
			if (wordProb == null || wordProb.length != TOPIC_NUM || wordProb[0].length != this.dictionary.getSize()) {
				throw new ToolException("Failed to load wordProb");
			}
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				wordProbSum[topic] = Utils.sum(wordProb[topic]);
			}
		}
	}

	/**
	 * Default is a symmetric 2/K; e.g. 10 topics give 0.2 each.
	 */
	private void initAlpha(File inputFile) throws ToolException {
		alpha = new double[TOPIC_NUM];
		if (inputFile == null) {
			Utils.println("Initial Alpha is 2 / K");
			Utils.fills(alpha, (2.0 / TOPIC_NUM));
		} else {
			Utils.println("Loading Alpha...");
			alpha = Utils.load1Array(inputFile, "\t");
			if (alpha == null || alpha.length != TOPIC_NUM) {
				throw new ToolException("Failed to load alpha.");
			}
		}
	}

	/**
	 * Return the top key words of a topic with their weights
	 * 
	 * @param topic
	 *            : the topic index; null is returned if it is out of range
	 */
	private ArrayList<Object[]> getTopWordsWithProb(int topic) {
		if (topic < 0 || topic >= TOPIC_NUM)
			return null;

		Comparator<Object[]> probComparator = new Comparator<Object[]>() {
			@Override
			public int compare(Object[] obj1, Object[] obj2) {
				return ((Double) obj2[1]).compareTo((Double) obj1[1]);
			}
		};

		ArrayList<Object[]> list = new ArrayList<Object[]>();
		for (int word = 0; word < wordProb[topic].length; word++) {
			Object[] object = { this.dictionary.getWord(word), wordProb[topic][word] };
			list.add(object);
		}
		Collections.sort(list, probComparator);

		ArrayList<Object[]> result = new ArrayList<Object[]>();
		int maxWordNum = TOPWORD_NUM > this.dictionary.getSize() ? this.dictionary.getSize() : TOPWORD_NUM;
		for (int i = 0; i < maxWordNum; i++) {
			result.add(list.get(i));
		}
		return result;
	}

	/**
	 * Collects the run's sizes, thresholds and paths, used for the console listing and for the
	 * params file.
	 */
	private Properties getParams() {
		Properties props = new Properties();
		props.setProperty("DocumentNum", String.valueOf(this.data.getDocumentSize()));
		props.setProperty("TopicNum", String.valueOf(TOPIC_NUM));
		props.setProperty("DictionayNum", String.valueOf(this.dictionary.getSize()));
		props.setProperty("DictionayNum", String.valueOf(this.dictionary.getSize()));
		props.setProperty("MaxEMIterNum", String.valueOf(MAX_EM_ITER_NUM));
		props.setProperty("EMThreshold", String.valueOf(EM_THRESHOLD));
		props.setProperty("EThreshold", String.valueOf(E_THRESHOLD));
		props.setProperty("AlphaThreshold", String.valueOf(ALPHA_THRESHOLD));
		props.setProperty("TermNum", String.valueOf(this.data.getTermNum()));
		props.setProperty("ModelOutputPath", Constants.PATH_OUTPUT.getAbsolutePath());
		props.setProperty("DataInputPath", Constants.PATH_DATA.getAbsolutePath());
		return props;
	}

	/**
	 * Store result to files alpha: parameter of symmetric alpha wordProp: beta params: parameters of this model
	 * 
	 * @return boolean: whether save successfully or not
	 */
	private boolean storeResult(File outputPath) {
		boolean resCode = true;

		// file name
		File alphaOutputFile = new File(outputPath, String.format(FORMAT, "alpha_estimate"));
		File wordProbOutputFile = new File(outputPath, String.format(FORMAT, "word_prob"));

		// store topword
		if (!storeTopWord(outputPath)) {
			Utils.err("Failed to store TopWord.");
			if (resCode)
				resCode = false;
		}
		// store parameters
		if (!storeParams(outputPath)) {
			Utils.err("Failed to store parameters.");
			if (resCode)
				resCode = false;
		}
		// store alpha
		if (!store(alpha, alphaOutputFile, false)) {
			Utils.err("Failed to store alpha");
			if (resCode)
				resCode = false;
		}
		// store wordProb, beta
		if (!store(wordProb, wordProbOutputFile, false)) {
			Utils.err("Failed to store wordProb.");
			if (resCode)
				resCode = false;
		}
		return resCode;
	}

	/**
	 * CSV layout: a "Topic-k" row, followed by one word,weight row for each top word, repeated for
	 * every topic.
	 */
	private boolean storeTopWord(File outputPath) {
		CsvWriter csvWriter = null;
		try {
			csvWriter = Utils.createCsvWriter(new File(outputPath, String.format(FORMAT, "topwords.csv")));
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				csvWriter.write("Topic-" + topic);
				csvWriter.endRecord();
				ArrayList<Object[]> list = getTopWordsWithProb(topic);
				for (Object[] item : list) {
					for (Object element : item) {
						csvWriter.write(element.toString());
					}
					csvWriter.endRecord();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Utils.cleanup(csvWriter);
		}
	}

	private boolean store(double[] array, File outputFile, boolean append) {
		return Utils.save(array, "\t", outputFile, append, false);
	}

	/**
	 * Writes tab-separated rows, one per topic.
	 */
	private boolean store(double[][] array, File outputFile, boolean append) {
		return Utils.save(array, "\t", outputFile, false);
	}

	/**
	 * Writes the parameters as a UTF-8 properties file named em_params.
	 */
	private boolean storeParams(File outputPath) {
		Properties props = getParams();
		// write to properties
		try {
			File saveFile = new File(outputPath, String.format(FORMAT, "params"));
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(saveFile), "utf-8");
			props.store(writer, null);
			Utils.cleanup(writer);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private double random() {
		if (ENABLE_COKUS) {
			// Masks to an unsigned 32-bit value and divides by 2^32, giving a value in [0, 1).
			return (Cokus.cokusrand() & 0xffffffffL) / 4294967296.0;
		} else {
			return Math.random();
		}
	}

	/**
	 * for test purpose
	 */
	private double[] randomNormalizedArray(int size) {
		// Values start in [0.1, 1.1) and are divided by their total, so the array sums to 1.
		double[] array = new double[size];
		double sum = 0.0;
		for (int i = 0; i < size; i++) {
			array[i] = Math.random() + 0.1;
			sum += array[i];
		}
		for (int i = 0; i < size; i++) {
			array[i] = array[i] / sum;
		}
		return array;
	}

	/**
	 * Trains 10 topics on reviews_train with random initialization and no test pool, writing to
	 * PATH_OUTPUT_EM.
	 */
	public static void main(String[] args) {
		// estimate with good document
		File trainFile = new File(Constants.PATH_DATA, "reviews_train");
		File testFile = new File(Constants.PATH_DATA, "reviews_test");
		File wordProbFile = new File(new File(PATH_OUTPUT_EM, "good initial value"), String.format(FORMAT,
				FILE_NAME_WORD_PROB_INIT));
		File outputFile = PATH_OUTPUT_EM;
		try {
			EMEstimatorNew estimator = new EMEstimatorNew(trainFile, null, outputFile, null, null, 10);

			// estimate
			estimator.estimate();
		} catch (ToolException e) {
			e.printStackTrace();
		} catch (LDAException e) {
			e.printStackTrace();
		} catch (TopicModelException e) {
			e.printStackTrace();
		}
	}

}
