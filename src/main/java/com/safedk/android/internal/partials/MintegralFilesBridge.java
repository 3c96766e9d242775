/*
 * Static wrappers that stand in for the file and stream calls one library makes. Each method logs
 * its own signature and asks FilesBridge.isFilesEnabled whether file access is allowed for
 * LIB_CONFIG_NAME. If it is, the method forwards to the real java.io or Context call; if not, it
 * returns a fallback. Stream openers and readers/writers throw FileNotFoundException or
 * IOException, boolean queries return false, names and paths come back empty, listings come back
 * as empty arrays and length returns 0. The check runs on every call, so a stream opened while
 * access was allowed can still be refused on a later read or write.
 */
package com.safedk.android.internal.partials;

import android.content.Context;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class MintegralFilesBridge {

    /**
     * Key passed to FilesBridge and CreativeInfoManager by every gated method here, so changing it
     * moves all of them to another configuration at once.
     */
    private static final String LIB_CONFIG_NAME = "com.mintegral.msdk";

    /**
     * When access is off, this throws before the Context is touched, with the same exception type
     * openFileOutput uses for a file it cannot open.
     */
    public static FileOutputStream contextOpenFileOutput(final Context context, final String name, final int mode) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->contextOpenFileOutput(Landroid/content/Context;Ljava/lang/String;I)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return context.openFileOutput(name, mode);

        throw new FileNotFoundException();
    }

    /**
     * Returns false when access is off, which the caller cannot tell apart from a file that really
     * is unreadable.
     */
    public static boolean fileCanRead(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileCanRead(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.canRead();

        return false;
    }

    /**
     * When access is off, this throws instead of returning false, so a refused call is never
     * mistaken for "file already exists".
     */
    public static boolean fileCreateNewFile(File file) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileCreateNewFile(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.createNewFile();

        throw new IOException();
    }

    /**
     * Returns false when access is off, the same result as a failed delete, and the file is left
     * in place.
     */
    public static boolean fileDelete(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.delete();

        return false;
    }

    /**
     * Returns false when access is off, even for files that exist; a caller that then tries
     * fileCreateNewFile gets an IOException from that method instead.
     */
    public static boolean fileExists(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.exists();

        return false;
    }

    /**
     * Falls back to an empty string rather than null, so callers that use the result as a string
     * do not get null from the refused path.
     */
    public static String fileGetName(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.getName();

        return new String();
    }

    /**
     * Same empty-string fallback as fileGetName.
     */
    public static String fileGetPath(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.getPath();

        return new String();
    }

    /**
     * Throws IOException when access is off instead of reporting 0 bytes available.
     */
    public static int fileInputStreamAvailable(FileInputStream fileInputStream) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamAvailable(Ljava/io/FileInputStream;)I");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return fileInputStream.available();

        throw new IOException();
    }

    /**
     * Only constructs the stream when access is on; otherwise it throws, with no stream created.
     */
    public static FileInputStream fileInputStreamCtor(final File file) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return new FileInputStream(file);

        throw new FileNotFoundException();
    }

    /**
     * The disabled path throws FileNotFoundException, which is a subclass of IOException and so
     * fits the declared throws clause.
     */
    public static FileDescriptor fileInputStreamGetFD(FileInputStream fileInputStream) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamGetFD(Ljava/io/FileInputStream;)Ljava/io/FileDescriptor;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME)) {
            // When enabled, the descriptor is also registered with CreativeInfoManager under the
            // library key, together with the stream it came from.
            FileDescriptor fd = fileInputStream.getFD();
            // getFD runs first, so if it throws, CreativeInfoManager.registerFileDescriptor is never
            // called and nothing is returned.
            CreativeInfoManager.registerFileDescriptor(LIB_CONFIG_NAME, fileInputStream, fd);
            return fd;
        }

        throw new FileNotFoundException();
    }

    /**
     * When enabled, this returns the byte count, or -1 at end of stream. When disabled, it throws
     * instead of returning -1, so a loop reading until -1 ends with an exception.
     */
    public static int fileInputStreamRead(final FileInputStream fileInputStream, final byte[] buffer) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[B)I");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return fileInputStream.read(buffer);

        throw new IOException();
    }

    /**
     * Same rule as the one-buffer overload; offset and length are handed to FileInputStream
     * unchanged, so that call enforces their range.
     */
    public static int fileInputStreamRead(final FileInputStream fileInputStream, final byte[] buffer, final int offset, final int length) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[BII)I");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return fileInputStream.read(buffer, offset, length);

        throw new IOException();
    }

    /**
     * Returns 0 when access is off, the same value File.length gives for a missing file.
     */
    public static long fileLength(final File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileLength(Ljava/io/File;)J");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.length();

        return 0;
    }

    /**
     * Falls back to an empty array. The enabled path can still return null, because File.list does
     * so for a non-directory or an I/O error, so callers must keep their null check.
     */
    public static String[] fileList(final File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileList(Ljava/io/File;)[Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.list();

        return new String[]{};
    }

    /**
     * Empty-array fallback, but File.listFiles may still return null on the enabled path.
     */
    public static File[] fileListFiles(final File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.listFiles();

        return new File[]{};
    }

    /**
     * The filter runs only on the enabled path; when access is off, it is never called.
     */
    public static File[] fileListFiles(final File directory, final FileFilter filter) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FileFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return directory.listFiles(filter);

        return new File[]{};
    }

    /**
     * Returns false when access is off, matching a failed mkdir.
     */
    public static boolean fileMkdir(final File directory) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileMkdir(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return directory.mkdir();

        return false;
    }

    /**
     * Returns false when access is off; no part of the directory chain is created.
     */
    public static boolean fileMkdirs(final File directory) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return directory.mkdirs();

        return false;
    }

    /**
     * The path is logged before the stream is opened, so a failing open still leaves a log line.
     */
    public static FileOutputStream fileOutputStreamCtor(final File file) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME)) {
            Logger.d("SafeDKFiles","inside FileOutputStream(File file): " + file.getPath());
            // If this constructor throws, the exception propagates and the stream is never
            // wrapped.
            FileOutputStream outputStream = new FileOutputStream(file);
            // The caller receives the value returned by CreativeInfoManager.wrapFileOutputStream for
            // this path and stream, not outputStream directly.
            return CreativeInfoManager.wrapFileOutputStream(LIB_CONFIG_NAME, file.getPath(), outputStream);
        }
        throw new FileNotFoundException();
    }

    /**
     * With append true, output goes after the existing content; the path is only logged.
     */
    public static FileOutputStream fileOutputStreamCtor(final File file, final boolean append) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME)) {
            Logger.d("SafeDKFiles","inside fileOutputStreamCtor(File file, boolean append): "+file.getPath());
            // Unlike the single-argument overload, this stream goes back to the caller without
            // passing through CreativeInfoManager.wrapFileOutputStream.
            return new FileOutputStream(file, append);
        }
        throw new FileNotFoundException();
    }

    /**
     * The stream may have been opened while access was on; this check still rejects the write if
     * access has since been turned off.
     */
    public static void fileOutputStreamWrite(final FileOutputStream fileOutputStream, final byte[] buffer) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[B)V");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            fileOutputStream.write(buffer);
        else throw new IOException();
    }

    /**
     * The offset and count are passed through to FileOutputStream unchanged, so that call enforces
     * their range.
     */
    public static void fileOutputStreamWrite(final FileOutputStream fileOutputStream, final byte[] buffer, final int offset, final int count) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[BII)V");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            fileOutputStream.write(buffer, offset, count);
        else throw new IOException();
    }

    /**
     * The fallback is written with else here, but it behaves like the other wrappers: it throws
     * with no reader created.
     */
    public static FileReader fileReaderCtor(final File file) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileReaderCtor(Ljava/io/File;)Ljava/io/FileReader;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return new FileReader(file);
        else throw new FileNotFoundException();
    }

    /**
     * This overload takes a path string; it is gated the same way as the File overload.
     */
    public static FileReader fileReaderCtor(final String name) throws FileNotFoundException{
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileReaderCtor(Ljava/lang/String;)Ljava/io/FileReader;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return new FileReader(name);

        throw new FileNotFoundException();
    }

    /**
     * Returns false when access is off, and neither the source nor the destination changes.
     */
    public static boolean fileRenameTo(final File file, final File dest) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return file.renameTo(dest);

        return false;
    }

    /**
     * Throws IOException rather than FileNotFoundException, matching the declared throws of the
     * FileWriter constructor.
     */
    public static FileWriter fileWriterCtor(final File file) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileWriterCtor(Ljava/io/File;)Ljava/io/FileWriter;");
        if (FilesBridge.isFilesEnabled(LIB_CONFIG_NAME))
            return new FileWriter(file);

        throw new IOException();
    }

    /**
     * This is the only method here that does no access check: it always builds the PrintWriter, so
     * any gating depends on how the writer was obtained.
     */
    public static PrintWriter printWriterCtor(final Writer writer) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");
        return new PrintWriter(writer);
    }
}
