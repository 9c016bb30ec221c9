/*
 * Checks FileUtil's static copies, both from a path and from the app's StreamingAssets. A copy
 * from a path makes parent folders and replaces an earlier copy, and a missing source returns
 * false.
 */
package com.ixderia.common;

import static org.junit.Assert.assertArrayEquals;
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
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void start() {
        // An activity is set up before each test, since the static copy calls take no context of
        // their own.
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
    }

    @Test public void copyFileMakesParentsAndReplacesAnOldCopy() throws IOException {
        File old = tmp.newFile("old.bin");
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        File copy = new File(tmp.getRoot(), "a/b/new.bin");
        assertTrue(FileUtil.CopyFile(old.getPath(), copy.getPath()));
        // Shorter new bytes go over the same target, so the second copy must leave exactly {4, 5}
        // and not a mix with the old 3.
        Files.write(old.toPath(), new byte[] {4, 5});
        assertTrue(FileUtil.CopyFile(old.getPath(), copy.getPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(copy.toPath()));
    }

    @Test public void copyOfAMissingFileFails() {
        File copy = new File(tmp.getRoot(), "new.bin");
        assertFalse(FileUtil.CopyFile(new File(tmp.getRoot(), "none").getPath(), copy.getPath()));
        // A failed copy leaves no target file behind.
        assertFalse(copy.exists());
    }

    @Test public void copyFromStreamingAssets() throws IOException {
        File copy = new File(tmp.getRoot(), "assets/hello.txt");
        assertTrue(FileUtil.CopyFileFromStreamingAssets("hello.txt", copy.getPath()));
        assertEquals("hello from StreamingAssets\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // A name absent from the assets returns false.
        assertFalse(FileUtil.CopyFileFromStreamingAssets("none.txt", copy.getPath()));
    }
}
