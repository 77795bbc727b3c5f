package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.FileHelper;
import com.f1j.util.F1Exception;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class Files
{
	/**
	 * The UTF-8 mark is consumed by getReaderWithBOMCheck, while the UTF-16 marks are pushed back
	 * for the decoder.
	 */
	private static final byte[] UTF8_BOM_BYTES = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static final byte[] UTF16LE_BOM_BYTES = {(byte) 0xFF, (byte) 0xFE};
	private	static final byte[] UTF16BE_BOM_BYTES = {(byte) 0xFE, (byte) 0xFF};
	private static final Object tmpFileLock = new Object();
    /**
     * Seeded lazily with a random value in 0..65535 and then only incremented, so names within one
     * run never repeat.
     */
    private static int counter = -1; // Protected by tmpFileLock

    /**
     * The caller must hold tmpFileLock, because counter is read and written here without any other
     * guard. Example: seed 41, prefix "tab", suffix ".tmp" gives "tab42.tmp".
     */
    private static File generateFile(String prefix, String suffix, File dir)
    {
		if (counter == -1) counter = new Random().nextInt()&0xffff;

		counter++;

		return new File(dir, prefix + Integer.toString(counter) + suffix);
    }

	private static String getTempDir()
	{
		return FileHelper.getTempPath();
	}

	/**
	 * The prefix must be non-null and at least 3 characters long. A null suffix becomes ".tmp",
	 * and a null dir means the helper's temp path.
	 */
	public static File createTempFile(String prefix, String suffix, File dir) throws IOException
	{
		if (prefix == null) throw new NullPointerException();

		if (prefix.length() < 3) throw new IllegalArgumentException("Prefix string too short");
		if (suffix == null) suffix = ".tmp";

		File tmpFile;

		synchronized(tmpFileLock)
		{
			if (dir == null) dir = new File(getTempDir());

			// createNewFile creates the file atomically and returns false if the name is taken, so
			// a clash only advances the counter. IOException from an unusable directory ends the
			// loop.
			do
			{
				tmpFile = generateFile(prefix, suffix, dir);
			} while (!tmpFile.createNewFile());
		}

		return tmpFile;
	}

	public static File createTempFile(String prefix, String suffix) throws IOException
	{
		return createTempFile(prefix, suffix, null);
	}

	/**
	 * Fields are not zero-padded, so widths vary. MONTH is zero-based, hence the +1, and HOUR is
	 * the 12-hour value 0..11 with no AM/PM marker.
	 */
	public static String createTimeString()
	{
		Calendar currentTime = new GregorianCalendar();
		StringBuffer timeBuffer = new StringBuffer();

		timeBuffer.append(currentTime.get(Calendar.YEAR));
		timeBuffer.append('_');
		timeBuffer.append(currentTime.get(Calendar.MONTH) + 1);
		timeBuffer.append('_');
		timeBuffer.append(currentTime.get(Calendar.DAY_OF_MONTH));
		timeBuffer.append('.');
		timeBuffer.append(currentTime.get(Calendar.HOUR));
		timeBuffer.append('_');
		timeBuffer.append(currentTime.get(Calendar.MINUTE));
		timeBuffer.append('_');
		timeBuffer.append(currentTime.get(Calendar.SECOND));
		timeBuffer.append('.');
		timeBuffer.append(currentTime.get(Calendar.MILLISECOND));

		return timeBuffer.toString();
	}

	/**
	  * Liefert true zurück, wenn die übergebene Datei existiert.
	  */
	public static boolean exists(String szFile)
	{
		return new File(szFile).exists();
	}

	/**
	  * Liefert true zurück, wenn man in die übergebene Datei schreiben kann.
	  * Die Datei muss deshalb nicht existieren und wird am Schluss der Methode
	  * wieder gelöscht.
	  */
	public static boolean isValidWriteFile(String szFile)
	{
		File f = new File(szFile);

		// Existiert die Datei bereits? Dann nur das Schreibrecht prüfen
		if(f.exists()) return f.canWrite();

		// Versuche die Datei anzulegen und wieder zu löschen
		try
		{
			// False also when another process created the file between the exists check and this
			// call.
			if(!f.createNewFile()) return false;

			f.delete();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns null whenever removeExtension does, so callers must handle null.
	 */
	public static String resetExtension(String szPathName, String szNewExt)
	{
		String szUpdate = removeExtension(szPathName);

		if(szUpdate != null) szUpdate = szUpdate+'.'+szNewExt;

		return szUpdate;
	}

	/**
	 * Only an extension of up to 3 characters after a dot past index 0 is removed. "a.txt": dot at
	 * 1, 5 - 1 = 4 < 5, giving "a". "a.html" and ".cfg" return null.
	 */
	public static String removeExtension(String szPathName)
	{
		int len;
		StringBuffer sb = null;

		len = szPathName.lastIndexOf('.');

		if(len > 0)
		{
			if(szPathName.length()-len < 5) sb = new StringBuffer(szPathName.substring(0,len));
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	  * Liefert true zurück, wenn sich die übergebene Datei zum Lesen öffnen lässt.
	  */
	 public static boolean isValid(BookImpl book, String szFile)
	 {
		// Every failure to open counts as invalid. A failing close is ignored, because the stream
		// did open.
		if(szFile.length() == 0) return false;

		InputStream is = null;

		try
		{
			is = Helpers.processFilePath(book, szFile).getJavaInputStream();
		}
		catch (Exception e)
		{
		}

		if(is == null) return false;

		try
		{
			is.close();
		}
		catch(Exception e)
		{
		}

		return true;
	 }

	/**
	 * Getting Reader from InputStream, having manually checked for a BOM, if possible!
	 * No Buffered InputStream or BufferedReader has been constructed.
	 * @throws IOException
	 */
	 public static Reader getReaderWithBOMCheck(InputStream is) throws IOException
	 {
		Reader returnReader = null;
		//push back the 3 byte of the read raw stream, if they happen not to be the BOM.
        PushbackInputStream pushbackStream = new PushbackInputStream(is, 3);
        byte header[] = new byte[3];

        int bytesRead = pushbackStream.read(header); //read in the BOM (if exists)
        // The UTF-8 mark is not unread, so the reader never sees it.
        if(bytesRead == 3
                && header[0] == Files.UTF8_BOM_BYTES[0]
                && header[1] == Files.UTF8_BOM_BYTES[1]
                && header[2] == Files.UTF8_BOM_BYTES[2])
        {
            returnReader = new InputStreamReader(pushbackStream, "UTF-8");
        }
        else if(bytesRead > 1
                && ((header[0] == Files.UTF16LE_BOM_BYTES[0] && header[1] == Files.UTF16LE_BOM_BYTES[1])
                || (header[0] == Files.UTF16BE_BOM_BYTES[0] && header[1] == Files.UTF16BE_BOM_BYTES[1])))
        {
        	//push back the header buffer back to the stream.
        	pushbackStream.unread(header, 0, bytesRead);
            returnReader = new InputStreamReader(pushbackStream, "UTF-16");
        }
        else
        {
        	//push back the header buffer back to the stream; nothing to push back at end of stream.
        	if(bytesRead > 0) pushbackStream.unread(header, 0, bytesRead);
            // Without a recognised mark, the platform default charset is used.
            returnReader = new InputStreamReader(pushbackStream);
        }

	    return returnReader;
    }

	/**
	  * Defined Names are allowed in the filename via notation like '{D1}file.txt'.
	  */
	public static String resolveDefinedNamesInFilePath(BookImpl book, String szFile)
	{
		boolean searchingDN = false;
		String strRet = "";
		String strDN = "";
		StringBuffer sbFile = new StringBuffer(szFile);

		for(int i = 0; i < sbFile.length(); i++)
		{
			if(!searchingDN)
			{
				if(sbFile.charAt(i) == '{')
				{
					searchingDN = true;
				}
				else
				{
					strRet = strRet + sbFile.charAt(i);
				}
			}
			else
			{
				if(sbFile.charAt(i) == '}')
				{
					searchingDN = false;

					try
					{
						strRet = strRet + book.getDefinedName(strDN, 0, 0);
						strDN = "";
					}
					catch(F1Exception e) {assert Debug.logException(e) : ""; strDN = "";}
				}
				else
				{
					strDN = strDN + sbFile.charAt(i);
				}
			}
		}
		return strRet;
	}
}
