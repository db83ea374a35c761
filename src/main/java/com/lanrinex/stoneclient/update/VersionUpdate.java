/*
 * Background thread that asks a version server whether a different build is published and, if so,
 * shows UpdateDialog on the UI thread with the returned full package URL. checkNewVersion gathers
 * the package name, version name and two manifest meta-data values. It picks the server from
 * m_GidType and spid and parses the JSON reply into AppVersionInfo. The class also holds a
 * listener-driven download to the SD card directory, a resource-pack install run through
 * UIThreadSynter, an error dialog localised by m_GidType, and a static installer launcher.
 * setGidType should be called before start(), because the server choice switches on m_GidType.
 */
package com.lanrinex.stoneclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.stoneclient.MainActivity;
import com.lanrinex.stoneclient.RespackManager;
import com.lanrinex.stoneclient.UIThreadSynter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdate extends Thread {

	private static final String TAG = "VersionUpdate";

	/**
	 * A mutable holder, so the anonymous Runnable in installResource can report a result that the
	 * enclosing method reads afterwards.
	 */
	public static class OverlapedBoolean {
		public boolean value = false;
	}

	/**
	 * Every field starts empty; run() treats only a boForce of "1" as a forced update.
	 */
	public static class AppVersionInfo {
		public String version = "";
		public String boForce = "";
		public String releaseDate = "";
		public String fullPackageURL = "";
		public String tinyPackageURL = "";
		public String packageName = "";
		public String channelName = "";

		public void trace() {
			Log.d("AppVerInfo", "version:" + version + "\r\nboForce:" + boForce
					+ "\r\nreleaseDate:" + releaseDate + "\r\nfullPackageURL:"
					+ fullPackageURL + "\r\ntinyPackageURL:" + tinyPackageURL
					+ "\r\npackageName:" + packageName + "\r\nchannelName:"
					+ channelName + "\r\n");
		}
	}

	public VersionUpdate(Activity activity, RespackManager respackManager,
			VersionUpdateListener listener) {
		this.mActivity = activity;
		this.mRespackManager = respackManager;
		this.mListener = listener;
	}

	private Activity mActivity;
	private RespackManager mRespackManager;
	private VersionUpdateListener mListener;
	public MainActivity.GidType m_GidType;

	public void setGidType(MainActivity.GidType value) {
		m_GidType = value;
	}

	public void run() {
		// The network query runs on this thread. Creating the dialog is posted to the UI thread
		// because UpdateDialog builds views and a Handler on the thread that constructs it.
		AppVersionInfo newVer = checkNewVersion();
		if (newVer != null) {
			Log.d(TAG, "发现新版本：" + newVer.version);
			newVer.trace();
			
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new UpdateDialog(mActivity,newVer.fullPackageURL,newVer.boForce.equals("1")).show();
				}
			});
		} else {
			Log.d(TAG, "已是最新版本");
		}
	}

	// 联网查询新版本，如果没有新版本，则返回null
	private AppVersionInfo checkNewVersion() {
		// Empty defaults keep the query buildable if the package lookup fails. Values assigned
		// before an exception are kept.
		String packageName = "";
		String packageVer = "";
		String channelName = "";
		String spid = "";
		PackageManager pm = mActivity.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(
					mActivity.getPackageName(), 0);
			ApplicationInfo ai2 = pm.getApplicationInfo(
					mActivity.getPackageName(), PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			packageName = ai.packageName;
			packageVer = pi.versionName;
			spid = ai2.metaData.getString("spid");
			channelName = ai2.metaData.getString("hs_sp_channel");
			if (channelName == null) {
				channelName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DefaultHttpClient client = new DefaultHttpClient();
		AppVersionInfo ret = null;
		try {
			// Each query value is URL-encoded; for example, version name 1.0.3 and an empty
			// channel give "&ver=1.0.3&channel=".
			String check_url = getVersionCheckUrl(spid)
					+ "?package="
					+ URLEncoder.encode(packageName, "UTF-8")
					+ "&ver="
					+ URLEncoder.encode(packageVer, "UTF-8")
					+ "&channel="
					+ URLEncoder.encode(channelName, "UTF-8");
			HttpGet request = new HttpGet(check_url);
			Log.d(TAG, "请求版本信息：" + check_url);
			try {
				HttpResponse response = client.execute(request);
				int rc = response.getStatusLine().getStatusCode();
				if (rc == 200) {
					String resp = EntityUtils.toString(response.getEntity());
					if (!TextUtils.isEmpty(resp)) {
						try {
							JSONObject json = new JSONObject(resp);
							ret = new AppVersionInfo();
							try {
								ret.packageName = packageName;
								ret.channelName = channelName;
								// A missing key throws JSONException, which clears ret, so partial
								// replies never count as updates.
								ret.version = json.getString("version");
								ret.boForce = json.getString("boForce");
								ret.releaseDate = json.getString("releaseDate");
								ret.tinyPackageURL = json
										.getString("tinyPackage");
								ret.fullPackageURL = json
										.getString("fullPackage");
								Log.d(TAG, "返回版本信息：" + ret.version);
								// This is plain string equality, so any version string that
								// differs from the installed one counts as new. "0" is the
								// server's way of saying there is no version information.
								if (ret.version.equals(packageVer)) {
									ret = null;
								} else if (ret.version.equals("0")) {
									Log.d(TAG, "没有版本信息：" + ret.version);
									ret = null;
								}
							} catch (JSONException e) {
								ret = null;
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.d(TAG, "检查版本失败，服务器返回：" + Integer.toString(rc));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after both success and handled failures, releasing the request's connection.
			request.abort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// 安装资源包
	private boolean installResource() {
		// Returns what the Runnable left in res. It is true only when installReadOnlyDisk returned
		// normally; a null or empty target path or an exception leaves it false.
		final OverlapedBoolean res = new OverlapedBoolean();
		UIThreadSynter uiSync = new UIThreadSynter(mActivity);
		uiSync.run(new Runnable() {
			@Override
			public void run() {
				try {
					String targetPath = mRespackManager
							.getReadOnlyDiskInstallLocationWithOptions(true);
					if (targetPath == null) {
						Log.d(TAG, "系统可用空间不足，无法安装资源包");
					} else if ("".equals(targetPath)) {
						res.value = false;
					} else {
						mRespackManager.installReadOnlyDisk(targetPath, null);
						res.value = true;
					}
				} catch (Exception e) {
					res.value = false;
				}
			}
		});
		return res.value;
	}

	// 下载新版本
	private File downloadNewPackage(String urlStr, AppVersionInfo appVer) {
		// Named after the package and the new version, for example com.a.b_2.1.apk in the SD card
		// directory.
		File file = new File(mRespackManager.getSDCardDir() + "/"
				+ appVer.packageName + "_" + appVer.version + ".apk");
		File ret = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			fos = new FileOutputStream(file);
			try {
				conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				conn.connect();
				if (200 == conn.getResponseCode()) {
					long totalSize = conn.getContentLength();
					long totalProgress = 0;
					// Callbacks run on the calling thread; totalSize may be -1 when the server
					// sends no length.
					if (mListener != null) {
						mListener.onDownloadStart(urlStr, totalSize);
					}
					byte[] buffer = new byte[512 * 1024];
					int numRead;
					for (;;) {
						numRead = is.read(buffer);
						if (numRead == -1) {
							// ret is set only when the stream ends normally. A zero-byte read, a
							// non-200 status or an exception leaves it null, so onDownloadComplete
							// is not called.
							ret = file;
							Log.d(TAG, "更新包" + urlStr + "下载完成！" + file.getAbsolutePath()
									+ "大小：" + String.valueOf(file.length()));
							break; // 下载完成
						}
						if (numRead == 0) {
							Log.d(TAG, "下载更新包" + urlStr + "错误");
							break; // 下载错误
						}
						fos.write(buffer, 0, numRead);
						totalProgress += numRead;
						if (mListener != null) {
							mListener.onDownloadProgress(urlStr,
									totalProgress, totalSize);
						}
					}
				} else {
					Log.d(TAG,
							"下载更新包" + urlStr + "失败：RC="
									+ String.valueOf(conn.getResponseCode()));
				}
				conn.disconnect();
				is.close();
			} catch (Exception e) {
				Log.d(TAG, "下载更新包" + urlStr + "异常：" + e.getMessage());
				if (conn != null) {
					conn.disconnect();
				}
			}
			fos.close();
		} catch (Exception e) {
			Log.d(TAG, "下载更新包" + urlStr + "异常：" + e.getMessage());
		}
		if (ret != null && mListener != null) {
			mListener.onDownloadComplete(urlStr, ret.getAbsolutePath());
		}
		return ret;
	}

	// 版本检测错误时调用此函数提示用户
	private void showVersionCheckError(final String message) {
		// Posted to the UI thread so it can be called from this worker. Regions without a case get
		// English text.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strTitle;
				String strBtn;
				switch (m_GidType) {
				case zh_CN:
					strTitle = "游戏更新";
					strBtn = "关闭";
					break;
				case zh_TW:
					strTitle = "遊戲更新";
					strBtn = "關閉";
					break;
				case zh_HK:
					strTitle = "遊戲更新";
					strBtn = "關閉";
					break;
				case ko_KR:
					strTitle = "게임 업데이트";
					strBtn = "가까운";
					break;
				case vn_VN:
					strTitle = "游戏更新";
					strBtn = "关闭";
					break;

				default:
					strTitle = "Game update";
					strBtn = "Close";
					break;
				}

				new AlertDialog.Builder(mActivity).setTitle(strTitle)
						.setMessage(message)
						.setPositiveButton(strBtn, null).show();
			}
		});
	}

	public static void installAPK(Context context, String path) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(path));
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(install);
	}

	private String getVersionCheckUrl(String spid) {
		String urlVersionCheck = "https://ver-cn.example/cwqy/version/android_ver.php";
		// zh_CN and every unlisted region keep the default server. zh_TW picks between two servers
		// depending on whether spid is "machkf".
		switch (m_GidType) {
		case zh_CN:
			urlVersionCheck = "https://ver-cn.example/cwqy/version/android_ver.php";
			break;

		case zh_TW:
			if (spid.equals("machkf")) {
				urlVersionCheck = "https://ver-chk.example/cwqy/version/android_ver.php";
			} else {
				urlVersionCheck = "https://ver-tw.example/cwqy/version/android_ver.php";
			}
			break;

		default:
			break;
		}
		return urlVersionCheck;
	}
}
