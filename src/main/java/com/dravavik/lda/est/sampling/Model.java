/*
 * Holds the state of a topic model whose topics are sampled from count tables, and either builds
 * it from a data file with optional keyword seeding or restores it from files under
 * Constants.PATH_OUTPUT. A new model fills a Dictionary through the dataset, sets per-topic word
 * priors in betas, and gives each word a random starting topic. It then updates four count tables
 * that must always agree with the per-word topics. A restored model reads the params and
 * word_topic files and rebuilds the same counts from them. The save methods write the params, word
 * topics, theta, phi and top words back to that directory.
 */
package com.dravavik.lda.est.sampling;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.lda.LDAException;
import com.dravavik.lda.data.RTMDataset;
import com.dravavik.lda.eval.EvaluationModel;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Registers itself as a Dictionary listener so that new dictionary words trigger
 * dictionaryChanged. EvaluationModel needs it to expose phi through getWordProb and to build its
 * dataset through getDataset.
 */
public class Model implements Dictionary.DictionaryListener, EvaluationModel
{
	// =========================	Paramters ==============================
	/** theta */ 
	protected double[][] theta = null;
	/** phi */
	protected double[][] phi = null;
	
	/** count of word n assigned to topic k */
	protected int[][] topicWord = null;
	
	/** count of words assigned to topic k */ 
	protected int[] topicWordSum = null;
	
	/** count of document m assigned to topic k */
	protected int[][] documentTopic = null;
	
	/** count of words in document m */
	protected int[] documentTopicSum = null;
	
	/** alpha */
	protected double[] alphas = null;
	
	/** beta */
	protected double[][] betas = null;
	
	/** sum of beta */
	protected double[] betaSum = null;
	
	private double betaWeight = 10;	
	
	// =========================	Inputs ==================================
	/** number of doument */
	protected int documentNum;
	
	/** topic number */
	protected Integer topicNum;
	
	/** word list for each document */
	protected Dataset data = null;
	
	// =========================	Training ================================
	/** maximum iteration times */
	protected int burninIterNum = 2000;
	
	/** current burin iteration */
	protected int burninIter = 0;
	
	/** maximum iteration times */
	protected int estimateIterNum = 200;
	
	/** current training iteration */
	protected int estimateIter = 0;
	
	
	// =========================	Dictionary ======================================
	/** initial beta value */
	protected static final double BETA_INIT = 0.01;
	
	/** dictionary */
	protected Dictionary dictionary = null;
	
	/** keyword ids for each topic */
	private ArrayList<Integer>[] keywordList = null;
	
	protected static final double ALPHA_ERROR_TOLERANCE = 0.0001;
	protected static final double LOGLHD_ERROR_TOLERANCE = 0.0001;
	
	protected static final int ALPHA_ESTIMATE_ITER = 5;
	
	/**
	 * When isRestore is false, topicNum and keywordFile are used and the dictionary is stored for
	 * a later restore. When it is true, both are ignored and topicNum comes from the params file.
	 * The listener is added last: dictionaryChanged reads topicWord and keywordList, which are
	 * null until either branch has run.
	 */
	public Model(File dataFile, File keywordFile, Integer topicNum, boolean isRestore) throws LDAException, TopicModelException, ToolException
	{
		if (!isRestore)
		{
			this.topicNum = topicNum;
			initNewModel(dataFile, keywordFile);
			dictionary.store(new File(Constants.PATH_OUTPUT, "dictionary"));
		}
		else
		{
			loadModel(dataFile, new File(Constants.PATH_OUTPUT, "dictionary"));
		}
		dictionary.addDictionaryListener(this);
	}

    /**
     * Widens topicWord to the current dictionary size and keeps the old counts, so new word
     * columns start at zero. Betas are then rebuilt from the saved keywordList, so keyword priors
     * survive and betaSum covers the new words. On a restored model keywordList is null, so every
     * word gets BETA_INIT. The LDAException is only printed, because this override declares no
     * checked exception.
     */
    @Override
    public void dictionaryChanged()
    {
    	// grows topic word counts to the new dictionary size
    	int[][] topicWordNew = new int[topicNum][dictionary.getSize()];
    	for (int topic = 0; topic < topicNum; topic++)
    	{
    		// The bound is the old row length, so only existing columns are copied. The dictionary
    		// must not have shrunk, or the write into topicWordNew would go out of bounds.
    		for (int word = 0; word < topicWord[topic].length; word++)
    		{
    			topicWordNew[topic][word] = topicWord[topic][word];
    		}
    	}
    	topicWord = topicWordNew;
    	
    	try
        {
	        initBeta(keywordList);
        }
        catch (LDAException e)
        {
	        e.printStackTrace();
        }
    }

