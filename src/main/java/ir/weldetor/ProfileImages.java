/*
 * Stores and finds profile bitmaps on disk by profile number, in two layouts. Previews are PNGs in
 * a Profile folder under the external pictures directory. Full images are JPEGs in internal
 * per-day folders named from the save date. loadProfileImage searches the layout that matches its
 * flag, saveProfileImage writes into it, and deleteOldImages removes internal day folders last
 * modified over three days ago.
 */
package ir.weldetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

public class ProfileImages {

    public static Bitmap loadProfileImage(int profile, boolean previewMode) {

        // Profile 0 means no image and returns null without touching storage.
        if (profile == 0) // Image does not exist
            return null;

        if (previewMode) {

            File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Profile");
            if (dir == null)
                return null;

            File[] subFiles = dir.listFiles();
            if (subFiles == null) {
                return null;
            }

            // Search for the file in the directory
            for (File subFile : subFiles) {
                if (subFile.getName().contentEquals(String.valueOf(profile) + ".png")) {
                    // Load image from file
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes the preview at half width and half height, a quarter of the pixels.
                    options.inSampleSize = 2;
                    return BitmapFactory.decodeFile(subFile.getAbsolutePath(), options);
                }
            }

            return null;

        } else {

            // A full image may sit in any day folder, so every subdirectory except Profile is
            // scanned and the first <profile>.jpg found is decoded, in whatever order listFiles
            // returns.
            File dir = App.getContext().getFilesDir();
            if (dir == null)
                return null;

            // Get list of sub directories
            File[] subDirs = dir.listFiles();
            if (subDirs == null) {
                return null;
            }

            // Loop on each sub directory to search for the file
            for (File subDir : subDirs) {

                if (subDir.getName().contentEquals("Profile")) // Do not check this file!
                    continue;

                // Get list of files inside the sub directory
                File[] subFiles = subDir.listFiles();
                if (subFiles != null) {

                    // Search for the file in the directory
                    for (File subFile : subFiles) {
                        if (subFile.getName().contentEquals(String.valueOf(profile) + ".jpg")) {
                            // Load image from file
                            return BitmapFactory.decodeFile(subFile.getAbsolutePath());
                        }
                    }
                }
            }

            return null;
        }
    }

    public static void deleteOldImages() {

        // Runs on a new thread so the caller returns at once; any exception silently ends the
        // pass.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    File dir = App.getContext().getFilesDir();
                    if (dir == null)
                        return;

                    // Get list of sub directories
                    File[] subDirs = dir.listFiles();
                    if (subDirs == null) {
                        return;
                    }

                    // Loop on each sub directory
                    for (File subDir : subDirs) {

                        if (subDir.getName().contentEquals("Profile")) // Do not check this directory
                            continue;

                        // Folder names from saveProfileImage start with the year digits, so only
                        // names starting with 2 are treated as day folders.
                        if (!subDir.getName().startsWith("2"))  // Not a date directory
                            continue;

                        // The cutoff is three days before now; a folder last modified before it
                        // loses its files and then the folder itself.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, -3);
                        Date lastModifiedDate = new Date(subDir.lastModified());

                        if (lastModifiedDate.before(cal.getTime())) {
                            File[] subFiles = subDir.listFiles();
                            if (subFiles != null && subFiles.length > 0) {
                                // Delete sub files
                                for (File file : subFiles) {
                                    // Delete failures are ignored; if any file remains, the
                                    // directory delete also fails and the folder waits for a later
                                    // pass.
                                    file.delete();
                                }
                            }

                            // Delete directory
                            subDir.delete();
                        }
                    }

                }
                catch (Exception ex) {
                    // do nothing
                }
            }
        })
        .start();

    }

    public static boolean saveProfileImage(int profile, Bitmap bitmap, boolean previewMode) {

        if (bitmap == null)
            return false;

        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 and no part is zero-padded, so MONTH 2 with DATE 5 appends
        // 25 to the year digits.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        File dir;

        if (previewMode) {
            // Builds the same Profile folder under the external pictures directory that
            // loadProfileImage searches.
            dir = new File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Profile");
        }
        else {
            dir = new File(App.getContext().getFilesDir() + "/" + String.valueOf(year) + String.valueOf(month) + String.valueOf(day) + "/");
        }

        // The mkdirs result is not checked; if the folder is missing, opening the file throws and
        // the method returns false.
        dir.mkdirs();

        File file;
        Bitmap.CompressFormat imgFormat;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (previewMode) {
            file = new File(dir, String.valueOf(profile) + ".png");
            imgFormat = Bitmap.CompressFormat.PNG;
        }
        else {
            file = new File(dir, String.valueOf(profile) + ".jpg");
            imgFormat = Bitmap.CompressFormat.JPEG;
        }

        // The image is compressed fully into memory at quality 100, which PNG ignores, and then
        // written in one call; a file of the same name is overwritten.
        bitmap.compress(imgFormat, 100, stream);
        byte[] byteArray = stream.toByteArray();

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(byteArray);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            // Reached only after write, flush and close all succeed.
            return true;
        }
        catch (Exception ex) {
            return false;
        }

    }
}
