/*
 * Tests where RespackManager places the read-only disk and how it installs it. A ContextWrapper
 * lets each test swap in a made-up package zip and files folder. zip builds one-entry packages,
 * either stored or deflated, and Term records how an install ended in a field the tests wait on.
 * The cases cover external versus internal storage, a package without a disk, a stored disk read
 * in place, and a deflated disk that must be extracted. They also cover extraction once per CRC
 * and falling back to a copy outside the package.
 */
package com.lanrinex.stoneclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Environment;

import com.lanrinex.sg2d.android.SG2DAppIniter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class RespackManagerTest extends Harness {

    /**
     * Appended to the external storage root or the files folder to build expected locations.
     */
    private static final String FIXED = "/lanrinex/com.lanrinex.stoneclient/common.sfd";

    private static class Term extends SG2DAppIniter.InitTerm {
        /**
         * Volatile because the tests poll this field while an install may report from another
         * thread.
         */
        volatile String result;

        @Override
        public void run() {
        }

        @Override
        public void complete() {
            result = "complete";
        }

        @Override
        public void reportError(String title, String content) {
            result = title + ": " + content;
        }
    }

    /** The application with another package file and files folder. */
    private static RespackManager manager(final String packagePath, final File filesDir) {
        return new RespackManager(new ContextWrapper(app()) {
            @Override
            public String getPackageResourcePath() {
                return packagePath;
            }

            @Override
            public File getFilesDir() {
                return filesDir;
            }
        });
    }

    private static String zip(String entryName, int method, byte[] data) throws IOException {
        File file = File.createTempFile("package", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry(entryName);
            // ZipOutputStream needs the size and CRC set before putNextEntry for STORED entries,
            // so both are always filled in.
            entry.setMethod(method);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        return file.getPath();
    }

    @Test
    public void installLocationRules() throws IOException {
        File files = app().getFilesDir();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RespackManager packaged = new RespackManager(app());
        // With external storage mounted the disk goes there; once storage is removed, the files
        // folder is used.
        assertEquals(Environment.getExternalStorageDirectory() + FIXED, packaged.getReadOnlyDiskInstallLocation());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(files + FIXED, packaged.getReadOnlyDiskInstallLocation());

        String withoutDisk = zip("assets/other", ZipEntry.DEFLATED, new byte[] {1});
        // With no packaged disk and no file at the fixed path, no usable location is returned.
        // Once a file exists there, its path is used.
        assertEquals("", manager(withoutDisk, files).getReadOnlyDiskInstallLocation());
        assertTrue(new File(files + FIXED).getParentFile().mkdirs());
        assertTrue(new File(files + FIXED).createNewFile());
        assertEquals(files + FIXED, manager(withoutDisk, files).getReadOnlyDiskInstallLocation());

        String stored = zip("assets/common.sfd", ZipEntry.STORED, new byte[] {1, 2, 3});
        // A stored entry can be read straight from the package, so its relative asset path is
        // returned. Passing true instead asks for the install location.
        assertEquals("./assets/common.sfd", manager(stored, files).getReadOnlyDiskInstallLocation());
        assertEquals(files + FIXED, manager(stored, files).getReadOnlyDiskInstallLocationWithOptions(true));

        String deflated = zip("assets/common.sfd", ZipEntry.DEFLATED, new byte[] {1, 2, 3});
        // A deflated disk must be extracted. When the files folder does not exist, the result is
        // null.
        assertNull(manager(deflated, new File(files, "no such folder")).getReadOnlyDiskInstallLocation());
        try {
            // A deflated entry of zero bytes leaves the extracted size unknown, which is thrown as
            // an Error.
            manager(zip("assets/common.sfd", ZipEntry.DEFLATED, new byte[0]), files).getReadOnlyDiskInstallLocation();
            fail();
        } catch (Error e) {
            assertEquals("无法确定资源解压大小！", e.getMessage());
        }
    }

    @Test
    public void installExtractsThePackagedDiskWithItsCrcOnce() throws Exception {
        RespackManager manager = new RespackManager(app());
        manager.setGidType(MainActivity.GidType.ko_KR);
        String target = manager.getReadOnlyDiskInstallLocation();
        Term term = new Term();
        manager.installReadOnlyDisk(target, term);
        StartStoneClient.idleUntil(() -> term.result != null);
        // The extra idle lets the dialog's dismissal run before it is checked.
        idle();
        assertEquals("complete", term.result);
        assertEquals("초기화 | 업데이트 중이니, 잠시만 기다려주세요", dialogText());
        assertTrue(shadowOf(latestDialog()).hasBeenDismissed());
        byte[] disk = Files.readAllBytes(Paths.get("src/main/assets/common.sfd"));
        assertArrayEquals(disk, Files.readAllBytes(Paths.get(target)));
        CRC32 crc = new CRC32();
        crc.update(disk);
        // The .crc file holds the CRC-32 as a single big-endian int, the ByteBuffer default.
        int stored = ByteBuffer.wrap(Files.readAllBytes(Paths.get(target + ".crc"))).getInt();
        assertEquals((int) crc.getValue(), stored);
        // The cast keeps the low 32 bits, so a CRC above 0x7FFFFFFF reads back as a negative int.
        assertTrue("the packaged disk's CRC has its high bit set", stored < 0);

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Another CRC is extracted again.
        Files.write(Paths.get(target + ".crc"), ByteBuffer.allocate(4).putInt(stored + 1).array());
        Term third = new Term();
        manager.installReadOnlyDisk(target, third);
        StartStoneClient.idleUntil(() -> third.result != null);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutAPackagedDiskAnOutsideCopyIsUsedOrTheInstallFails() throws IOException {
        File files = app().getFilesDir();
        RespackManager manager = manager(zip("assets/other", ZipEntry.DEFLATED, new byte[] {1}), files);
        String target = files + FIXED;
        // With no packaged disk and no file at the target, install throws at once instead of
        // reporting through the term.
        try {
            manager.installReadOnlyDisk(target, new Term());
            fail();
        } catch (Error e) {
            assertEquals("程序包中没有包含只读资源包且不存在于指定位置中，请重新安装游戏修复此问题！", e.getMessage());
        }
        new File(target).getParentFile().mkdirs();
        new File(target).createNewFile();
        Term term = new Term();
        manager.installReadOnlyDisk(target, term);
        // No wait is needed here: an existing outside copy completes the term before
        // installReadOnlyDisk returns.
        assertEquals("complete", term.result);

        Term inPlace = new Term();
        // The relative asset path for a stored disk also completes at once.
        manager.installReadOnlyDisk("./assets/common.sfd", inPlace);
        assertEquals("complete", inPlace.result);
    }
}
