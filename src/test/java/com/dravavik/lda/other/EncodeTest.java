/*
 * Runs the encoding program on two small review files in their own data and output folders and
 * checks the encoded lines. Each line is the number of word positions followed by id:count pairs.
 */
package com.dravavik.lda.other;

import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import com.dravavik.lda.Constants;
import com.dravavik.lda.TestFiles;

import java.io.File;

import org.junit.Test;

/**
 * Job: encode reviews as term frequencies, with word ids shared by the two files.
 */
public class EncodeTest {

	@Test
	public void encodesBothFilesWithOneDictionary() throws Exception {
		Constants.PATH_DATA = TestFiles.fresh("encode-data");
		Constants.PATH_OUTPUT = TestFiles.fresh("encode");
		// Each line is an id and a rating, followed by the words.
		TestFiles.write(new File(Constants.PATH_DATA, "reviews_train"), "1 5 a b a");
		TestFiles.write(new File(Constants.PATH_DATA, "reviews_test"), "2 3 c b");
		com.dravavik.lda.other.Test.main(new String[0]);
		// For "a b a", the 3 counts word positions; a gets id 0 with count 2 and b gets id 1.
		assertEquals(asList("3 0:2 1:1"), TestFiles.lines(new File(Constants.PATH_OUTPUT, "reviews_train_encoded")));
		// b keeps id 1 from the training file and c gets the next id, 2. Pairs are listed by id,
		// not by reading order.
		assertEquals(asList("2 1:1 2:1"), TestFiles.lines(new File(Constants.PATH_OUTPUT, "reviews_test_encoded")));
	}
}
