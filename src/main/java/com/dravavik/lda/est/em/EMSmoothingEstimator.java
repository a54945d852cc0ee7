/*
 * Fits a smoothed LDA topic model to a training corpus by variational EM, then evaluates the fit.
 * The constructor loads the corpus into a shared dictionary, sizes the per-document phi and gamma
 * arrays and sets alpha. The dictionary calls back dictionaryChanged, which sizes lambda and
 * resets eta. estimate alternates EStep, which refits phi, gamma and lambda until the bound
 * settles, with MStep, which refits alpha and eta by Newton-Raphson, and logs the bound and
 * perplexity each round. Afterwards it writes alpha, lambda, top words and parameters, normalizes
 * lambda into wordProb, and lets the evaluation pools read the model through the EvaluationModel
 * getters.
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
 * 
 * 	EM转换
 *
 */

public class EMSmoothingEstimator implements Dictionary.DictionaryListener, EvaluationModel, Estimator{
	
	//控制台是否打印相关信息
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_1 = false;
	private static final boolean DEBUG_TRAIN_EVAL = true;
	
	/**
	 * Holds the dictionary file and main's default output; per-run files go to outputPath instead,
	 * named through FORMAT, such as em_sm_perplexity.
	 */
	private static final File PATH_OUTPUT_EM = new File(Constants.PATH_OUTPUT, "em_smoothing");	
	private static final String FORMAT = "em_sm_%s";	
	private static final String FILE_NAME_ALPHA_INIT = "alpha_init";	
	private static final String FILE_NAME_WORD_PROB_INIT = "word_prob_init";
	
	/**
	 * EM_THRESHOLD and E_THRESHOLD bound the relative change of the log-likelihood between passes,
	 * |(new − old) / old|; going from −1000.000 to −1000.005 gives 5E-6, which stops the loop.
	 */
	private static final double EM_THRESHOLD = 1E-5;
	private static final double E_THRESHOLD = 1E-5;
	/**
	 * ALPHA_THRESHOLD and ETA_THRESHOLD are handed to the Newton-Raphson solver as its tolerance
	 * for alpha and eta.
	 */
	private static final double ALPHA_THRESHOLD = 1E-5;
	private static final double ETA_THRESHOLD = 1E-5;
	/**
	 * Caps the outer loop, so estimate runs at most this many EStep/MStep rounds even if the
	 * likelihood keeps moving.
	 */
	private static final int MAX_EM_ITER_NUM = 300;
	
	/** Top N words to output in the file--topwords */
	private int TOPWORD_NUM = 20;
	
	/** number of topics */
	private int TOPIC_NUM = 10;
	
	/**
	 * 	是一个ArrayList，Doc * WordPos * Topic
	 */
	private ArrayList<double[][]> phi = null;		
	
	
	/** varGamma[Doc][Topic] */
	private double[][] varGamma = null;
	
	/** wordProb[Topic][Word] */
	private double[][] wordProb = null;
	
	/** varLambda[Topic][Word] */
	private double[][] varLambda = null;
	
	/** varLambdaSum[Topic] */
	private double[] varLambdaSum = null;
	
	/** alpha[topiic] */
	private double[] alpha = null;

	/** eta[wordIndex] */
	private double[] eta = null;
	
	/**  model output path  */
	private File outputPath = null;
	
	/**  training dataset */
	private Dataset data = null;
	
	/**
	 * Built only when a test file is given, so it can stay null; estimate checks before using it.
	 */
	private EvaluationPool evalPool = null;

	/**
	 * Scores the fitted model on the training file; created in the constructor with this estimator
	 * as its model.
	 */
	private EvaluationPool trainEvalPool = null;
	
	/**
	 * Static, so all instances share one dictionary, and building a second estimator replaces the
	 * one the first reads in getDictionary and in its loops.
	 */
	private static Dictionary dictionary = null;
	
	static {
		// Seeds the Cokus generator behind random() once, when the class loads, with a fixed
		// value.
		Cokus.cokusseed(4357);
	}

