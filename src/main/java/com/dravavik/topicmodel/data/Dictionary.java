package com.dravavik.topicmodel.data;

import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.TopicModelException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Words and their integer ids, dense from 0. Listeners are told whenever the dictionary grows, so
 * models can widen their per-word arrays.
 */
public class Dictionary {

	/**
	 * Told after words have been added.
	 */
	public interface DictionaryListener {
		void dictionaryChanged();
	}

	private final HashMap<String, Integer> wordIds = new HashMap<String, Integer>();
	private final HashMap<Integer, String> words = new HashMap<Integer, String>();
	private final ArrayList<DictionaryListener> listeners = new ArrayList<DictionaryListener>();

	public int getSize() {
		return wordIds.size();
	}

	public boolean contains(String word) {
		return wordIds.containsKey(word);
	}

	public int getWordId(String word) {
		return wordIds.get(word);
	}

	public String getWord(int id) {
		return words.get(id);
	}

	public void addDictionaryListener(DictionaryListener listener) {
		listeners.add(listener);
	}

	/**
	 * Adds the word under the id, then tells every listener.
	 */
	public void add(String word, int id) {
		put(word, id);
		fireDictionaryChanged();
	}

	/**
	 * Writes every id and word, one pair a line.
	 */
	public void store(File file) throws TopicModelException {
		BufferedWriter writer = null;
		try {
			writer = Utils.createBufferedWriter(file);
			for (int id = 0; id < getSize(); id++) {
				writer.write(id + "\t" + words.get(id));
				writer.newLine();
			}
		} catch (IOException e) {
			throw new TopicModelException("Failed to store dictionary: " + e.getMessage());
		} finally {
			Utils.cleanup(writer);
		}
	}

	/**
	 * Adds the stored words it lacks under their stored ids, then tells every listener once.
	 */
	public void load(File file) throws TopicModelException {
		BufferedReader reader = null;
		try {
			reader = Utils.createBufferedReader(file);
			String line = null;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab < 0) {
					continue;
				}
				String word = line.substring(tab + 1);
				if (!contains(word)) {
					put(word, Integer.parseInt(line.substring(0, tab).trim()));
				}
			}
		} catch (IOException | NumberFormatException e) {
			throw new TopicModelException("Failed to load dictionary: " + e.getMessage());
		} finally {
			Utils.cleanup(reader);
		}
		fireDictionaryChanged();
	}

	private void put(String word, int id) {
		wordIds.put(word, id);
		words.put(id, word);
	}

	private void fireDictionaryChanged() {
		for (DictionaryListener listener : listeners) {
			listener.dictionaryChanged();
		}
	}
}