    public int getTopicNum()
    {
    	return topicNum;
    }
    
    public double[] getAlphas()
    {
    	return alphas;
    }
    
    public Dictionary getDictionary()
    {
    	return dictionary;
    }
    
    public double[][] wordProb = null;
	/**
	 * Returns the phi array itself, so a caller shares the model's topic-word probabilities and
	 * any change it makes shows up here.
	 */
	@Override
	public double[][] getWordProb()
	{
		return phi;
	}
	

	/**
	 * Builds an RTMDataset over the given dictionary. isRestore is passed through unchanged to
	 * tell it whether to read an existing dictionary file.
	 */
	@Override
	public Dataset getDataset(File dataFile, Dictionary dictionary, File dicFile, boolean isRestore) throws TopicModelException
	{
		return new RTMDataset(dataFile ,dicFile, dictionary, isRestore);
	}
	
	
	// ==================================================================
	//		METHODS : INITIALIZATION
	// ==================================================================
	
	/**
	 * Entry point of creating LDA model.
	 * 
	 * @param dataFile
	 * @param keywordFile
	 * 
	 * @throws LDAException
	 * @throws ToolException 
	 * @throws TopicModelException 
	 */
	private void initNewModel(File dataFile, File keywordFile) throws LDAException, TopicModelException, ToolException
	{
		// generates dictionary and data
		dictionary = new Dictionary();
		// The dictionary starts empty and is read only after this call, so every table below is
		// sized to the words the dataset added.
		data = getDataset(dataFile, dictionary, new File(Constants.PATH_OUTPUT, "dictionary"), false);
		
		// get document size
		documentNum = data.getDocumentSize();
		
		// initializes topic word
		topicWord = new int[topicNum][dictionary.getSize()];
		
		// initializes topic word sum
		topicWordSum = new int[topicNum];
		
		// initializes document topic
		documentTopic = new int[documentNum][topicNum];
		
		// initializes document topic sum
		documentTopicSum = new int[documentNum];
		
		// initializes alphas
		alphas = new double[topicNum];
		// Uniform prior; for example, topicNum = 50 gives 0.04 per topic, and getAlphaSum returns
		// 2.0 whatever the topic count.
		for (int k = 0; k < alphas.length; k++) alphas[k] = 2.0 / topicNum;
		
		// loads keywords
		keywordList = loadKeywords(keywordFile);
		
		// initializes beta
		initBeta(keywordList);

		// generates topic for word in each document
		for (int i = 0; i < data.getDocumentSize(); i++)
		{
			// Each starting topic is drawn from the word's beta column, so a seeded keyword almost
			// always lands in its own topic.
			for (int j = 0; j < data.getDocument(i).wordNum; j++)
			{
				// get word
				int word = data.getDocument(i).words[j];
				
				// using word to get topic
				int topic = getRandomTopicIndex(word);
				
				// updates 
				data.getDocument(i).topics[j] = topic;
				// These four increments keep the invariants the rest of the class relies on.
				// topicWordSum[k] equals the sum of row k of topicWord. documentTopicSum[i] equals
				// the word count of document i.
				topicWord[topic][word]++;
				topicWordSum[topic]++;
				documentTopic[i][topic]++;
				documentTopicSum[i]++;
			}
		}
	}
	
