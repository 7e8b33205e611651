/*
 * Static helpers for plain files: append text, read a whole text file into a String, and delete a
 * directory tree. Every method catches its own exceptions, so callers learn of failure only
 * through a null result or a missing file.
 */
package com.evverex.she.speedMania;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FlashAccess {
	// append text to a file
	public static void txtSaver(String txt, final String filename) {
		// A null text writes nothing and does not create the file; each call appends, opening the
		// file in append mode.
		if (txt != null)
			try {
				File file = new File(filename);
				FileWriter fileWriter = new FileWriter(file, true);

				BufferedWriter out = new BufferedWriter(fileWriter);
				out.write(txt);

				out.close();

			} catch (Exception e) {

				e.getMessage();

			}
	}

	// load a whole text file, null if unreadable or empty
	public static String txtLoader(final String n) {

		String out = null;

		try {
			File file = new File(n);
			FileReader fileReader = new FileReader(file);
			BufferedReader in = new BufferedReader(fileReader);

			int count;
			// Reads 1000 chars at a time and copies everything read so far into a larger array on
			// every chunk; a 2500-char file grows the array to 1000, then 2000, then 2500.
			char[] tmp_buffer = new char[1000];
			char[] receivedData = null;
			int receivedLength = 0;
			char[] newBuffer;

			while ((count = in.read(tmp_buffer)) > 0) {

				newBuffer = new char[receivedLength + count];

				if (receivedLength == 0) {
					System.arraycopy(tmp_buffer, 0, newBuffer, 0, count);
				} else {
					System.arraycopy(receivedData, 0, newBuffer, 0,
							receivedLength);
					System.arraycopy(tmp_buffer, 0, newBuffer, receivedLength,
							count);
				}
				receivedData = newBuffer;
				receivedLength = receivedData.length;

			}
			in.close();

			// An empty file leaves receivedData null, so it returns null just like a missing or
			// unreadable one.
			if (receivedData != null) {
				out = new String(receivedData);
			}

		} catch (IOException e) {
		}
		return out;
	}

	/**
	 * rootpath must end with "/" because child paths are joined by plain concatenation, e.g.
	 * "cache/" + "a.txt". Subfolders are emptied first, then the path itself is deleted.
	 */
	public static void emptyCache(final String rootpath) {
		File path = new File(rootpath);
		if (path.isDirectory()) {
			String[] list = path.list();

			for (int i = 0; i < list.length; i++) {
				File file = new File(rootpath + list[i]);
				if (file.isDirectory())
					emptyCache(rootpath + list[i] + "/");
				else
					file.delete();

			}
		}

		if (path.exists())
			path.delete();
	}

}
