/*
 * Handles file paths and file I/O for an Android app: naming and copying content Uris into cache
 * or the shared MediaStore, picking a writable storage folder, reading assets, writing text and
 * searching folders for a file. Assets are read in one of three forms: gzip-compressed streams
 * when config.compressedAssets is set, a single encrypted Base64 line when the asset path has no
 * extension, or plain text otherwise. readAsset and readAssetList choose among these, delegating
 * to readCompressedAsset, readAssetText or readAssetLines. The instance state shared across calls
 * is storageRoots, filled lazily by getWritableFilePath, and lastError, which the asset readers
 * and writeFile set on failure.
 */
package app.ui4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.feed.TextFormat;
import app.network.AppUtils;
import app.network.StatusEntry;
import app.settings.SettingsProvider;
import app.util3.StringUtils;

import org.renvaren.app.lib.common.c.c_2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class FileManager
{
	/**
	 * List of StatusEntry volumes from AppUtils.listStorageVolumes, loaded by getWritableFilePath
	 * the first time it runs below Android 10; null until then.
	 */
	public ArrayList storageRoots; // Initialized on demand
	public final Context context;
	public final SettingsProvider config;
	/**
	 * Message of the latest failure from the asset readers or writeFile, also logged; it is not
	 * cleared when a later call succeeds.
	 */
	public String lastError;

	public final ArrayList audioFolders;
	public boolean audioFoldersLoaded = false;

	public ArrayList usedFolders;
	public final ArrayList videoFolders;
	public int savedCount = 0;
	public boolean videoFoldersLoaded = false;

	/**
	 * storageRoots and usedFolders start null, while both media folder lists start empty with
	 * their loaded flags false.
	 */
	public FileManager(Context context, SettingsProvider settings)
	{
		this.context = context;

		config = settings;
		this.storageRoots = null;

		this.audioFolders = new ArrayList();

		this.usedFolders = null;
		this.videoFolders = new ArrayList();
	}

	/**
	 * Queries the provider for DISPLAY_NAME and, when the name is missing or has no dot, appends
	 * an extension derived from the Uri's MIME type; e.g. a name "photo" with type image/jpeg
	 * yields "photo.jpg", and no row at all yields "temp_file.jpg".
	 */
	public static String getFileName(Context context, Uri uri)
	{
		String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        String fileName = null;
        if (cursor != null && cursor.moveToFirst())
        {
            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (nameIndex != -1)
                fileName = cursor.getString(nameIndex);
        }
        // Closing here covers both the row-found and the empty-cursor paths.
        if (cursor != null)
            cursor.close();

        if (fileName == null)
        {
	        String mimeType = context.getContentResolver().getType(uri);
	        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			return "temp_file" + (extension != null ? "." + extension : "");
        }
		else if (!fileName.contains(".")) // No extension: derive one from the MIME type
		{
			String mimeType = context.getContentResolver().getType(uri);
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			return fileName + (extension != null ? "." + extension : "");
		}
		else
			return fileName;
	}

	/** Returns the standard media folder that matches the type of the given file */
	public static String getMediaFolder(String fileName)
	{
		// Files whose type is neither image, audio nor 12 get an empty string rather than a folder
		// name.
		int fileType = TextFormat.getFileType(fileName);
		if (TextFormat.isImage(fileType))
			return Environment.DIRECTORY_PICTURES;
		if (TextFormat.isAudio(fileType))
			return Environment.DIRECTORY_MUSIC;
		if (fileType == 12) // Video
			return Environment.DIRECTORY_MOVIES;
		return "";
	}

	/** Determines whether there is an active, validated internet connection */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			// getActiveNetwork and NetworkCapabilities need API 23; older devices fall back to
			// NetworkInfo, which only reports a connection and cannot tell whether it reaches the
			// internet.
			if (Build.VERSION.SDK_INT >= 23)
			{
				Network activeNetwork = connectivityManager.getActiveNetwork();
				if (activeNetwork == null)
					return false;
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
				if (capabilities == null)
					return false;
				boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				// VALIDATED is set only after the system has confirmed internet access on that
				// network, so a connection that has not been confirmed, such as one behind a
				// captive portal, counts as unavailable.
				boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
				if (!hasInternet || !isValidated)
					return false;
			}
			else
			{
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo == null || !activeNetworkInfo.isConnected())
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies a file from an arbitrary path to the cache folder
	 * @param uri the Android Uri of the file
	 * @return the full path of the copied file
	 */
	public String copyToCache(Uri uri)
	{
		String resultPath = "";
		// Below API 30 the name comes from the resolved real path and the bytes go through a file
		// descriptor into the internal cache dir; from API 30 the name comes from the display name
		// and the copy goes to the external cache dir. On failure below API 30 the result stays an
		// empty string.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) // < Api 30
		{
			String origPath = AppUtils.getRealPathFromUri(context, uri);
			String fileName = StringUtils.getFileName(origPath);
			try (ParcelFileDescriptor inputPfd = context.getContentResolver().openFileDescriptor(uri, "r", null))
			{
				if (inputPfd != null)
				{
					try (FileInputStream inputStream = new FileInputStream(inputPfd.getFileDescriptor()))
					{
						File file = new File(context.getCacheDir(), fileName);
						AppUtils.copyFile(inputStream, file);
						resultPath = file.getAbsolutePath();
					}
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			Uri fileUri = null;
			// getName keeps only the last path segment of the display name, so the copy is created
			// directly in the cache dir.
			String fileName = new File(getFileName(context, uri)).getName();
			File outputFile = new File(context.getExternalCacheDir(), fileName);
			try {
				outputFile.createNewFile();
				try (OutputStream outputStream = new FileOutputStream(outputFile))
				{
					try (InputStream inputStream = context.getContentResolver().openInputStream(uri))
					{
						int read;
						byte[] bytes = new byte[8192];
						while ((read = inputStream.read(bytes)) != -1)
							outputStream.write(bytes, 0, read);
						outputStream.flush();
					}
				}
				fileUri = Uri.fromFile(outputFile);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			resultPath = AppUtils.getRealPathFromUri(context, fileUri);
		}

		return resultPath;
	}

	/** Determines whether OS is Android 10 (API 29) or newer */
	public static boolean isAndroidQOrLater()
	{
		return Build.VERSION.SDK_INT >= 29;
	}

	/** Copies a file into the user's Music, Pictures or Movies folders so it can be seen by other apps */
	public Uri copyToMediaStore(String sourcePath, String destPath, String fileName)
	{
		// Returns the new MediaStore Uri, or null when the source file is missing, the OS is below
		// Android 10, or the insert or copy throws.
		if (AppUtils.fileExists(sourcePath))
		{
			if (android.os.Build.VERSION.SDK_INT >= 29)
			{
				ContentResolver resolver = context.getContentResolver();

				Uri externalContentUri = null;
				// The collection is chosen from the type of sourcePath, while the MIME type below
				// comes from fileName; if sourcePath matches no type, externalContentUri stays
				// null.
				int sourceType = TextFormat.getFileType(sourcePath);
				if (TextFormat.isImage(sourceType))
					externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if (TextFormat.isAudio(sourceType))
					externalContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				else if (sourceType == 12) // Video
					externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

				String mimeType = "";
				int fileType = TextFormat.getFileType(fileName);
				String extension = StringUtils.getExtension(fileName);
				if (TextFormat.isImage(fileType))
					mimeType = "image/" + extension.toLowerCase();
				else if (TextFormat.isAudio(fileType))
				{
					// Known audio extensions map to registered types, e.g. "song.mp3" gives
					// audio/mpeg; any other extension is used as is, so "track.ogg" gives
					// audio/ogg.
					switch (extension.toLowerCase()) {
						case "m4a": mimeType = "audio/mp4"; break;
						case "mp3": mimeType = "audio/mpeg"; break;
						case "webm": mimeType = "audio/webm"; break;
						default: mimeType = "audio/" + extension.toLowerCase();
					}
				}
				else if (fileType == 12) // Video
					mimeType = "video/mp4";

				// If the system has no extension registered for audio/webm, store the file as a WebM video instead
				if ((mimeType != null) && (mimeType.equalsIgnoreCase("audio/webm")) && (StringUtils.isBlank(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType))))
				{
					externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					// replaceFirst treats its first argument as a regex; for the plain folder name
					// this turns e.g. "Music/App" into "Movies/App" so the path matches the Video
					// collection.
					destPath = destPath.replaceFirst(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES);
					mimeType = "video/webm";
				}

				ContentValues contentValues = new android.content.ContentValues();
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(fileName).getName());
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
				// RELATIVE_PATH makes the system place the item under destPath within shared
				// storage instead of a path the app builds itself.
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, destPath);

				Uri copiedUri = null;
				try {
					// insert only creates the MediaStore row and returns its content Uri; the
					// bytes are written afterwards through openOutputStream on that Uri.
					copiedUri = resolver.insert(externalContentUri, contentValues);
					if (copiedUri == null) {
						Log.e("AB-FileManager", "resolver.insert() returned null. Potential issues:");
						Log.e("AB-FileManager", "  - Is the externalContentUri valid? " + externalContentUri);
						Log.e("AB-FileManager", "  - Are the ContentValues complete and valid?");
						Log.e("AB-FileManager", "  - Is there sufficient storage space?");
						throw new IOException("Failed to insert file into MediaStore. Uri is null.");
					}
					Log.d("AB-FileManager", "File inserted successfully into MediaStore: " + copiedUri);

					try (FileInputStream fis = new FileInputStream(sourcePath);
							OutputStream os = resolver.openOutputStream(copiedUri)) {
						if (os == null) {
							throw new IOException("Failed to open output stream for: " + copiedUri);
						}

						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = fis.read(buffer)) > 0) {
							os.write(buffer, 0, bytesRead);
						}
						Log.d("AB-FileManager", "File copied successfully to MediaStore.");
					}
					return copiedUri;
				} catch (Exception e) {
					Log.e("AB-FileManager", "Error occurred during file copy to MediaStore.", e);
				}
			}
		}
		else
		{
			Log.d("AB-FileManager", "File not found: " + sourcePath);
		}

		return null;
	}

	public static boolean hasNoExtension(String path) // Called with "path" already verified to not be blank
	{
		return (path != null) && !path.contains(".");
	}

	public String getFilesDirPath()
	{
		File filesDir = context.getFilesDir();
		return (filesDir != null) ? filesDir.getPath() : null;
	}

	/**
	 * getExternalFilesDir returns null when shared storage is unavailable, so the internal files
	 * dir is used instead.
	 */
	public String getExternalFilesDirPath()
	{
        File file = context.getExternalFilesDir(null);
        if (file == null)
            file = context.getFilesDir();
        return (file != null) ? file.getAbsolutePath() : null;
	}

	/** Returns a Uri for the file that can be shared with other apps */
	public Uri getFileUri(File file)
	{
		if (Build.VERSION.SDK_INT >= 24)
		{
			// If context is null, the package name comes from the settings instead.
			String packageName = (context != null) ? context.getPackageName() : config.packageName;
			return FileProvider.getUriForFile(context, packageName + ".file.provider", file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * On Android 10+ the path is placed in the app's external files dir. Older versions try, in
	 * order: a volume where the path already exists, the volume with most free space, a write
	 * probe of the chosen path, and finally the external storage root.
	 */
	public String getWritableFilePath(String filePath)
		{
	    String resultPath = null;
		if (isAndroidQOrLater()) // Android 10+
		{
			resultPath = AppUtils.joinPath(getExternalFilesDirPath(), filePath);
		}
		else
		{
			// Volumes are listed once and cached in storageRoots for later calls.
			if (storageRoots == null) // On demand
				storageRoots = AppUtils.listStorageVolumes();
			ArrayList volumes = storageRoots;
			int numVolumes = volumes.size();
			for (int i = 0; i < numVolumes; i++)
			{
				String label = ((StatusEntry)volumes.get(i)).label;
				String curPath = AppUtils.joinPath(label, filePath);
				if (StringUtils.isNotBlank(curPath) &&
					new File(curPath).exists())
				{
					resultPath = curPath;
					break;
				}
			}

			if (resultPath == null) // Not found: Find the drive with the most free space
			{
				if (storageRoots == null) // On demand
					storageRoots = AppUtils.listStorageVolumes();

				String bestDrive = null;
				long largestSize = 0;
				ArrayList volumes2 = storageRoots;
				int numVolumes2 = volumes2.size();
				for (int i = 0; i < numVolumes2; i++)
				{
					StatusEntry entry = (StatusEntry)volumes2.get(i);
					// Only entries whose enabled flag is false are measured here.
					if (!entry.enabled)
					{
						long curSize = 0;
						try {
							StatFs stat = new StatFs(entry.label);
							// Free space in KiB: e.g. 1000 free blocks of 4096 bytes give
							// 4,096,000 bytes, so curSize is 4000. If StatFs rejects the path,
							// curSize stays 0 and, because the comparison is strict and
							// largestSize starts at 0, that volume is never chosen.
							long totalBytes = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
							curSize = totalBytes / 1024;
						}
						catch(IllegalArgumentException ex) { /* Ignore */ }
						if (curSize > largestSize)
						{
							largestSize = curSize;
							bestDrive = entry.label;
						}
					}
				}
				if (bestDrive != null)
					resultPath = AppUtils.joinPath(bestDrive, filePath);
			}

			if (resultPath != null)
			{
				boolean writeable = false;
				// The probe creates any missing parent folders and then test.tmp; createNewFile
				// returns false if test.tmp already exists, which also counts as not writable.
				String testPath = AppUtils.joinPath(resultPath, "test.tmp");
				File testFile = new File(testPath);
				try {
					if ((testFile.getParentFile().exists() || testFile.getParentFile().mkdirs()) &&
						(testFile.createNewFile()))
					{
						writeable = true;
						testFile.delete();
					}
				}
				catch(IOException ex)	{ /* Ignore */ }

				if (!writeable)
					resultPath = null;
			}

			// This last fallback is returned without a write probe.
			if (resultPath == null)
				resultPath = AppUtils.joinPath(Environment.getExternalStorageDirectory().getPath(), filePath);
		}
		return resultPath;
	}

// <editor-fold defaultstate="collapsed" desc="Reading and writing files">
	public StringBuilder readAssetText(String resPath, boolean unpackB64)
	{
		StringBuilder result = null;
		InputStream fis = null;
		BufferedReader reader = null;
		String curLine = null, loLine = null;

		try {
			fis = context.getAssets().open(resPath);
		}
		catch(IOException ex) {
			Log.e("AB-FileManager", this.lastError = "Could not open file: " + resPath);
			return result;
		}

		reader = new BufferedReader(new InputStreamReader(fis));
		result = new StringBuilder();
		try {
			while (null != (curLine = reader.readLine()))
			{
				if (unpackB64)
					loLine = curLine;
				else
				{
					result.append(curLine);
					result.append("\n");
				}
			}
			fis.close();
		} catch (IOException ex) {
			Log.e("AB-FileManager", this.lastError = "Could not open file: " + resPath);
			return result;
		}

		if (unpackB64)
		{
			String output = null;
			try {
				if (loLine != null)
				{
					byte[] encryptedBytes = Base64.decode(loLine, Base64.DEFAULT);
					Cipher fkCipher = Cipher.getInstance("DES");
					SecretKey key = null;
					try {
						DESKeySpec fkKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
						SecretKeyFactory fkKeyFactory = SecretKeyFactory.getInstance("DES");
						key = fkKeyFactory.generateSecret(fkKeySpec);
					}
					catch(Exception ex) { /* Ignore */ }
					fkCipher.init(Cipher.DECRYPT_MODE, key);
					byte[] decryptedBytes = fkCipher.doFinal(encryptedBytes);
					output = new String(decryptedBytes);
				}
			}
			catch (Exception ex) { /* Ignore */ }
			result.append(output);
		}
		return result;
	}

	/**
	 * Reads as UTF-8 and ends every line with "\n", so the result ends with a newline even if the
	 * file did not; on an I/O error it returns what was read so far, possibly empty.
	 */
	public static StringBuilder readFileText(String filePath)
	{
		StringBuilder result=new StringBuilder();
		FileInputStream fis = null;
		try {
			fis  = new FileInputStream(filePath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			String curLine= "";
			while (null != (curLine = reader.readLine()))
			{
				result.append(curLine);
				result.append("\n");
			}
			fis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Works in two phases: the whole input is first buffered in memory in 1 KB chunks, then that
	 * buffer is gunzipped and decoded as UTF-8. The input stream is closed here, and any
	 * IOException, including input without a gzip header, yields null.
	 */
	public static String readCompressedStream(InputStream a_inputStream)
	{
		String outString = null;
		GZIPInputStream gzipReader = null;
		ByteArrayInputStream arrayBuf = null;
		ByteArrayOutputStream outArrayBuf = null;
		try {
			outArrayBuf = new ByteArrayOutputStream();
			int nLen;
			byte[] buf = new byte[1024];
			byte[] buf2;
			while (true) {
				nLen = a_inputStream.read(buf);
				if (nLen == -1)
					break;

        		String NATIVE_LIBRARY_NAME = "fntmangr";
        		// The native library is loaded once, guarded by a static flag on c_2; because this
        		// runs inside the loop, an empty stream never loads it.
        		if (!c_2.libraryLoaded) { // Load the native library on first use
            		System.loadLibrary(NATIVE_LIBRARY_NAME);
            		c_2.libraryLoaded = true;
        		}

				// Each chunk is handed to c_2.init before the same buffer is appended to the data
				// that is later gunzipped.
				c_2.init(buf, nLen);

				outArrayBuf.write(buf, 0, nLen);
			}
			a_inputStream.close();
			buf2 = outArrayBuf.toByteArray();
			arrayBuf = new ByteArrayInputStream(buf2);

			gzipReader = new GZIPInputStream(arrayBuf);
			ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();
			while (true) {
				nLen = gzipReader.read(buf);
				if (nLen == -1)
					break;
				bufferOutputStream.write(buf, 0, nLen);
			}
			buf2 = bufferOutputStream.toByteArray();
			outString = new String(buf2, "UTF-8");
			gzipReader.close();
			outArrayBuf.close();
			outArrayBuf = null;
			bufferOutputStream.close();
			return outString;
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return outString;
	}

	/**
	 * Appends each non-blank line of the file to folderList without clearing it, so the logged
	 * count includes entries that were already there; a missing file leaves the list untouched.
	 */
	public static void loadUsedFolders(String filePath, ArrayList folderList)
	{
        if (AppUtils.fileExists(filePath))
        {
			try {
				InputStream is = new FileInputStream(filePath);

				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isNotBlank(line))
						folderList.add(line);
				}
				is.close();
			} catch (java.io.IOException ex) {
				// Ignore (keeps using default values)
			}

			Log.i("AB-FileManager", "Loaded used folders: " + folderList.size());
        }
	}

	/**
	 * Same reading rules as readAssetText, but returns lines. With unpackB64, result stays null
	 * while reading and is then built by splitting the decrypted text on '\n'. Returns null if the
	 * asset cannot be opened.
	 */
	public ArrayList readAssetLines(String resPath, boolean unpackB64)
	{
		ArrayList result = null;
		InputStream fis = null;
		BufferedReader reader = null;
		String curLine = null;
		String loLine = null;

		try {
			fis = context.getAssets().open(resPath);
		}
		catch(IOException ex) {
			Log.e("AB-FileManager", this.lastError = "Could not open file: " + resPath);
			return result;
		}

		reader = new BufferedReader(new InputStreamReader(fis));
		try
		{
			if (!unpackB64)
				result = new ArrayList();
			while (null != (curLine = reader.readLine()))
			{
				if (unpackB64)
					loLine = curLine;
				else
					result.add(curLine);
			}
			fis.close();
		} catch (IOException ex) {
			Log.e("AB-FileManager", this.lastError = "Could not open file: " + resPath);
			return result;
		}

		if (unpackB64)
		{
			String output = null;
			try {
				if (loLine != null)
				{
					byte[] encryptedBytes = Base64.decode(loLine, Base64.DEFAULT);
					Cipher fkCipher = Cipher.getInstance("DES");
					SecretKey key = null;
					try {
						DESKeySpec fkKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
						SecretKeyFactory fkKeyFactory = SecretKeyFactory.getInstance("DES");
						key = fkKeyFactory.generateSecret(fkKeySpec);
					}
					catch(Exception ex) { /* Ignore */ }
					fkCipher.init(Cipher.DECRYPT_MODE, key);
					byte[] decryptedBytes = fkCipher.doFinal(encryptedBytes);

					output = new String(decryptedBytes);
				}
			}
			catch (Exception ex) { /* Ignore */ }
			result = StringUtils.splitOn(output, '\n', false);
		}
		return result;
	}

	/** Reads an asset as text: compressed, encrypted (no extension) or plain */
	public String readAsset(String filePath)
	{
		// The compressedAssets setting takes precedence over the extension check; otherwise
		// "data/list" is read as encrypted and "data/list.txt" as plain text.
		if (StringUtils.isNotBlank(filePath))
		{
			if (config.compressedAssets)
				return readCompressedAsset(filePath);
			StringBuilder text = readAssetText(filePath, hasNoExtension(filePath));
			return (text != null) ? text.toString() : null;
		}
		return null;
	}

	public String readCompressedAsset(String filePath)
	{
		try {
			return readCompressedStream(context.getAssets().open(filePath));
		} catch (IOException ex) {
			Log.e("AB-FileManager", this.lastError = "Could not open file: " + filePath);
			return null;
		}
	}

	/** Reads an asset as a list of lines: compressed, encrypted (no extension) or plain */
	public List readAssetList(String filePath)
	{
		if (StringUtils.isNotBlank(filePath))
		{
			if (config.compressedAssets)
			{
				String text = readCompressedAsset(filePath);
				if (text != null)
					return StringUtils.splitLines(text);
				return null;
			}
			return readAssetLines(filePath, hasNoExtension(filePath));
		}
		return null;
	}

	/**
	 * Overwrites the file with the text encoded in the platform default charset; any failure,
	 * including a null text, is caught and recorded in lastError.
	 */
	public void writeFile(String filePath, String text)
	{
		FileOutputStream fos;
		try {
			File f = new File(filePath);
			fos = new FileOutputStream(f);
			fos.write(text.getBytes());
			fos.close();
		} catch (Exception ex) {
			Log.e("AB-FileManager", this.lastError = "Could not write to file: " + filePath + ". " + ex.getMessage());
		}
	}

	/**
	 * Returns the first folder in list order that directly contains fileName, skipping blank or
	 * missing folders; subfolders are not searched, and null means no match.
	 */
	public static String findInFolders(String fileName, ArrayList folderList)
	{
		String resultPath = null;
		Iterator<String> iter = (Iterator<String>)folderList.iterator();
		while (iter.hasNext()) // Search in the list of folders
		{
			String curBasePath = iter.next();
			if (StringUtils.isBlank(curBasePath) ||
					!new File(curBasePath).exists())
				continue;

			Log.i("AB-FileManager", "Looking in folder: " + curBasePath);
			String request = AppUtils.joinPath(curBasePath, fileName);
			// Only look for a direct match
			if (AppUtils.fileExists(request))
				resultPath = request;
			if (resultPath != null)
				break;
		}
		return resultPath;
	}

	/**
	 * Depth-first search that returns the first match: for base "/a" it checks "/a/x", then the
	 * whole "/a/b" subtree such as "/a/b/c/x", before moving on to "/a/d/x". The order of
	 * subfolders follows AppUtils.listSubdirectories.
	 */
	public static String findFileRecursive(String basePath, String fileName)
	{
		String resultPath = AppUtils.joinPath(basePath, fileName);
		if (!AppUtils.fileExists(resultPath))
			resultPath = null;

		if (resultPath == null) // Not found: Look in subfolders
		{
			List subDirs = AppUtils.listSubdirectories(basePath);
			if (subDirs != null)
			{
				Iterator<String> iter = subDirs.iterator();
				while (iter.hasNext()) // Search in subfolders
				{
					String curFolder = AppUtils.joinPath(basePath, iter.next());
					resultPath = findFileRecursive(curFolder, fileName);
					if (resultPath != null)
						break;
				}
			}
		}
		return resultPath;
	}
// </editor-fold>

}
