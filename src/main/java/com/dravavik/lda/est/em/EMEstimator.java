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
 * Variational EM for LDA. It alternates per-document variational updates (E-step) with
 * re-estimating wordProb and alpha (M-step). It also registers as a dictionary listener so
 * wordProb stays as wide as the dictionary.
 */
public class EMEstimator implements
		Dictionary.DictionaryListener,EvaluationModel,Estimator{
	
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_1 = false;
	
	private static final File PATH_OUTPUT_EM = new File(Constants.PATH_OUTPUT, "em");
	
	private static final String FORMAT = "em_%s";						//output file format
	
	private static final String FILE_NAME_ALPHA_INIT = "alpha_init";			//alpha init file name
	private static final String FILE_NAME_WORD_PROB_INIT = "word_prob_init";	//wordProb init file name
	
	//some thresholds
	private static final double EM_THRESHOLD = 1.0E-5;
	private static final double E_THRESHOLD = 1.0E-5;
	private static final double ALPHA_THRESHOLD = 1.0E-5;
	
	//top word num for each topic
	private int TOPWORD_NUM = 20;
	//topic number
	private int TOPIC_NUM = 10;
	
	private static final int MAX_EM_ITER_NUM = 300;
	
	private ArrayList<double[][]> phi = null;				//phi	phi[doc][word][topic]	(M*N*K)
	private double[][] varGamma = null;						//dirchilt distribution for theta	 	(M*K)
	private double[][] wordProb = null;						//word distribution for topics 		(K*N)
	private double[] alpha = null;							//dirchilt parameter for theta			(K)

	private File outputPath = null;

	private Dataset data = null;
	private EvaluationPool evalPool = null;
	private EvaluationPool trainEvalPool = null;
	private Dictionary dictionary = null;
	
	static {
		// A fixed seed makes the random wordProb initialisation repeat from run to run.
		Cokus.cokusseed(4357);
	}
	
	/**
	 * Constructor
	 * @param trainDataFile						train data file
	 * @param testDataFile 						test data file. if input is null, no testing will be evaluated.
	 * @param outputPath							output path
	 * @param alphaInitFile					alpha initializing file. if input is null, default value will be assigned.
	 * @param wordProbInitFile				wordProb initializing file. if input is null, default value will be assigned.
	 * @param topicNum							number of topics
	 * @throws LDAException
	 * @throws TopicModelException
	 * @throws ToolException
	 */
	public EMEstimator(File trainDataFile, File testDataFile, File outputPath,
			File alphaInitFile, File wordProbInitFile, int topicNum) throws LDAException,
			TopicModelException, ToolException {
		// This must be set before initNewModel, because every array there is sized by TOPIC_NUM.
		this.TOPIC_NUM = topicNum;
		
		this.initNewModel(trainDataFile, outputPath, alphaInitFile, wordProbInitFile);
		
		// Registered only after wordProb exists, because dictionaryChanged copies from it.
		this.dictionary.addDictionaryListener(this);
		
		//train error evaluation
		trainEvalPool = new EvaluationPool("train", trainDataFile, PATH_OUTPUT_EM, this, false);
		//test error evaluation
		if(testDataFile != null)
			evalPool = new EvaluationPool("test", testDataFile, PATH_OUTPUT_EM, this, false);
	}

	/*
	 * Dictionary listener call back function
	 * @see com.dravavik.topicmodel.data.Dictionary.DictionaryListener#dictionaryChanged()
	 */
	public void dictionaryChanged() {
		//FIXME  Need to test if add is right.
		double[][] wordProbNew = new double[TOPIC_NUM][dictionary.getSize()];
		// Existing columns are copied over. Words added after the old width keep probability 0
		// until the next M-step fills them.
		for(int topic = 0; topic < TOPIC_NUM; ++topic)
			for(int word = 0; word < wordProb[topic].length; ++word) {
				wordProbNew[topic][word] = wordProb[topic][word];
			}
		wordProb = wordProbNew;
	}
	
	@Override
	public int getTopicNum() {
		return TOPIC_NUM;
	}

	@Override
	public double[] getAlphas() {
		return this.alpha;
	}

	@Override
	public Dictionary getDictionary() {
		return this.dictionary;
	}

	@Override
	public double[][] getWordProb() {
		return this.wordProb;
	}

	@Override
	public Dataset getDataset(File dataFile, Dictionary dictionary, File dicFile,
			boolean isRestore) throws TopicModelException {
		return new RTMDataset(dataFile, dicFile, dictionary, isRestore);
	}
	
	@Override
	public void estimate() throws ToolException, LDAException {
		
		//1. output parameters information
		this.getParams().list(System.out);
		
		double logLikelihood = 0.0;
		// MAX_VALUE marks "no previous iteration", so the first pass never computes a relative
		// error. The loop therefore always runs at least twice, unless it breaks out earlier.
		double logLikelihoodOld = Double.MAX_VALUE;
		double error = Double.MAX_VALUE;								//error
		int iter = 0;
		double[] alphaOld = null;
		double[][] wordProbOld = null;
		
		long startTime = System.currentTimeMillis();	//start time
		
		BufferedWriter perWriter = null;				//writer to write perplexity information.
		
		File perOutputFile = new File(outputPath, String.format(FORMAT, "perplexity"));
		
		//2. loop 
		do {
			//keep the old alpha and wordProb.
			alphaOld = Arrays.copyOf(alpha, alpha.length);
			// Snapshots taken before the E and M steps are what the NaN/Infinity rollback below
			// restores.
			wordProbOld = Utils.copyOf(wordProb);
			
			try {
				//2.1 E-step
				EStep();
				//2.2 M-step
				MStep();
				//2.3 calculate likelihood
				logLikelihood = this.calculateLogLikelihood();
			} catch (LDAException e) {
				// A failed E-step, such as phi hitting 0, is turned into NaN so the rollback path
				// handles it.
				logLikelihood = Double.NaN;
				e.printStackTrace();
			} catch(StackOverflowError e) {
				logLikelihood = Double.NaN;
				e.printStackTrace();
			}
			
			//Rollback values if there is a NaN value 
			if(Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
				// Restores the last parameters that produced a finite likelihood, then stops
				// iterating.
				alpha = alphaOld;
				wordProb = wordProbOld;
				break;
			}
			
			//2.4 calculate error
			if(logLikelihoodOld != Double.MAX_VALUE) {
				// Relative change. For example, going from -1000 to -999.99 gives 1.0E-5, which
				// does not pass the strict > EM_THRESHOLD test, so the loop stops.
				error = Math.abs((logLikelihood - logLikelihoodOld) / logLikelihoodOld);
			}
			
			//2.5 write, output					output likelihood and duration.
			if(iter % 1 == 0) {
				try {
					if(perWriter == null) {
						// The file is opened lazily in append mode, so repeated runs add to the
						// same perplexity file under a new [Topic = K] header.
						perWriter = Utils.createBufferedWriter(perOutputFile, true);
						Utils.writeAndPrint(perWriter, String.format("[Topic = %s]", TOPIC_NUM), true);
					}
					String msg = "\t[EM] iter = " + iter + "; LogLikelihood = " + logLikelihood + 
							"; Perplexity = " + this.calculatePerplexity(logLikelihood) + "; error = " + error
							+ "; OldLogLikelihood = " + logLikelihoodOld + 
							"; Duration = " + ((System.currentTimeMillis() - startTime) / 1000.0);
					Utils.writeAndPrint(perWriter, msg, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The timer is reset so each logged Duration covers one iteration, not the whole
				// run.
				startTime = System.currentTimeMillis();
			}
			
			logLikelihoodOld = logLikelihood;
			
			iter++;
		} while(error > EM_THRESHOLD && iter < MAX_EM_ITER_NUM);
		// Reaching MAX_EM_ITER_NUM, or breaking out on NaN while error is still large, reports
		// "Not Converged."
		if(error <= EM_THRESHOLD)
			Utils.println("Converged.");
		else Utils.println("Not Converged.");
		
		//3. store result
		this.storeResult(this.outputPath);
		
		//report words that have zero probability in every topic
		for (int word = 0; word < dictionary.getSize(); word++) {
			// A word whose column sums to 0 across all topics never appears in the training
			// documents, so the M-step gave it no mass.
			double sum = 0.0;
			StringBuffer buffer = new StringBuffer();
			for (int topic = 0; topic < this.TOPIC_NUM; topic++) {
				sum += this.wordProb[topic][word];
				buffer.append(this.wordProb[topic][word]).append(" ");
			}
			if (sum == 0.0) {
				Utils.err("word =" + word + buffer.toString());
			}
		}
		
		//4. evaluation
		try {
			this.trainEvalPool.evaluate();		//train error
			// perWriter is still null here if the loop broke before its first write.
			this.trainEvalPool.outputEvaluation(perWriter, "\t[train]");
												
			if(this.evalPool != null) {
				this.evalPool.evaluate();		//test error
				this.evalPool.outputEvaluation(perWriter, "\t[Test] ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Utils.cleanup(perWriter);
	}

	/**
	 * estimate variational parameters of E-step
	 * @throws LDAException
	 * @throws ToolException
	 */
	private void EStep() throws ToolException, LDAException {
		
		//1. initiating logLikelihood 
		double logLikelihood = 0.0;
		
		//2. loop for each document
		for(int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			
			//2.1 initiating varGamma[doc][k] and phi[doc][word][k]
			for(int topic = 0; topic < TOPIC_NUM; topic++) {
				// Standard initialisation: gamma_k = alpha_k + N/K. For example, N=50 words, K=10
				// and alpha_k=0.2 give 5.2.
				varGamma[doc][topic] = alpha[topic] + (this.data.getDocument(doc).wordNum * 1.0) / TOPIC_NUM;
				
				for(int position = 0; position < this.data.getDocument(doc).wordNum; ++position) {
					// phi starts uniform over topics, 1/K per position.
					phi.get(doc)[position][topic] = (1.0) / TOPIC_NUM;
				}
			}
			
			//2.2 update phi and varGamma until convergence
			double gammaError = Double.MAX_VALUE;
			double[] varGammaOld = null;
			int iter = 0;
			// Coordinate ascent for one document. gammaError stays MAX_VALUE on the first pass, so
			// at least two passes always run.
			do {
				
				double[] phiSum = new double[TOPIC_NUM];
				
				//2.2.1 update phi
				for(int position = 0; position < this.data.getDocument(doc).wordNum; position++) {
					int word = this.data.getDocument(doc).words[position];
					double sum = 0.0;
					for(int topic = 0; topic < TOPIC_NUM; topic++) {
						// Unnormalised phi, which is proportional to beta_kw *
						// exp(digamma(gamma_k)).
						phi.get(doc)[position][topic] = wordProb[topic][word]  * FastMath.exp(Gamma.digamma(varGamma[doc][topic]));
						
						if(phi.get(doc)[position][topic] == 0.0) {
							// When wordProb is exactly 0, a tiny floor keeps the position from
							// having all-zero weights. Only a zero exp(digamma) term can still
							// leave phi at 0.
							phi.get(doc)[position][topic] = 1.0E-100 * FastMath.exp(Gamma.digamma(varGamma[doc][topic]));
						}
						
						sum += phi.get(doc)[position][topic];
						
						if(phi.get(doc)[position][topic] == 0.0) {
							System.err.println("phi=" + phi.get(doc)[position][topic] 
									+ "; wordProb=" + wordProb[topic][word]
									+ ";varGamma=" + varGamma[doc][topic]
									+ "; doc=" + doc + ", position=" + position
									+ "; topic=" + topic);
							// A zero phi would make log(phi) in the likelihood -Infinity, so the
							// E-step aborts instead.
							throw new LDAException("phi is 0.0..");
						}
					}
					
					for(int topic = 0; topic < TOPIC_NUM; topic++) {
						
						// After division, each position's phi sums to 1 over topics.
						phi.get(doc)[position][topic] /= sum;
						phiSum[topic] += phi.get(doc)[position][topic];
						
						if(phi.get(doc)[position][topic] > 1) {
							System.err.println("phi >= 1 :::" + phi.get(doc)[position][topic] + "; sum=" + sum);
							// After normalisation phi cannot exceed 1 unless sum was corrupted,
							// for example by NaN or Infinity inputs.
							throw new LDAException("Bad initial values.....");
						}
					}
				}
				
				//2.2.2 update varGamma
				for(int topic = 0; topic < TOPIC_NUM; topic++) {
					// gamma_k = alpha_k + sum over positions of phi_k.
					varGamma[doc][topic] = alpha[topic] + phiSum[topic];
				}
				
				//2.2.3 calculate error
				if(varGammaOld != null) {
					// Convergence is measured as the sum of absolute changes over all K
					// components.
					gammaError = Utils.sumOfDiffAbs(varGamma[doc], varGammaOld);
				}
				varGammaOld = Arrays.copyOf(varGamma[doc], varGamma[doc].length);
				
			} while(gammaError > E_THRESHOLD);
			
			//4. calculate loglikelihood
			logLikelihood += this.calculateLogLikelihood(doc);
		}
		
		Utils.println("\t\t[E-step] Loglikelihood = " + logLikelihood 
				+ ", Perplexity = " + this.calculatePerplexity(logLikelihood));
	}
	
	/**
	 * estimate M-step parameters
	 * @throws ToolException 
	 */
	private void MStep() throws ToolException {
		
		//1. update wordProb
		updateWordProb();
		
		//2. update alpha
		updateAlpha();
	}

	/**
	 * update word probability for each topic
	 */
	private void updateWordProb() {
		
		//1. set wordProb to 0
		Utils.fills(wordProb, 0.0);
		
		//2. loop for each topic
		for(int topic = 0; topic < TOPIC_NUM; topic++) {
			
			double sum = 0.0;
			
			//2.1 loop for each word
			for(int word = 0; word < this.dictionary.getSize(); word++) {
				
				//2.1.1 loop for each document
				for(int doc = 0; doc < this.data.getDocumentSize(); doc++) {
					//2.1.1.1 loop for each position
					for(int position = 0; position < this.data.getDocument(doc).wordNum; position++) {
						// Cost is K * V * (total tokens), because every word id is compared
						// against every position.
						wordProb[topic][word] += this.data.getDocument(doc).words[position] == word ?
							phi.get(doc)[position][topic] : 0.0;
					}
				}
				
				sum += wordProb[topic][word];
			}
			
			for(int word = 0; word < this.dictionary.getSize(); word++) {
				// Normalises each topic row to sum to 1. A topic with no phi mass gives 0/0 = NaN
				// here.
				wordProb[topic][word] /= sum;
			}
		}
	}

	/**
	 * update alpha
	 * @throws ToolException 
	 */
	private void updateAlpha() throws ToolException {
		
		// The per-document digamma terms depend only on varGamma, so they are computed once for
		// all Newton steps.
		double[] digammaVarGammaDiff = this.digammaVarGammaDiff();
		//Newton-Raphson method	
		double[] alphaOld = null;
		double error = 0.0;
		
		//start iteration
		do {
			// Each step updates alpha in place, so getGradientOrientation for later topics sees
			// the already-updated earlier components.
			alphaOld = Arrays.copyOf(alpha, alpha.length);
			
			for(int topic = 0; topic < this.TOPIC_NUM; topic++) {
				
				alpha[topic] = alpha[topic] - this.getGradientOrientation(topic, digammaVarGammaDiff);			//FIXME Confused for rho
				
			}
			
			// Stops when the L1 change between full sweeps is at most ALPHA_THRESHOLD. There is no
			// iteration cap.
			error = Utils.sumOfDiffAbs(alphaOld, alpha);
		} while(error > ALPHA_THRESHOLD);
		Utils.println("\t\t[M-step] error = " + error + "; alpha = " + Utils.convertToString(alpha, ","));
	}
	
	/**
	 * get Newton Grandiant
	 * @param topic
	 * @return
	 * @throws ToolException 
	 */
	private double getGradientOrientation(int topic, double[] digammaVarGammaDiff) throws ToolException {
		
		// Gradient and Hessian are recomputed from the current alpha on every call, once per
		// topic.
		double[] gradient = getAlphaGradient(digammaVarGammaDiff);
		double[] hessianDiagonal = getAlphaHessianDiagonal();
		double invHessianZ = 1.0 / this.getAlphaHessianZ();
		
		double divSum = 0.0;
		double invHessianDiagSum = 0.0;
		
		for(int k = 0; k < TOPIC_NUM; ++k) {
			divSum += gradient[k] / hessianDiagonal[k];
			invHessianDiagSum += 1.0 / hessianDiagonal[k];
		}
		// The Hessian is diag(h) + z*1*1^T, so the Newton step (H^-1 g)_k = (g_k - c)/h_k, with c
		// = sum(g/h) / (1/z + sum(1/h)). This avoids inverting a KxK matrix.
		return (gradient[topic] - divSum / (invHessianZ + invHessianDiagSum)) / hessianDiagonal[topic];
	}

	/**
	 * calculate hessian diagonal matrix
	 * @return
	 */
	private double[] getAlphaHessianDiagonal() {
		
		double[] hessianDiagonal = new double[this.TOPIC_NUM];
		
		for(int topic = 0; topic < this.TOPIC_NUM; topic++) {
			// h_k = -M * trigamma(alpha_k), where M is the document count. It is negative for
			// every positive alpha_k.
			hessianDiagonal[topic] = -1.0 * this.data.getDocumentSize() 
					* Gamma.trigamma(this.alpha[topic]);
		}
		
		return hessianDiagonal;
	}
	
	/**
	 * calculate hessian Z
	 * @return
	 * @throws ToolException
	 */
	private double getAlphaHessianZ() throws ToolException {
		// The Hessian's constant off-diagonal term z = M * trigamma(sum alpha).
		return this.data.getDocumentSize() * Gamma.trigamma(Utils.sum(alpha));
	}
	
	/**
	 * calculate gradient for alpha
	 * @return
	 * @throws ToolException 
	 */
	private double[] getAlphaGradient(double[] digammaVarGammaDiff) throws ToolException {
		
		double[] gradient = new double[TOPIC_NUM];
		double alphaSum = Utils.sum(alpha);
		
		for(int topic = 0; topic < TOPIC_NUM; topic++) {
			// g_k = M*(digamma(sum alpha) - digamma(alpha_k)) + sum over docs of
			// (digamma(gamma_dk) - digamma(sum_j gamma_dj)).
			gradient[topic] = this.data.getDocumentSize() *
					(Gamma.digamma(alphaSum) - Gamma.digamma(alpha[topic])) + digammaVarGammaDiff[topic];
		}
		
		return gradient;
	}
	
	/**
	 * calculate a summation term in gradient
	 * @return
	 */
	private double[] digammaVarGammaDiff() {

		double[] sum = new double[TOPIC_NUM];
		
		for(int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			
			//calculate gamma variational parameter sum
			double varGammaSum = 0.0;
			for(int topic = 0; topic < this.TOPIC_NUM; topic++) {
				varGammaSum += this.varGamma[doc][topic];
			}
			
			for(int topic = 0; topic < this.TOPIC_NUM; topic++) {
				// E[log theta_dk] under the variational Dirichlet, accumulated over documents.
				sum[topic] += Gamma.digamma(this.varGamma[doc][topic]) - Gamma.digamma(varGammaSum);
			}
		}
		
		return sum;
	}
	
	/**
	 * calculate perplexity
	 * @param logLikelihood
	 * @return
	 */
	private double calculatePerplexity(double logLikelihood) {
		// exp(-LL / termNum). For example, LL=-1000 with 100 terms gives exp(10), about 22026.
		return FastMath.exp(-1.0 * logLikelihood / this.data.getTermNum());
	}
	
	/**
	 * Calculate loglikelihood of whole training set
	 * @return
	 * @throws StackOverflowError 
	 */
	private double calculateLogLikelihood() throws StackOverflowError {
		
		double logLikelihood = 0.0;
		
		//1. loop for each document
		for(int doc = 0; doc < this.data.getDocumentSize(); doc++) {
			//2.1 calculate likelihood terms
			logLikelihood += this.calculateLogLikelihood(doc);
		}
		
		return logLikelihood;
	}
	
	/**
	 * calculate loglikelihood of one document
	 * @param doc
	 * @return
	 * @throws StackOverflowError 
	 */
	private double calculateLogLikelihood(int doc) throws StackOverflowError {

		double logLikelihood = 0.0;
		
		double varGammaSum = 0.0;
		double alphaSum = 0.0;
		
		double[] digammaDiff = new double[this.TOPIC_NUM];
		
		for(int topic = 0; topic < TOPIC_NUM; ++topic) {
			alphaSum += alpha[topic];
			varGammaSum += varGamma[doc][topic];
		}
			
		// These are the log-normaliser terms of the Dirichlet prior and the variational Dirichlet.
		logLikelihood += Gamma.logGamma(alphaSum) - Gamma.logGamma(varGammaSum);
		
		if(Double.isNaN(logLikelihood)) {
			System.err.println("alphaSum=" + alphaSum + ";varGammaSum=" + varGammaSum);
			// An early NaN return propagates to estimate(), which then rolls back and stops.
			return logLikelihood;
		}
		
		//1.2 loop for each topic
		for(int topic = 0; topic < TOPIC_NUM; topic++) {
			
			//2.2 calculate likelihood terms related to gamma variational parameters
			digammaDiff[topic] = Gamma.digamma(varGamma[doc][topic]) - Gamma.digamma(varGammaSum);
			
			// The alpha and gamma terms of the ELBO share digammaDiff, the expectation E[log
			// theta_k].
			logLikelihood += Gamma.logGamma(varGamma[doc][topic]) - Gamma.logGamma(alpha[topic]) +
					(alpha[topic] - varGamma[doc][topic]) * digammaDiff[topic];
			if(Double.isNaN(logLikelihood)) {
				System.err.println("varGamma[doc][topic]=" + varGamma[doc][topic] + ";alpha[topic]=" + alpha[topic]);
				return logLikelihood;
			}
		}
		
		//1.3 calculate likelihood terms related to phi's
		for(int position = 0; position < this.data.getDocument(doc).getWordNum(); position++) {
			int word = this.data.getDocument(doc).words[position];
			for(int topic = 0; topic < this.TOPIC_NUM; topic++) {
				logLikelihood += phi.get(doc)[position][topic] * (digammaDiff[topic]
						- FastMath.log(phi.get(doc)[position][topic]) + FastMath.log(wordProb[topic][word]));
				if(Double.isNaN(logLikelihood)) {
					System.err.println("phi.get(doc)[position][topic]=" + phi.get(doc)[position][topic] + ";wordProb[topic][word]=" + wordProb[topic][word]);
					return logLikelihood;
				}
			}
		}	

		return logLikelihood;
	}
	
	/**
	 * Initiating a new model for latent dirchilet allocation.
	 * @param trainDataFile						raw train data file
	 * @param outputPath 						output path
	 * @param alphaInitFile						alpha init file
	 * @param wordProbInitFile					wordProb init file
	 * @throws LDAException
	 * @throws TopicModelException
	 * @throws ToolException
	 */
	private void initNewModel(File trainDataFile, File outputPath, File alphaInitFile,
			File wordProbInitFile) throws LDAException,
			TopicModelException, ToolException {
		
		//1. initiating output path.
		this.outputPath = outputPath;
		
		//2. add necessary elements to dictionary and load train data.
		dictionary = new Dictionary();
		// Loading the dataset fills the dictionary, so dictionary.getSize() is only meaningful
		// after this call.
		data = this.getDataset(trainDataFile, dictionary, new File(PATH_OUTPUT_EM, "dictionary"), false);
		
		//3. assign parameters phi, varGamma
		phi = new ArrayList<double[][] >();
		
		for(int i = 0; i < data.getDocumentSize(); i++) {
			// One row per token position, so phi is ragged across documents.
			phi.add(new double[data.getDocument(i).wordNum][TOPIC_NUM]);
		}
		
		// varGamma gets its real values in the first E-step.
		varGamma = new double[data.getDocumentSize()][TOPIC_NUM];
		
		//4. Set parameter values. (wordProb and alpha)
		this.initWordProb(wordProbInitFile);
		// The order does not matter between these two calls, but both must follow data loading
		// because of the array sizes.
		this.initAlpha(alphaInitFile);
		
		//5. Store alpha, wordProb 
		if(! this.store(alpha, new File(outputPath, String.format(FORMAT, FILE_NAME_ALPHA_INIT)), false)) {
			Utils.err("Failded to store " + FILE_NAME_ALPHA_INIT + ".");
		}
		
		if(! this.store(wordProb, new File(outputPath, String.format(FORMAT, FILE_NAME_WORD_PROB_INIT)), false) ) {
			Utils.err("Failed to store " + FILE_NAME_WORD_PROB_INIT + ".");
		}
	}
	
	/**
	 * initializing wordProb
	 * if input file is null, a default one will be loaded, or read one from file
	 * @param inputFile
	 * @throws ToolException 
	 */
	private void initWordProb(File inputFile) throws ToolException {
		
		// The width is fixed to the dictionary size at this moment.
		wordProb = new double[TOPIC_NUM][dictionary.getSize()];
		
		//load initial files
		if(inputFile == null) {
			Utils.println("Randomly initiating wordProb value..");
			for(int topic = 0; topic < TOPIC_NUM; topic++) {
				for(int word = 0; word < wordProb[topic].length; word++) {
					// Values fall in [1/V, 1 + 1/V) and are not normalised. The first M-step
					// rescales them.
					wordProb[topic][word] = this.random() + 1.0 / dictionary.getSize();
				}
			}
			return;
		}
		
		Utils.println("Loading " + "WordProb...");
		
		
		// This replaces the array allocated above. A loaded array must be exactly TOPIC_NUM rows
		// by dictionary-size columns.
		wordProb = Utils.load2Array(inputFile, "\t");
		if(wordProb == null) {
			throw new ToolException("Failed to load wordProb");
		}
		else if(wordProb.length != TOPIC_NUM || wordProb[0].length != dictionary.getSize()) {
			throw new ToolException("Failed to load wordProb");
		}
	}
	
	/**
	 * initializing alpha
	 * @param inputFile			input file. if this is null, a default one will be loaded.
	 * @throws ToolException
	 */
	private void initAlpha(File inputFile) throws ToolException {
		
		alpha = new double[TOPIC_NUM];
		
		if(inputFile == null) {
			Utils.println("Initial Alpha is 2 / K");
			// For example, K=10 gives alpha_k = 0.2 for every topic, and the components sum to 2.
			Utils.fills(alpha,   2.0 / TOPIC_NUM);
			return;
		}
		
		Utils.println("Loading " + "Alpha...");
		
		alpha = Utils.load1Array(inputFile, "\t");
		
		if(alpha == null || alpha.length != TOPIC_NUM)
			throw new ToolException("Failed to load alpha.");
	}
	
	/**
	 * get the top word probabilities of certain topic.
	 * 
	 * @param topic
	 * @return
	 */
	private ArrayList<Object[]> getTopWordsWithProb(int topic) {

		// Out-of-range topics yield null, not an empty list.
		if(topic < 0 || topic >= TOPIC_NUM)
			return null;
		
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		
		for(int i = 0; i < this.wordProb[topic].length; i++) {
			Object[] object = new Object[]{dictionary.getWord(i), wordProb[topic][i]};
			list.add(object);
		}
		
		Collections.sort(list, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] obj1, Object[] obj2) {
				// Sorted by probability in descending order.
				return ((Double)obj2[1]).compareTo((Double)obj1[1]);
			}
		});
		
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		// Takes min(TOPWORD_NUM, V) entries, so small dictionaries don't overrun the list.
		int maxWordNum = TOPWORD_NUM > dictionary.getSize() ? dictionary.getSize() : TOPWORD_NUM;
		for(int i = 0; i < maxWordNum; ++i) {
			result.add(list.get(i));
		}
		
		return result;
	}

	/**
	 * get parameters in properties
	 * @return
	 */
	private Properties getParams() {
		
		Properties props = new Properties();
		
		props.setProperty("DocumentNum", String.valueOf(this.data.getDocumentSize()));
		props.setProperty("TopicNum", String.valueOf(this.TOPIC_NUM));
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
	 * store estimated terms to specified place.
	 * @param outputPath
	 * @return
	 */
	private boolean storeResult (File outputPath) {
		
		// Every store is attempted even after a failure. The result is false if any of them
		// failed.
		boolean resCode = true;
		
		//generate output file names
		File alphaOutputFile =  new File(outputPath, String.format(FORMAT, "alpha_estimate"));
		File wordProbOutputFile = new File(outputPath, String.format(FORMAT, "word_prob"));
		
		//store top word
		if(! this.storeTopWord(outputPath)) {
			Utils.err("Failed to store TopWord.");
			if(resCode)	resCode = false;
		}
		
		//store parameters
		if(! this.storeParams(outputPath)) {
			Utils.err("Failed to store parameters.");
			if(resCode) resCode = false;
		}
		
		//store alpha
		if(! this.store(this.alpha, alphaOutputFile, false)) {
			Utils.err("Failed to store alpha");
			if(resCode) resCode = false;
		}
		
		//store wordProb
		if(! this.store(this.wordProb, wordProbOutputFile, false)) {
			Utils.err("Failed to store wordProb.");
			if(resCode) resCode = false;
		}
		
		return resCode;
	}
	
	/**
	 * get top word in csv format.
	 * @param outputPath
	 * @return
	 */
	private boolean storeTopWord(File outputPath) {
		
		CsvWriter csvWriter = null;
		
		try {
			
			//Open writer
			csvWriter = Utils.createCsvWriter(new File(outputPath, String.format(FORMAT, "topwords.csv") ));
			
			for(int topic = 0; topic < TOPIC_NUM; topic++) {
				
				// Each topic is a "Topic-k" header record followed by one word,probability record
				// per top word.
				csvWriter.write("Topic-" + topic);
				csvWriter.endRecord();
				
				//get top word list
				ArrayList<Object[]> list = this.getTopWordsWithProb(topic);
				
				//Loop and write words and their probabilities into csv file.
				for(Object[] item: list) {
					
					//write into csv writer
					for(Object element : item) {
						csvWriter.write(element.toString());
					}
					csvWriter.endRecord();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Runs on both success and failure, so the writer is closed in either case.
			Utils.cleanup(csvWriter);
		}
		return true;
	}
	
	/**
	 * Store one dimensions array to a file.
	 * @param array
	 * @param outputFile
	 * @param append
	 * @return
	 */
	private boolean store(double[] array, File outputFile, boolean append) {
		
		return Utils.save(array, "\t", outputFile, append, false);
	}
	
	/**
	 * store two dimension array to a file.
	 * @param array
	 * @param outputFile
	 * @param append
	 * @return
	 */
	private boolean store(double[][] array, File outputFile, boolean append) {
		
		return Utils.save(array, "\t", outputFile, false);
	}
	
	/**
	 * store parameters to indicated dir.
	 * @param outputPath
	 * @return
	 */
	private boolean storeParams(File outputPath) {
		
		//get parameters
		Properties props = this.getParams();
		
		try {
			
			//write to output file
			File saveFile = new File(outputPath, String.format(FORMAT, "params"));
			
			// Properties are written as UTF-8 text.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(saveFile), "utf-8");
			props.store(writer, null);
			Utils.cleanup(writer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Get a random number between 0 and 1
	 * @return
	 */
	private double random() {
		
		// Masking with 0xffffffffL reads the 32-bit value as unsigned, so the result lies
		// in [0, 1). For example, 0xFFFFFFFF gives about 0.99999999977.
		return (Cokus.cokusrand() & 0xffffffffL) / 4294967296.0;
	}
	
	/**
	 * generate a normalized array with length size.
	 * @return
	 */
	private double[] randomNormalizedArray(int size) {
		
		double[] array = new double[size];
		double sum = 0.0;
		
		for(int i = 0; i < size; ++i) {
			// The +0.1 offset keeps every entry away from 0 before normalising.
			array[i] = Math.random() + 0.1;
			sum += array[i];
		}
		
		for(int i = 0; i < size; ++i)
			array[i] /= sum;
		
		return array;
	}
	
	/**
	 * main method
	 * @param args										parameters
	 */
	public static void main(String[] args) {
		

		File trainFile = new File(Constants.PATH_DATA, "reviews_train");				//train data file
		File testFile = new File(Constants.PATH_DATA, "reviews_test");
		File alphaInitFile = null;														//alpha_init_file(Don't have now.)
		File wordProbInitFile = new File(new File(PATH_OUTPUT_EM, "good initial value"),
				"em_" + FILE_NAME_WORD_PROB_INIT);										//word_prob_init_file
		File outputFile = PATH_OUTPUT_EM;
		
		EMEstimator estimator;
		
		try {
			
			//initiate estimator
			estimator = new EMEstimator(trainFile, null, outputFile,
					alphaInitFile, null , 10);
			
			//do estimation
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
