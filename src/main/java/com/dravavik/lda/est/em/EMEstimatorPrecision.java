/*
 * Fits an LDA-style topic model by variational EM, holding the per-token topic weights (phi),
 * per-document variational Dirichlet parameters (varGamma), topic-word probabilities (wordProb)
 * and the Dirichlet prior (alpha) as BigDecimal values. The constructor loads the training corpus,
 * sets the initial values and builds the evaluation pools. estimate() then repeats an E step that
 * refines phi and varGamma document by document, an M step that re-derives wordProb and alpha, and
 * a likelihood bound, until the relative change of that bound is small or the iteration cap is
 * reached. The double copies alphaDouble and wordProbDouble, which the getters hand out, stay null
 * until estimate() finishes or rolls back. Results, top words, parameters and a perplexity log go
 * to the output directory.
 */
package com.dravavik.lda.est.em;

import com.csvreader.CsvWriter;
import com.lhy.tool.ToolException;
import com.lhy.tool.util.ArithUtils;
import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.lda.LDAException;
import com.dravavik.lda.data.RTMDataset;
import com.dravavik.lda.est.Estimator;
import com.dravavik.lda.eval.EvaluationModel;
import com.dravavik.lda.eval.EvaluationPool;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;

/**
 * Registered as its own dictionary listener in the constructor, so wordProb is widened whenever
 * the dictionary reports a change.
 */
public class EMEstimatorPrecision implements Dictionary.DictionaryListener, EvaluationModel, Estimator {
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_1 = false;
	/**
	 * The dictionary file is written here, not under the caller's output path. main also uses it
	 * as its default output directory.
	 */
	private static final File PATH_OUTPUT_EM = new File(Constants.PATH_OUTPUT, "em");
	private static final String FORMAT = "em_%s";
	private static final String FILE_NAME_ALPHA_INIT = "alpha_init";
	private static final String FILE_NAME_WORD_PROB_INIT = "word_prob_init";
	/**
	 * Bound on the relative change of the log likelihood between EM iterations.
	 */
	private static final double EM_THRESHOLD = 1e-5;
	/**
	 * Bound on the summed absolute change of one document's varGamma between E-step passes.
	 */
	private static final double E_THRESHOLD = 1e-5;
	/**
	 * Bound on the summed absolute change of alpha between Newton steps in updateAlpha.
	 */
	private static final double ALPHA_THRESHOLD = 1e-5;
	private static final int MAX_EM_ITER_NUM = 300;

	/**
	 * Number of words per topic in the top-words CSV, capped at the dictionary size.
	 */
	private int TOPWORD_NUM = 20;
	private int TOPIC_NUM = 10;
	
	/**
	 * One [wordNum][TOPIC_NUM] matrix per document, one row per token position. Each row sums to
	 * about 1 once the E step has normalised it.
	 */
	private ArrayList<BigDecimal[][]> phi = null;
	private BigDecimal[][] varGamma = null;
	/**
	 * Indexed [topic][word id]. The M step normalises each row over the dictionary.
	 */
	private BigDecimal[][] wordProb = null;
	private BigDecimal[] alpha = null;
	/**
	 * Double snapshots returned by getAlphas and getWordProb. They are null until estimate() sets
	 * them.
	 */
	private double[] alphaDouble = null;
	private double[][] wordProbDouble = null;
	
	private File outputPath = null;
	
	private Dataset data = null;
	
	private EvaluationPool evalPool = null;
	private EvaluationPool trainEvalPool = null;
	private Dictionary dictionary = null;
	
	public EMEstimatorPrecision(File trainDataFile, File testDataFile,
		File outputPath, File alphaInitFile, File wordProbInitFile,int topicNum)
			throws LDAException, TopicModelException, ToolException {
		// TOPIC_NUM must be set before initNewModel, because every array is sized by it.
		this.TOPIC_NUM = topicNum;
		initNewModel(trainDataFile, outputPath, alphaInitFile, wordProbInitFile);
		// Registration happens after the dictionary exists and before the pools are built, so any
		// dictionary change from here on widens wordProb.
		dictionary.addDictionaryListener(this);
		trainEvalPool = new EvaluationPool("train", trainDataFile, outputPath, this, false);
		if (testDataFile != null) {
			evalPool = new EvaluationPool("test", testDataFile, outputPath, this, false);
		}
	}
	
