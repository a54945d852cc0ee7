package com.dravavik.lda.data;

import com.dravavik.topicmodel.data.Document;

import java.util.ArrayList;

/**
 * A review read by RTMDataset or LRCDataset.
 */
public class LDADocument extends Document {

	public LDADocument(ArrayList<Integer> words) {
		super(words);
	}
}
