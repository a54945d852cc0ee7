package com.dravavik.topicmodel.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document as word ids in reading order, the samplers' topic for each position, and each
 * distinct word with its count.
 */
public class Document {
	public int[] words;
	public int[] topics;
	public int wordNum;
	public int[] uniqueWords;
	public int[] uniqueWordCounts;

	public Document(List<Integer> wordIds) {
		wordNum = wordIds.size();
		words = new int[wordNum];
		topics = new int[wordNum];
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		for (int i = 0; i < wordNum; i++) {
			words[i] = wordIds.get(i);
			counts.merge(words[i], 1, Integer::sum);
		}
		uniqueWords = new int[counts.size()];
		uniqueWordCounts = new int[counts.size()];
		int i = 0;
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			uniqueWords[i] = entry.getKey();
			uniqueWordCounts[i++] = entry.getValue();
		}
	}

	public int getWordNum() {
		return wordNum;
	}

	public int getUniqueWordNum() {
		return uniqueWords.length;
	}
}