	@Override
	public void dictionaryChanged() {
		// The matrix is widened to the new dictionary size with existing values copied. Columns
		// for new words start at zero.
		BigDecimal[][] wordProbNew = allocate(TOPIC_NUM, dictionary.getSize(), 0.0);
		
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			for (int word = 0; word < wordProb[topic].length; word++) {
				wordProbNew[topic][word] = new BigDecimal(wordProb[topic][word].toString());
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
		return alphaDouble;
	}
	
	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}
	
	@Override
	public double[][] getWordProb() {
		return wordProbDouble;
	}

	@Override
	public Dataset getDataset(File dataFile, Dictionary dictionary, File dicFile, boolean isRestore) throws TopicModelException {
		return new RTMDataset(dataFile, dicFile, dictionary, isRestore);
	}

	@Override
	public void estimate() throws ToolException, LDAException {
		getParams().list(System.out);
		
		// logLikelihoodOld starts at MAX_VALUE as a marker for "no previous iteration". error
		// stays MAX_VALUE on the first pass, so the loop cannot stop on convergence after a single
		// iteration.
		double logLikelihood = 0.0;
		double logLikelihoodOld = Double.MAX_VALUE;
		double error = Double.MAX_VALUE;
		int iter = 0;
		long startTime = System.currentTimeMillis();
		
		BufferedWriter perWriter = null;
		File perOutputFile = new File(outputPath, String.format(FORMAT, "perplexity"));
		double[] alphaDoubleOld = null;
		double[][] wordProbDoubleOld = null;
		
		do {
			// Snapshots taken before each iteration, so a failed iteration can be rolled back.
			alphaDoubleOld = toDouble(alpha);
			wordProbDoubleOld = toDouble(wordProb);
			
			try {
				EStep();
				MStep();
				logLikelihood = calculateLogLikelihood();
			} catch (LDAException e) {
				logLikelihood = Double.NaN;
				e.printStackTrace();
			} catch (StackOverflowError e) {
				logLikelihood = Double.NaN;
				e.printStackTrace();
			}
			
			// A NaN or infinite likelihood means this iteration failed, so the doubles, and the
			// BigDecimal fields the top words are read from, are reset to the snapshot taken
			// before it and the loop stops.
			if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
				alphaDouble = alphaDoubleOld;
				wordProbDouble = wordProbDoubleOld;
				allocate(alpha, alphaDouble);
				allocate(wordProb, wordProbDouble);
				break;
			}
			
			if (logLikelihoodOld != Double.MAX_VALUE) {
				// Relative change of the likelihood. For example, old = -1000 and new = -999 give
				// |1 / -1000| = 0.001, which is above 1e-5, so EM continues.
				error = Math.abs((logLikelihood - logLikelihoodOld) 
						/ logLikelihoodOld);
			}
			
			// Any int mod 1 is 0, so every iteration is logged. The writer is opened lazily in
			// append mode and gets a topic-count header once.
			if (iter % 1 == 0) {
				try {
					if(perWriter == null) {
						perWriter = Utils.createBufferedWriter(perOutputFile, true);
						Utils.writeAndPrint(perWriter, String.format("[Topic = %s]", TOPIC_NUM), true);
					}
					Utils.writeAndPrint(perWriter, "\t[EM] iter = " + iter 
							+ "; LogLikelihood = " + logLikelihood
							+ "; Perplexity = " + calculatePerplexity(logLikelihood)
							+ "; error = " + error 
							+ "; OldLogLikelihood = " + logLikelihoodOld 
							+ "; Duration = " + (System.currentTimeMillis() - startTime) / 1000.0, true);// Duration is in seconds
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Resetting the start time makes each logged Duration the time of that one
				// iteration.
				startTime = System.currentTimeMillis();
			}
			
			logLikelihoodOld = logLikelihood;
		} while (error > EM_THRESHOLD && ++iter < MAX_EM_ITER_NUM);
		
		if (error <= EM_THRESHOLD) {
			Utils.println("Converged.");
		} else {
			Utils.println("Not Converged.");
		}
		
		// After a normal exit the snapshots are still null and are taken from the final BigDecimal
		// values. After a rollback they already hold the restored values.
		if (alphaDouble == null) {
			alphaDouble = toDouble(alpha);
		}
		
		if (wordProbDouble == null) {
			wordProbDouble = toDouble(wordProb);
		}
		
		// Results are written before evaluation. The boolean result is only reflected in the error
		// messages printed inside storeResult.
		storeResult(outputPath);
		
try {
		trainEvalPool.evaluate();
		trainEvalPool.outputEvaluation(perWriter, "\t[train]");
		if (evalPool != null) {
			evalPool.evaluate();
			evalPool.outputEvaluation(perWriter, "\t[Test] ");
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
		Utils.cleanup(perWriter);
	}
	
	/**
	 * Variational Inference.
	 * @throws ToolException
	 * @throws LDAException 
	 */
	private void EStep() throws ToolException, LDAException {
		// Accumulates, per topic, the sum of phi over all positions of the current document. It is
		// rebuilt on every fixed-point pass.
		BigDecimal[] phiSum;
		
		for (int doc = 0; doc < data.getDocumentSize(); doc++) {
			// Each document restarts from fresh values: varGamma is derived from alpha[topic] and
			// wordNum / K, and phi is uniform at 1/K (0.1 when K = 10).
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				varGamma[doc][topic] = ArithUtils.mul(alpha[topic], 
						data.getDocument(doc).wordNum * 1.0 / TOPIC_NUM);
				
				for (int position = 0; position < data.getDocument(doc).wordNum; position++) {
					phi.get(doc)[position][topic] = new BigDecimal(Double.toString(1.0 / TOPIC_NUM));
				}
			}

			BigDecimal[] varGammaOld = null;
			double gammaError = Double.MAX_VALUE;
			int iter = 0;
			// Fixed-point iteration between phi and varGamma for one document. It ends only when
			// the summed change of varGamma falls to E_THRESHOLD, and it has no pass limit.
			do {
				phiSum = allocate(TOPIC_NUM, 0.0);
				
				for (int position = 0; position < data.getDocument(doc).wordNum; position++) {
					int word = data.getDocument(doc).words[position];
					BigDecimal sum = new BigDecimal("0.0");
					
					for (int topic = 0; topic < TOPIC_NUM; topic++) {
						// Unnormalised weight wordProb[topic][word] * exp(digamma(varGamma)). A
						// zero here, such as from a zero wordProb column added by
						// dictionaryChanged, throws, and estimate() treats the iteration as
						// failed.
						phi.get(doc)[position][topic] = ArithUtils.mul(
								wordProb[topic][word], 
								FastMath.exp(Gamma.digamma(varGamma[doc][topic].doubleValue())));
						if (phi.get(doc)[position][topic].signum() == 0) {
							System.err.println("phi=" + phi.get(doc)[position][topic] 
									+ "; wordProb=" + wordProb[topic][word] 
									+ ";varGamma=" + varGamma[doc][topic]
									+ "; doc=" + doc + ", position=" + position + "; topic=" + topic);
							throw new LDAException("Phi is 0.0");
						}
						sum = sum.add(phi.get(doc)[position][topic]);
					}
					
					for (int topic = 0; topic < TOPIC_NUM; topic++) {
						// Normalises the row to sum to about 1 with 34 significant digits
						// (DECIMAL128). A value above 1 after this would mean the row sum was
						// smaller than one of its terms, so it is rejected.
						phi.get(doc)[position][topic] = phi.get(doc)[position][topic].divide(sum, MathContext.DECIMAL128);

						phiSum[topic] = phiSum[topic].add(phi.get(doc)[position][topic]);
							if (phi.get(doc)[position][topic].compareTo(new BigDecimal("1.0")) > 0) {
							System.err.println("phi >= 1 :::" + phi.get(doc)[position][topic] + "; sum=" 
									+ sum);
							throw new LDAException("Bad initial values.....");
						}
					}
				}
				
				for (int topic = 0; topic < TOPIC_NUM; topic++) {
					// varGamma for the document is alpha plus the expected token count per topic,
					// which is the phi sum.
					varGamma[doc][topic] = alpha[topic].add(phiSum[topic]);
				}
				
				if (varGammaOld != null) {
					// No error is computed on the first pass, so each document runs at least two
					// passes.
					gammaError = sumOfDiffAbs(varGamma[doc], varGammaOld);
				} 
				// BigDecimal is immutable and varGamma entries are replaced, not changed in place,
				// so this shallow copy is a stable snapshot.
				varGammaOld = Arrays.copyOf(varGamma[doc], varGamma[doc].length);
				
			} while (gammaError > E_THRESHOLD);
		}
	}
	
	private void MStep() throws ToolException {
		// wordProb is updated before alpha, but alpha's update reads only varGamma and alpha, so
		// the order does not affect the result.
		updateWordProb();
		updateAlpha();
	}
	
	private void updateWordProb() {
		// Reset to zero, then filled with expected word counts: wordProb[k][w] is the sum of
		// phi[d][n][k] over every token n whose word id is w. Each topic row is then divided by
		// its total. The scan visits every token once per (topic, word) pair.
		fills(wordProb, 0.0);
		
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			BigDecimal sum = new BigDecimal("0.0");
			for (int word = 0; word < dictionary.getSize(); word++) {
				for (int doc = 0; doc < data.getDocumentSize(); doc++) {
					for (int position = 0; position < data.getDocument(doc).wordNum; position++) {
						if (data.getDocument(doc).words[position] == word) {
							wordProb[topic][word] = wordProb[topic][word].add(phi.get(doc)[position][topic]);
						}
					}
				}
				sum = sum.add(wordProb[topic][word]);
			}
			for (int word = 0; word < dictionary.getSize(); word++) {
				wordProb[topic][word] = wordProb[topic][word].divide(sum, MathContext.DECIMAL128);
			}
		}
	}
	
