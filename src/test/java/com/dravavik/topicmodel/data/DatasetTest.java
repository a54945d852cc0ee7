/*
 * Checks how RTMDataset and LRCDataset turn review files into word-id documents and how Dictionary
 * assigns, stores and restores those ids. Each test works in a fresh folder from TestFiles. A
 * dataset built with the last flag false writes the dictionary file, and a later build with the
 * flag true reads ids back from it. Restoring must reproduce the same ids and refuse words the
 * file lacks. Builds that don't restore extend a shared dictionary and its file, and the listener
 * count matches the growth.
 */
package com.dravavik.topicmodel.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dravavik.lda.TestFiles;
import com.dravavik.lda.data.LRCDataset;
import com.dravavik.lda.data.RTMDataset;
import com.dravavik.topicmodel.TopicModelException;

import java.io.File;

import org.junit.Test;

/**
 * Job: datasets and dictionary.
 */
public class DatasetTest {

	@Test
	public void restoredDatasetKeepsTheStoredWordIds() throws Exception {
		// A fresh folder keeps a dictionary file left by an earlier run out of the restore.
		File dicFile = new File(TestFiles.fresh("dataset"), "dictionary");
		File train = TestFiles.data("reviews_train");
		Dataset created = new RTMDataset(train, dicFile, new Dictionary(), false);
		Dictionary restoredDictionary = new Dictionary();
		// Passing true restores ids from the file just written, into an empty dictionary.
		Dataset restored = new RTMDataset(train, dicFile, restoredDictionary, true);

		assertEquals(40, restored.getDocumentSize());
		assertEquals(TestFiles.lines(dicFile).size(), restoredDictionary.getSize());
		for (int doc = 0; doc < created.getDocumentSize(); doc++) {
			assertArrayEquals(created.getDocument(doc).words, restored.getDocument(doc).words);
		}
		String firstWord = TestFiles.reviewWords(train).get(0)[0];
		// Ids map back to text: the first token of the first review must be the word stored under
		// the first document's first id.
		assertEquals(firstWord, restoredDictionary.getWord(restored.getDocument(0).words[0]));
	}

	@Test
	public void restoringAnUnknownWordIsRefused() throws Exception {
		File dir = TestFiles.fresh("dataset-unknown");
		File dicFile = new File(dir, "dictionary");
		new RTMDataset(TestFiles.data("reviews_train"), dicFile, new Dictionary(), false);
		try {
			// reviews_test holds words not seen in training, so restoring from the training
			// dictionary must throw.
			new RTMDataset(TestFiles.data("reviews_test"), dicFile, new Dictionary(), true);
			fail("the test file's new words were restored");
		} catch (TopicModelException e) {
			assertEquals("Cannot find word in dicitonary", e.getMessage());
		}
	}

	@Test
	public void lrcFileGivesItsDocuments() throws Exception {
		File dir = TestFiles.fresh("dataset-lrc");
		// The empty middle line yields no document, so there are two. Ids go in first-seen order:
		// good 0, room 1, staff 2.
		File data = TestFiles.write(new File(dir, "reviews"), "1:good\t2:room\t1:good", "", "3:staff");
		Dataset dataset = new LRCDataset(data, new File(dir, "dictionary"), new Dictionary(), false);
		assertEquals(2, dataset.getDocumentSize());
		assertEquals(4, dataset.getTermNum());
		Document first = dataset.getDocument(0);
		assertArrayEquals(new int[] {0, 1, 0}, first.words);
		assertArrayEquals(new int[] {0, 1}, first.uniqueWords);
		// good appears twice and room once.
		assertArrayEquals(new int[] {2, 1}, first.uniqueWordCounts);
		assertArrayEquals(new int[] {2}, dataset.getDocument(1).words);
	}

	@Test
	public void listenerIsToldOfNewWords() throws Exception {
		File dicFile = new File(TestFiles.fresh("dataset-listener"), "dictionary");
		Dictionary dictionary = new Dictionary();
		new RTMDataset(TestFiles.data("reviews_train"), dicFile, dictionary, false);
		int trainSize = dictionary.getSize();
		// A one-element array lets the lambda count calls, since a captured local must be
		// effectively final.
		int[] told = {0};
		dictionary.addDictionaryListener(() -> told[0]++);

		new RTMDataset(TestFiles.data("reviews_validation"), dicFile, dictionary, false);
		// Every validation word is already known, so no event fires.
		assertEquals(0, told[0]);
		new RTMDataset(TestFiles.data("reviews_test"), dicFile, dictionary, false);
		assertEquals(4, told[0]);
		assertEquals(trainSize + 4, dictionary.getSize());
		// New words also reach the dictionary file, adding four lines.
		assertEquals(trainSize + 4, TestFiles.lines(dicFile).size());
	}
}
