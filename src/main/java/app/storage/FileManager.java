package app.storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import logger.Logger;

/**
 * Reads and writes files under one base folder in the app's internal files directory. Every path
 * is that folder plus a relative folder name and file name.
 */
public class FileManager {
	private Context context;

	public FileManager(Context context) {
		this(context, "");
	}

	public FileManager(Context context, String clientId) {
		this.context = context;
		String baseFolderPath = getBaseFolderPath();
		// mkdirs creates the base folder too. Failure is not reported.
		createBaseFolder(baseFolderPath + "/" + clientId);
	}

	private String getBaseFolderPath() {
		String path = context.getFilesDir().getAbsolutePath();
		return path + "/moengage";
	}

	private void createBaseFolder(String baseFolderPath) {

		File folder = new File(baseFolderPath);

		if (!folder.exists()) {
			Logger.info("Core_MoEFileManager createBaseFolderIfRequired() : MoEngage base folder does not exist. Will create it.");
			folder.mkdirs();
		} else {
			Logger.info(
					"Core_MoEFileManager createBaseFolderIfRequired() : MoEngage base folder exists. Need not create another one.");
		}
	}

	/**
	 * File.delete removes a directory only when it is empty, so children are deleted before their
	 * parent. listFiles returns null for a plain file, which is then deleted directly. Failed
	 * deletes are ignored.
	 */
	private void deleteRecursively(File file) {
		File[] contents = file.listFiles();
		if (contents == null) {
			file.delete();
		} else {
			for (File content : contents) {
				if (content.isDirectory()) {
					deleteRecursively(content);
				} else {
					content.delete();
				}
			}
			file.delete();
		}
	}

	/**
	 * Removes the base folder and every client folder under it. Does nothing if the folder is
	 * absent or not a directory.
	 */
	public void clearBaseFolder() {
		File file = new File(getBaseFolderPath());

		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			deleteRecursively(file);
		}
	}

	/**
	 * Returns false if the folder already exists or the base folder is missing.
	 */
	public boolean createDirectory(String folderName) {
		String baseFolderPath = getBaseFolderPath();
		return new File(baseFolderPath + "/" + folderName).mkdir();
	}

	public void deleteDirectory(String folderName) {
		String baseFolder = getBaseFolderPath();
		File folder = new File(baseFolder + "/" + folderName);
		deleteRecursively(folder);
	}

	/**
	 * Check if the folder with the name passed exists. If it does not
	 * exist returns false
	 * Returns true else
	 *
	 * @params folderName : Name of the folder expected
	 * @returns {@link Boolean}
	 */
	public boolean doesDirectoryExist(String folderName) {
		try {
			return new File(getBaseFolderPath() + "/" + folderName).exists();
		} catch (Exception e) {
			Logger.error("Core_MoEFileManager doesDirectoryExists() : Directory with name " + folderName + " does not exist.", e);
			return false;
		}
	}

	/**
	 * Check if the file with the name passed exists. If it does not
	 * exist returns false
	 * Returns true else
	 *
	 * @params folderName : Name of the folder expected
	 * @params fileName : Name of the file expected
	 * @returns {@link Boolean}
	 */
	public boolean doesFileExist(String folderName, String fileName) {
		String baseFolder = getBaseFolderPath();
		return new File(baseFolder + "/" + folderName + "/" + fileName).exists();
	}

	/**
	 * Same location that getFilePath and doesFileExist build: base/folderName/name.
	 */
	public File getFile(String folderName, String name) {
		return new File(getBaseFolderPath() + "/" + folderName, name);
	}

	public String getFilePath(String folderName, String name) {
		return new File(getBaseFolderPath() + "/" + folderName + "/" + name).getAbsolutePath();
	}

	public File saveStreamToFile(String folderName, String fileName, InputStream is) {
		try {
			//Folder has not been created
			if (!doesDirectoryExist(folderName)) {
				createDirectory(folderName);
			}

			byte[] buffer = new byte[1024];

			File fileOut = new File(getBaseFolderPath() + "/" + folderName + "/" + fileName);

			try (FileOutputStream fos = new FileOutputStream(fileOut)) {
				int bytesRead;
				// read returns -1 at end of stream, and a 0-byte read also ends the loop. The input
				// stream is left open.
				while ((bytesRead = is.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
			}
			return fileOut;
		} catch (Exception e) {
			Logger.error("Core_MoEFileManager saveGif() : ", e);
		}

		// null means the folder or file could not be written.
		return null;
	}

	public void saveImageFile(String folderName, String fileName, Bitmap bitmap) {
		//Folder has not been created
		if (!doesDirectoryExist(folderName)) {
			createDirectory(folderName);
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getBaseFolderPath() + "/" + folderName + "/" + fileName);
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Logger.error("Core_MoEFileManager saveImageFile() : ", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Logger.error("Core_MoEFileManager saveImageFile() : ", e);
			}
		}
	}
}
