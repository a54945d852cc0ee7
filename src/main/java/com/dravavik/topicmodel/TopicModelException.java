package com.dravavik.topicmodel;

/**
 * Checked exception for dataset and dictionary errors.
 */
public class TopicModelException extends Exception {

	public TopicModelException(String errMessage) {
		super(errMessage);
	}

}