	/**
	 * Entry point of loading a trained model
	 * @param dataFile
	 * @param dictionaryFile
	 * @throws LDAException
	 */
	private void loadModel(File dataFile, File dictionaryFile) throws LDAException, TopicModelException
	{
		// generates dictionary and data
		dictionary = new Dictionary();
		// isRestore is true here, so the dataset rebuilds the dictionary from the stored file. The
		// size check in loadParams depends on this.
		data = getDataset(dataFile, dictionary, new File(Constants.PATH_OUTPUT, "dictionary"), true);
	
		// load params
		if (!loadParams()) throw new LDAException("Failed to load parameters.");
		
		// Must follow loadParams, which sets topicNum and documentNum. This method checks topic
		// range and document count against those two values, and the arrays below are sized by
		// them.
		if (!loadTopicForWord()) throw new LDAException("Failed to load topic_word.");
		
		// initializes topic word
		topicWord = new int[topicNum][dictionary.getSize()];
		
		// initializes topic word sum
		topicWordSum = new int[topicNum];
		
		// initializes document topic
		documentTopic = new int[documentNum][topicNum];
		
		// initializes document topic sum
		documentTopicSum = new int[documentNum];
		
		// Counts are not saved to disk; they are rebuilt from the restored per-word topics with
		// the same four updates used in initNewModel.
		for (int i = 0; i < data.getDocumentSize(); i++)
		{
			for (int j = 0; j < data.getDocument(i).wordNum; j++)
			{
				int topic = data.getDocument(i).topics[j];
				topicWord[topic][data.getDocument(i).words[j]]++;
				topicWordSum[topic]++;
				documentTopic[i][topic]++;
				documentTopicSum[i]++;
			}
		}
	}
	
	/**
	 * The keys must match what loadParams reads, including the spelling DictionayNum. Beta records
	 * only the constant BETA_INIT, not the keyword-adjusted betas.
	 */
	public Properties getParams()
	{
		Properties props = new Properties();
		props.setProperty("Beta", String.valueOf(BETA_INIT));
		props.setProperty("Alphas", String.valueOf(Utils.convertToString(alphas, ",")));
		props.setProperty("DocumentNum", String.valueOf(documentNum));
		props.setProperty("TopicNum", String.valueOf(topicNum));
		props.setProperty("DictionayNum", String.valueOf(dictionary.getSize()));
		props.setProperty("BurninIterNum", String.valueOf(burninIterNum));
		props.setProperty("BurninIter", String.valueOf(burninIter));
		props.setProperty("EstimateIterNum", String.valueOf(estimateIterNum));
		props.setProperty("EstimateIter", String.valueOf(estimateIter));
		
		// Both paths are informational only; loadParams does not read them back.
		props.setProperty("ModelOutputPath", Constants.PATH_OUTPUT.getAbsolutePath());
		props.setProperty("DataInputPath", Constants.PATH_DATA.getAbsolutePath());
		
		return props;
	}
	
	private void initBeta(ArrayList<Integer>[] keywordList) throws LDAException
	{
		// initializes beta
		betas = new double[topicNum][dictionary.getSize()];
		
		if (keywordList != null)
		{
			// keyword topic number is not equal to topic number
			//		throw exception
			if (keywordList.length != topicNum)
			{
				// The keyword file must have exactly one non-blank line per topic, or construction
				// fails.
				throw new LDAException(String.format("Keyword topic number is not matched: keywordTopicNum = %s, topicNum = %s", keywordList.length, topicNum));
			}
			
			for (int topic = 0; topic < topicNum; topic++)
			{
				for (int word = 0; word < dictionary.getSize(); word++)
				{
					// set beta as normal
					betas[topic][word] = BETA_INIT;
				}
			}
			
			for (int topic = 0; topic < topicNum; topic++)
			{
				for (Integer keywordId : keywordList[topic])
				{
					// set beta for keyword as 1
					betas[topic][keywordId] = 1;
					for (int k = 0; k < topicNum; k++)
					{
						// set beta as e^(-100) for other topic
						if (k != topic && betas[k][keywordId] != 1)
						{
							betas[k][keywordId] = Math.exp(-100);
						}
					}
				}
			}
		}
		else // if no keywords input, set normal beta value
		{
			for (int topic = 0; topic < topicNum; topic++)
			{
				for (int word = 0; word < dictionary.getSize(); word++)
				{
					// set beta as normal
					betas[topic][word] = BETA_INIT;
				}
			}
		}
		
		// Recomputed on every call, so betaSum always matches the current betas and dictionary
		// size.
		betaSum = getBetaSum();
	}
	
	/**
	 * Sums each topic's beta row over the dictionary. With no keywords and 1,000 words, each entry
	 * is 1000 × 0.01 = 10.0.
	 */
	private double[] getBetaSum()
	{
		double[] betaSum = new double[topicNum];
		for (int topic = 0; topic < topicNum; topic++)
		{
			double sum = 0;
			for (int word = 0; word < dictionary.getSize(); word++)
			{
				sum += betas[topic][word];
			}
			betaSum[topic] = sum;
		}
		
		return betaSum;
	}
	
