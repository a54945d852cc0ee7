/*
 * Trains an EM model and scores it through an evaluation pool. The pool's output has one line per
 * evaluation, and a test file with new words widens the model's word probabilities through the
 * shared dictionary. A hand-built two-topic model checks the left-to-right arithmetic exactly.
 */
package com.dravavik.lda.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravavik.lda.TestFiles;
import com.dravavik.lda.data.RTMDataset;
import com.dravavik.lda.est.em.EMEstimator;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Job: left-to-right evaluation of a trained model through an evaluation pool.
 */
public class EvaluationPoolTest {

	@Test
	public void scoresTheTrainingFileAndWidensTheModelForNewWords() throws Exception {
		File out = TestFiles.fresh("pool");
		File train = TestFiles.data("reviews_train");
		EMEstimator model = new EMEstimator(train, null, out, null, null, 3);
		model.estimate();

		// A fresh (not restored) pool on the training file, sharing the model's dictionary.
		EvaluationPool pool = new EvaluationPool("check", train, out, model, false);
		pool.evaluate();
		StringWriter text = new StringWriter();
		BufferedWriter writer = new BufferedWriter(text);
		pool.outputEvaluation(writer, "\t[Check]");
		// \R splits on any line ending. There are two lines, in index order: sampling first, then
		// EM.
		String[] lines = text.toString().split("\\R");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("\t[Check] [check] Sampling-LeftToRight: LogLikelihood = -"));
		assertTrue(lines[1], lines[1].startsWith("\t[Check] [check] EM-LeftToRight: LogLikelihood = -"));
		for (int i = 0; i < 2; i++) {
			assertTrue(Double.isFinite(pool.getLogLikelihood(i)));
			assertTrue(lines[i], Double.isFinite(Double.parseDouble(lines[i].replaceAll(".*Perplexity = ", ""))));
		}

		// The column count equals the dictionary size before the test file is read.
		int width = model.getWordProb()[0].length;
		// Only building the pool reads the test file; its four new words enter the shared
		// dictionary, and the model's arrays grow before evaluate is called.
		EvaluationPool test = new EvaluationPool("test", TestFiles.data("reviews_test"), out, model, false);
		assertEquals(width + 4, model.getWordProb()[0].length);
		test.evaluate();
		// Index 0 is the sampling evaluation, which scores the test file at exactly minus
		// infinity.
		assertEquals(Double.NEGATIVE_INFINITY, test.getLogLikelihood(0), 0);
	}

	@Test
	public void eachEarlierWordCountsOnceInTheLeftToRightPrediction() throws Exception {
		File out = TestFiles.fresh("pool-counts");
		// One review: id r1, rating 5, then the words pool and wifi.
		File review = TestFiles.write(new File(out, "review"), "r1 5 pool wifi");
		Dictionary dictionary = new Dictionary();
		Dataset dataset = new RTMDataset(review, new File(out, "dictionary"), dictionary, false);
		// topic 0 emits only "pool", topic 1 only "wifi", so every draw is certain
		EvaluationModel model = new EvaluationModel() {
			public int getTopicNum() { return 2; }
			public double[] getAlphas() { return new double[] {1.0, 1.0}; }
			public double[][] getWordProb() { return new double[][] {{1.0, 0.0}, {0.0, 1.0}}; }
			public Dictionary getDictionary() { return dictionary; }
			public Dataset getDataset(File dataFile, Dictionary dic, File cacheFile, boolean isRestore) { return dataset; }
		};
		// p(pool) = 1/2, then p(wifi | pool in topic 0) = (0 + 1) / (1 + 2)
		assertEquals(Math.log(1.0 / 6), new LeftToRightEvaluation(dataset, model).logLikelihood(), 1e-12);
	}
}
