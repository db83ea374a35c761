/*
 * Stand-in for the Java side of the SG2D engine's native calls (com.lanrinex.sg2d.android), which
 * no registry serves. The zip work is done for real with java.util.zip, and the progress dialog
 * is an Android ProgressDialog driven from any thread.
 */
package com.lanrinex.sg2d.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SG2DNative {

    private static final String TAG = "SG2DNative";

    public static class ZipLocalFileInfo {
        /** 0 when stored, 8 when deflated. */
        public int compressType;
        public long uncompressedSize;
        /** The entry's CRC-32 bits, as DataOutputStream.writeInt keeps them. */
        public int crc32;
    }

    /**
     * False when the archive or the entry is not there.
     */
    public static boolean getZipLocalFileInfo(String archivePath, String entryName, ZipLocalFileInfo info) {
        try (ZipFile zip = new ZipFile(archivePath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return false;
            }
            info.compressType = entry.getMethod();
            info.uncompressedSize = entry.getSize();
            info.crc32 = (int) entry.getCrc();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts the entry to targetPath, making its folders, with the progress in percent.
     */
    public static boolean uncompressZipFile(String archivePath, String entryName, String targetPath,
            JNIProgressDialog dialog) {
        File target = new File(targetPath);
        target.getParentFile().mkdirs();
        try (ZipFile zip = new ZipFile(archivePath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int numRead;
                while ((numRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, numRead);
                    done += numRead;
                    dialog.setProgress((int) (done * 100 / Math.max(1, entry.getSize())));
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "uncompressZipFile: " + e);
            return false;
        }
    }

    /**
     * Every call is carried out on the UI thread, in the order made.
     */
    public static class JNIProgressDialog {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private ProgressDialog mDialog;

        public JNIProgressDialog(final Context context, final int icon) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog = new ProgressDialog(context);
                    mDialog.setIcon(icon);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.setMax(100);
                    mDialog.setCancelable(false);
                }
            });
        }

        public void setTitle(final String title) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.setTitle(title);
                }
            });
        }

        public void setMessage(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.setMessage(message);
                }
            });
        }

        public void setProgress(final int percent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.setProgress(percent);
                }
            });
        }

        public void show() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });
        }

        public void dismiss() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.dismiss();
                }
            });
        }
    }
}
