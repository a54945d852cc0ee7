/*
 * Runs LDA training. main builds the train, test and validation paths under Constants.PATH_DATA
 * and passes them to the constructor. The constructor creates a SamplingEstimator with 10 topics
 * and calls estimate. Checked failures are printed rather than rethrown. The private helpers
 * convertData and readMap rewrite a top-words CSV, replacing the first cell of two-column rows
 * with a value read from a Feature file.
 */
package com.dravavik.lda;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.lhy.tool.ToolException;
import com.dravavik.lda.est.Estimator;
import com.dravavik.lda.est.sampling.SamplingEstimator;
import com.dravavik.topicmodel.TopicModelException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class LDA {
	
	/**
	 * All work happens inside the constructor; main does not keep the resulting object.
	 */
	public LDA(File trainFile, File testFile, File validationFile, File keywordFile) {
		try {
			int topicNum = 10;
			Estimator estimator = new SamplingEstimator(trainFile, testFile,
					validationFile, keywordFile, topicNum, false);
			estimator.estimate();
		} catch (ToolException e) {
			// Each checked exception is only printed, so a failed run still returns normally.
			e.printStackTrace();
		} catch (LDAException e) {
			e.printStackTrace();
		} catch (TopicModelException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		File keywordFile = new File("E:\\code\\data\\ReviewTopicModel\\hotel_data\\keywords");
		File trainFile = new File(Constants.PATH_DATA, "reviews_train");
		File testFile = new File(Constants.PATH_DATA, "reviews_test");
		File validationFile = new File(Constants.PATH_DATA, "reviews_validation");
		// A missing test file is passed as null, whereas the validation file is passed even if it
		// does not exist.
		if(!testFile.exists()){
			testFile = null;
		}
		new LDA(trainFile, testFile, validationFile, null);

	}
	
	/**
	 * Reads PATH_DATA/lda_topwords.csv as UTF-8 and writes PATH_DATA/topwords_converted.csv,
	 * copying every row cell by cell.
	 */
	private static void convertData(){
		HashMap<String, String> map = readMap();
		File file = new File(Constants.PATH_DATA, "lda_topwords.csv");
		File saveFile = new File(Constants.PATH_DATA, "topwords_converted.csv");
		try {
			CsvReader csvReader = new CsvReader(new InputStreamReader(
					new FileInputStream(file),"utf-8"), ',');
	
			CsvWriter csvWriter = new CsvWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(saveFile),
							Constants.CHARSET_NAME)), Constants.DELIMITER);
			
			while (csvReader.readRecord()) {
				String[] contents = new String[csvReader.getColumnCount()];
				for(int i=0; i<csvReader.getColumnCount(); i++){
					contents[i] = csvReader.get(i).trim();
				}
				// Only two-column rows have their first cell replaced; a cell with no map entry
				// becomes null.
				if(contents.length == 2){
					contents[0] = map.get(contents[0]);
				}
				for(int i=0; i<contents.length; i++){
					csvWriter.write(contents[i]);
				}
				csvWriter.endRecord();
			}
			csvReader.close();
			csvWriter.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static HashMap<String, String> readMap() {
		File file = new File(Constants.PATH_DATA,"Feature");
		HashMap<String, String> map = new HashMap<String, String>();
		
		BufferedReader br = null;
		try{
			// Read with the platform default charset, unlike the UTF-8 CSV in convertData.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			while((line = br.readLine()) != null){
				if("".equals(line.trim())){
					continue;
				}
				// Each line is expected to be "value:key" and is stored with the right side as the
				// key, e.g. "room:12" maps "12" to "room". Lines without exactly one colon are
				// skipped, and a repeated key keeps the later line's value.
				String[] array = line.split(":");
				if(array.length != 2){
					continue;
				}
				map.put(array[1].trim(), array[0].trim());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					
				}
			}
		}
		return map;
	}
	
}
