package com.dravavik.lda.eval;

import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.File;

/**
 * Read-only view of a trained model used by the evaluators. getWordProb is indexed [topic][word].
 */
public interface EvaluationModel {

	/**
	 *  @description getters
	 */
    public abstract int getTopicNum();
    public abstract double[] getAlphas();
    public abstract double[][] getWordProb();
    public abstract Dictionary getDictionary();

	/**
	 *  @description find dataset from the cache file specified by cacheFile
	 * 					or initiate a new dataset with data file specified by datafile
	 *
	 * @return cached or initiated dataset
	 */
	public abstract Dataset getDataset(File dataFile, Dictionary dictionary,
									   File cacheFile, boolean isRestore) throws TopicModelException;
}
