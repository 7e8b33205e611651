/*
 * Fetches HTTP resources through HttpURLConnection. getAndSave streams a response into a file
 * while computing its MD5, and returns the hex digest together with the response content type. get
 * reads a whole response body into memory and returns it as a String. Both return null on any
 * failure rather than throwing.
 */
package com.evverex.she.speedMania;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class HttpDownloader {

	public static JSONObject getAndSave(final String gotUrl,
			final String destPath, final String fileName) {

		// On success it holds "contentType" and "md5"; on failure the method returns null instead.
		JSONObject jsonChecksum = new JSONObject();
		// create connection object variable
		try {
			// open the url connected object reading the connection
			HttpURLConnection connection = (HttpURLConnection) new URL(gotUrl)
					.openConnection();

			// enable inputStream reading from connection
			connection.setDoInput(true);
			// The response is opened before the old file is deleted, so a failed connection leaves
			// any existing file in place.
			final InputStream input = connection.getInputStream();

			File file = new File(destPath);
			if (file.exists()) {
				file.delete();
			}

			FileOutputStream fileOutputStream = new FileOutputStream(destPath);
			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream, 100000);

			byte[] tmp_buffer = new byte[10000];
			int length;
			// The digest is updated with exactly the bytes written, so it covers the saved file's
			// contents.
			MessageDigest digest = MessageDigest.getInstance("MD5");

			// write the data to the file while updating the digest
			while ((length = input.read(tmp_buffer)) > 0) {
				digest.update(tmp_buffer, 0, length);
				bos.write(tmp_buffer, 0, length);
				// A new 10000-byte buffer is made for each chunk and the thread yields between
				// chunks.
				tmp_buffer = null;
				Thread.yield();
				tmp_buffer = new byte[10000];
			}
			bos.flush();
			bos.close();

			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++) {
				// Each byte is masked to 0–255 and padded to two hex digits, e.g. 0x0A becomes "a"
				// then "0a", giving 32 characters for the 16-byte MD5.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}

			input.close();

			jsonChecksum.put("contentType", connection.getContentType());
			jsonChecksum.put("md5", hexString.toString());

			return jsonChecksum;

		} catch (final Exception e) {
			// Any failure, including a partly written file, is logged with the URL and gives null;
			// a partial file is not deleted.
			Log.e("SpeedMania", e.getMessage() + gotUrl);

			return null;
		}
	}

	public static String get(final String gotUrl) {

		// create connection object variable
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(gotUrl)
					.openConnection();
			connection.setDoInput(true);
			final InputStream input = connection.getInputStream();
			final BufferedInputStream inputB = new BufferedInputStream(input,
					10000);
			ByteArrayOutputStream byteAOS = new ByteArrayOutputStream(100000);
			final BufferedOutputStream byteAOSB = new BufferedOutputStream(
					byteAOS, 100000);

			byte[] data = new byte[16384];
			int nRead;
			// Reads until end of stream, holding the whole body in memory.
			while ((nRead = inputB.read(data, 0, data.length)) != -1) {
				byteAOSB.write(data, 0, nRead);
			}

			byteAOSB.flush();
			byteAOS.flush();

			final byte[] receivedData = byteAOS.toByteArray();
			byteAOSB.close();
			byteAOS.close();
			inputB.close();
			input.close();

			// Decodes the bytes with the platform's default charset; no charset from the response
			// is used.
			return new String(receivedData);

		} catch (final Exception e) {
			return null;
		}
	}
}