	/**
	 * 运行流程：读取训练数据 --> 对变分EM以及变分参数初始化 --> 建立评价对象  -->
	 * @param trainDataFile		训练数据集
	 * @param testDataFile		测试数据集
	 * @param outputPath		模型输出路径
	 * @param alphaInitFile		alpha 初值
	 * @param wordProbInitFile	word_prob初值
	 * @param topicNum			主题数
	 */
	public EMSmoothingEstimator(File trainDataFile, File testDataFile, File outputPath, File alphaInitFile, File wordProbInitFile, int topicNum) throws LDAException, TopicModelException, ToolException {
		// TOPIC_NUM must be set before initNewModel, because phi, varGamma, varLambda and alpha
		// are all sized from it; the evaluation pools are created last, once the model arrays
		// exist.
		this.TOPIC_NUM = topicNum;
		//初始化参数
		initNewModel(trainDataFile, outputPath, alphaInitFile, wordProbInitFile);
		
		//建立评价者对象
		this.trainEvalPool = new EvaluationPool("train", trainDataFile, outputPath, this, false);
		
		//如果测试数据不为空，建立评估池
		if (testDataFile != null)
			this.evalPool = new EvaluationPool("test", testDataFile, outputPath, this, false);
	}
	
	
	/**
	 * Resizes lambda to the current dictionary size, resets eta to 0.01 per word through initEta,
	 * and fills lambda with 0.01, so each varLambdaSum[k] starts at 0.01 × V; for V = 5000 that is
	 * 50. Earlier lambda values are discarded, and a ToolException is only printed, not rethrown.
	 */
	@Override
	public void dictionaryChanged() {
			try {
				varLambda = new double[TOPIC_NUM][dictionary.getSize()];
				varLambdaSum = new double[TOPIC_NUM];
				//初始化eta
				this.initEta(null);
				Utils.fills(varLambda, 0.01);
				for (int k = 0; k < TOPIC_NUM; k++)
					for (int v = 0; v < dictionary.getSize(); v++)
						varLambdaSum[k] += varLambda[k][v];
			} catch (ToolException e) {
				e.printStackTrace();
			}
	}
	

	@Override
	public int getTopicNum() {	
		return this.TOPIC_NUM;
	}
	
