/*
 * Keeps the app-private TOML credentials file: gives its path, reports whether it holds data,
 * reads the selected account ID, and copies it into a container's Windows user profile under the
 * image filesystem. The copy goes through a temporary file renamed into place, and every failure
 * returns false or null instead of throwing.
 */
package com.caltania.cmod;

import android.content.Context;

import com.caltania.cmod.xenvironment.ImageFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaximaAuthStore {
    /**
     * Whole-line match for selected = "id" with optional spaces; the captured ID cannot contain a
     * quote.
     */
    private static final Pattern SELECTED_ACCOUNT_PATTERN =
            Pattern.compile("^\\s*selected\\s*=\\s*\"([^\"]+)\"\\s*$");

    private MaximaAuthStore() {
    }

    /**
     * Returns true only after the file is copied, renamed and restricted; a missing source,
     * container home or target directory, or an I/O error gives false.
     */
    public static boolean syncAuthToContainer(Context context, int containerId) {
        File source = getAuthTomlFile(context);
        if (!source.isFile()) {
            return false;
        }

        File imageFsRoot = ImageFs.find(context).getRootDir();
        // Each container has its own home, e.g. containerId 3 maps to home/xuser-3/.wine.
        File wineRoot = new File(imageFsRoot, "home/xuser-" + containerId + "/.wine");
        if (!wineRoot.isDirectory()) {
            return false;
        }

        File destinationDir = new File(
                wineRoot,
                "drive_c/users/xuser/AppData/Roaming/ArmchairDevelopers/Maxima/data");
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            return false;
        }

        File destination = new File(destinationDir, "auth.toml");
        // A copy that fails midway leaves only the temporary file, which is deleted, so the
        // previous auth.toml stays intact.
        File tempDestination = new File(destinationDir, "auth.toml.tmp");
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(tempDestination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();

            // The old file is removed first because File.renameTo onto an existing target is
            // platform-dependent.
            if (destination.exists() && !destination.delete()) {
                tempDestination.delete();
                return false;
            }
            if (!tempDestination.renameTo(destination)) {
                tempDestination.delete();
                return false;
            }
            // Restrict the copied credentials to the owner only.
            destination.setReadable(false, false);
            destination.setWritable(false, false);
            // The two calls above clear the bits for everyone; these restore them for the owner
            // only. Return values are not checked.
            destination.setReadable(true, true);
            destination.setWritable(true, true);
            return true;
        } catch (IOException ignored) {
            tempDestination.delete();
            return false;
        }
    }

    /**
     * Resolves to files/frostlink/ea/auth.toml in app-internal storage, the same file the token
     * exchange writes.
     */
    public static File getAuthTomlFile(Context context) {
        File maximaRoot = new File(context.getFilesDir(), "frostlink/ea");
        return new File(maximaRoot, "auth.toml");
    }

    public static boolean hasAuthToml(Context context) {
        File authToml = getAuthTomlFile(context);
        // A zero-length file counts as absent.
        return authToml.isFile() && authToml.length() > 0;
    }

    /**
     * Returns the trimmed value of the first matching selected line that is not blank; null if the
     * file is missing, nothing matches, or reading fails.
     */
    public static String readSelectedPlayerId(Context context) {
        File authToml = getAuthTomlFile(context);
        if (!authToml.isFile()) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(authToml))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = SELECTED_ACCOUNT_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String playerId = matcher.group(1);
                    if (playerId != null && !playerId.trim().isEmpty()) {
                        return playerId.trim();
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }
}
