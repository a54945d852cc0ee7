/*
 * Resolves the folders the LDA tools read from and write to, and holds shared names for files,
 * parameter keys and separators. The static block runs once, when the class is first used. A
 * non-empty system property PATH_OUTPUT or PATH_DATA is used as given; otherwise the folder is
 * derived from the working directory. Callers such as LDA.main build their input paths on
 * PATH_DATA, so the properties must be set before this class loads.
 */
package com.dravavik.lda;

import com.lhy.tool.util.Utils;

import java.io.File;

public final class Constants {
	/**
	 * Working directory captured at class load; both default folders are placed relative to it.
	 */
	private final static File PATH_CURRENT_RUNNING = new File(System.getProperty("user.dir"));
	
	/**
	 * Dataset type to be trained
	 *
	 */
	public enum DATASET_TYPE{
		/**
		 * RTM Dataset (term-freq data)
		 */
		DATA_RTM,
		/**
		 * LRC Dataset (original data)
		 */
		DATA_LRC,
	};
	
	public static final String FILE_NAME_LDA = "LDA";
	public static final String CHARSET_NAME = "utf-8";
	public static final String SPACER_TAB = "\t";
	/**
	 * A char because the CSV writer takes its delimiter as a char, while SPACER_TAB is a String
	 * passed to String.split.
	 */
	public static final char DELIMITER = ',';
	
	public static final String STRING_BETA = "Beta";
	public static final String STRING_ALPHAS = "Alphas";
	public static final String STRING_DOC_NUM = "DocumentNum";
	public static final String STRING_TOPIC_NUM = "TopicNum";
	public static final String STRING_DIC_NUM = "DictionayNum";
	public static final String STRING_TERM_NUM = "TermNum";
	public static final String STRING_BURNIN_ITER_NUM = "BurninIterNum";
	public static final String STRING_BURNIN_ITER = "BurninIter";
	public static final String STRING_EST_ITER_NUM = "EstimateIterNum";
	public static final String STRING_EST_ITER = "EstimateIter";
	public static final String STRING_OUTPUT_PATH = "ModelOutputPath";
	public static final String STRING_DATA_INPUT_PATH = "DataInputPath";
	
	/**
	 * defined by yourself
	 */
	private static final String FILE_NAME_DATA = "data";
	private static final String FILE_NAME_OUTPUT = "output";
	
	public static final String FILE_NAME_DICTIONARY = "dictionary";
	public static final String FILE_NAME_WORD_TOPIC = "word_topic";
	
	
	public static final String FILE_NAME_PHI = "phi";
	public static final String FILE_NAME_THETA = "theta";
	public static final String FILE_NAME_TOPWORDS = "topwords.csv";
	public static final String FILE_NAME_PARAMS = "params";
	
	public static final String FILE_NAME_ALPHA_EST = "alpha_estimate";
	
	public static final String FILE_NAME_WORD_PROB = "word_prob";
	public static final String FILE_NAME_PERP_TEST = "perplexity_test";
	public static final String FILE_NAME_PERP_VALID = "perplexity_validation";
	public static final String FILE_NAME_PERP_TRAIN = "perplexity_train";
	public static final String FILE_NAME_PERPLEXITY = "perplexity";
	
	/**
	 * Folder for saving trained models
	 */
	public static File PATH_OUTPUT = null;
	/**
	 * Source data folder
	 */
	public static File PATH_DATA = null;
	
	static{
		// A set property is used as is, e.g. -DPATH_OUTPUT=/x gives /x with no "LDA" subfolder
		// appended.
		if(!Utils.isEmpty(System.getProperty("PATH_OUTPUT"))){
			PATH_OUTPUT = new File(System.getProperty("PATH_OUTPUT"));
		}else{
			// Without the property the folder is output/LDA beside the working directory, e.g.
			// working directory /home/u/proj gives /home/u/output/LDA; if the parent does not
			// exist, output/LDA inside the working directory is used.
			PATH_OUTPUT = new File(PATH_CURRENT_RUNNING.getParentFile().exists() ? 
					new File(PATH_CURRENT_RUNNING.getParentFile(), FILE_NAME_OUTPUT) :
					new File(PATH_CURRENT_RUNNING, FILE_NAME_OUTPUT), FILE_NAME_LDA);
		}
		// Same precedence as the output folder: a non-empty property wins over the derived
		// default.
		if(!Utils.isEmpty(System.getProperty("PATH_DATA"))){
			PATH_DATA = new File(System.getProperty("PATH_DATA"));
		}else{
			// Default data folder is "data" beside the working directory when it has a parent,
			// otherwise "data" inside it.
			PATH_DATA = PATH_CURRENT_RUNNING.getParentFile().exists() ? 
					new File(PATH_CURRENT_RUNNING.getParentFile(), FILE_NAME_DATA) :
					new File(PATH_CURRENT_RUNNING, FILE_NAME_DATA);
		}
	}
	
}
