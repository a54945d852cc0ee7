/*
 * Resumes a sampling run from the files an earlier run left. earlierRun rewrites the stored
 * burn-in iteration and deletes topwords.csv. The resumed run must start printing at that
 * iteration and write topwords.csv again, and it must refuse a training file with another review
 * count.
 */
package com.dravavik.lda.est.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravavik.lda.Constants;
import com.dravavik.lda.LDAException;
import com.dravavik.lda.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Job: resume a sampling run that stopped part-way, from the files of an earlier run.
 */
public class SamplingResumeTest {

	private File train = TestFiles.data("reviews_train");
	private File validation = TestFiles.data("reviews_validation");

	/** An earlier run whose params say it stopped at burn-in iteration 1900. */
	private void earlierRun(String name) throws Exception {
		// The static output folder must be set before the estimator is built, because both runs
		// read and write the model there.
		Constants.PATH_OUTPUT = TestFiles.fresh(name);
		new SamplingEstimator(train, null, validation, null, 10, false).estimate();
		File params = new File(Constants.PATH_OUTPUT, "params");
		List<String> lines = TestFiles.lines(params);
		// Only the BurninIter line changes, so the rest of params still describes the finished
		// run.
		lines.replaceAll(line -> line.startsWith("BurninIter=") ? "BurninIter=1900" : line);
		TestFiles.write(params, lines.toArray(new String[0]));
		// Deleting topwords.csv lets the resumed test prove that the resumed run writes it.
		new File(Constants.PATH_OUTPUT, "topwords.csv").delete();
	}

	@Test
	public void resumesFromTheStoredIteration() throws Exception {
		earlierRun("resume");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush with UTF-8 captures everything the estimator prints. The finally block puts
		// the real stream back even if the run throws.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			new SamplingEstimator(train, null, validation, null, 10, true).estimate();
		} finally {
			System.setOut(out);
		}
		// Only the first "Building: iter =" line is checked: it must be the stored iteration 1900,
		// not 0.
		Matcher first = Pattern.compile("Building: iter = (\\d+)").matcher(printed.toString("utf-8"));
		assertTrue(first.find());
		assertEquals("1900", first.group(1));
		assertTrue(new File(Constants.PATH_OUTPUT, "topwords.csv").exists());
	}

	@Test
	public void trainingFileWithAnotherReviewCountIsRefused() throws Exception {
		earlierRun("resume-other-data");
		List<String> reviews = TestFiles.lines(train);
		// The copy drops the last review, so its document count differs from the stored model's by
		// one.
		File shorter = TestFiles.write(new File(Constants.PATH_OUTPUT, "reviews_train"),
				reviews.subList(0, reviews.size() - 1).toArray(new String[0]));
		try {
			// The last argument true asks for a restore, and the constructor must throw before
			// estimate is called.
			new SamplingEstimator(shorter, null, validation, null, 10, true);
			fail("a model of " + reviews.size() + " reviews was resumed on " + (reviews.size() - 1));
		} catch (LDAException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The size of loaded document is different"));
		}
	}
}
