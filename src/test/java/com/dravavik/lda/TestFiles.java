package com.dravavik.lda;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * File helpers for the tests: fresh folders under PATH_OUTPUT, the sample data and text files.
 */
public final class TestFiles {

	private TestFiles() {
	}

	/** An empty folder of this name under the tests' PATH_OUTPUT. */
	public static File fresh(String name) throws IOException {
		File dir = new File(System.getProperty("PATH_OUTPUT"), name);
		delete(dir);
		dir.mkdirs();
		return dir;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** A file of the shipped sample data. */
	public static File data(String name) {
		return new File(Constants.PATH_DATA, name);
	}

	public static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static File write(File file, String... lines) throws IOException {
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	/** The words of each review of an RTM file, skipping its id and rating. */
	public static List<String[]> reviewWords(File file) throws IOException {
		List<String[]> reviews = new ArrayList<String[]>();
		for (String line : lines(file)) {
			String[] tokens = line.trim().split(" ");
			if (tokens.length > 2) {
				reviews.add(Arrays.copyOfRange(tokens, 2, tokens.length));
			}
		}
		return reviews;
	}

	/** The words listed under each "Topic-k" record of a topwords CSV file. */
	public static Map<String, List<String>> topWords(File file) throws IOException {
		Map<String, List<String>> topics = new LinkedHashMap<String, List<String>>();
		List<String> current = null;
		for (String line : lines(file)) {
			if (line.startsWith("Topic-")) {
				current = new ArrayList<String>();
				topics.put(line, current);
			} else if (current != null && !line.isEmpty()) {
				current.add(line.substring(0, line.indexOf(',')));
			}
		}
		return topics;
	}
}
