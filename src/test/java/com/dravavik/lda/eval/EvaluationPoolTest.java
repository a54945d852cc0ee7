package com.dravavik.lda.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravavik.lda.TestFiles;
import com.dravavik.lda.est.em.EMEstimator;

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

		EvaluationPool pool = new EvaluationPool("check", train, out, model, false);
		pool.evaluate();
		StringWriter text = new StringWriter();
		BufferedWriter writer = new BufferedWriter(text);
		pool.outputEvaluation(writer, "\t[Check]");
		String[] lines = text.toString().split("\\R");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("\t[Check] [check] Sampling-LeftToRight: LogLikelihood = -"));
		assertTrue(lines[1], lines[1].startsWith("\t[Check] [check] EM-LeftToRight: LogLikelihood = -"));
		for (int i = 0; i < 2; i++) {
			assertTrue(Double.isFinite(pool.getLogLikelihood(i)));
			assertTrue(lines[i], Double.isFinite(Double.parseDouble(lines[i].replaceAll(".*Perplexity = ", ""))));
		}

		int width = model.getWordProb()[0].length;
		EvaluationPool test = new EvaluationPool("test", TestFiles.data("reviews_test"), out, model, false);
		assertEquals(width + 4, model.getWordProb()[0].length);
		test.evaluate();
		assertEquals(Double.NEGATIVE_INFINITY, test.getLogLikelihood(0), 0);
	}
}
