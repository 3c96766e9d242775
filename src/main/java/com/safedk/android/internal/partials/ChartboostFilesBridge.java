/*
 * Wraps java.io file operations made on behalf of the com.chartboost package so each can be logged
 * and then allowed or refused. Each gated method logs a call trace, asks
 * FilesBridge.isFilesEnabled about the package, and either performs the real operation or returns
 * a neutral result: false, zero, an empty string or array, or a thrown FileNotFoundException.
 * Callers therefore see a refused call as a missing or failed file rather than as a distinct
 * error. The opened resource also goes to CreativeInfoManager on two paths, where file descriptors
 * are registered and output streams are wrapped. printWriterCtor is the one method with no gate.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

public class ChartboostFilesBridge {

	/**
	 * Package name passed to FilesBridge for the enable check, and to CreativeInfoManager to tag
	 * registered descriptors and wrapped streams.
	 */
	private static final String PACKAGE = "com.chartboost";

	public static boolean fileCanRead(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileCanRead(Ljava/io/File;)Z");

		
		// A refusal returns false, the same as an unreadable or missing file, so the caller cannot
		// tell the two apart.
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.canRead();
		} else {
			return false;
		}
	}

	public static boolean fileDelete(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileDelete(Ljava/io/File;)Z");

		
		// A refused delete reports false and leaves the file in place.
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.delete();
		} else {
			return false;
		}
	}

	public static boolean fileExists(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileExists(Ljava/io/File;)Z");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.exists();
		} else {
			return false;
		}
	}

	public static String fileGetName(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.getName();
		} else {
			// A refused call yields a new empty String rather than null, so callers that
			// dereference the result keep working.
			return new String();
		}
	}

	public static String fileGetPath(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.getPath();
		} else {
			return new String();
		}
	}

	public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return new FileInputStream(file);
		} else {
			// FileNotFoundException is also what the real constructor throws for a file it cannot
			// open, so existing catch blocks handle a refusal.
			throw new FileNotFoundException();
		}
	}

	public static FileDescriptor fileInputStreamGetFD(FileInputStream fileInputStream) throws IOException {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileInputStreamGetFD(Ljava/io/FileInputStream;)Ljava/io/FileDescriptor;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			// The descriptor is fetched first, then registered together with its stream under the
			// package name before it is returned.
			FileDescriptor fd = fileInputStream.getFD();
		    CreativeInfoManager.registerFileDescriptor(PACKAGE, fileInputStream, fd);

		    return fd;
		} else {
			// FileNotFoundException is a subclass of IOException, so it fits the declared throws
			// clause.
			throw new FileNotFoundException();
		}
	}

	public static long fileLength(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileLength(Ljava/io/File;)J");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.length();
		} else {
			// Zero is also what File.length returns for a missing file.
			return 0;
		}
	}

	public static String[] fileList(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileList(Ljava/io/File;)[Ljava/lang/String;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.list();
		} else {
			// File.list can return null on failure, but a refused call always returns an empty
			// array.
			return new String[0];
		}
	}

	public static File[] fileListFiles(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.listFiles();
		} else {
			// Likewise an empty array where File.listFiles could return null.
			return new File[0];
		}
	}

	public static boolean fileMkdir(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileMkdir(Ljava/io/File;)Z");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.mkdir();
		} else {
			return false;
		}
	}

	public static boolean fileMkdirs(File file) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileMkdirs(Ljava/io/File;)Z");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return file.mkdirs();
		} else {
			return false;
		}
	}

	public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			Logger.d("SafeDKFiles", "inside FileOutputStream(File file): " + file.getPath());
	        // The real stream is opened first, which creates or truncates the file; the caller
	        // then receives whatever wrapFileOutputStream returns in its place.
	        FileOutputStream fileOutputStream = new FileOutputStream(file);
	        return CreativeInfoManager.wrapFileOutputStream(PACKAGE, file.getPath(), fileOutputStream);
		} else {
			throw new FileNotFoundException();
		}
	}

	public static FileReader fileReaderCtor(File file) throws FileNotFoundException {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileReaderCtor(Ljava/io/File;)Ljava/io/FileReader;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			return new FileReader(file);
		} else {
			throw new FileNotFoundException();
		}
	}

	public static boolean fileRenameTo(File src, File target) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			// A refusal leaves both files untouched and reports false, as a failed rename would.
			return src.renameTo(target);
		} else {
			return false;
		}
	}
	
	public static PrintWriter printWriterCtor(Writer out) {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");

		// Not gated: wrapping an existing Writer opens no file, so only the trace is logged.
		return new PrintWriter(out);
	}

	public static RandomAccessFile randomAccessFileCtor(File file, String mode) throws FileNotFoundException {
        Logger.d("ChartboostFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/ChartboostFilesBridge;->randomAccessFileCtor(Ljava/io/File;Ljava/lang/String;)Ljava/io/RandomAccessFile;");

		
		if (FilesBridge.isFilesEnabled(PACKAGE)) {
			// mode is passed unchanged to RandomAccessFile, which checks it itself.
			return new RandomAccessFile(file, mode);
		} else {
			throw new FileNotFoundException();
		}
	}

}
