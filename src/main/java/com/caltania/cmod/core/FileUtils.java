/*
 * Static file helpers: recursive delete and copy, asset copy, UTF-8 text read and write, and
 * tar.xz extraction. The asset copy and writeString catch IOException and delete the partly
 * written file, so their callers learn of a failure only by the file being absent. The other copy
 * and read helpers throw IOException instead.
 */
package com.caltania.cmod.core;

import android.content.Context;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void delete(File file) {
        // A symbolic link to a folder is removed as a link without descending into it, so the
        // target's contents survive. Failed deletes are ignored.
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Copies an app asset to a file. A missing asset leaves no file. */
    public static void copy(Context context, String assetName, File destination) {
        try (InputStream inputStream = context.getAssets().open(assetName)) {
            copy(inputStream, destination);
        } catch (IOException e) {
            // Covers both an asset that cannot be opened and a copy that fails midway.
            destination.delete();
        }
    }

    /** Copies a file, or a folder with all it holds. */
    public static void copy(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            destination.mkdirs();
            for (File child : source.listFiles()) copy(child, new File(destination, child.getName()));
        } else {
            // Files.copy without options throws if the destination already exists.
            Files.copy(source.toPath(), destination.toPath());
        }
    }

    public static void writeString(File file, String text) {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            file.delete();
        }
    }

    public static String readString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Extracts a tar.xz archive into a folder. */
    public static void extractTarXz(InputStream inputStream, File destination) throws IOException {
        // Closing tar also closes the XZ stream and the stream passed in.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZCompressorInputStream(inputStream))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because an archive need not list a directory entry
                // before its files.
                file.getParentFile().mkdirs();
                // The tar stream reports end of input at the end of the current entry, so this
                // copy stops at the entry's boundary and leaves tar open for getNextEntry.
                copy(tar, file);
            }
        }
    }

    public static void copy(InputStream inputStream, File destination) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, read);
        }
    }
}
