/*
 * Tests Zipper's two unzip forms, from a File and from a Uri, and its lookup of the file path
 * behind a content Uri. Zips are written into a JUnit temporary folder and unpacked into a tour
 * folder beside them, and the results are read back as text. The last test registers a small
 * ContentProvider under media.test, so getRealPathFromURI has a cursor to read.
 */
package com.valdezo.vrsandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unzipKeepsOrReplacesExistingFilesAndLeavesNothingElse() throws IOException {
        // Besides a folder, a nested file and a b.txt already in the target, the zip holds
        // ../evil.txt, whose name points one folder above the target.
        File zip = Tours.write(new File(folder.getRoot(), "data.zip"),
                Tours.zip("img/", "", "img/a.txt", "A", "b.txt", "B", "../evil.txt", "E"));
        File target = new File(folder.getRoot(), "tour");
        Tours.write(new File(target, "b.txt"), "old".getBytes());

        // false keeps existing files, so b.txt stays old; the entry named with ../ must not be
        // written next to the target.
        Zipper.unzip(zip, target, false);
        assertEquals("A", Tours.read(new File(target, "img/a.txt")));
        assertEquals("old", Tours.read(new File(target, "b.txt")));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        try (Stream<Path> files = Files.walk(folder.getRoot().toPath())) {
            // Zipper is expected to write through files ending in .ziptmp, and none may remain
            // once it is done.
            assertTrue(files.noneMatch(file -> file.toString().endsWith(".ziptmp")));
        }

        // true replaces existing files: the same zip again turns b.txt into B.
        Zipper.unzip(zip, target, true);
        assertEquals("B", Tours.read(new File(target, "b.txt")));
    }

    @Test
    public void cutOffZipFailsAndFinishesNoFile() throws IOException {
        // The zip is cut off after 40 bytes, long before its end, so reading it fails.
        File zip = Tours.write(new File(folder.getRoot(), "data.zip"), Arrays.copyOf(Tours.zip("a.txt", "A"), 40));
        File target = new File(folder.getRoot(), "tour");
        assertThrows(IOException.class, () -> Zipper.unzip(zip, target, false));
        // The failure must leave no half-written a.txt.
        assertFalse(new File(target, "a.txt").exists());
    }

    @Test
    public void unzipFromAUri() throws IOException {
        File zip = Tours.write(new File(folder.getRoot(), "data.zip"), Tours.zip("img/a.txt", "A"));
        File target = new File(folder.getRoot(), "tour");
        // A file: Uri of the same kind of zip is expected to unpack like the File form.
        Zipper.unzip(context, Uri.fromFile(zip), target);
        assertEquals("A", Tours.read(new File(target, "img/a.txt")));
    }

    @Test
    public void realPathIsTheDataColumnOfTheContentUri() {
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        // The path is the cursor's single value: /sdcard/ plus the Uri's last segment, tour.zip.
        assertEquals("/sdcard/tour.zip",
                Zipper.getRealPathFromURI(context, Uri.parse("content://media.test/tour.zip")));
    }

    /** Plays the host's MediaStore: each row's columns hold the file's path. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row has one value, so the projection must have exactly one column; a longer one
            // makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