	/**
	 * Returns false when the file is missing, which loadModel turns into an exception. A size
	 * mismatch raises LDAException directly. A missing numeric key makes Integer.parseInt throw
	 * NumberFormatException, which is not caught here.
	 */
	private boolean loadParams() throws LDAException
	{
		File inputFile = new File(Constants.PATH_OUTPUT, "params");
		if (!inputFile.exists()) return false;
		
		BufferedReader reader = null;
		try
		{
			reader = Utils.createBufferedReader(inputFile);
			Properties props = new Properties();
			props.load(reader);
			
			// loads document number
			documentNum = Integer.parseInt(props.getProperty("DocumentNum"));
			// Fails fast if the data file no longer matches the saved model, since topic
			// assignments are matched to documents by position.
			if (documentNum != data.getDocumentSize()) throw new LDAException("The size of loaded document is different from the one parsed from parameter file.");
			
			// loads dictionary number
			int dictionaryNum = Integer.parseInt(props.getProperty("DictionayNum"));
			if (dictionaryNum != dictionary.getSize()) throw new LDAException("The size of loaded dictionay is different from the one parsed from parameter file.");
			
			// sets topic number
			topicNum = Integer.parseInt(props.getProperty("TopicNum"));
			
			// sets burnin iteration number
			burninIterNum = Integer.parseInt(props.getProperty("BurninIterNum"));
			
			// sets burnin iteration
			burninIter = Integer.parseInt(props.getProperty("BurninIter"));
			
			// sets estimation iteration number
			estimateIterNum = Integer.parseInt(props.getProperty("EstimateIterNum"));
			
			// sets estimation iteration
			estimateIter = Integer.parseInt(props.getProperty("EstimateIter"));
			
			String salpha = props.getProperty("Alphas");
			double[] dalpha = Utils.parseDoubleArray(salpha, ",");
			// topicNum was set just above, so the number of alphas is checked against the restored
			// topic count, not the constructor argument.
			if (dalpha == null || dalpha.length != topicNum) throw new LDAException("Failed to load alpha.");
			
			alphas = dalpha;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			Utils.cleanup(reader);
		}
		return true;
	}
	
	/**
	 * Writes one line per document: the topic of each word, in word order, separated by single
	 * spaces. loadTopicForWord reads this format back.
	 */
	private boolean saveTopicForEachWord()
	{
		BufferedWriter writer = null;
		try
        {	
			writer = Utils.createBufferedWriter(new File(Constants.PATH_OUTPUT, "word_topic"));
			
			for (int doc = 0; doc < data.getDocumentSize(); doc++)
	        {
				StringBuffer buffer = new StringBuffer();
				for (int word = 0; word < data.getDocument(doc).wordNum; word++)
				{
					buffer.append(data.getDocument(doc).topics[word]);
					if (word != data.getDocument(doc).wordNum - 1) buffer.append(" ");
				}
				writer.write(buffer.toString());
				writer.newLine();
	        }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
        	Utils.cleanup(writer);
        }
		return true;
	}
    
