/*
 * Encodes review text from two data files into bag-of-words lines, writing one file per input with
 * the suffix _encoded. A single Dictionary is shared across both files, so a word keeps the same
 * id in train and test output. Each review line with any tokens becomes its token count followed
 * by id:frequency pairs.
 */
package com.dravavik.lda.other;

import com.lhy.tool.util.Utils;
import com.dravavik.lda.Constants;
import com.dravavik.topicmodel.data.Dictionary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Test {

    private static void convertData() {
        File trainFile = new File(Constants.PATH_DATA, "reviews_train");
        File testFile = new File(Constants.PATH_DATA, "reviews_test");
        // Created once, outside the file loop, so word ids continue from the train file into the
        // test file.
        Dictionary dictionary = new Dictionary();
        List<File> files = new ArrayList<File>();
        files.add(trainFile);
        files.add(testFile);

        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            for (File file : files) {
                reader = Utils.createBufferedReader(file);
                writer = Utils.createBufferedWriter(new File(Constants.PATH_OUTPUT, file.getName() + "_encoded"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (Utils.isEmpty(line))
                        continue;
                    String revIndex = null;
                    String text = "";
                    int rating = 0;
                    int spaceIndex = line.indexOf(" ");
                    // The first space-separated field is the review index and the second field is
                    // skipped; everything after the second space is the text.
                    revIndex = line.substring(0, spaceIndex);
                    line = line.substring(spaceIndex+1);
                    spaceIndex = line.indexOf(" ");
                    text = line.substring(spaceIndex+1);

                    StringTokenizer tokenizer = new StringTokenizer(text);
                    HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
                    int count = 0;
                    while (tokenizer.hasMoreElements()) {
                        String word = tokenizer.nextToken();
                        if (dictionary.contains(word)) {
                            int wordId = dictionary.getWordId(word);
                            if (map.containsKey(wordId))
                                map.put(wordId, map.get(wordId) + 1);
                            else
                                map.put(wordId, 1);
                        } else {
                            // A new word takes the current dictionary size as its id before being
                            // added, so a later repeat of it in the same line goes through the
                            // branch above.
                            int wordId = dictionary.getSize();
                            map.put(wordId, 1);
                            dictionary.add(word, wordId);
                        }
                        // Counts every token, repeats included, so text "a b a" gives a count of 3
                        // while the map holds only two ids.
                        count++;
                    }
                    // Lines with no tokens write nothing, so output lines need not match input
                    // lines one to one.
                    if (!map.isEmpty()) {
                        StringBuffer buffer = new StringBuffer();
                        // each output line starts with the total number of tokens
                        buffer.append(count).append(" ");
                        // Pairs follow the HashMap's iteration order, not sorted order.
                        Integer[] wordIds = map.keySet().toArray(new Integer[0]);
                        for (int i=0; i<wordIds.length; i++){
                            buffer.append(wordIds[i]).append(":").append(map.get(wordIds[i]));
                            if (i!= wordIds.length-1)
                                buffer.append(" ");
                        }
                        writer.write(buffer.toString());
                        writer.newLine();
                    }
                }
                // Released per file before the variables are reassigned; the finally block covers
                // a pair left open when an IOException ends the loop.
                Utils.cleanup(reader);
                Utils.cleanup(writer);
                // Prints the cumulative vocabulary size after each file.
                System.out.println(dictionary.getSize());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.cleanup(reader);
            Utils.cleanup(writer);
        }

    }

    public static void main(String[] args) {
        convertData();
    }

}
