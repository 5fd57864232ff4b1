/*
 * Unpacks zip archives onto disk. The File-based unzip writes each entry to a .ziptmp file and
 * renames it into place, either skipping or replacing existing files, and turns any failure into
 * an IOException. The Uri-based unzip reads through the content resolver and writes each entry
 * straight to its final name. Both skip entries whose path resolves outside the target directory.
 * getRealPathFromURI reads the media DATA column for a content URI.
 */
package com.valdezo.vrsandroidplugin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zipper
{

    /**
     * Extracts a zip file to a given location.
     */
    public static void unzip(File zipFile, File targetDirectory, boolean overwrite) throws IOException
    {
        // The stream is opened before the try, so a file that cannot be opened throws
        // FileNotFoundException without the catch's logging.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try
        {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // A failed mkdirs is not checked here; it surfaces below, when a top-level entry's
            // parent, the target directory itself, fails the directory check and throws.
            if (!targetDirectory.exists())
            {
                targetDirectory.mkdirs();
            }
            // Errors inside this loop are logged below and passed on, so a partial extraction is
            // never taken for a finished one.
            while ((ze = zis.getNextEntry()) != null)
            {
                // Write to a temporary file first, so incompletely copied
                // files can be told apart from finished ones.
                File file = new File(targetDirectory, ze.getName() + ".ziptmp");
                File tofile = new File(targetDirectory, ze.getName());
                // For a directory entry the directory itself is created; for a file entry, its
                // parent is.
                File dir = ze.isDirectory() ? tofile : file.getParentFile();

                // Skip entries that would end up outside the target directory
                if (!tofile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator))
                {
                    Log.w("UNZIP","skipping entry outside target directory: " + ze.getName());
                    continue;
                }

                // With overwrite false, a rerun keeps finished files and writes only the missing
                // ones.
                if(tofile.exists())
                {
                    if (overwrite)
                    {
                        tofile.delete();
                    }
                    else{
                        Log.d("UNZIP","skipping, because it already exists:" + tofile.getAbsolutePath());
                        continue;
                    }
                }

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }
                // Once the directory exists, a directory entry has nothing more to write.
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try
                {
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                } catch (Exception e){
                    Log.e("Zipper",e.toString());
                    throw e;
                }finally
                {
                    fout.close();
                }
                /* Move file to its final location */
                file.renameTo(tofile);
            }
        } catch (Exception e)
        {
            Log.e("VRS_DM",e.toString());
            // Non-IO failures are wrapped, so callers only need to catch IOException.
            // NativeUnzipService and VRSUnzipper depend on this to still reach installationDone.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        finally
        {
            zis.close();
        }
    }

    /**
     * Entries are written to their final names with no temp file and no existence check, so
     * existing files are truncated and rewritten. Directories are created only per entry, as each
     * entry's parent.
     */
    public static void unzip(Context context, Uri zipUri, File targetDirectory) throws IOException
    {
        Log.d("VRS_DM", "Unzipping");
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(context.getContentResolver().openInputStream(zipUri)));
        try
        {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null)
            {
                File file = new File(targetDirectory, ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();

                // Skip entries that would end up outside the target directory
                if (!file.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator))
                {
                    Log.w("VRS_DM", "skipping entry outside target directory: " + ze.getName());
                    continue;
                }

                Log.d("VRS_DM", "Unzipping " + targetDirectory + "/" + ze.getName());
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // Opening the stream truncates any existing file at this path.
                FileOutputStream fout = new FileOutputStream(file);
                try
                {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally
                {
                    fout.close();
                }
            }
        } finally
        {
            zis.close();
        }
        Log.d("VRS_DM", "Unzipping DONE");
    }

    /**
     * Returns the DATA column of the first row for the URI; the finally block closes the cursor on
     * every path where one was obtained.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
