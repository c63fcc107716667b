/*
 * Reads delimited text one record at a time, splitting each line on the separator outside quotes.
 * A quoted field that runs over several lines is joined with \n. A fixed number of leading lines
 * is skipped before the first record. readNext returns null once the reader is exhausted.
 */
package com.zentania.newsflash.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {
	private BufferedReader reader;
	private boolean hasMoreLines = true;
	private char quoteChar;
	private char separator;
	private int linesToSkip;
	private boolean headerSkipped;

	public CSVReader(Reader reader, char separator, char quoteChar, int linesToSkip) {
		this.reader = new BufferedReader(reader);
		this.separator = separator;
		this.quoteChar = quoteChar;
		this.linesToSkip = linesToSkip;
	}

	public CSVReader(Reader reader, int linesToSkip) {
		this(reader, ',', '"', linesToSkip);
	}

	public String[] readNext() throws IOException {
		String nextLine = getNextLine();
		// hasMoreLines is read after getNextLine, so the end of input gives null rather than an
		// empty record.
		return hasMoreLines ? parseLine(nextLine) : null;
	}

	private String getNextLine() throws IOException {
		// Leading lines are skipped once, on the first read.
		if (!headerSkipped) {
			for (int linesSkipped = 0; linesSkipped < linesToSkip; linesSkipped++) {
				this.reader.readLine();
			}
			headerSkipped = true;
		}
		String nextLine = reader.readLine();
		if (nextLine == null) {
			hasMoreLines = false;
		}

		return hasMoreLines ? nextLine : null;
	}

	private String[] parseLine(String line) throws IOException {
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();

		StringBuffer field = new StringBuffer();
		boolean escape = false;

		String lineToParse = line;
		do {
			// A quote still open at the end of a line carries the field onto the next line; at end
			// of input the partial field is returned.
			if (escape) {
				field.append("\n");
				lineToParse = getNextLine();
				if (lineToParse == null) {
					break;
				}
			}
			for (int i = 0; i < lineToParse.length(); i++) {
				char c = lineToParse.charAt(i);
				if (c == quoteChar) {
					// Inside quotes a doubled quote gives one literal quote, so the field "a""b"
					// parses to a"b.
					if (escape && lineToParse.length() > i + 1 && lineToParse.charAt(i + 1) == quoteChar) {
						field.append(lineToParse.charAt(i + 1));
						i++;
					} else {
						if (escape == false) {
							escape = true;
						} else {
							escape = false;
						}
						// A quote that opens or closes a field is dropped. It is kept as text only
						// when it is past index 2, is not the line's last character, and neither
						// neighbour is the separator.
						if (i > 2 && lineToParse.charAt(i - 1) != separator && lineToParse.length() > i + 1 && lineToParse.charAt(i + 1) != separator) {
							field.append(c);
						}
					}
				} else if (c == separator && escape == false) {
					fields.add(field.toString());
					field = new StringBuffer();
				} else {
					field.append(c);
				}
			}
		} while (escape);

		// The last field is added after the loop, so a,b, gives three fields with the last one
		// empty, and an empty line gives one empty field.
		fields.add(field.toString());

		return fields.toArray(new String[fields.size()]);
	}

	public void close() throws IOException {
		reader.close();
	}
}
