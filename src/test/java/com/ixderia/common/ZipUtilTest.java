/*
 * Checks ZipUtil against zips built on the spot. UnzipFile is run with an entry-name filter, with
 * an empty folder, with a bad path and with an entry that climbs out of its folder, and it is also
 * run from StreamingAssets. ZipFileOrDirectory is run on a folder, a single file and sources that
 * can't be read. Results are compared as sorted relative file lists or sorted entry names.
 */
package com.ixderia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixderia.caroline2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void start() {
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
    }

    /** A zip with one entry a file per name, each holding its own name. */
    private String zip(String... names) throws IOException {
        // TemporaryFolder.newFile fails if pack.zip already exists, so zip can be called only once
        // per test.
        File file = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as bytes, so a file's content shows which entry it
                // came from.
                out.write(name.getBytes("UTF-8"));
            }
        }
        return file.getPath();
    }

    /** The files under dir, relative, sorted. */
    private static List<String> files(File dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    @Test public void unzipFileWithAndWithoutFilters() throws IOException {
        String zip = zip("data/a.txt", "data/sub/b.txt", "top.txt");
        File all = new File(tmp.getRoot(), "all");
        // An empty filter keeps every entry, and the folders in entry names are made as needed.
        assertTrue(ZipUtil.UnzipFile(zip, all.getPath(), ""));
        assertEquals(List.of("data/a.txt", "data/sub/b.txt", "top.txt"), files(all));
        assertEquals("data/sub/b.txt", Files.readString(new File(all, "data/sub/b.txt").toPath()));

        File folder = new File(tmp.getRoot(), "folder");
        // A filter ending in a slash keeps every entry under that folder, subfolders included, and
        // drops top.txt.
        assertTrue(ZipUtil.UnzipFile(zip, folder.getPath(), "data/"));
        assertEquals(List.of("data/a.txt", "data/sub/b.txt"), files(folder));

        File one = new File(tmp.getRoot(), "one");
        // A filter naming a whole entry keeps just that entry.
        assertTrue(ZipUtil.UnzipFile(zip, one.getPath(), "data/a.txt"));
        assertEquals(List.of("data/a.txt"), files(one));
    }

    @Test public void emptyDirUnpacksBesideTheZip() throws IOException {
        assertTrue(ZipUtil.UnzipFile(zip("top.txt"), "", null));
        // With an empty folder, the zip unpacks into a folder beside it named after it without
        // .zip, so pack.zip gives pack; a null filter keeps everything.
        assertEquals(List.of("top.txt"), files(new File(tmp.getRoot(), "pack")));
    }

    @Test public void emptyZipPathFails() {
        assertFalse(ZipUtil.UnzipFile("", tmp.getRoot().getPath(), null));
    }

    @Test public void entryEscapingTheFolderFails() throws IOException {
        String zip = zip("../escaped.txt");
        // An entry named ../escaped.txt would land beside the target folder, so the call returns
        // false and no such file is written.
        assertFalse(ZipUtil.UnzipFile(zip, new File(tmp.getRoot(), "out").getPath(), null));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test public void unzipFromStreamingAssets() throws IOException {
        File dir = new File(tmp.getRoot(), "out");
        assertTrue(ZipUtil.UnzipFileFromStreamingAssets("pack.zip", dir.getPath(), "data/"));
        assertEquals(List.of("data/a.txt", "data/sub/b.txt"), files(dir));
        assertFalse(ZipUtil.UnzipFileFromStreamingAssets("none.zip", dir.getPath(), null));
    }

    private static List<String> entries(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            return file.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
        }
    }

    @Test public void zipFolderKeepsChildrenAtTheTop() throws IOException {
        // newFolder returns the inner folder src/sub, so src here is sub, and its parent is the
        // folder being zipped.
        File src = tmp.newFolder("src", "sub");
        Files.writeString(new File(src, "b.txt").toPath(), "b");
        Files.writeString(new File(src.getParentFile(), "a.txt").toPath(), "a");
        File dest = new File(tmp.getRoot(), "out.zip");
        assertTrue(ZipUtil.ZipFileOrDirectory(src.getParent(), dest.getPath()));
        // Entry names are relative to the zipped folder and leave out the folder's own name.
        assertEquals(List.of("a.txt", "sub/b.txt"), entries(dest));

        assertTrue(ZipUtil.ZipFileOrDirectory(new File(src, "b.txt").getPath(), dest.getPath()));
        // Zipping a single file gives one entry named after it, and the earlier out.zip is
        // replaced rather than added to.
        assertEquals(List.of("b.txt"), entries(dest));
    }

    @Test public void zipOfMissingOrUnreadableSourceFails() throws IOException {
        File dest = new File(tmp.getRoot(), "out.zip");
        assertFalse(ZipUtil.ZipFileOrDirectory(new File(tmp.getRoot(), "none").getPath(), dest.getPath()));

        File sub = tmp.newFolder("src", "sub");
        Files.writeString(new File(sub, "b.txt").toPath(), "b");
        // A link to a missing target can't be read, which makes zipping the folder fail.
        Files.createSymbolicLink(new File(sub, "gone.txt").toPath(), Path.of("missing"));
        assertFalse(ZipUtil.ZipFileOrDirectory(sub.getParent(), dest.getPath()));
    }
}