	private void updateAlpha() throws ToolException {
		// Computed once per M step, because varGamma does not change while alpha is being fitted.
		double[] digammaVarGammaDiff = digammaVarGammaDiff();
		BigDecimal[] alphaOld = new BigDecimal[alpha.length];
		double error = 0.0;
		
		do {
			// Copies the current alpha values into alphaOld before the Newton step, for the
			// convergence check.
			allocate(alphaOld, alpha);
			// Topics are updated one after another, and each step recomputes the gradient from the
			// current alpha, so later topics in a pass see the already-updated earlier ones. The
			// loop has no iteration cap and does not check whether alpha stays positive.
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				alpha[topic] = alpha[topic].subtract(new BigDecimal(Double.toString(getGradientOrientation(topic, digammaVarGammaDiff))));
			}
			
			error = sumOfDiffAbs(alphaOld, alpha);
		} while (error > ALPHA_THRESHOLD);
	}
	
	/**
	 * Newton step for one topic, where the Hessian is diag(h) plus z times an all-ones matrix. The
	 * step is solved in linear time: c = sum(g_j / h_j) / (1/z + sum(1/h_j)), and the step is (g_k
	 * - c) / h_k. The caller subtracts it from alpha[topic].
	 */
	private double getGradientOrientation(int topic,
			double[] digammaVarGammaDiff) throws ToolException {
		double[] gradient = getAlphaGradient(digammaVarGammaDiff);
		double[] hessianDiagonal = getAlphaHessianDiagonal();
		double invHessianZ = 1.0 / getAlphaHessianZ();
		double divSum = 0.0;
		double invHessianDiagSum = 0.0;
		
		for (int k = 0; k < TOPIC_NUM; k++) {
			divSum += gradient[k] / hessianDiagonal[k];
			invHessianDiagSum += 1.0 / hessianDiagonal[k];
		}
		
		return (gradient[topic] - divSum / (invHessianZ + invHessianDiagSum)) / hessianDiagonal[topic];
	}
	
	private double[] getAlphaHessianDiagonal() {
		double[] hessianDiagonal = new double[TOPIC_NUM];
		
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			// Diagonal term: -M * trigamma(alpha_k), with M the number of documents.
			hessianDiagonal[topic] = -1.0 * data.getDocumentSize() * Gamma.trigamma(alpha[topic].doubleValue());
		}
		return hessianDiagonal;
	}
	
	private double getAlphaHessianZ() throws ToolException {
		// Shared off-diagonal term: M * trigamma(sum of alpha).
		return data.getDocumentSize() * Gamma.trigamma(Utils.sum(toDouble(alpha)));
	}
	
	private double[] getAlphaGradient(double[] digammaVarGammaDiff) throws ToolException {
		double[] gradient = new double[TOPIC_NUM];
		double alphaSum = Utils.sum(toDouble(alpha));
		double alphaDigamma = Gamma.digamma(alphaSum);
		
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			// g_k = M * (digamma(sum alpha) - digamma(alpha_k)) plus the corpus sum of
			// digamma(varGamma[d][k]) - digamma(sum_j varGamma[d][j]).
			gradient[topic] = data.getDocumentSize() * (alphaDigamma - Gamma.digamma(alpha[topic].doubleValue())) + digammaVarGammaDiff[topic];
		}
		
		return gradient;
	}
	
	/**
	 * For each topic, sums digamma(varGamma[d][k]) - digamma(sum of varGamma[d]) over all
	 * documents. This is the data part of the alpha gradient.
	 */
	private double[] digammaVarGammaDiff() {
		double[] sum = new double[TOPIC_NUM];

		for (int doc = 0; doc < data.getDocumentSize(); doc++) {
			double varGammaSum = 0.0;
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				varGammaSum += varGamma[doc][topic].doubleValue();
			}
			
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				sum[topic] += Gamma.digamma(varGamma[doc][topic].doubleValue()) - Gamma.digamma(varGammaSum);
			}
		}
		
		return sum;
	}
	
	private double calculatePerplexity(double logLikelihood) {
		// exp(-LL / term count). For example, LL = -5000 over 1000 terms gives exp(5), about
		// 148.4.
		return Math.exp(-1.0 * logLikelihood / data.getTermNum());
	}
	
	private double calculateLogLikelihood() throws StackOverflowError {
		double logLikelihood = 0.0;
		
		for (int doc = 0; doc < data.getDocumentSize(); doc++) {
			logLikelihood += calculateLogLikelihood(doc);
		}
		return logLikelihood;
	}
	
	/**
	 * Variational lower bound for one document: logGamma(sum alpha) - logGamma(sum varGamma), plus
	 * per-topic Dirichlet terms, plus per-token terms phi * (digammaDiff - log phi + log
	 * wordProb). On the first NaN it prints the operands and returns at once. The NaN then reaches
	 * estimate(), which rolls back.
	 */
	private double calculateLogLikelihood(int doc) throws StackOverflowError {
		double logLikelihood = 0.0;
		
		BigDecimal varGammaSum = new BigDecimal("0.0");
		BigDecimal alphaSum = new BigDecimal("0.0");
		// digammaDiff is filled in the topic loop and reused by the token loop, so the topic loop
		// must run first.
		double[] digammaDiff = new double[TOPIC_NUM];
		
		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			alphaSum = alphaSum.add(alpha[topic]);
			varGammaSum = varGammaSum.add(varGamma[doc][topic]);
		}
		
		logLikelihood += Gamma.logGamma(alphaSum.doubleValue())
				- Gamma.logGamma(varGammaSum.doubleValue());
		
		if (Double.isNaN(logLikelihood)) {
			System.err.println("alphaSum=" + alphaSum + ";varGammaSum=" + varGammaSum);
			return logLikelihood;
		}

		for (int topic = 0; topic < TOPIC_NUM; topic++) {
			digammaDiff[topic] = Gamma.digamma(varGamma[doc][topic].doubleValue()) 
					- Gamma.digamma(varGammaSum.doubleValue());
			logLikelihood += Gamma.logGamma(varGamma[doc][topic].doubleValue())
					- Gamma.logGamma(alpha[topic].doubleValue()) 
					+ (alpha[topic].doubleValue() - varGamma[doc][topic].doubleValue())
					* digammaDiff[topic];
			if (Double.isNaN(logLikelihood)) {
				System.err.println("varGamma[doc][topic]=" + varGamma[doc][topic] 
						+ ";alpha[topic]=" + alpha[topic]);
				return logLikelihood;
			}
		}

		for (int position = 0; position < data.getDocument(doc).getWordNum(); position++) {
			int word = data.getDocument(doc).words[position];
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				logLikelihood += phi.get(doc)[position][topic].doubleValue()
						* (digammaDiff[topic]
							- FastMath.log(phi.get(doc)[position][topic].doubleValue())
							+ FastMath.log(wordProb[topic][word].doubleValue()));
				if (Double.isNaN(logLikelihood)) {
					System.err.println("phi.get(doc)[position][topic]=" + phi.get(doc)[position][topic]
							+ ";wordProb[topic][word]=" + wordProb[topic][word]);
					return logLikelihood;
				}
			}
		}
		return logLikelihood;
	}
	
	private void initNewModel(File trainDataFile, File outputPath, File alphaInitFile,
			File wordProbInitFile) throws LDAException, TopicModelException, ToolException {
		this.outputPath = outputPath;
		// load corpus
		dictionary = new Dictionary();
		// Loading the dataset fills the dictionary, so its size is only known after this call.
		data = getDataset(trainDataFile, dictionary, new File(PATH_OUTPUT_EM, "dictionary"), false);
		
		// allocate memory and initial value
		phi = new ArrayList<>();
		for (int doc = 0; doc < data.getDocumentSize(); doc++) {
			// phi gets one matrix per document, sized by that document's token count.
			phi.add(allocate(data.getDocument(doc).wordNum, TOPIC_NUM, 0.0));
		}
		
		varGamma = allocate(data.getDocumentSize(), TOPIC_NUM, 0.0);
		
		// wordProb needs the final dictionary size, so it is initialised after the corpus is
		// loaded.
		initWordProb(wordProbInitFile);
		initAlpha(alphaInitFile);
		
		// The starting values are written out in their double form.
		if (!store(toDouble(alpha), new File(outputPath,
				String.format(FORMAT, FILE_NAME_ALPHA_INIT)), false)) {// 写入文件
			Utils.err("Failded to store " + FILE_NAME_ALPHA_INIT + ".");
		}
		if (!store(toDouble(wordProb), new File(outputPath,
				String.format(FORMAT, FILE_NAME_WORD_PROB_INIT)), false)) {
			Utils.err("Failed to store " + FILE_NAME_WORD_PROB_INIT + ".");
		}
	}
		
	private void initWordProb(File inputFile) throws ToolException {
		wordProb = allocate(TOPIC_NUM, dictionary.getSize(), 0.0);
		
		// Without an input file, each topic row is an independent random distribution over the
		// whole dictionary.
		if (inputFile == null) {
			Utils.println("Randomly initiating wordProb value..");
			for (int topic = 0; topic < TOPIC_NUM; topic++) {
				allocate(wordProb[topic], randomNormalizedArray(dictionary.getSize()));
			}
		} else {
			Utils.println("Loading WordProb...");
			double[][] loadedWordProb = Utils.load2Array(inputFile, "\t");
			// The loaded values are checked before they are copied into the K × dictionary-size
			// array. Only the first row's length is compared with the dictionary.
			if (loadedWordProb == null || loadedWordProb.length != TOPIC_NUM
					|| loadedWordProb[0].length != dictionary.getSize()) {
				throw new ToolException("Failed to load wordProb");
			}
			allocate(wordProb, loadedWordProb);
		}
	}
	
	private void initAlpha(File inputFile) throws ToolException {
		alpha = new BigDecimal[TOPIC_NUM];
		
		if (inputFile == null) {
			Utils.println("Initial Alpha is 2 / K");
			// For example, K = 10 gives alpha = 0.2 for every topic.
			fills(alpha, 2.0 / TOPIC_NUM);
		} else {
			Utils.println("Loading Alpha...");
			double[] loadedAlpha = Utils.load1Array(inputFile, "\t");
			if (loadedAlpha == null || loadedAlpha.length != TOPIC_NUM) {
				throw new ToolException("Failed to load alpha.");
			}
			allocate(alpha, loadedAlpha);
		}
	}
	
	/**
	 * Returns [word, BigDecimal probability] pairs, highest probability first. It gives null for a
	 * topic outside 0..TOPIC_NUM-1, and min(TOPWORD_NUM, dictionary size) pairs otherwise.
	 */
	private ArrayList<Object[]> getTopWordsWithProb(int topic) {
		if (topic < 0 || topic >= TOPIC_NUM) {
			return null;
		}
		ArrayList<Object[]> list = new ArrayList<>();
		
		for (int word = 0; word < wordProb[topic].length; word++) {
			Object[] object = {dictionary.getWord(word), wordProb[topic][word]};
			list.add(object);
		}
		
		Collections.sort(list, new Comparator<Object[]>() {
			
//			Descending order
			@Override
			public int compare(Object[] obj1, Object[] obj2) {
				return ((BigDecimal) obj2[1]).compareTo((BigDecimal) obj1[1]);
			}
		});
		
		ArrayList<Object[]> result = new ArrayList<>();
		int maxWordNum = TOPWORD_NUM > dictionary.getSize() ? dictionary.getSize() : TOPWORD_NUM;
		for (int i = 0; i < maxWordNum; i++) {
			result.add(list.get(i));
		}
		
		return result;
	}
	
	private Properties getParams() {
		// The same properties are printed at the start of estimate() and stored in the params
		// file.
		Properties props = new Properties();
		props.setProperty("DocumentNum", String.valueOf(data.getDocumentSize()));
		props.setProperty("TopicNum", String.valueOf(TOPIC_NUM));
		props.setProperty("DictionayNum", String.valueOf(dictionary.getSize()));
		props.setProperty("DictionayNum", String.valueOf(dictionary.getSize()));
		props.setProperty("Max_EM_Iter_Num", String.valueOf(EMEstimatorPrecision.MAX_EM_ITER_NUM));
		props.setProperty("EM_Threshold", String.valueOf(EMEstimatorPrecision.EM_THRESHOLD));
		props.setProperty("E_Threshold", String.valueOf(EMEstimatorPrecision.E_THRESHOLD));
		props.setProperty("Alpha_Threshold", String.valueOf(EMEstimatorPrecision.ALPHA_THRESHOLD));
		props.setProperty("Term_Num", String.valueOf(data.getTermNum()));
		return props;
	}
	
	/**
	 * Attempts all four writes even after a failure. It returns false if any of them failed.
	 */
	private boolean storeResult(File outputPath) {
		boolean resCode = true;
		File alphaOutputFile = new File(outputPath, String.format(FORMAT, "alpha_estimate"));
		File wordProbOutputFile = new File(outputPath, String.format(FORMAT, "word_prob"));
		
		if (!storeTopWord(outputPath)) {
			Utils.err("Failed to store TopWord.");
			if (resCode) resCode = false;
		}
		
		if (!storeParams(outputPath)) {
			Utils.err("Failed to store parameters.");
			if (resCode) resCode = false;
		}
		
		if (!store(alphaDouble, alphaOutputFile, false)) {
			Utils.err("Failed to store alpha");
			if (resCode) resCode = false;
		}
		
		if (!store(wordProbDouble, wordProbOutputFile, false)) {
			Utils.err("Failed to store wordProb.");
			if (resCode) resCode = false;
		}
		
		return resCode;
	}
	
	private boolean storeTopWord(File outputPath) {
		CsvWriter csvWriter = null;
		try {
			// CSV layout: one "Topic-k" record, then one record per top word holding the word and
			// its probability. The writer is closed in the finally block.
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
	
	private boolean store(double[][] array, File outputFile, boolean append) {
		return Utils.save(array, "\t", outputFile, false);
	}
	
	private boolean storeParams(File outputPath) {
		Properties props = getParams();
		
		try {
			File saveFile = new File(outputPath, String.format(FORMAT, "params"));
			// Written as a UTF-8 properties file.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(saveFile), "utf-8");
			props.store(writer, null);
			Utils.cleanup(writer);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private double[] randomNormalizedArray(int size) {
		double[] array = new double[size];
		double sum = 0.0;
		
		for (int i = 0; i < size; i++) {
			// Each entry lies in [0.1, 1.1) before normalisation, so no probability is zero. For
			// example, with 0.5 and 0.3 the sum is 0.8, giving 0.625 and 0.375.
			array[i] = Math.random() + 0.1;
			sum += array[i];
		}
		
		for (int i = 0; i < size; i++) {
			array[i] /= sum;
		}
		
		return array;
	}
	
	/**
	 * The allocate(target, source) overloads copy into an existing array, taking the length from
	 * the target, so the source must be at least as long. Going through Double.toString stores the
	 * shortest decimal form, so 0.1 becomes 0.1 rather than the exact binary expansion
	 * 0.1000000000000000055511....
	 */
	private void allocate(BigDecimal[] bdArray, double[] array) {
		for (int i = 0; i < bdArray.length; i++) {
			bdArray[i] = new BigDecimal(Double.toString(array[i]));
		}
	}
	
	private void allocate(BigDecimal[] bdArray, BigDecimal[] array) {
		for (int i = 0; i < bdArray.length; i++) {
			bdArray[i] = new BigDecimal(array[i].toString());
		}
	}
	
	private void allocate(BigDecimal[][] bdArray, double[][] array) {
		for (int i = 0; i < bdArray.length; i++) {
			for (int j = 0; j < bdArray[i].length; j++) {
				bdArray[i][j] = new BigDecimal(Double.toString(array[i][j]));
			}
		}
	}
	
	/**
	 * The allocate(size..., value) overloads create new arrays with every element set to value.
	 */
	private BigDecimal[] allocate(int length, double value) {
		BigDecimal[] array = new BigDecimal[length];
		fills(array, value);
		
		return array;
	}
	
	private BigDecimal[][] allocate(int rowLength, int columnLength, double value) {
		BigDecimal[][] array = new BigDecimal[rowLength][columnLength];
		fills(array, value);
		
		return array;
	}
	
	private void fills(BigDecimal[] array, double value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = new BigDecimal(Double.toString(value));
		}
	}
	
	private void fills(BigDecimal[][] array, double value) {
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				array[i][j] = new BigDecimal(Double.toString(value));
			}
		}
	}
	
	private double[] toDouble(BigDecimal[] array) {
		double[] darray = new double[array.length];
		for (int i = 0; i < darray.length; i++) {
			darray[i] = array[i].doubleValue();
		}
		
		return darray;
	}
	
	private double[][] toDouble(BigDecimal[][] array) {
		// The column count comes from the first row, so the input must be rectangular and have at
		// least one row.
		double[][] darray = new double[array.length][array[0].length];
		for (int i = 0; i < darray.length; i++) {
			for (int j = 0; j < darray[i].length; j++) {
				darray[i][j] = array[i][j].doubleValue();
			}
		}
		
		return darray;
	}
	
	/**
	 * 计算BigDecimal数组之差的绝对值之和.
	 * @param array1
	 * @param array2
	 * @return
	 */
	private double sumOfDiffAbs(BigDecimal[] array1, BigDecimal[] array2) {
		BigDecimal sum = new BigDecimal(0.0);
		// The length is taken from array1. For example, [1.0, 2.0] and [1.5, 1.0] give 0.5 + 1.0 =
		// 1.5.
		for (int i = 0; i < array1.length; i++) {
			BigDecimal b = array1[i].subtract(array2[i]);
			sum = sum.add(b.abs());
		}
		return sum.doubleValue();
	}
	
	public static void main(String[] args) {
		File trainFile = new File(Constants.PATH_DATA, "reviews_train");
		File testFile = new File(Constants.PATH_DATA, "reviews_test");
		File initPath = new File(PATH_OUTPUT_EM, "good initial value");
		File wordProbInitFile = new File(initPath, "em_word_prob_init");
		File outputFile = PATH_OUTPUT_EM;
		
		try {
			// Both init files are passed as null, so the run starts from random wordProb rows and
			// alpha = 2 / K with 10 topics.
			EMEstimatorPrecision estimator = new EMEstimatorPrecision(trainFile,
				testFile, outputFile, null, null,10);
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
