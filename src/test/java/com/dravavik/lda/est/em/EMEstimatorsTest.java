/*
 * Runs each variational-EM estimator on the training reviews and checks the files it writes and
 * the finite scores in its perplexity file. Also checks that a saved alpha or word-probability
 * file of the wrong length is refused, and that a run warm-started from another run's init files
 * writes the same init values back.
 */
package com.dravavik.lda.est.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravavik.lda.TestFiles;
import com.dravavik.lda.util.Cokus;
import com.lhy.tool.ToolException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Jobs: the four variational-EM estimators, their warm start from saved initial values, and the
 * evaluation they end with.
 */
public class EMEstimatorsTest {

	/**
	 * Base names of the files every EM run writes. assertFiles adds each estimator's prefix
	 * through a format string.
	 */
	private static final String[] EM_FILES = {"alpha_init", "word_prob_init", "perplexity", "params",
		"alpha_estimate", "word_prob", "topwords.csv"};

	private File train = TestFiles.data("reviews_train");

	/** Both evaluations of the pool are written with a finite log-likelihood and perplexity. */
	private static void assertFiniteEvaluation(File perplexity, String pool) throws Exception {
		String text = String.join("\n", TestFiles.lines(perplexity));
		for (String title : new String[] {"Sampling-LeftToRight", "EM-LeftToRight"}) {
			// Pattern.quote makes the brackets in the pool name match literally. \S+ also captures
			// -Infinity and NaN, which isFinite then rejects.
			Matcher line = Pattern.compile(Pattern.quote("[" + pool + "] " + title)
					+ ": LogLikelihood = (\\S+); Perplexity = (\\S+)").matcher(text);
			assertTrue(pool + " " + title, line.find());
			assertTrue(line.group(), Double.isFinite(Double.parseDouble(line.group(1))));
			assertTrue(line.group(), Double.isFinite(Double.parseDouble(line.group(2))));
		}
	}

	private static void assertFiles(File dir, String format) {
		for (String name : EM_FILES) {
			assertTrue(name, new File(dir, String.format(format, name)).exists());
		}
	}

	@Test
	public void emEstimatorWritesItsFiles() throws Exception {
		File out = TestFiles.fresh("em");
		// The arguments are training file, no test file, output folder, no alpha or
		// word-probability init file, and three topics.
		new EMEstimator(train, null, out, null, null, 3).estimate();
		assertFiles(out, "em_%s");
		assertFiniteEvaluation(new File(out, "em_perplexity"), "train");
	}

	@Test
	public void stackOverflowInTheNewtonStepIsRolledBack() throws Exception {
		// Loads and initialises EMEstimator before the seed is set, so any static initialisation
		// it runs cannot happen after the seeding.
		Class.forName(EMEstimator.class.getName());
		Cokus.cokusseed(45);
		File out = TestFiles.fresh("em-overflow");
		new EMEstimator(train, null, out, null, null, 2).estimate();
		// The first line of em_alpha_estimate holds the alphas separated by tabs. With this seed
		// and two topics, every alpha must still be positive.
		for (String alpha : TestFiles.lines(new File(out, "em_alpha_estimate")).get(0).split("\t")) {
			assertTrue(alpha, Double.parseDouble(alpha) > 0);
		}
	}

	@Test
	public void alphaInitFileOfAnotherLengthIsRefused() throws Exception {
		File out = TestFiles.fresh("em-bad-alpha");
		// One line of two alphas is given where three topics need three.
		File alpha = TestFiles.write(new File(out, "alpha"), "0.5\t0.5");
		try {
			new EMEstimator(train, null, out, alpha, null, 3);
			fail("two alphas were taken for three topics");
		} catch (ToolException e) {
			// Both EM variants must fail in the constructor, before estimate, with this exact
			// message.
			assertEquals("Failed to load alpha.", e.getMessage());
		}
		try {
			new EMEstimatorPrecision(train, null, out, alpha, null, 3);
			fail("two alphas were taken for three topics");
		} catch (ToolException e) {
			assertEquals("Failed to load alpha.", e.getMessage());
		}
		// A valid run first writes em_word_prob_init. Its rows are then cut down below to make a
		// file that is too short.
		new EMEstimatorPrecision(train, null, out, null, null, 3);
		List<String> rows = new ArrayList<String>();
		for (String row : TestFiles.lines(new File(out, "em_word_prob_init"))) {
			// Dropping the last tab-separated column leaves each row one word short.
			rows.add(row.substring(0, row.lastIndexOf('\t')));
		}
		File wordProb = TestFiles.write(new File(out, "word_prob"), rows.toArray(new String[0]));
		try {
			new EMEstimatorPrecision(train, null, out, null, wordProb, 3);
			fail("a wordProb one word short was taken");
		} catch (ToolException e) {
			// This message has no final period, unlike the alpha one.
			assertEquals("Failed to load wordProb", e.getMessage());
		}
	}

	@Test(timeout = 60000)
	public void emEstimatorNewRunsAndWarmStartsFromItsInitFiles() throws Exception {
		File first = TestFiles.fresh("em-new");
		new EMEstimatorNew(train, null, first, null, null, 3).estimate();
		assertFiles(first, "em_%s");
		assertFiniteEvaluation(new File(first, "em_perplexity"), "train");

		File second = TestFiles.fresh("em-new-warm");
		new EMEstimatorNew(train, null, second, new File(first, "em_alpha_init"),
				new File(first, "em_word_prob_init"), 3).estimate();
		// The warm run writes its init file from the values it loaded, so the two files must be
		// equal line for line.
		assertEquals(TestFiles.lines(new File(first, "em_word_prob_init")),
				TestFiles.lines(new File(second, "em_word_prob_init")));
		assertFiniteEvaluation(new File(second, "em_perplexity"), "train");
	}

	@Test
	public void emEstimatorPrecisionEvaluatesATestFileWithNewWords() throws Exception {
		File out = TestFiles.fresh("em-precision");
		new EMEstimatorPrecision(train, TestFiles.data("reviews_test"), out, null, null, 3).estimate();
		assertFiles(out, "em_%s");
		assertFiniteEvaluation(new File(out, "em_perplexity"), "train");
		assertTrue(String.join("\n", TestFiles.lines(new File(out, "em_perplexity")))
				.contains("[test] Sampling-LeftToRight: LogLikelihood = -Infinity"));
		// the columns of the test file's new words (elevator, balcony, minibar, lobby) are kept
		int trainWords = TestFiles.lines(new File(out, "em_word_prob_init")).get(0).split("\t").length;
		assertEquals(trainWords + 4, TestFiles.lines(new File(out, "em_word_prob")).get(0).split("\t").length);
	}

	@Test
	public void emSmoothingEstimatorWritesItsFiles() throws Exception {
		File out = TestFiles.fresh("em-smoothing");
		new EMSmoothingEstimator(train, null, out, null, null, 3).estimate();
		// The smoothing estimator writes the same files with the em_sm_ prefix.
		assertFiles(out, "em_sm_%s");
		assertFiniteEvaluation(new File(out, "em_sm_perplexity"), "train");
	}

	@Test
	public void smoothingEtaInitFileOfAnotherLengthIsRefused() throws Exception {
		File out = TestFiles.fresh("em-smoothing-bad-eta");
		// A two-value eta is passed in the word-probability position and fails with the
		// word-probability message.
		File eta = TestFiles.write(new File(out, "eta"), "0.01\t0.01");
		try {
			new EMSmoothingEstimator(train, null, out, null, eta, 3);
			fail("an eta of two words was taken");
		} catch (ToolException e) {
			assertEquals("Failed to load wordProb", e.getMessage());
		}
	}
}
