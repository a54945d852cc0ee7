/*
 * Stand-in for the com.lhy.tool utility library, which no registry serves: only the members
 * this project calls.
 */
package com.lhy.tool.util;

import com.csvreader.CsvWriter;
import com.lhy.tool.ToolException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Console, file and array helpers. Files are read and written as UTF-8.
 */
public final class Utils {

	private static final String CHARSET_NAME = "utf-8";

	private Utils() {
	}

	public static void println(String message) {
		System.out.println(message);
	}

	/**
	 * Prints to standard error and returns, so the caller goes on.
	 */
	public static void err(String message) {
		System.err.println(message);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isEmpty(double[] array) {
		return array == null || array.length == 0;
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	public static BufferedReader createBufferedReader(File file) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET_NAME));
	}

	public static BufferedWriter createBufferedWriter(File file) throws IOException {
		return createBufferedWriter(file, false);
	}

	/**
	 * Opens a writer, making the missing parent folders first.
	 */
	public static BufferedWriter createBufferedWriter(File file, boolean append) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), CHARSET_NAME));
	}

	public static CsvWriter createCsvWriter(File file) throws IOException {
		return new CsvWriter(createBufferedWriter(file), ',');
	}

	/**
	 * Closes a reader, writer or CsvWriter quietly; null is ignored.
	 */
	public static void cleanup(Object closeable) {
		try {
			if (closeable instanceof CsvWriter) {
				((CsvWriter) closeable).close();
			} else if (closeable instanceof Closeable) {
				((Closeable) closeable).close();
			}
		} catch (IOException e) {
			// closed quietly
		}
	}

	/**
	 * Writes the line and flushes it; a null writer writes nothing.
	 */
	public static void write(BufferedWriter writer, String line, boolean newLine) throws IOException {
		if (writer == null) {
			return;
		}
		writer.write(line);
		if (newLine) {
			writer.newLine();
		}
		writer.flush();
	}

	public static void writeAndPrint(BufferedWriter writer, String line, boolean newLine) throws IOException {
		write(writer, line, newLine);
		println(line);
	}

	public static String convertToString(double[] array, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				builder.append(separator);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}

	/**
	 * Parses separated numbers; null for an empty string.
	 */
	public static double[] parseDoubleArray(String value, String separator) {
		if (isEmpty(value)) {
			return null;
		}
		String[] parts = value.trim().split(separator);
		double[] array = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			array[i] = Double.parseDouble(parts[i].trim());
		}
		return array;
	}

	public static double sum(double[] array) throws ToolException {
		if (array == null) {
			throw new ToolException("Array is null.");
		}
		double sum = 0.0;
		for (double value : array) {
			sum += value;
		}
		return sum;
	}

	/**
	 * Sum of the absolute differences of two arrays of equal length.
	 */
	public static double sumOfDiffAbs(double[] array1, double[] array2) throws ToolException {
		if (array1 == null || array2 == null || array1.length != array2.length) {
			throw new ToolException("Arrays are null or of different lengths.");
		}
		double sum = 0.0;
		for (int i = 0; i < array1.length; i++) {
			sum += Math.abs(array1[i] - array2[i]);
		}
		return sum;
	}

	public static void fills(double[] array, double value) {
		Arrays.fill(array, value);
	}

	public static void fills(double[][] array, double value) {
		for (double[] row : array) {
			Arrays.fill(row, value);
		}
	}

	public static double[][] copyOf(double[][] array) {
		double[][] copy = new double[array.length][];
		for (int i = 0; i < array.length; i++) {
			copy[i] = Arrays.copyOf(array[i], array[i].length);
		}
		return copy;
	}

	/**
	 * log(e^a + e^b), factored around the larger term so it cannot overflow.
	 */
	public static double logSum(double a, double b) {
		double max = Math.max(a, b);
		double min = Math.min(a, b);
		return max + Math.log1p(Math.exp(min - max));
	}

	/**
	 * Writes the values on one line; false on an I/O failure.
	 */
	public static boolean save(double[] array, String separator, File file, boolean append, boolean unused) {
		return save(new double[][] {array}, separator, file, append);
	}

	/**
	 * Writes one row a line; false on an I/O failure.
	 */
	public static boolean save(double[][] array, String separator, File file, boolean append) {
		BufferedWriter writer = null;
		try {
			writer = createBufferedWriter(file, append);
			for (double[] row : array) {
				writer.write(convertToString(row, separator));
				writer.newLine();
			}
			writer.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			cleanup(writer);
		}
	}

	/**
	 * Reads a file written by save(double[], ...); null where it can't be read.
	 */
	public static double[] load1Array(File file, String separator) {
		double[][] rows = load2Array(file, separator);
		return rows == null || rows.length == 0 ? null : rows[0];
	}

	/**
	 * Reads a file written by save(double[][], ...); null where it can't be read.
	 */
	public static double[][] load2Array(File file, String separator) {
		BufferedReader reader = null;
		try {
			reader = createBufferedReader(file);
			List<double[]> rows = new ArrayList<double[]>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (!isEmpty(line)) {
					rows.add(parseDoubleArray(line, separator));
				}
			}
			return rows.toArray(new double[0][]);
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			return null;
		} finally {
			cleanup(reader);
		}
	}

	/**
	 * Writes the header record, then one record a row; false on failure.
	 */
	public static boolean saveAsCSV(File file, String[] headers, List<Object[]> rows, boolean append, boolean unused) {
		CsvWriter writer = null;
		try {
			writer = new CsvWriter(createBufferedWriter(file, append), ',');
			writer.writeRecord(headers);
			for (Object[] row : rows) {
				for (Object value : row) {
					writer.write(String.valueOf(value));
				}
				writer.endRecord();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			cleanup(writer);
		}
	}
}
