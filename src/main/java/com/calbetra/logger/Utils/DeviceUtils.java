/*
 * Reads this app's version name and version code from the package manager, builds a display name
 * for the device, and writes one file into a zip archive or deletes the configured archive. A
 * failed package lookup is written to the shared Logger and gives a fallback value instead of an
 * exception. zip also logs and returns false for failures that happen after the archive has been
 * opened.
 */
package com.calbetra.logger.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DeviceUtils {

    /**
     * Resolved once when the class loads; deleteZipCreated() reads the configured zip path when it
     * runs.
     */
    public static final File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());

    /**
     * Returns the versionName of this app's own package, or an empty string when the lookup throws
     * NameNotFoundException.
     */
    public static String getManifestVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DeviceUtils", "getManifestVersion()", e.getMessage(), e.getStackTrace());
        }
        return result;
    }

    /**
     * Returns versionCode from the same lookup; -1 marks a failed lookup.
     */
    public static int getVersionCode(Context context) {
        int result = -1;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DeviceUtils", "getManifestVersion()", e.getMessage(), e.getStackTrace());
        }
        return result;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, and the check is case-sensitive: MANUFACTURER "Google" with
        // MODEL "Google Pixel" gives "Google Pixel", while "samsung" with "SM-G900" gives "samsung
        // SM-G900".
        if (model.startsWith(manufacturer)) {
            return (model);
        } else {
            return manufacturer + " " + model;
        }
    }

    public static boolean deleteZipCreated() {
        // Re-reads the configured path on every call and returns File.delete()'s result, which is
        // false when nothing exists there.
        return new File(LoggerConfig.getInstance().getLogZipFilePath()).delete();
    }

    // Writes the single file filePath into a new zip archive at zipFilePath
    public static boolean zip(Context context, String filePath, String zipFilePath) throws IOException {
        // Opening the archive here creates or truncates zipFilePath, and an IOException here reaches
        // the caller. Later read or write failures are logged and give false.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        try {
            int len;
            byte data[] = new byte[1024];
            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(filePath), 1024);
            try {
                // The entry is named after the text following the last '/', so
                // "/data/logs/app.log" becomes "app.log"; with no '/' lastIndexOf is -1 and the
                // whole path is used.
                ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                zos.putNextEntry(entry);
                // Copies in 1024-byte chunks; the last chunk may be shorter, which is why len is
                // passed to write, and read returns -1 at end of file.
                while ((len = origin.read(data, 0, 1024)) != -1) {zos.write(data, 0, len);}
            } finally {origin.close();}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, context.getClass().getName(), "zip", e.getMessage());
            return false;
        } finally {zos.close();}
    }

}
