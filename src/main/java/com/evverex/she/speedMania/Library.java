/*
 * Static helpers for the app. They show an alert titled with the app name, format epoch
 * milliseconds with a pattern, read a raw resource as bytes or text, copy the bundled zip resource
 * into private storage and expand it, keep a per-install identifier in preferences, and parse
 * fixed-layout timestamps as GMT. unzip reads its archive from the files directory, and
 * copyToInternalMemory writes the archive there as bundle.zip.
 */
package com.evverex.she.speedMania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Library {

	/**
	 * The context must be able to host a dialog, such as an activity; the Ok button has no
	 * listener and only dismisses.
	 */
	public static void securedAlert(Context mContext, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(mContext.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton("Ok", null);
		alert.show();
	}
	
	/**
	 * Formatta la stringa di data a passarte in formato UNIX
	 * raccogliendo le informazioni di localizzazione del sistema
	 * operativo (fuso orario, lingua)
	 * 
	 * @param dData millisecondi dal 1970
	 * @param dPatter pattern di SimpleDateFormat
	 * @return la data formattata
	 */
	public static String formatData(long dData, String dPatter) {
		// No zone is set on the formatter, so the text follows the device's default time zone; an
		// invalid pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(dPatter);
		String formattedData = sdf.format(new Date(dData));
		return formattedData;
	}
	
	public static String readTxtFromResources(int fileId,
			Activity c) {
		byte[] bytes = readbyteFromResources(fileId, c);
		// Bytes are decoded with the platform default charset.
		return new String(bytes);
	}
	
	public static byte[] readbyteFromResources(int fileId,
			Activity c) {
		
		// Chunk buffer: each read copies at most 10000 bytes into the output before the next pass.
		byte[] b = new byte[10000];

		try {
			InputStream raw = c.getResources().openRawResource(fileId);
            BufferedInputStream bs = new BufferedInputStream(raw, 10000);

            int br = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(baos, 10000);
            // With a non-empty array, read returns -1 only at end of stream, which ends the loop.
            while ((br = bs.read(b)) > 0) {
            	bufferedOutput.write(b,0,br);
          	}
            // The buffered writer must be flushed before toByteArray, or up to 10000 bytes still
            // held in it would be missing from the result.
            bufferedOutput.flush();
            bufferedOutput.close();
            baos.flush();
            baos.close();
            bs.close();
            raw.close();
            return baos.toByteArray();

		} catch (Resources.NotFoundException nf) {
		} catch (Exception e) {
		}
		// Reached when the resource id is unknown or reading throws, so callers receive null
		// instead of an exception.
		return null;
	}
	
	/**
	 * Writes the bytes of the raw resource StaticVariable.bundleZip to bundle.zip in the app's
	 * files directory.
	 */
	public static void copyToInternalMemory(Activity act) {
		try {
			// delete returns false without throwing when there is no earlier copy.
			File fileToRemove = new File(act.getFilesDir()+"/bundle.zip");
			fileToRemove.delete();
			// Only this app can read the file, and any earlier copy is replaced.
			FileOutputStream fileOutWriter = act.openFileOutput("bundle.zip", Context.MODE_PRIVATE);
			BufferedOutputStream BOfileOutWriter = new BufferedOutputStream(fileOutWriter);
			byte content[] = readbyteFromResources(StaticVariable.bundleZip, act);
			BOfileOutWriter.write(content);
			BOfileOutWriter.close();
			fileOutWriter.close();
		} catch (FileNotFoundException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		}
	}
	
	/**
	 * Expands the named archive from the files directory into that same directory, keeping each
	 * entry's path. A file entry whose folder was not made by an earlier directory entry makes
	 * FileOutputStream throw, and the catch then stops the whole extraction.
	 */
	public static void unzip(Activity act, String zipFileS) {
		File filesDir = act.getFilesDir(); 
		try {
			ZipFile zipFile = new ZipFile(filesDir+"/"+zipFileS);
			Enumeration<? extends ZipEntry> expandedFiles = zipFile.entries();
			
			while (expandedFiles.hasMoreElements()) {
				
				ZipEntry entry = expandedFiles.nextElement();
				
				String expandedFileName = entry.getName();
				
				if (entry.isDirectory()) {
					
					File expandedFile = new File(filesDir+"/"+expandedFileName+"/");
					expandedFile.mkdirs();
				}
				else {
					
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
					DataInputStream dis = new DataInputStream(bis);

					File toSave = new File(filesDir+"/"+expandedFileName);
					// Removes any existing file first, so each file entry replaces what is on
					// disk.
					toSave.delete();
					FileOutputStream outputStream = new FileOutputStream(toSave);
					BufferedOutputStream BOfileOutWriter = new BufferedOutputStream(outputStream);
					byte[] zBuffer = new byte[100000];
					int read;
					// Copies in chunks of up to 100000 bytes until read returns -1.
					while ((read = dis.read(zBuffer)) >= 0)
						BOfileOutWriter.write(zBuffer, 0, read);
					zBuffer=null;
					
					// The buffered writer is closed first so its pending bytes reach the file.
					BOfileOutWriter.close();
					outputStream.close();
					dis.close();
					bis.close();
				}
				
			}
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored identifier, or on first use builds one, saves it to preferences and
	 * returns it.
	 */
	public static String uniqueIdentifierForInstall(){
		String myId = ConfigurationPreferences.getMe().getUniqueIdentifier();
		if(myId==null){
			String probe = "";
			Random rand = new Random();
			// Only positive ints are appended, as decimal text. Example: appending 1804289383,
			// 846930886, 1681692777 and 1714636915 gives 10+9+10+10 = 39 characters, which stops
			// the loop.
			while(probe.length()<36){
				int u = rand.nextInt();
				if(u>0)
					probe+=""+ u;
			}
			// The loop leaves at least 36 characters, so cutting to 32 cannot fail, and the
			// identifier is always 32 decimal digits.
			probe=probe.substring(0, 32);
			ConfigurationPreferences.getMe().setUniqueIdentifier(probe);
			return probe;
		}
		return myId;
	}

	/**
	 * Reads fixed positions: year at 0–3, month at 5–6, day at 8–9, hour at 11–12, minute at 14–15
	 * and second at 17–18. Separators are not checked. A shorter string throws
	 * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public static Date parseDate (String date) {

		int year   = java.lang.Integer.parseInt(date.substring(0,4)) ;
		int month  = java.lang.Integer.parseInt(date.substring(5,7)) ;
		int day    = java.lang.Integer.parseInt(date.substring(8,10)) ;
		int hour   = java.lang.Integer.parseInt(date.substring(11,13)) ;
		int minute = java.lang.Integer.parseInt(date.substring(14,16)) ;
		int second = java.lang.Integer.parseInt(date.substring(17,19)) ;

		// Date.UTC takes years since 1900 and a zero-based month, and reads the fields in GMT, the
		// zone the records are written in.
		return new Date(Date.UTC(year-1900, month-1, day, hour, minute, second));
	}
}
