/*
 * Builds an update prompt entirely in code inside an AlertDialog, sized from the screen's shorter
 * side. When the user confirms, it downloads an APK into the app's files directory on a background
 * thread. The worker reports start, progress, failure and completion through mHandler, which
 * redraws the progress bar, brings the buttons back on failure, or on success dismisses the
 * dialog, launches the package installer and exits the process. Callers construct the object,
 * which builds every view at once, and then call show().
 */
package com.lanrinex.stoneclient.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDialog implements View.OnClickListener {
	private RelativeLayout mRootLayout = null;
	private RelativeLayout btnRLayout = null;
	private RelativeLayout progressRLayout = null;

	private TextView title = null;

	private TextView message = null;
	private Button sureBtn = null;
	private Button cancelBtn = null;
	private AlertDialog alertDialog = null;
	private TextView bar = null;
	private TextView barBackground = null;
	/**
	 * Last percentage posted to mHandler; a progress message is sent only when the computed
	 * percentage rises above it, so at most about one message per percent. It is reset to 0 at
	 * each download start.
	 */
	private int mBarPercentum = 0;
	private int mScreenWide = 0, mScreenHigh = 0, mScreenSmallSize = 0;
	private int mDialogWidthSize = 0, mDialogHeightSize = 0;
	private int mBarWidthSize = 0;
	private int mBarheightSize = 0;
	/**
	 * Shared by every instance; show() sets it true, and only the non-forced cancel path sets it
	 * back to false.
	 */
	public static boolean dialogIsShow = false;
	/**
	 * Values for Message.what sent from downLoadFile to mHandler.
	 */
	public static final int DOWNLOAD_COMPLETE = 0x003;
	public static final int DOWNLOAD_START = 0x001;
	public static final int DOWNLOAD_PROGRESS = 0x002;
	public static final int DOWNLOAD_FAIL = 0x004;
	private String download_url;
	private Context mContext;
	private File desFile;
	private TextView progressText;
	private boolean mIsForceUpdate = false;

	/**
	 * bForce decides both the cancel button's label and whether cancelling exits the process. All
	 * views are built here, so the context must already be able to return the window service.
	 */
	public UpdateDialog(Context context, String downloadFilePath, boolean bForce) {
		mContext = context;
		mIsForceUpdate = bForce;
		alertDialog = new AlertDialog.Builder(mContext).create();
		download_url = downloadFilePath;
		initView();
	}

	private void initView() {
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		mScreenWide = dm.widthPixels;
		mScreenHigh = dm.heightPixels;
		// Example for a 1080x1920 screen: the shorter side is 1080, giving a bar of 864x40 px and
		// a dialog of 972 wide by 864 high.
		mScreenSmallSize = mScreenHigh < mScreenWide ? mScreenHigh
				: mScreenWide;
		mBarWidthSize = mScreenSmallSize * 8 / 10;
		mBarheightSize = mScreenSmallSize * 1 / 27;
		mDialogHeightSize = mScreenSmallSize * 8 / 10;
		mDialogWidthSize = mScreenSmallSize * 9 / 10;
		mRootLayout = new RelativeLayout(mContext);
	
		mRootLayout.setBackgroundColor(0xFF031E2E);
		// --------------------------title
		RelativeLayout.LayoutParams titleParames = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		title = new TextView(mContext);
		title.setText("更新提示");
		title.setTextColor(Color.WHITE);
		titleParames.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParames.setMargins(0, dp2px(mContext, 20), 0, 0);
		mRootLayout.addView(title, titleParames);

		// -----------------------message
		message = new TextView(mContext);
		message.setText("检测到新版本");
		message.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams messageParames = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		messageParames.addRule(RelativeLayout.CENTER_VERTICAL);
		messageParames.setMargins(dp2px(mContext, 30), 0, 0, 0);
		mRootLayout.addView(message, messageParames);
		// ---------------------btnLayout
		btnRLayout = new RelativeLayout(mContext);
		// --------------------cancelBtn
		cancelBtn = new Button(mContext);
		// Ids 2 and 1 exist only so the RIGHT_OF and BELOW rules can refer to these siblings
		// inside their own RelativeLayout parents.
		cancelBtn.setId(2);
		if (mIsForceUpdate) {
			cancelBtn.setText("退出游戏");
		} else {
			cancelBtn.setText("下次更新");
		}
		cancelBtn.setTextColor(Color.WHITE);
		cancelBtn.setBackgroundColor(0xFF949494);
		cancelBtn.setOnClickListener(this);
		RelativeLayout.LayoutParams cancelBParames = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelBParames.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		cancelBParames.setMargins(dp2px(mContext, 20), 0, 0, 0);

		btnRLayout.addView(cancelBtn, cancelBParames);
		// --------------------sureBtn
		sureBtn = new Button(mContext);
		sureBtn.setText("立即更新");
		sureBtn.setTextColor(Color.WHITE);
		sureBtn.setBackgroundColor(0xFFFE6700);
		RelativeLayout.LayoutParams sureBParames = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sureBParames.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		sureBParames.setMargins(dp2px(mContext, 15), 0, dp2px(mContext, 15), 0);
		// With MATCH_PARENT width and RIGHT_OF the cancel button, the confirm button fills
		// whatever width is left beside it.
		sureBParames.addRule(RelativeLayout.RIGHT_OF, cancelBtn.getId());
		sureBtn.setOnClickListener(this);
		btnRLayout.addView(sureBtn, sureBParames);
		// --------------------btnRLayoutLayoutParams
		RelativeLayout.LayoutParams btnRLayoutParame = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btnRLayoutParame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		btnRLayoutParame.setMargins(0, 0, 0, dp2px(mContext, 15));
		mRootLayout.addView(btnRLayout, btnRLayoutParame);

		// -------------------progressRLayout
		progressRLayout = new RelativeLayout(mContext);

		// ---------------------progressText
		progressText = new TextView(mContext);
		progressText.setTextColor(0xFFF6E9BC);
		progressText.setText("下载中..." + 0 + "%");
		progressText.setId(1);
		RelativeLayout.LayoutParams progressTextParme = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressTextParme.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		progressRLayout.addView(progressText, progressTextParme);
		//--------------------barBackground
		barBackground = new TextView(mContext);
		barBackground.setBackgroundColor(0xFFE0E0DE);
		RelativeLayout.LayoutParams barBackgroundParme = new RelativeLayout.LayoutParams(
				mBarWidthSize, mBarheightSize);
		barBackgroundParme.addRule(RelativeLayout.BELOW, progressText.getId());
		progressRLayout.addView(barBackground, barBackgroundParme);
		// --------------------bar
		bar = new TextView(mContext);
		bar.setBackgroundColor(0xFF2581C0);
		RelativeLayout.LayoutParams barParme = new RelativeLayout.LayoutParams(
				0, mBarheightSize);
		barParme.addRule(RelativeLayout.BELOW, progressText.getId());
		progressRLayout.addView(bar, barParme);

		RelativeLayout.LayoutParams progressRLayoutParames = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressRLayoutParames.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRootLayout.addView(progressRLayout, progressRLayoutParames);
		// Hidden until the user confirms, when onClick swaps it in for the message and buttons.
		progressRLayout.setVisibility(View.GONE);

	}

	public void onClick(View v) {
		if (v == sureBtn) {
			// Hiding the button row also stops the confirm button from being tapped again while a
			// download is running.
			message.setVisibility(View.GONE);
			btnRLayout.setVisibility(View.GONE);
			progressRLayout.setVisibility(View.VISIBLE);
			// Each attempt writes to the same fixed file name, and FileOutputStream truncates any
			// earlier copy.
			desFile = new File(mContext.getFilesDir() + "/tmp.apk");
			new Thread(new Runnable() {
				@Override
				public void run() {

					// A result of 0 means downLoadFile has already posted DOWNLOAD_COMPLETE
					// itself, so only the failure case needs a message here.
					if (downLoadFile(download_url, desFile, true) != 0) {
						mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					}

				}
			}).start();

		}
		if (v == cancelBtn) {
			if(mIsForceUpdate){
				// In a forced update, declining ends the whole process instead of closing the
				// dialog.
				System.exit(0);
			}else{
			alertDialog.dismiss();
			dialogIsShow = false;
			}
		}

	}

	public void show() {
		dialogIsShow = true;
		alertDialog.show();
		// Called after show() so the custom layout replaces the content the dialog installs when
		// it is first shown.
		alertDialog.setContentView(mRootLayout);
		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// With top-left gravity, lp.x and lp.y become offsets from the corner. For 1080x1920 this
		// gives x = 540 - 486 = 54 and y = 960 - 432 = 528, which centres the 972x864 window.
		window.setGravity(Gravity.LEFT | Gravity.TOP);
		lp.x = mScreenWide / 2 - mDialogWidthSize / 2;
		lp.y = mScreenHigh / 2 - mDialogHeightSize / 2;
		lp.width = mDialogWidthSize;
		lp.height = mDialogHeightSize;
		window.setAttributes(lp);
		// Back and outside touches cannot dismiss the dialog; only the buttons or a completed
		// download close it.
		alertDialog.setCancelable(false);
	}

	/**
	 * Converts dp to px using the context's display density; the fractional part is cut off by the
	 * int cast.
	 */
	private int dp2px(Context context, int dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}

	private int sp2px(Context context, int spVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				spVal, context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns 0 after streaming the whole response into desFile, or -1 after deleting the partial
	 * file on any failure. A non-200 status is thrown on purpose so it follows the same cleanup
	 * path.
	 */
	private int downLoadFile(String urlStr, File desFile, boolean isCover) {
		URL url = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(urlStr);
			fos = new FileOutputStream(desFile);
			try {
				conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				conn.connect();
				if (200 == conn.getResponseCode()) {
					// getContentLength gives -1 when the length is unknown. The step is then not
					// positive, so no progress messages are sent, but the download still runs to
					// the end.
					long totalSize = conn.getContentLength();
					long totalProgress = 0;
					
					mBarPercentum = 0;
					Message msg_begin = new Message();
	            	msg_begin.what=DOWNLOAD_START;
	            	mHandler.sendMessage(msg_begin);
	            	
					byte[] buffer = new byte[512 * 1024];
					int numRead;
					for (;;) {
						numRead = is.read(buffer);
						if (numRead == -1) {
							break; // 下载完成
						}
						// A zero-byte read also ends the loop and falls through to the same
						// completion path as end of stream.
						if (numRead == 0) {
							break; // 下载错误
						}
						fos.write(buffer, 0, numRead);
						totalProgress += numRead;
						
						// 百分比
						long step = totalSize / 100L;
						if (step > 0) {
							int currentPer = (int) (totalProgress / step);
							if(mBarPercentum <currentPer){
								mBarPercentum = currentPer;
								Message msg = new Message();
								msg.what=DOWNLOAD_PROGRESS;
								msg.arg1 = currentPer;
								mHandler.sendMessage(msg);						
							}
						}
					}
				} else {
					throw new Exception("RC=" + conn.getResponseCode());
				}

				conn.disconnect();
				is.close();

			} catch (Exception e) {
				if (conn != null) {
					conn.disconnect();
				}
				// If closing here throws, the outer catch deletes the file again and still returns
				// -1.
				fos.close();
				if (desFile != null) {
					desFile.delete();
				}
				return -1;
			}
			fos.close();

		} catch (Exception e) {
			if (desFile != null) {
				desFile.delete();
			}
			return -1;
		}
		
		// Posted from the worker thread; mHandler runs the install on its own looper.
		Message msg = new Message();
    	msg.what=DOWNLOAD_COMPLETE;
    	mHandler.sendMessage(msg);

		return 0;
	}

	/**
	 * new Handler() binds to the looper of the thread that creates this object. All view changes
	 * below therefore run there, which must be the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_START:
				break;
			case DOWNLOAD_PROGRESS:
					LayoutParams params = bar.getLayoutParams();
					// Example: 24 percent of an 864 px bar gives 24 * 864 / 100 = 207 px.
					params.width = msg.arg1 * mBarWidthSize /100;
					bar.setLayoutParams(params);
					progressText.setText("下载中..."+ msg.arg1 + "%");			
				break;
			case DOWNLOAD_FAIL:
				// Restores the message and button row so the user can retry with the confirm
				// button or cancel.
				message.setText("下载失败，请重试");
				message.setVisibility(View.VISIBLE);
				btnRLayout.setVisibility(View.VISIBLE);
				progressRLayout.setVisibility(View.GONE);
				break;
			case DOWNLOAD_COMPLETE:
				// Dismiss, start the installer activity, then end this process.
				alertDialog.dismiss();
				installAPP(mContext, desFile);
				System.exit(0);

				break;
			default:
				break;
			}
		}
	};

	private void installAPP(Context context, File APKFile) {
		Intent intent = new Intent("android.intent.action.VIEW");
		APKFile.setReadable(true, false);
		Uri uri = Uri.fromFile(APKFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
