/*
 * Loads LRC data, where each non-empty line is one document of tab-separated "prefix:word" tokens,
 * and turns each word into an integer id. create parses while building the dictionary and then
 * stores it. restore loads the dictionary first and then parses, so existing words keep their
 * earlier ids. Both routes go through parse and addDocument, which append LDADocument objects to
 * the inherited document list.
 */
package com.dravavik.lda.data;

import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Source Dataset
 * 
 *
 */
public class LRCDataset extends Dataset {

	public LRCDataset(File dataFile, File dicFile, Dictionary dictionary,
			boolean isRestore) throws TopicModelException {
		super(dataFile, dicFile, dictionary, isRestore);
	}

	@Override
	public void create(File dataFile, File dicOutputFile, Dictionary dictionary)
			throws TopicModelException {
		parse(dataFile, dictionary, false);
		dictionary.store(dicOutputFile);
	}

	@Override
	public void restore(File dataFile, File dicInputFile, Dictionary dictionary)
			throws TopicModelException {
		dictionary.load(dicInputFile);
		parse(dataFile, dictionary, true);
	}

	private void parse(File dataFile, Dictionary dictionary, boolean isRestore) throws TopicModelException {
		if(dataFile == null || !dataFile.exists()){
			throw new TopicModelException("File is null or doesn't exist.");
		}
		BufferedReader reader = null;
		try{
			reader = Utils.createBufferedReader(dataFile);
			String line = null;
			while((line = reader.readLine()) != null){
				if("".equals(line.trim())){
					continue;
				}
				this.addDocument(line.trim(), dictionary, isRestore);
			}
			// An empty dictionary after reading is an error, e.g. a file containing only blank
			// lines.
			if(dictionary == null || dictionary.getSize()==0){
				throw new TopicModelException("Dictionary is Empty!");
			}
		}catch(IOException e){
			// The IOException is wrapped and only its text is kept.
			throw new TopicModelException(e.toString());
		}finally{
			Utils.cleanup(reader);
		}
	}
	
	private void addDocument(String content, Dictionary dictionary, boolean isRestore) {
		if(Utils.isEmpty(content)){
			return ;
		}
		String[] contents = content.split(Constants.SPACER_TAB);
		ArrayList<Integer> words = new ArrayList<Integer>();
		for(String cons : contents){
			// Keeps the part after the first colon, e.g. "3:room" gives "room" and "a:b:c" gives
			// "b"; a token with no colon throws ArrayIndexOutOfBoundsException.
			String con = cons.split(":")[1].trim();
			// A new word takes the current dictionary size as its id, which is the next free index
			// when ids run from 0.
			int wordId = dictionary.getSize();
			if(dictionary.contains(con)){
				wordId = dictionary.getWordId(con);
			}else{
				dictionary.add(con, wordId);
			}
			words.add(wordId);
		}
		this.getDocuments().add(new LDADocument(words));
	}
}
