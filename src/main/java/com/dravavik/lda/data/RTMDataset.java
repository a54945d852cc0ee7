/*
 * Loads RTM data: each non-empty line holds a review index, a rating and then space-separated
 * words, and only the words become a document of integer ids. create parses with a growing
 * dictionary and then stores it. restore loads the dictionary first and parses in strict mode,
 * where any unknown word aborts the load with TopicModelException. Documents are appended as
 * LDADocument objects to the inherited list.
 */
package com.dravavik.lda.data;

import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * RTM Dataset (term-freq data)
 * 
 *
 */
public class RTMDataset extends Dataset {

	public RTMDataset(File dataFile, File dicFile, Dictionary dictionary,boolean isRestore) throws TopicModelException {
		super(dataFile, dicFile, dictionary, isRestore);
	}

	@Override
	public void create(File dataFile, File dicOutputFile, Dictionary dictionary)throws TopicModelException {
		parse(dataFile, dictionary, false);
		dictionary.store(dicOutputFile);
	}

	@Override
	public void restore(File dataFile, File dicInputFile, Dictionary dictionary)throws TopicModelException {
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
				
				String revIndex = null;
				String text = "";
				int rating = 0;
				
				// skip the review index and the rating, keep the text
				int s = line.indexOf(" ");
				// For example "17 4 nice clean room" leaves "4 nice clean room" here and then
				// "nice clean room" as the text; a line with no space makes s −1, and substring
				// throws StringIndexOutOfBoundsException.
				revIndex = line.substring(0, s);
				line = line.substring(s+1);
				
				// If the remainder has no space, s is −1 and the whole remainder, such as the bare
				// rating, becomes the text.
				s = line.indexOf(" ");
				text = line.substring(s+1);
				
				this.addDocument(text, dictionary, isRestore);
			}
			// After reading, an empty dictionary is an error in both modes.
			if(dictionary == null || dictionary.getSize()==0){
				throw new TopicModelException("Dictionary is Empty!");
			}
		}catch(IOException e){
			throw new TopicModelException(e.toString());
		}finally{
			Utils.cleanup(reader);
		}
	}

	private void addDocument_test(String content, Dictionary dictionary, boolean isRestore) {
		if(Utils.isEmpty(content)){
			return ;
		}
		String[] contents = content.split(" ");
		ArrayList<Integer> words = new ArrayList<Integer>();
		for(String cons : contents){
			String con = cons.trim();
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
	
	private void addDocument(String content, Dictionary dictionary, boolean isRestore) throws TopicModelException{
		if(Utils.isEmpty(content)){
			return ;
		}
		// Splitting on a single space means two adjacent spaces produce an empty token, which is
		// then handled like any other word.
		String[] contents = content.split(" ");
		ArrayList<Integer> words = new ArrayList<Integer>();
		
		for (int i = 0; i < contents.length; i++) {
			String con = contents[i].trim();
			// In restore mode the dictionary is only read, so ids match the stored dictionary, and
			// one unseen word fails the whole parse.
			if(isRestore){
				if(!dictionary.contains(con)){
					throw new TopicModelException("Cannot find word in dicitonary");
				}
				words.add(dictionary.getWordId(con));
			}else{
				// In create mode an unseen word is added with the current dictionary size as its
				// id.
				int wordId = dictionary.getSize();
				if (dictionary.contains(con)) {
					wordId = dictionary.getWordId(con);
				} else {
					dictionary.add(con, wordId);
				}
				words.add(wordId);
			}
		}
		this.getDocuments().add(new LDADocument(words));
	}
}
