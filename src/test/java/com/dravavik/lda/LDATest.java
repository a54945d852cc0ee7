/*
 * Runs the full LDA job on the sample reviews and checks its output files, its perplexity lines,
 * how well topics group words, and how keyword seeding pins words to topics. Each test points the
 * static PATH_OUTPUT at its own emptied folder first, because LDA writes its results there.
 */
package com.dravavik.lda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravavik.lda.est.sampling.SamplingEstimator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Jobs: Gibbs-sampling LDA and keyword-seeded topics, run on the sample reviews.
 */
public class LDATest {

	/**
	 * Word sets of ten themes, one a line. A topic counts as themed when its four leading top
	 * words all come from one set.
	 */
	private static final String[] THEMES = {
		"room bed pillows spacious comfortable clean view window sheets",
		"staff friendly helpful reception desk polite welcoming service",
		"breakfast coffee eggs buffet fruit bread juice tasty",
		"location central walk station shops close metro downtown",
		"bathroom shower towels water hot toilet sink soap",
		"noise noisy street traffic loud quiet night sleep",
		"price value money cheap expensive worth rate paid",
		"pool swim sun loungers warm kids garden relax",
		"wifi internet connection signal slow fast password free",
		"parking car garage spaces valet park lot fee"};

	@Test
	public void writesTheModelAndGroupsWordsOfOneTheme() throws Exception {
		Constants.PATH_OUTPUT = TestFiles.fresh("lda");
		new LDA(TestFiles.data("reviews_train"), TestFiles.data("reviews_test"),
				TestFiles.data("reviews_validation"), null);

		for (String name : new String[] {"dictionary", "params", "word_topic", "theta", "phi",
				"topwords.csv", "alpha_estimate", "perplexity"}) {
			// The file name is the assertion message, so a failure names the file that is missing.
			assertTrue(name, new File(Constants.PATH_OUTPUT, name).exists());
		}
		String perplexity = String.join("\n", TestFiles.lines(new File(Constants.PATH_OUTPUT, "perplexity")));
		for (String pool : new String[] {"[validation]", "[train]", "[test]"}) {
			// The dash after the equals sign requires a negative log-likelihood.
			assertTrue(pool, perplexity.contains(pool + " Sampling-LeftToRight: LogLikelihood = -"));
		}

		int themed = 0;
		for (List<String> words : TestFiles.topWords(new File(Constants.PATH_OUTPUT, "topwords.csv")).values()) {
			for (String theme : THEMES) {
				if (Arrays.asList(theme.split(" ")).containsAll(words.subList(0, 4))) {
					themed++;
				}
			}
		}
		// At least six (topic, theme) matches are required, not one for every topic.
		assertTrue("topics led by one theme: " + themed, themed >= 6);
	}

	@Test
	public void missingValidationFileGivesNoModel() throws Exception {
		Constants.PATH_OUTPUT = TestFiles.fresh("lda-no-validation");
		// The test file is null and the validation file does not exist, so no params or
		// topwords.csv may be written.
		new LDA(TestFiles.data("reviews_train"), null, new File(Constants.PATH_OUTPUT, "absent"), null);
		assertFalse(new File(Constants.PATH_OUTPUT, "params").exists());
		assertFalse(new File(Constants.PATH_OUTPUT, "topwords.csv").exists());
	}

	@Test
	public void seedWordsStayInTheirOwnTopic() throws Exception {
		Constants.PATH_OUTPUT = TestFiles.fresh("lda-keywords");
		File keywords = TestFiles.data("keywords");
		// Line k of the keywords file holds the seed words of topic k.
		new LDA(TestFiles.data("reviews_train"), null, TestFiles.data("reviews_validation"), keywords);

		List<String> seeds = TestFiles.lines(keywords);
		List<String[]> reviews = TestFiles.reviewWords(TestFiles.data("reviews_train"));
		List<String> wordTopics = TestFiles.lines(new File(Constants.PATH_OUTPUT, "word_topic"));
		int occurrences = 0;
		for (int doc = 0; doc < reviews.size(); doc++) {
			// Line d of word_topic lists one topic per word position of review d, in the same
			// order as the review's words once its id and rating are dropped.
			String[] topics = wordTopics.get(doc).split(" ");
			for (int pos = 0; pos < reviews.get(doc).length; pos++) {
				for (int topic = 0; topic < seeds.size(); topic++) {
					if (Arrays.asList(seeds.get(topic).split(" ")).contains(reviews.get(doc)[pos])) {
						assertEquals(reviews.get(doc)[pos], topic, Integer.parseInt(topics[pos]));
						occurrences++;
					}
				}
			}
		}
		// Requires enough seed words in the reviews that the loop above cannot pass without
		// testing anything.
		assertTrue(occurrences > 20);
		Map<String, List<String>> topWords = TestFiles.topWords(new File(Constants.PATH_OUTPUT, "topwords.csv"));
		for (int topic = 0; topic < seeds.size(); topic++) {
			for (String seed : seeds.get(topic).split(" ")) {
				assertTrue(seed, topWords.get("Topic-" + topic).contains(seed));
			}
		}
	}

	@Test
	public void keywordFileWithAnotherTopicCountIsRefused() throws Exception {
		Constants.PATH_OUTPUT = TestFiles.fresh("lda-keywords-short");
		// Only the first nine lines of the keyword file are kept, while the estimator below is
		// built for ten topics.
		File keywords = TestFiles.write(new File(Constants.PATH_OUTPUT, "keywords"),
				TestFiles.lines(TestFiles.data("keywords")).subList(0, 9).toArray(new String[0]));
		try {
			// The last argument is false, so this is a fresh run rather than a resumed one.
			new SamplingEstimator(TestFiles.data("reviews_train"), null, null, keywords, 10, false);
			fail("a keyword file of 9 topics was taken for 10");
		} catch (LDAException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Keyword topic number is not matched"));
		}
	}
}