	/**
	 * The line number is the document index and the token position is the word index. Blank lines
	 * and empty tokens are skipped. An out-of-range topic or a wrong document count throws
	 * LDAException; a non-numeric token returns false.
	 */
	private boolean loadTopicForWord() throws LDAException
	{
		BufferedReader reader = null;
		try
        {
			reader = Utils.createBufferedReader(new File(Constants.PATH_OUTPUT, "word_topic"));
			String line = null;
			int doc = 0;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (Utils.isEmpty(line)) continue;
				String[] array = line.split(" ");
				int word = 0;
				for (String stopic : array)
				{
					if (Utils.isEmpty(stopic)) continue;
					
					int topic = Integer.parseInt(stopic);
					if (topic < 0 || topic >= topicNum)
						throw new LDAException("Failed to load WordTopic: word number is not matched.");
					
					data.getDocument(doc).topics[word] = topic;
					word++;
				}
				doc++;
			}
			
			if (doc != documentNum)
			{
				throw new LDAException("Failed to load WordTopic: document number is not matched.");
			}
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
            return false;
        }
        finally
        {
        	Utils.cleanup(reader);
        }
		return true;
	}
	
	/**
	 * Loops over the alphas on every call; nothing is cached.
	 */
	public double getAlphaSum()
	{
		double sum = 0;
		for (int k = 0; k < alphas.length; k++)
		{
			sum += alphas[k];
		}
		return sum;
	}
	
	
	// ==================================================================
	//		METHODS : SAVE RESULT
	// ==================================================================
	public boolean saveModel()
	{
		//========================= saves params ========================
    	boolean res = true;
    	// Each save is attempted even when an earlier one fails, and the result is false if any of
    	// them failed.
    	if (!saveParams())
		{
			Utils.err("Failed to save params.");
			if (res) res = false;
		}
    	
    	//========================= saves word topic ====================
		if (!saveTopicForEachWord())
		{
			Utils.err("Faield to save topic word.");
			if (res) res = false;
		}
    	
		return res;
	}
	
    /**
     * Runs saveModel and then writes theta, phi and top words. Every step is attempted, and any
     * single failure makes the result false.
     */
    public boolean saveResult()
    {
    	boolean res = saveModel();
    	//========================= saves theta =========================
    	if (!saveTheta())
    	{
    		Utils.err("Failed to save theta.");
    		res = false;
    	}
    	
    	
    	//========================= saves phi ===========================
    	if (!savePhi())
    	{
    		Utils.err("Failed to save phi.");
    		if (res) res = false;
    	}
    	
    	//========================= saves topwords ======================
    	if (!saveTopWords(true))
    	{
    		Utils.err("Failed to save top words.");
    		if (res) res = false;
    	}
    	
		return res;
    }
    
    private boolean saveTheta()
    {
    	return Utils.save(theta, "\t", new File(Constants.PATH_OUTPUT, "theta"), true);
    }
    
    private boolean savePhi()
    {
    	return Utils.save(phi, "\t", new File(Constants.PATH_OUTPUT, "phi"), true);
    }
    
    /**
     * Maximum number of words listed per topic; fewer are listed if the dictionary is smaller.
     */
    protected int topwords = 20;
    /**
     * Writes one block per topic to topwords.csv, headed Topic-k. Topic 0 passes false as the
     * first saveAsCSV flag and every later topic passes true. With isWithProb the block ranks by
     * phi; otherwise it ranks by raw topicWord counts. One topic's failure does not stop the
     * others.
     */
    public boolean saveTopWords(boolean isWithProb)
    {
    	boolean res = true;
    	boolean r = true;
    	File outputFile = new File(Constants.PATH_OUTPUT, "topwords.csv");
    	for (int k = 0; k < phi.length; k++)
    	{
    		r = true;
    		String[] headers = {"Topic-" + k};
    		if (k == 0) r = Utils.saveAsCSV(outputFile, headers, isWithProb ? sortPhi(k) : getTopWordsWithCount(k), false, false);
    		else r = Utils.saveAsCSV(outputFile, headers, isWithProb ? sortPhi(k) : getTopWordsWithCount(k), true, false);
    		if (!r) res = false;
    	}
    	return res;
    }
    
    private boolean saveParams()
    {
    	Properties props = getParams();
    	
    	try
        {
    		File saveFile = new File(Constants.PATH_OUTPUT, "params");
	        // Properties are written as UTF-8 text, and loadParams reads them back as key=value
	        // pairs.
	        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(saveFile) , "utf-8");
	        props.store(writer, null);
	        Utils.cleanup(writer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

	
	/**
	 * Pairs each dictionary word with its phi value and sorts in descending order by negating
	 * compareTo. It keeps the first min(topwords, dictionary size) pairs; for example, a 12-word
	 * dictionary yields 12 pairs. An out-of-range topic returns null.
	 */
	private ArrayList<Object[]> sortPhi(int k)
	{
		if (k < 0 || k >= topicNum) return null;
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < phi[k].length; i++)
		{
			Object[] object = {dictionary.getWord(i), phi[k][i]};
			list.add(object);
		}
		
		Collections.sort(list, new Comparator<Object[]>(){

			@Override
            public int compare(Object[] obj1, Object[] obj2)
            {
	            // Multiplying by -1 reverses the natural Double order, so the highest
	            // probabilities come first.
	            return ((Double)obj1[1]).compareTo((Double)obj2[1]) * (-1);
            }
			
		});
		
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		
		for (int i = 0; i < (topwords > dictionary.getSize() ? dictionary.getSize() : topwords); i++)
		{
			result.add(list.get(i));
		}
		
		return result;
	}
	
	
	/**
	 * Same ranking as sortPhi but by assignment counts. Descending order comes from comparing obj2
	 * to obj1 instead of negating.
	 */
	private ArrayList<Object[]> getTopWordsWithCount(int topic)
	{
		if (topic < 0 || topic >= topicNum) return null;
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < topicWord[topic].length; i++)
		{
			Object[] object = {dictionary.getWord(i), topicWord[topic][i]};
			list.add(object);
		}
		
		Collections.sort(list, new Comparator<Object[]>(){

			@Override
            public int compare(Object[] obj1, Object[] obj2)
            {
	            return ((Integer)obj2[1]).compareTo((Integer)obj1[1]);
            }
			
		});
		
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		
		int maxNum = (topwords > dictionary.getSize() ? dictionary.getSize() : topwords);
		for (int i = 0; i < maxNum; i++)
		{
			result.add(list.get(i));
		}
		
		return result;
	}
	
	// ==================================================================
	//		METHODS : PRIVATE
	// ==================================================================
	
	@SuppressWarnings("unchecked")
    private ArrayList<Integer>[] loadKeywords(File keywordFile) throws LDAException
	{
		// A missing file returns null, so initBeta falls back to BETA_INIT for every word.
		if (!Utils.exists(keywordFile)) return null;
		Utils.println("Keyword File : " + keywordFile.getAbsolutePath());
		
		BufferedReader reader = null;
		try
        {
			ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>();
			
			reader = Utils.createBufferedReader(keywordFile);
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Each non-blank line becomes one topic's keyword list, in file order, matching
				// topic indexes from 0. Keywords not in the dictionary are reported and dropped.
				line = line.trim(); // removes leading and endding spaces
				if (Utils.isEmpty(line)) continue;
				
				StringTokenizer tokenizer = new StringTokenizer(line);
				
				// holds ids of keywods in current line(belong to the same topic)
				ArrayList<Integer> keywords = new ArrayList<Integer>();
				
				while (tokenizer.hasMoreElements())
				{
					String keyword = tokenizer.nextToken();
					if (!dictionary.contains(keyword))
					{
						Utils.err("Cannot find keywod in dictionary: keyword = " + keyword);
					}
					else
					{
						keywords.add(dictionary.getWordId(keyword));
					}
				}
				
				// A line whose keywords are all unknown still stands for its topic.
				list.add(keywords);
			}
			
			// A file with no non-blank lines also returns null, which is treated the same as
			// having no keyword file.
			return list.isEmpty() ? null : list.toArray(new ArrayList[0]);
			
        }
        catch (IOException e)
        {
            throw new LDAException(e.toString());
        }
		finally
		{
			Utils.cleanup(reader);
		}
	}
	
	/**
	 * Get new topic according to word distribution
	 * in topic.
	 * 
	 * @param word	Word index in dictionary
	 * @return		New topic
	 */
	private int getRandomTopicIndex(int word)
	{
		// Samples a topic by inverse CDF over the word's beta column. The betas are normalized
		// into a running cumulative sum, and the first topic whose cumulative value exceeds the
		// random draw is chosen. For betas {0.01, 0.01, 0.02}, the cumulative values are 0.25, 0.5
		// and 1.0, so a draw of 0.6 picks topic 2.
		double[] probs = new double[topicNum];
		double sum = 0;
		double random = Math.random();
		int topic = 0;
		
		for (topic = 0; topic < topicNum; topic++)
		{
			sum += probs[topic] = betas[topic][word];
		}
		
		for (topic = 0; topic < topicNum; topic++)
		{
			probs[topic] /= sum;
			if (topic != 0) probs[topic] += probs[topic - 1];
			
			// Breaking early leaves the later entries of probs unnormalized, which is harmless
			// because they are not read afterward.
			if (probs[topic] > random) break;
		}
		
		// Reached only if rounding leaves the final cumulative value at or below the draw; the
		// last topic is then used.
		if (topic >= topicNum)
		{
			Utils.err("Failed to sample topic : sum = " + sum + " , random = " + random);
			topic = topicNum - 1;
		}
		
		return topic;
	}

}