	@Override
	public double[] getAlphas() {
		return alpha;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Stays null until estimate finishes; it holds the row-normalized lambda, not the raw lambda
	 * written to the word_prob file.
	 */
	@Override
	public double[][] getWordProb() {
		return this.wordProb;
	}


	/**
	 * Loads the file as an RTMDataset whose words are registered in the given dictionary.
	 */
	@Override
	public Dataset getDataset(File dataFile, Dictionary dictionary, File dicFile, boolean isRestore) throws TopicModelException {	
		return new RTMDataset(dataFile, dicFile, dictionary, isRestore);
	}
	
	public void estimate() throws ToolException, LDAException {

		// Prints the run parameters before fitting starts.
		getParams().list(System.out);
		
		// Double.MAX_VALUE marks that there is no previous value yet: error stays at MAX_VALUE
		// after the first round, so at least two rounds run.
		double logLikelihood = Double.MAX_VALUE;
		double logLikelihoodOld = Double.MAX_VALUE;
		double error = Double.MAX_VALUE;
		int iter = 0;
		long startTime = System.currentTimeMillis();
		
		BufferedWriter perWriter = null;
		File perOutputFile = new File(this.outputPath , String.format(FORMAT, "perplexity"));

		
		// The loop ends when the relative change falls to EM_THRESHOLD or below, or after
		// MAX_EM_ITER_NUM rounds; ++iter counts finished rounds, so iter runs from 0 to 299.
		do{
			this.EStep();
			this.MStep();
			logLikelihood = this.calculateLogLikelihood();
			if (logLikelihoodOld != Double.MAX_VALUE)
				error = Math.abs((logLikelihood - logLikelihoodOld) / logLikelihoodOld); 
			
			// iter % 1 is always 0, so every round is logged; the perplexity file is opened once,
			// in append mode, and gets a topic-count header per run.
			if (DEBUG || iter % 1 == 0) {
				try {
					if (perWriter == null) {
						perWriter = Utils.createBufferedWriter(perOutputFile, true);	
						Utils.write(perWriter, String.format("[Topic = %s]", TOPIC_NUM), true);	
					}
					Utils.writeAndPrint(perWriter, "\t[EM] iter = " + iter + "; LogLikelihood = " + logLikelihood + "; " + 
							 "Perplexity = " + this.calculatePerplexity(logLikelihood) + "; " + 
							 "error = " + error + "; " + 
							 "Duration = " + (System.currentTimeMillis() - startTime) / 1E3, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Resetting the clock here makes Duration measure one round, not the whole run.
				startTime = System.currentTimeMillis();
			}
			logLikelihoodOld = logLikelihood;
		} while (error > EM_THRESHOLD && ++iter < MAX_EM_ITER_NUM);
		
		//输出结果
		storeResult(outputPath);
		
		//计算wordProb
		wordProb = new double[TOPIC_NUM][dictionary.getSize()];
		// wordProb[k][v] = λ_kv / Σ_v λ_kv; a row λ = {3, 1} becomes {0.75, 0.25}. It is filled
		// after storeResult, so the word_prob file holds raw lambda, and before the pools
		// evaluate, since they read the model through getWordProb.
		for (int k = 0; k < TOPIC_NUM; k++) 
			for (int v = 0; v < dictionary.getSize(); v++) {
				wordProb[k][v] = varLambda[k][v] / varLambdaSum[k];
			}
		
		if (trainEvalPool != null)
			try {
				// Evaluation lines go to the same writer as the EM rounds, after the last round's
				// line.
				trainEvalPool.evaluate();
				//和trainEvalPool中相同的路径
				trainEvalPool.outputEvaluation(perWriter, "\t[Train] ");
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		if (evalPool != null)
			try {
				evalPool.evaluate();
				evalPool.outputEvaluation(perWriter, "\t[Test] ");
			} catch (IOException e) {
				e.printStackTrace();
			}
		Utils.cleanup(perWriter);
		
	}

	/**
	 * 实现LDA模型中E步骤：
	 * 1、初始化varLambda、varLambdaSum和varGamma
	 * 2、While循环
	 * @throws ToolException
	 * @throws LDAException
	 */
	private void EStep() throws ToolException, LDAException {
		
		// Same MAX_VALUE convention as estimate: the first pass cannot stop the loop, so at least
		// two passes run.
		double logLikelihoodError = Double.MAX_VALUE;	
		double logLikelihoodOld = Double.MAX_VALUE ;
		double logLikelihood = 0.0;
		double varLambdaError = Double.MAX_VALUE;
		double varGammaError = Double.MAX_VALUE;
		double[][] varLambdaOld = null;
		double[][] varGammaOld = null;

		
		// Each E-step restarts from fresh values rather than the previous round's: lambda is eta
		// plus a uniform [0,1) draw per entry, and gamma is alpha plus an even share of the
		// document's words, so alpha 0.2 with 50 words and 10 topics gives 5.2.
		for (int k = 0; k < TOPIC_NUM; k++) {
			varLambdaSum[k] = 0;
			//初始化varLambda
			for (int t = 0; t < dictionary.getSize(); t++) {
				varLambda[k][t] = eta[t]+ random();
				varLambdaSum[k] += varLambda[k][t];
			}
			for (int m = 0; m < data.getDocumentSize(); m++)
				//初始化varGamma
				varGamma[m][k] = alpha[k] + data.getDocument(m).wordNum * 1.0 / TOPIC_NUM;
		}
		
		do{
			varGammaOld = Utils.copyOf(varGamma);	
			varLambdaOld = Utils.copyOf(varLambda);
			
			// phiWord[k][v] adds up phi over every occurrence of word v in the corpus, the
			// expected count that lambda needs; it is rebuilt on every pass.
			double[][] phiWord = new double[TOPIC_NUM][dictionary.getSize()];
			for (int m = 0; m < data.getDocumentSize(); m++) {	// m is document index
				double[] phiSum = new double[TOPIC_NUM];
				for (int n = 0; n < data.getDocument(m).wordNum; n++) {	// n is word position
					double sum = 0.0;
					int v = data.getDocument(m).words[n];	// v is word index
					
					for (int k = 0; k < TOPIC_NUM; k++) {	// k is topic
						// Log phi is ψ(γ_mk) + ψ(λ_kv) − ψ(Σλ_k); keeping it in log space and
						// combining pairwise with Utils.logSum avoids exp underflow before
						// normalizing.
						phi.get(m)[n][k] = Gamma.digamma(varGamma[m][k]) + Gamma.digamma(varLambda[k][v]) - Gamma.digamma(varLambdaSum[k]);
						// sum holds the log of the sum of exp(phi)
						if (k == 0)
							sum = phi.get(m)[n][k];
						else
							sum = Utils.logSum(sum, phi.get(m)[n][k]);
					}// end for k

					for (int k = 0; k < TOPIC_NUM; k++) {
						// Subtracting the log-sum and exponentiating turns phi[m][n] into a
						// distribution over topics; logs −1 and −2 give a log-sum near −0.687 and
						// probabilities 0.731 and 0.269. A value above 1 aborts the fit with
						// LDAException.
						phi.get(m)[n][k] = FastMath.exp(phi.get(m)[n][k] - sum);	// normalization
						phiSum[k] += phi.get(m)[n][k]; //求varGamma时用到
						phiWord[k][v] += phi.get(m)[n][k]; //求varLambda时用到
						if (phi.get(m)[n][k] > 1) {
							System.err.println("phi >= 1 :::" + phi.get(m)[n][k] + "; sum=" + sum);
							throw new LDAException("Bad initial values.....");
						}
					}
				}// end for n
				
				// A document's gamma is updated as soon as its phi is done; other documents'
				// gammas do not enter its update.
				for (int k = 0; k < TOPIC_NUM; k++)
					varGamma[m][k] = alpha[k] + phiSum[k];
			}// end for m
			
			// Lambda is updated once per pass, after all documents: λ_kt = η_t plus the expected
			// count of word t in topic k.
			for (int k = 0; k < TOPIC_NUM; k++) {
				varLambdaSum[k] = 0.0;
				for (int t = 0; t < dictionary.getSize(); t++) {
					varLambda[k][t] = eta[t] + phiWord[k][t];
					varLambdaSum[k] += varLambda[k][t];
				}// end for t
			}// end for k
			
			// The lambda and gamma differences only feed the log line; just the likelihood change
			// ends the loop, and no pass limit applies.
			varLambdaError = sumAbsOfDiff(varLambda, varLambdaOld);
			varGammaError = sumAbsOfDiff(varGamma, varGammaOld);
			logLikelihood = calculateLogLikelihood();
			if (logLikelihoodOld != Double.MAX_VALUE)
				logLikelihoodError = Math.abs((logLikelihood - logLikelihoodOld) / logLikelihoodOld);
			logLikelihoodOld = logLikelihood;
			
			Utils.println("\t\t\t[E-step] logLikelihood = " + logLikelihood + " ;  perplexity = " + calculatePerplexity(logLikelihood) + " ; " + "logLikelihoodError = " + logLikelihoodError + " ; " +
					"varLambdaError = " + varLambdaError + ", varGammaError = " + varGammaError);
		} while (logLikelihoodError > E_THRESHOLD);
	}
	
	/**
	 * @throws LDAException 
	 * @throws ToolException 
	 */
	@SuppressWarnings("unused")
	private void EStep_2() throws ToolException, LDAException {
		
		// Variant E-step: each document's gamma and phi are fitted to convergence in the
		// per-document overload, followed by one lambda update per pass; lambda starts at eta plus
		// a random draw plus 1/V.
		for (int k = 0; k < TOPIC_NUM; k++) {
			varLambdaSum[k] = 0.0;
			for (int t = 0 ; t < dictionary.getSize(); t++) {
				varLambda[k][t] = eta[t] + random() + 1.0 / dictionary.getSize();
				varLambdaSum[k] += varLambda[k][t];
			}
		}
		
		double logLikelihoodOld = Double.MAX_VALUE;
		double logLikelihoodError = Double.MAX_VALUE;
		double varLambdaError = Double.MAX_VALUE;
		double[][] varLambdaOld = null;
		
		do {		
			double[][] phiWordSum = new double[TOPIC_NUM][dictionary.getSize()]; 
			varLambdaOld = Utils.copyOf(this.varLambda);
 			for (int m = 0; m < data.getDocumentSize(); m++) {
				Document doc = data.getDocument(m);
				double[][] dPhi = phi.get(m);
				
				EStep_2(doc, dPhi, varGamma[m]);

				//phi经过E步骤更新后，更新phiWordSum
				for (int n = 0; n < doc.wordNum; n++) {
					int v = doc.words[n];
					for (int k = 0; k < TOPIC_NUM; k++ ) {
						phiWordSum[k][v] += dPhi[n][k];
					}
				}
			}
 			
 			//更新varLambda
			for (int k = 0; k < TOPIC_NUM ; k++) {
				varLambdaSum[k] = 0.0;
				for (int t = 0; t < dictionary.getSize(); t++) {
					varLambda[k][t] = eta[t] + phiWordSum[k][t];
					varLambdaSum[k] += varLambda[k][t];
				}
			}
			
			double logLikelihood = this.calculateLogLikelihood();
			
			// On the first pass logLikelihoodOld is MAX_VALUE, so the ratio is about −1 and its
			// magnitude near 1 keeps the loop going.
			logLikelihoodError = Math.abs((logLikelihood - logLikelihoodOld) / logLikelihoodOld);
			logLikelihoodOld = logLikelihood;
			varLambdaError = sumAbsOfDiff(varLambda, varLambdaOld);
			Utils.println("\t\t[E-step] logLikelihood = " + logLikelihood + " ; perplexity = " + calculatePerplexity(logLikelihood) + " ; " + "logLikelihoodError = " + logLikelihoodError + " ; " + 
					"varLambdaError = " + varLambdaError);

		} while (logLikelihoodError > E_THRESHOLD);

	}
	
	/**
	 * 
	 * @param doc
	 * @param phi
	 * @param varGamma
	 * @throws ToolException
	 * @throws LDAException
	 */
	private void 	EStep_2(Document doc, double[][] phi, double[] varGamma) throws ToolException, LDAException {
		
		double gammaError = Double.MAX_VALUE;
		double[] varGammaOld = null;
		int iter = 0;
		
		// Gamma is reset to alpha + N/K on every call, and the loop repeats until the summed
		// absolute change of gamma across topics is at most E_THRESHOLD; the first pass has no old
		// gamma, so at least two run. phi and varGamma here are the caller's rows and are changed
		// in place.
		for (int k = 0; k < TOPIC_NUM; k++) 
			varGamma[k] = alpha[k] + doc.wordNum * 1.0 / TOPIC_NUM;
		
		do {
			double[] phiSum = new double[TOPIC_NUM];
			
			for (int n = 0; n < doc.wordNum; n++) {
				int v = doc.words[n];
				double sum = 0.0;
				for (int k = 0; k < TOPIC_NUM; k++) {
					// Same log-space normalization as EStep, but for one document with lambda held
					// fixed.
					phi[n][k] = Gamma.digamma(varGamma[k]) + Gamma.digamma(varLambda[k][v]) - Gamma.digamma(varLambdaSum[k]);
					
					if (k == 0)   //第一个主题的值作为对数和的初值
					{
						sum = phi[n][0];
					}
					else
						sum = Utils.logSum(sum, phi[n][k]);
				}
				
				for (int k = 0; k < TOPIC_NUM; k++) {
					phi[n][k] = FastMath.exp(phi[n][k] - sum);

					phiSum[k] += phi[n][k]; //更新gamma
					
					if(phi[n][k] == 0)
					{
						System.err.println("phi[position][topic]="+phi[n][k]+";sum"+sum+";varGamma[topic]="+varGamma[k]+";varLambda[topic][word] = "+varLambda[k][v]+";varLambdaSum[topic]="+varLambdaSum[k]);
						break;
					}
					if(phi[n][k]>1)
					{
						System.err.println("phi >= 1 :::"+phi[n][k]+"; sum="+sum);
						throw new LDAException("Bad initial values.....");
					}
				}
			}			

			for (int k = 0; k < TOPIC_NUM; k++) 
				varGamma[k] = alpha[k] + phiSum[k];
			
			if (varGammaOld != null)
				gammaError = Utils.sumOfDiffAbs(varGamma, varGammaOld);
			varGammaOld = Arrays.copyOf(varGamma, varGamma.length);
			
			iter++;
		
		} while (gammaError > E_THRESHOLD); 


	}
	
	/**
	 * 实现LDA模型中EM方法中的M step求解
	 * 包含α和η 的求解
	 * @throws ToolException
	 */
	private void MStep() throws ToolException {
		// Alpha is refitted from the E-step's gamma and eta from its lambda; neither update reads
		// the other's result.
		updateAlpha();
		updateEta();
	}
	
	/**
	 * 使用Newton-Raphson方法迭代更新参数eta
	 */
	private void updateEta() throws ToolException {
		
		// Passes eta, its statistic summed over topics, and the number of topics as the count of
		// draws.
		new LDANewtonRaphson().estimate(eta, digammaVarLambdaDiff(), TOPIC_NUM, ETA_THRESHOLD, 0);
		
	}
	
	/**
	 * 使用Newton-Raphson方法迭代更新参数alpha
	 */
	private void updateAlpha() throws ToolException {
		
		// Passes alpha, its statistic summed over documents, and the document count.
		new LDANewtonRaphson().estimate(alpha, digammaVarGammaDiff(), data.getDocumentSize(), ALPHA_THRESHOLD, 0) ;
		
	}
	
	/**
	 * 对所有主题求和
	 * @return double[dictionary.getSize()]
	 */
	private double[] digammaVarLambdaDiff() {
		// For each word t, Σ_k [ψ(λ_kt) − ψ(Σλ_k)], the expected log word probability summed over
		// topics.
		double[] sum = new double[dictionary.getSize()];
		for (int k = 0; k < TOPIC_NUM; k++) {
			for (int t = 0; t < dictionary.getSize(); t++) {
				sum[t] += Gamma.digamma(varLambda[k][t]) - Gamma.digamma(varLambdaSum[k]);
			}
		}
		return sum;
	}
	
	/**
	 * 对所有文档求和
	 * @return double[TOPIC_NUM]
	 */
	private double[] digammaVarGammaDiff() {
		// For each topic k, Σ_m [ψ(γ_mk) − ψ(Σ_j γ_mj)], the expected log topic proportion summed
		// over documents.
		double[] sum = new double[TOPIC_NUM];
		for (int m = 0; m < data.getDocumentSize(); m++) {
			double varGammaSum = 0.0;
			for (int k = 0; k < TOPIC_NUM; k++) 
				varGammaSum += varGamma[m][k];
			for (int k = 0; k < TOPIC_NUM; k++)
				sum[k] += Gamma.digamma(varGamma[m][k]) - Gamma.digamma(varGammaSum);
		}
		return sum;
	}
	
	/**
	 * calculate perplexity
	 * @param logLikelihood
	 * @return	perplexity
	 */
	private double calculatePerplexity(double logLikelihood) {
		// Per-token perplexity exp(−L / N) with N = data.getTermNum(); L = −70000 over N = 10000
		// tokens gives exp(7) ≈ 1097, and lower means a better fit.
		return FastMath.exp(-1 * logLikelihood / data.getTermNum());
	}
	
	/**
	 * @return	对数似然函数
	*/
	private double calculateLogLikelihood() {	
		// The bound is the per-document terms for topic proportions and assignments plus the
		// per-topic terms for the word distributions.
		double logLikelihood = 0.0;
		for (int m = 0; m < data.getDocumentSize(); m++) 
			logLikelihood += this.calculateLogLikelihood_doc(m);
		
		logLikelihood += calculateLogLikelihood_topic();
		return logLikelihood;
	}
	
	private double calculateLogLikelihood_topic() {
		double logLikelihood = 0.0;
		double etaSum = 0.0;
		for (int t = 0; t < dictionary.getSize(); t++) {
			etaSum += eta[t];
		}
		for (int k = 0; k < TOPIC_NUM; k++) {
			// Per topic: logΓ(Ση) − logΓ(Σλ_k), plus per word logΓ(λ_kt) − logΓ(η_t) + (η_t −
			// λ_kt)(ψ(λ_kt) − ψ(Σλ_k)), which are the prior and variational-density terms for that
			// topic's word distribution.
			logLikelihood += Gamma.logGamma(etaSum) - Gamma.logGamma(varLambdaSum[k]);
			for (int t = 0; t < dictionary.getSize(); t++) {
				logLikelihood += Gamma.logGamma(varLambda[k][t]) - Gamma.logGamma(eta[t]) + 
						(eta[t] - varLambda[k][t]) * (Gamma.digamma(varLambda[k][t]) - Gamma.digamma(varLambdaSum[k]));
			}
		}
		
		return logLikelihood;
	} 
	
	private double calculateLogLikelihood_doc(int doc) {
		
		double logLikelihood = 0.0;
		double varGammaSum = 0.0;
		double alphaSum = 0.0;
		double[] digammaDiff = new double[TOPIC_NUM];
		for (int k = 0; k < TOPIC_NUM; k++) {
			alphaSum += alpha[k];
			varGammaSum += varGamma[doc][k];
		}
		
		logLikelihood += Gamma.logGamma(alphaSum) - Gamma.logGamma(varGammaSum);
		// Whenever the running value turns NaN or infinite, the method prints the values involved
		// and returns at once; that NaN or infinity then carries into calculateLogLikelihood and
		// the logs. A phi of exactly 0 gives 0 × log 0, which is NaN, and ends up here.
		if(!Double.isNaN(logLikelihood) && !Double.isInfinite(logLikelihood))
		{
			for (int k = 0; k < TOPIC_NUM; k++) {
				digammaDiff[k] = Gamma.digamma(varGamma[doc][k]) - Gamma.digamma(varGammaSum);		
				logLikelihood += Gamma.logGamma(varGamma[doc][k]) - Gamma.logGamma(alpha[k]) +
						(alpha[k] - varGamma[doc][k]) * digammaDiff[k] ;
				if(Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood))
				{
					System.err.println("varGamma[doc][topic]="+varGamma[doc][k]+";alpha[topic]="+alpha[k]);
					return logLikelihood;
				}
			}
			
			for (int n = 0; n < data.getDocument(doc).getWordNum(); n++) {
				int v = data.getDocument(doc).words[n];
				for (int k = 0; k < TOPIC_NUM; k++) {
					// Each word position adds Σ_k φ (E[log θ_k] + E[log β_kv] − log φ).
					logLikelihood += phi.get(doc)[n][k] * (digammaDiff[k] - FastMath.log(phi.get(doc)[n][k]) + 
							Gamma.digamma(varLambda[k][v]) - Gamma.digamma(varLambdaSum[k]));
					if(Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood))
					{
						System.err.println("phi.get(doc)[position][topic]="+phi.get(doc)[n][k]+";varLambda[topic][word]="+varLambda[k][v]+";varLambdaSum[topic]="+varLambdaSum[k]);
						return logLikelihood;
					}
				}
			}
		}else
		{
			System.err.println("alphaSum="+alphaSum+";varGammaSum="+varGammaSum);
			return logLikelihood;
		}
		return logLikelihood;
	}
	
	/**
	 * 加载数据集、初始化模型参数
	 * @param trainDataFile
	 * @param outputPath
	 * @param alphaInitFile
	 * @param etaInitFile
	 * @throws LDAException 
	 * @throws TopicModelException 
	 * @throws ToolException 
	 */
	private void initNewModel(File trainDataFile, File outputPath, File alphaInitFile, File etaInitFile) throws LDAException, TopicModelException, ToolException {
 		//模型输出路径
		this.outputPath = outputPath;
		
		// outputPath is assigned before the dictionary and dataset exist, so initEta, reached
		// through dictionaryChanged, has a directory for its file; the listener is added before
		// loading so changes the dictionary reports while loading reach this object.
		dictionary = new Dictionary();
		
		dictionary.addDictionaryListener(this);
		
		data = getDataset(trainDataFile, dictionary, new File(PATH_OUTPUT_EM, "dictionary"), false);
		// A given eta file replaces the default eta that dictionaryChanged set while loading.
		if (etaInitFile != null)
			this.initEta(etaInitFile);

		//初始化phi，D * v_d * K 的矩阵  	这里的 d 代表的是 词的位置 而不是词的种类，抑或是词的标号
		phi = new ArrayList<double[][]>();
		//变成一个Doc*Word*Topic的三维向量 
		for (int m = 0; m < data.getDocumentSize(); m++) {
			// Rows follow word positions, not distinct words, so a word that occurs twice in a
			// document gets two rows.
			phi.add(new double[data.getDocument(m).wordNum][TOPIC_NUM]);
		}
		
		//vector<vector<double>> 
		this.varGamma = new double[data.getDocumentSize()][TOPIC_NUM];
		
		//vector<vector<double>> 
		this.varLambda = new double[TOPIC_NUM][dictionary.getSize()];
		
		this.varLambdaSum = new double[TOPIC_NUM];
	
		//初始化alpha
		this.initAlpha(alphaInitFile);

	}
	
	/**
	 * 初始化参数eta ---- 词的后验分布的参数，控制词的分布
	 * @param etaInitFile
	 * @throws ToolException 
	 */
	private void initEta(File etaInitFile) throws ToolException {
		
		// One entry per dictionary word, 0.01 each by default; a loaded file must hold exactly
		// dictionary.getSize() values or a ToolException is thrown. The starting eta is saved as
		// em_sm_word_prob_init, and a failed save is only reported.
		eta = new double[dictionary.getSize()];
		
		if (etaInitFile == null) {
			Utils.println("Initial eta is 0.01");
			for(int v = 0; v < dictionary.getSize(); ++v)
				eta[v] = 0.01;
		} else {
			Utils.println("Loading WordProb...");
			eta = Utils.load1Array(etaInitFile, "\t");
			if (eta == null || eta.length != dictionary.getSize()) {
				throw new ToolException("Failed to load wordProb");
		   }   
			//load etaInit结束
		}
		
		if (!this.store(eta, new File(outputPath , String.format(EMSmoothingEstimator.FORMAT, FILE_NAME_WORD_PROB_INIT)), false))
			Utils.err("Failed to store eta_init.");
		
	}
	
	/**
	 * 初始化alpha参数值
	 * @param alphaInitFile
	 * @throws ToolException 
	 */
	private void initAlpha(File alphaInitFile) throws ToolException {
		
		// Default alpha is 2/K per topic, 0.2 for K = 10; a loaded file must hold exactly
		// TOPIC_NUM values. The starting alpha is saved as em_sm_alpha_init.
		this.alpha = new double[TOPIC_NUM];
		
		if(alphaInitFile == null) {
			Utils.println("Initial Alpha is 2 / K");
			Utils.fills(alpha, 2.0 / TOPIC_NUM);	
		} else {
			Utils.println("Loading Alpha...");
			alpha = Utils.load1Array(alphaInitFile, "\t");
			if (alpha == null || alpha.length != TOPIC_NUM)
				throw new ToolException("Failed to load alpha.");
		}
		
		if (!this.store(alpha, new File(this.outputPath, String.format(FORMAT, FILE_NAME_ALPHA_INIT)), false))
			Utils.err("Failded to store alpha_init.");
	}
	

	/**
	 * 获取输出词和权重的集合（使用在参数词输出）
	 * Get the set of top words(including the words and their weight) in specifical topic
	 * @param topic  带输出topic的index
	 * @return ArrayList<Object[]>  
	 */
	private ArrayList<Object[]> getTopWordsWithProb(int topic) {
		// Returns null for a topic index outside [0, TOPIC_NUM).
		if (topic < 0 || topic >= TOPIC_NUM) {
			return null;
		}
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		// Weights are raw lambda values; the order within a topic matches the normalized one,
		// since every word of the topic shares the same denominator.
		for (int word = 0; word < varLambda[topic].length; word++) {
			Object[] object = new Object[] { dictionary.getWord(word), varLambda[topic][word]}; //词 ， 权重
			list.add(object);
		}
		
		Collections.sort(list, new Comparator<Object[]>() {
			public int compare(Object[] obj1, Object[] obj2) {
				return ((Double) obj2[1]).compareTo((Double) obj1[1]);
			}
		});
		
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		// Keeps min(TOPWORD_NUM, V) entries: 20 of 5000 words, or all 12 if V is 12.
		int maxWordNum = TOPWORD_NUM > dictionary.getSize() ? dictionary.getSize() : TOPWORD_NUM;
		for (int i = 0; i < maxWordNum; i++) {
			result.add(list.get(i));
		}

		return result;
	}

	/**
	 * 获取输出的参数
	 * get the parameters to store in the params file
	 * @return Properties
	 */
	private Properties getParams() {
		// Written to the params file and printed at the start of estimate; the paths come from
		// Constants, not from outputPath.
		Properties props = new Properties();
		props.setProperty("DocumentNum", String.valueOf(data.getDocumentSize()));
		props.setProperty("TopicNum", String.valueOf(TOPIC_NUM));
		props.setProperty("DictionayNum", String.valueOf(dictionary.getSize()));
		props.setProperty("DictionayNum", String.valueOf(dictionary.getSize()));
		props.setProperty("MaxEMIterNum", String.valueOf(MAX_EM_ITER_NUM));
		props.setProperty("EMThreshold", String.valueOf(EM_THRESHOLD));
		props.setProperty("EThreshold", String.valueOf(E_THRESHOLD));
		props.setProperty("AlphaThreshold", String.valueOf(ALPHA_THRESHOLD));
		props.setProperty("TermNum", String.valueOf(data.getTermNum()));
		props.setProperty("ModelOutputPath", Constants.PATH_OUTPUT.getAbsolutePath());
		props.setProperty("DataInputPath", Constants.PATH_DATA.getAbsolutePath());
		return props;
	}

	
	/**
	 * 对于完成输出参数、参数矩阵等进行统一
	 * @param outputPath
	 */
	private boolean storeResult(File outputPath) {
		// Every store is attempted even after an earlier failure, and the result is false if any
		// of them failed.
		boolean resCode = true;
		File alphaOutputFile = new File(outputPath, String.format(FORMAT, "alpha_estimate"));
		File wordProbOutputFile = new File(outputPath, String.format(FORMAT, "word_prob"));

		if (!storeTopWord(outputPath)) {
			Utils.err("Failed to store TopWord.");
			resCode = false;
		}
		if (!storeParams(outputPath)) {
			Utils.err("Failed to store parameters.");
			resCode = false;
		}
		if (!store(alpha, alphaOutputFile, false)) {
			Utils.err("Failed to store alpha");
			resCode = false;
		}
		
		// The word_prob file receives lambda itself, one row per topic.
		if (!store(varLambda, wordProbOutputFile, false)) {
			Utils.err("Failed to store varLambda.");
			resCode = false;
		}
		
		return resCode;
	}
	
	/**
	 * 打印前n个相关性大的词（doc中的单词词种总数 -- dictionary.getSize() > TOPWORD_NUM）
	 * @param outputPath
	 */
	private boolean storeTopWord(File outputPath) {

		CsvWriter csvWriter = null;
		
		//为词的输出文件定义输出路径 + 名字
		try {
			// Layout: a "Topic-k" record, then one record per top word holding the word and its
			// lambda weight.
			csvWriter = Utils.createCsvWriter(new File(outputPath, String.format(FORMAT, "topwords.csv")));
			for (int k = 0; k < TOPIC_NUM; k++) {
				csvWriter.write("Topic-" + k);
				csvWriter.endRecord();
				ArrayList<Object[]> list = getTopWordsWithProb(k);
				for (Object[] objs : list) {
					for (Object ob : objs)
						csvWriter.write(ob.toString());
					csvWriter.endRecord();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the writer whether or not writing failed.
			Utils.cleanup(csvWriter);
		}

		return true;
	}
	
	/**
	 * 将一维数组输出至指定文件
	 * @param array
	 * @param outputFile
	 * @param append
	 * @return
	 */
	private boolean store(double[] array, File outputFile, boolean append) {
		// Values are tab-separated.
		return Utils.save(array, "\t", outputFile, append, false);
	}
	
	/**
	 * 存储二维数组
	 * @param array
	 * @param outputFile
	 * @param append
	 * @return
	 */
	private boolean store(double[][] array, File outputFile, boolean append) {
		return Utils.save(array, "\t", outputFile, false);
	}
	
	/**
	 * 存储模型参数
	 * @param outputPath
	 * @return
	 */
	private boolean storeParams(File outputPath) {
		Properties props = getParams();
		try {

			File saveFile = new File(outputPath, String.format(FORMAT, "params"));
			// Stored as a UTF-8 properties file named em_sm_params.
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
	 * Construct an array with positive distribution
	 * @param size
	 * @return double[]
	 */
	private double[] randomNormalizedArray(int size) {
		// Draws uniform values and divides by their sum so the entries add up to 1; draws 0.2 and
		// 0.6 become 0.25 and 0.75.
		double[] array = new double[size];
		double sum = 0.0;
		for (int i = 0; i < size; i++) {
			array[i] = random();
			sum += array[i];
		}
		for (int i = 0; i < size; i++) {
			array[i] /= sum; // 正则化
		}
		return array;
	}
	
	/** sum(abs(doubleArray1 - doubleArray2)) */
	private double sumAbsOfDiff(double[][] array, double[][] arrayOld) {
		// Both arrays must have the same shape; the row lengths of the first one drive the loop.
		double sum = 0.0;	
		for (int i = 0; i < array.length; i++) 
			for (int j = 0; j < array[i].length; j++)
				sum += Math.abs(array[i][j] - arrayOld[i][j]);
		return sum;
	}
	
	/**
	 * cokusrand() return long, need transfer to double
	 * @return double range from 0 to 1
	 */
	private double random(){
		// The mask keeps the low 32 bits as an unsigned value, and 4294967296 is 2^32, so the
		// result lies in [0, 1).
		return (Cokus.cokusrand() & 0xffffffffL )/ 4294967296.0; 
	}
	
	public static void main(String[] args) {
		// Trains 10 topics on reviews_train with default alpha and eta, writing into
		// PATH_OUTPUT_EM; no test pool is created.
		File trainFile = new File(Constants.PATH_DATA, "reviews_train"); 
		File testFile = new File(Constants.PATH_DATA, "reviews_test");
		File initValue = new File(new File(PATH_OUTPUT_EM, "good initial value"), "em_word_prob_init");
		File outputFile = PATH_OUTPUT_EM;
		
		try {
			EMSmoothingEstimator estimator = new EMSmoothingEstimator(trainFile, null, outputFile,null,null,10);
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
