package com.dravavik.topicmodel.data;

import com.dravavik.topicmodel.TopicModelException;

import java.io.File;
import java.util.ArrayList;

/**
 * Documents read from a data file into a dictionary: created anew, storing the dictionary, or
 * restored against a stored one.
 */
public abstract class Dataset {
	private final ArrayList<Document> documents = new ArrayList<Document>();

	public Dataset(File dataFile, File dicFile, Dictionary dictionary, boolean isRestore) throws TopicModelException {
		if (isRestore) {
			restore(dataFile, dicFile, dictionary);
		} else {
			create(dataFile, dicFile, dictionary);
		}
	}

	public abstract void create(File dataFile, File dicOutputFile, Dictionary dictionary) throws TopicModelException;

	public abstract void restore(File dataFile, File dicInputFile, Dictionary dictionary) throws TopicModelException;

	public ArrayList<Document> getDocuments() {
		return documents;
	}

	public Document getDocument(int index) {
		return documents.get(index);
	}

	public int getDocumentSize() {
		return documents.size();
	}

	/**
	 * Number of word positions over all documents.
	 */
	public int getTermNum() {
		int termNum = 0;
		for (Document document : documents) {
			termNum += document.wordNum;
		}
		return termNum;
	}
}
