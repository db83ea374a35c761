/*
 * Installs a read-only resource disk, the archive entry assets/common.sfd, from the app's own
 * package file to a writable location, and reports the outcome through an SG2DAppIniter.InitTerm
 * callback. getReadOnlyDiskInstallLocationWithOptions picks the target path first, and
 * installReadOnlyDisk then works from that path: an empty or dot-prefixed path means there is
 * nothing to extract. Extraction runs on a background thread behind a progress dialog whose title
 * and message follow the chosen GidType. A .crc sidecar file next to the target lets later calls
 * skip extraction while size and checksum still match. When the package holds no such entry, both
 * methods fall back to a copy already on disk.
 */
package com.lanrinex.stoneclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RespackManager {

    private static final String TAG = "RespackManager";

    /**
     * Entry name looked up inside the app's package archive by both the install and the location
     * methods.
     */
    private static final String PackageDiskFileName = "assets/common.sfd";

    /**
     * Picks the language of the dialog text; until setGidType is called it stays null, and both
     * text methods then return the simplified Chinese strings.
     */
    public MainActivity.GidType m_GidType;

    private Context mContext;

    public RespackManager(Context activity) {
        mContext = activity;
    }

    public void setGidType(MainActivity.GidType aType) {
        m_GidType = aType;
    }

    /**
     * Maps m_GidType to a localized dialog title; a null or unmatched type gets the same text as
     * zh_CN.
     */
    public String getTitleText() {
        if (m_GidType == MainActivity.GidType.zh_CN) { // gidCN
            return "初始化";
        } else if (m_GidType == MainActivity.GidType.zh_TW) { // gidTW
            return "初始化";
        } else if (m_GidType == MainActivity.GidType.zh_HK) { // gidHK
            return "初始化";
        } else if (m_GidType == MainActivity.GidType.ko_KR) { // gidKR
            return "초기화";
        } else if (m_GidType == MainActivity.GidType.vn_VN) { // gidVN
            return "khởi tạo";
        } else if (m_GidType == MainActivity.GidType.jp_JP) {
            return "インストール中";
        }

        return "初始化";
    }

    /**
     * Same mapping as getTitleText, for the dialog body that says resources are being released and
     * asks the user to wait.
     */
    public String getMessageText() {
        if (m_GidType == MainActivity.GidType.zh_CN) { // gidCN
            return "正在释放资源，请稍候";
        } else if (m_GidType == MainActivity.GidType.zh_TW) { // gidTW
            return "正在釋放資源，請稍候";
        } else if (m_GidType == MainActivity.GidType.zh_HK) { // gidHK
            return "正在釋放資源，請稍候";
        } else if (m_GidType == MainActivity.GidType.ko_KR) { // gidKR
            return "업데이트 중이니, 잠시만 기다려주세요";
        } else if (m_GidType == MainActivity.GidType.vn_VN) { // gidVN
            return "Tài nguyên đang được phát hành, xin vui lòng chờ đợi";
        } else if (m_GidType == MainActivity.GidType.jp_JP) {
            return "只今インストールしております、少々お待ちください";
        }

        return "正在释放资源，请稍候";
    }

    /**
     * Ensures the read-only disk exists at targetPath, then calls term.complete, or
     * term.reportError if extraction fails. The callback runs on the caller's thread unless
     * extraction is needed, in which case it runs on the worker thread. A null term is allowed.
     */
    public void installReadOnlyDisk(final String targetPath, final SG2DAppIniter.InitTerm term) {
        // The location method returns "" when it found no copy and "./assets/common.sfd" when the
        // entry is stored uncompressed; both end here with immediate completion.
        if (targetPath.isEmpty() || targetPath.charAt(0) == '.') {
            if (term != null) {
                term.complete();
            }
            return;
        }

        // Path of the installed package file, the zip read by the native helpers below.
        final String archivePath = mContext.getPackageResourcePath();

        final SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();

        // Without the entry in the package, an existing file at targetPath is the only source, so
        // its absence is fatal and is thrown as an Error instead of being reported through term.
        if (!SG2DNative.getZipLocalFileInfo(archivePath, PackageDiskFileName, zfInfo)) {
            Log.d(TAG, "包中不包含只读磁盘");

            File deskFile = new File(targetPath);

            if (!deskFile.exists()) {
                throw new Error("程序包中没有包含只读资源包且不存在于指定位置中，请重新安装游戏修复此问题！");
            } else {
                Log.d(TAG, "存在外部只读RD于：" + targetPath);

                if (term != null) {
                    term.complete();
                }
            }
            return;
        }

        // check if target file is the right one..
        boolean bInstall = true;

        final File crcFile = new File(targetPath + ".crc");

        {
            File destf = new File(targetPath);

            // Extraction is skipped only when all four hold: the target exists, the sidecar
            // exists, the target's length equals the entry's uncompressed size and the stored
            // checksum equals the entry's CRC-32. Any read failure leaves bInstall true, so a
            // damaged sidecar just forces a reinstall.
            if (destf.exists() && crcFile.exists() && destf.length() == zfInfo.uncompressedSize) {
                DataInputStream ins;
                try {
                    ins = new DataInputStream(new FileInputStream(crcFile.getPath()));
                    try {
                        if (ins.readInt() == zfInfo.crc32) {
                            bInstall = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        ins.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bInstall) {
            // The dialog is created and shown on the calling thread and handed to
            // uncompressZipFile; the worker dismisses it on both success and failure.
            final SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(mContext, Resources.DefaultIcon);

            dialog.setTitle(getTitleText());
            dialog.setMessage(getMessageText());

            dialog.show();

            new Thread() {

                public void run() {
                    try {
                        // A failed extraction is turned into an Error so the single catch below
                        // handles it like any other Error raised during extraction.
                        if (!SG2DNative.uncompressZipFile(archivePath, PackageDiskFileName,
                                targetPath, dialog)) {
                            throw new Error("资源包安装失败！！！");
                        } else {
                            // The sidecar is written only after a successful extraction, so the
                            // check above can match on the next call; a failed write is only
                            // logged.
                            DataOutputStream outs;
                            try {
                                outs = new DataOutputStream(new FileOutputStream(
                                        crcFile.getPath()));
                                try {
                                    outs.writeInt((int) zfInfo.crc32);
                                    outs.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    outs.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        dialog.dismiss();
                        if (term != null) {
                            term.complete();
                        }
                    } catch (final Error e) {
                        dialog.dismiss();
                        if (term != null) {
                            term.reportError("InstallRes", e.getMessage());
                        }
                    }
                }
            }.start();
        } else {
            if (term != null) {
                term.complete();
            }
        }

    }

    /**
     * Non-forcing form: a writable target is chosen only when the packaged entry is compressed.
     */
    public String getReadOnlyDiskInstallLocation() {
        return getReadOnlyDiskInstallLocationWithOptions(false);
    }

    /**
     * Returns null when external storage is not mounted; the location search skips null entries.
     */
    public File getSDCardDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    public File getDataDir() {
        return mContext.getFilesDir();
    }

    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    /**
     * Returns an existing copy's path, or "" if none exists, when the package lacks the entry; a
     * writable path with enough room when force is set or the entry is compressed, or null if no
     * place has room; otherwise the in-package path "./assets/common.sfd".
     */
    public String getReadOnlyDiskInstallLocationWithOptions(boolean force) {

        // Used only if the package info lookup fails; normally replaced by a per-package path such
        // as /lanrinex/com.example.game/common.sfd.
        String RDFixedPath = "lanrinex/tdzm/common.sfd";
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            RDFixedPath = "/lanrinex/" + ai.packageName + "/common.sfd";
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getReadOnlyDiskLocation:" + e.getMessage());
        }

        // Search order is external storage first, then the app's internal files directory; the
        // first match wins.
        final File RDLocatePaths[] = {
                getSDCardDir(), getDataDir()
        };

        SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();

        if (!SG2DNative.getZipLocalFileInfo(mContext.getPackageResourcePath(), PackageDiskFileName,
                zfInfo)) {
            Log.d(TAG, "包中未包含只读磁盘，将从固定路径查找");
            for (int i = 0; i < RDLocatePaths.length; ++i) {
                File f = RDLocatePaths[i];
                if (f != null) {
                    // Plain string joining: "/storage/emulated/0" plus "/lanrinex/pkg/common.sfd"
                    // gives "/storage/emulated/0/lanrinex/pkg/common.sfd", which is why the
                    // per-package path starts with a slash.
                    f = new File(f.getPath() + RDFixedPath);
                    if (f.exists()) {
                        Log.d(TAG, "找到RD文件于：" + f.getPath());
                        return f.getPath();
                    }
                }
            }

            return "";
        }

        // An entry with compressType 0 is treated as needing no extraction unless force is set.
        if (force || zfInfo.compressType != 0) {
            long fileNeedSpace = zfInfo.uncompressedSize;

            if (fileNeedSpace <= 0) {
                throw new Error("无法确定资源解压大小！");
            }

            for (int i = 0; i < RDLocatePaths.length; ++i) {
                File f = RDLocatePaths[i];
                if (f != null) {
                    f = new File(f.getPath() + RDFixedPath);

                    long freeSpace = RDLocatePaths[i].getFreeSpace();

                    // An existing file here would be overwritten, so its length counts as room:
                    // needing 300 MB with 250 MB free and a 100 MB old copy gives 350 MB, which
                    // fits.
                    long usableSpace = freeSpace + (f.exists() ? f.length() : 0);

                    if (usableSpace >= fileNeedSpace) {
                        Log.d(TAG, "即将生成RD文件于：" + f.getPath());
                        return f.getPath();
                    }
                }
            }

            // No location has enough room; callers receive null here, not "".
            return null;
        } else {
            // Its leading dot makes installReadOnlyDisk complete without extracting.
            return "./assets/common.sfd";
        }
    }
}
