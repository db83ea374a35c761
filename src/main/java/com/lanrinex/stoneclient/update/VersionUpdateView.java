/*
 * Turns the three download callbacks into one horizontal progress dialog that the user cannot
 * cancel. onDownloadStart builds and shows the dialog, onDownloadProgress moves its bar and
 * message, and onDownloadComplete fills the bar and lets the user dismiss it. Each callback posts
 * its work with runOnUiThread, so mDialog is only touched on the UI thread. The later two
 * callbacks rely on onDownloadStart having created the dialog first. Titles and messages come from
 * getText, chosen by the region set with setGidType.
 */
package com.lanrinex.stoneclient.update;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lanrinex.stoneclient.MainActivity;

/**
 * Shows a new package's download in a progress dialog, in the region's words, on the UI thread.
 */
public class VersionUpdateView implements VersionUpdateListener {

	private Activity mActivity;
	private ProgressDialog mDialog;
	/**
	 * Read on every text lookup, so a new value affects only text built after it is set.
	 */
	public MainActivity.GidType m_GidType;

	public VersionUpdateView(Activity activity) {
		mActivity = activity;
	}

	public void setGidType(MainActivity.GidType value) {
		m_GidType = value;
	}

	// Any other GidType value, including null, gets the English text.
	private String getText(String cn, String tw, String kr, String vn, String jp, String en) {
		if (m_GidType == MainActivity.GidType.zh_CN) {
			return cn;
		} else if (m_GidType == MainActivity.GidType.zh_TW || m_GidType == MainActivity.GidType.zh_HK) {
			return tw;
		} else if (m_GidType == MainActivity.GidType.ko_KR) {
			return kr;
		} else if (m_GidType == MainActivity.GidType.vn_VN) {
			return vn;
		} else if (m_GidType == MainActivity.GidType.jp_JP) {
			return jp;
		}
		return en;
	}

	private String getProgressText(int percent) {
		return getText("下载中...", "下載中...", "다운로드 중...", "Đang tải...", "ダウンロード中...",
				"Downloading...") + percent + "%";
	}

	@Override
	public void onDownloadStart(String url, long totalSize) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new ProgressDialog(mActivity);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The bar runs from 0 to 100 because progress is shown as a percent, not in bytes.
				mDialog.setMax(100);
				mDialog.setCancelable(false);
				mDialog.setTitle(getText("游戏更新", "遊戲更新", "게임 업데이트", "Cập nhật trò chơi", "ゲーム更新",
						"Game update"));
				mDialog.setMessage(getProgressText(0));
				mDialog.show();
			}
		});
	}

	@Override
	public void onDownloadProgress(String url, final long progress, final long totalSize) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The multiply happens in long before the cast: 512 of 2048 bytes gives 51200 /
				// 2048 = 25. A zero or unknown size shows 0 rather than dividing by zero.
				int percent = totalSize > 0 ? (int) (progress * 100 / totalSize) : 0;
				mDialog.setProgress(percent);
				mDialog.setMessage(getProgressText(percent));
			}
		});
	}

	@Override
	public void onDownloadComplete(String url, String path) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog.setProgress(100);
				mDialog.setMessage(getText("下载完成", "下載完成", "다운로드 완료", "Tải xong", "ダウンロード完了",
						"Download complete"));
				// Only at this point can the user dismiss the dialog; nothing here closes it.
				mDialog.setCancelable(true);
			}
		});
	}
}
