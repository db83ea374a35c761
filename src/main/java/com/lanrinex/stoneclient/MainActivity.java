/*
 * Hosts the game's native engine and routes Android lifecycle, result, intent, focus and
 * configuration events to listeners that other code registers. During onCreate it reads the app
 * meta-data into native parameters and picks a language variant. It shares that variant with the
 * resource-pack manager, the update view and the updater. Startup then runs through the inherited
 * initializer chain: first the read-only disk is installed, asking for runtime permissions on
 * Android M and later, then the base initializers run, then the optional version update. Lifecycle
 * listeners run after the superclass callback, except the "pre" lists, which run before it.
 */
package com.lanrinex.stoneclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sg2d.android.SG2DActivity;
import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DAppIniter.InitTerm;
import com.lanrinex.stoneclient.update.VersionUpdate;
import com.lanrinex.stoneclient.update.VersionUpdateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends SG2DActivity
{
	/**
	 * Loads the native library when the class loads, so the static native methods below can be
	 * bound before any instance calls them.
	 */
	static 
	{
	    System.loadLibrary("stoneClient");
        Log.i("ycj", "loadLibrary over");
	}

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Only used to match the answer in onRequestPermissionsResult to the request made in
	 * getPermissions.
	 */
	private static final int MY_PERMISSION_REQUEST_CODE = 998;

	public static final String type = "";
	private ArrayList<String> mPermissionList;
	private SG2DAppIniter.InitTerm mTerm;
	/**
	 * Read when the last initializer runs, so turning it off before that point skips the update
	 * check.
	 */
	public boolean updateEnabled = true;
	private RespackManager mRespackManager;
	private VersionUpdate mUpdater;
	private VersionUpdateView mUpdateView;
	
	/**
	 * Keys of mRunnableHandlers; each lifecycle callback looks up its own constant and runs the
	 * Runnables stored under it.
	 */
	public enum HandlerType
	{
		typeCreate,
		typePause,
		typeResume,
		typeStart,
		typeStop,
		typeDestory,
		typeNewIntent,
		typeFocusChanged,
		typeOnBackPressed,
		typeRestart
	};

	/**
	 * Language variants chosen in prepareAppParams; gtEnd is never assigned there and serves as
	 * the switch fallback in onBackPressed when no variant matched.
	 */
	public enum GidType
	{
		zh_CN,
		zh_TW,
		zh_HK,
		ko_KR,
		vn_VN,
		jp_JP,

		gtEnd
	};
        
	/**
	 * A key's Vector is created lazily by the first register call for that key, so a missing key
	 * means no listeners, and callbacks test containsKey first.
	 */
	private Map<HandlerType, Vector<Runnable> > mRunnableHandlers;
	private Vector<ActivityResultHandler> mActivityResultHandlers;
	private Vector<SaveInstanceStateHandler> mSaveInstanceHandlers;
	private Vector<NewIntentHandler> mNewIntentHandlers;
	private Vector<WindowFocusChangedHandler> mWindowFocusChangedHandlers;
	private Vector<ConfigurationChangedHandler> mConfigurationChangedHandlers;
	private Vector<ActivityCreateHandler> mActivityCreateHandlers;
	
	/**
	 * Unlike the other lists, these run before the superclass handles onNewIntent or
	 * onActivityResult.
	 */
	private Vector<NewIntentHandler> mPreNewIntentHandlers;
	private Vector<ActivityResultHandler> mPreActivityResultHandlers;

        
	/**
	 * Holds the first instance created; later instances do not replace it.
	 */
	public static MainActivity singleton = null;
	/**
	 * Stays null when the "language" meta-data matches none of the six codes.
	 */
	public GidType m_GidType;
	@Override  
	protected void onCreate(Bundle savedInstanceState)
	{		
		// Keeps the screen on for as long as this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState,1, true);

		// The updater gets the same manager and view instances, so all three share resource-pack
		// state.
		mRespackManager = new RespackManager(this);
		mUpdateView = new VersionUpdateView(this);
		mUpdater = new VersionUpdate(this, mRespackManager, mUpdateView);

		// All listener lists are created after super.onCreate, so a register call that runs before
		// this point has no list to add to.
		mRunnableHandlers = new HashMap<HandlerType, Vector<Runnable> >();
		mActivityResultHandlers = new Vector<ActivityResultHandler>();
		mSaveInstanceHandlers = new Vector<SaveInstanceStateHandler>();
		mNewIntentHandlers = new Vector<NewIntentHandler>();
		mWindowFocusChangedHandlers = new Vector<WindowFocusChangedHandler>();
		mConfigurationChangedHandlers = new Vector<ConfigurationChangedHandler>();
		mActivityCreateHandlers = new Vector<ActivityCreateHandler>();
		mPreNewIntentHandlers = new Vector<NewIntentHandler>();
		mPreActivityResultHandlers = new Vector<ActivityResultHandler>();
		
		if (null == singleton)
			singleton = this;

		// Must run before the three setGidType calls, because it is what assigns m_GidType.
		prepareAppParams();
		mRespackManager.setGidType(m_GidType);
		mUpdateView.setGidType(m_GidType);
		mUpdater.setGidType(m_GidType);
			
		// Each handler runs inside its own try/catch, so one failing handler only prints its stack
		// trace and the rest still run. The same pattern is used by every dispatch loop below.
		for(int i = 0; i < mActivityCreateHandlers.size(); ++i)
		{
			try{
				mActivityCreateHandlers.get(i).onResult(savedInstanceState);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}	
	}

	@Override
	protected void setupInitializer(SG2DAppIniter initer) {
	    // Added before the base initializers, so the read-only disk is being prepared before they
	    // run. Here "this" is the InitTerm itself; it is handed on so the install step, or the
	    // permission callback later, can carry on the chain.
	    initer.addInitializer(new InitTerm() {
	        @Override
	        public void run() {
	            prepareReadOnlyDisk(this);
	        }
	    });

		super.setupInitializer(initer);

		// Added after the base initializers, so the updater starts last. complete() is called
		// right after start() returns, whether or not updating is enabled.
		initer.addInitializer(new InitTerm(){
			@Override
			public void run(){
				if (updateEnabled)
				{
					mUpdater.start();
				}
				complete();
			}
		});
	}


	/**
	 * Every error the base class reports becomes a modal dialog whose button ends the process.
	 */
	@Override
	public void reportError(String title, String content) {
		showErrorAndDown(title, content);
	}

	@Override 
	public void onPause()
	{
		super.onPause();
		// Pause listeners run after super.onPause; the Start, Restart, Stop and Destroy callbacks
		// below follow the same lookup-then-iterate pattern with their own key.
		if(true == mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typePause).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typePause).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for(int i = 0; i < mWindowFocusChangedHandlers.size(); ++i)
		{
			try{
				mWindowFocusChangedHandlers.get(i).onWindowFocusChanged(hasFocus);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
	
		if(true == mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeResume).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typeResume).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pre listeners see the result before super.onActivityResult, so fragments or base-class
		// handling have not yet acted on it.
		for(int i = 0; i < mPreActivityResultHandlers.size(); ++i)
		{
			try{
				mPreActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		for(int i = 0; i < mActivityResultHandlers.size(); ++i)
		{
			try{
				mActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
		
	/**
	 * Listeners write into the same Bundle after the superclass has saved its own state.
	 */
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		for(int i = 0; i < mSaveInstanceHandlers.size(); ++i)
		{
			try{
				mSaveInstanceHandlers.get(i).onSaveInstanceState(outState);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Same split as onActivityResult: pre listeners, then super.onNewIntent, then regular
		// listeners, all given the same Intent.
		for(int i = 0; i < mPreNewIntentHandlers.size(); ++i)
		{
			try{
				mPreNewIntentHandlers.get(i).onNewIntent(intent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
		super.onNewIntent(intent);

		for(int i = 0; i < mNewIntentHandlers.size(); ++i)
		{
			try{
				mNewIntentHandlers.get(i).onNewIntent(intent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		if(true == mRunnableHandlers.containsKey(HandlerType.typeStart))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeStart).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typeStart).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onRestart(){
		super.onRestart();
		if(true == mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeRestart).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typeRestart).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		if(true == mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeStop).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typeStop).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
        
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Destroy listeners run after super.onDestroy.
		if(true == mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
			for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeDestory).size(); ++i)
			{
				try{
					mRunnableHandlers.get(HandlerType.typeDestory).get(i).run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// Ends the whole process after destruction, so native and static state never carries over
		// into a new activity instance.
		System.exit(0);
	}

	/**
	 * Passes one key/value string pair to the native side; prepareAppParams calls it once per
	 * meta-data entry.
	 */
	public static native void applicationSetParam(String key, String value);
	public static native boolean applicationDoCustomExit(String retry);

	@Override
	public void onBackPressed()
	{
		// A zero cApplication means there is no native application yet, so the default back
		// behaviour in the else branch applies.
		if(cApplication != 0)
		{
			// A true result means the press only dismissed the on-screen keyboard, so nothing else
			// happens.
			if (true == glView.checkHideKeyBoard())
				return;

			// native side decides whether it handles the back press itself
			if(true == applicationDoCustomExit(null))
				return;
					
			// Registered back listeners replace the quit dialog; when at least one exists, no
			// dialog is shown.
			if(true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
			{
				for(int i = 0; i < mRunnableHandlers.get(HandlerType.typeOnBackPressed).size(); ++i)
				{
					try{
						mRunnableHandlers.get(HandlerType.typeOnBackPressed).get(i).run();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else
			{
				String strTitle, strMsg, strOK, strCancel;
				// A null m_GidType maps to gtEnd, which hits default; jp_JP also falls to default,
				// so both get the English texts.
				switch(m_GidType == null ? GidType.gtEnd : m_GidType)
				{
				case zh_CN:
						strTitle = "退出";
						strMsg = "确定要退出游戏吗？";
						strOK = "确定";
						strCancel = "取消";
						break;
				case zh_TW:
						strTitle = "退出";
						strMsg = "確定要退出遊戲嗎？";
						strOK = "確定";
						strCancel = "取消";
						break;
				case zh_HK:
						strTitle = "退出";
						strMsg = "確定要退出遊戲嗎？";
						strOK = "確定";
						strCancel = "取消";
						break;
				case ko_KR:
						strTitle = "종료";
						strMsg = "정말로 게임을 종료하시겠습니까?";
						strOK = "확인";
						strCancel = "취소";
						break;
				case vn_VN:
						strTitle = "bỏ";
						strMsg = "Chắc chắn rằng bạn muốn bỏ cuộc chơi?";
						strOK = "xác định";
						strCancel = "hủy bỏ";
						break;
				default:
						strTitle = "Quit";
						strMsg = "Sure to quit the game?";
						strOK = "Quit";
						strCancel = "Cancel";
						break;
				}
				// The positive button calls finish(), which leads to onDestroy and its
				// System.exit; the negative button only closes the dialog.
				new AlertDialog.Builder(this)
						.setTitle(strTitle)
						.setMessage(strMsg)
						.setPositiveButton(strOK, new DialogInterface.OnClickListener()
								{
									@Override
										public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								})
						.setNegativeButton(strCancel, null)
						.show();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Called at the end of onCreate with the same savedInstanceState Bundle.
	 */
	public interface ActivityCreateHandler
	{
		void onResult(Bundle savedInstanceState);
	};
	
	/**
	 * Used by both the pre and the regular result lists; the two differ only in when they run.
	 */
	public interface ActivityResultHandler
	{
		void onResult(int requestCode, int resultCode, Intent data);
	};

	public interface SaveInstanceStateHandler
	{
		void onSaveInstanceState(Bundle outState);
	};

	public interface NewIntentHandler
	{
		void onNewIntent(Intent intent);
	};

	public interface WindowFocusChangedHandler
	{
		void onWindowFocusChanged(boolean hasFocus);
	};

	public interface ConfigurationChangedHandler
	{
		void onConfigurationChanged(Configuration result);
	};

	/**
	 * Appends without checking for duplicates, so a handler added twice runs twice; this holds for
	 * every register method here.
	 */
	public void registerActivityCreateHandler(ActivityCreateHandler data) 
	{
		mActivityCreateHandlers.add(data);
	}

	
	/**
	 * Creates the key's Vector on first use; later calls append, so listeners run in the order
	 * they were registered.
	 */
	public void registerStartHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeStart))
		{	
			mRunnableHandlers.get(HandlerType.typeStart).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeStart, tmpVec);
		}
	}
	
	public void registerRestartHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{	
			mRunnableHandlers.get(HandlerType.typeRestart).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeRestart, tmpVec);
		}
	}
	
	public void registerStopHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
		        mRunnableHandlers.get(HandlerType.typeStop).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeStop, tmpVec);
		}
	}

	public void registerDestroyHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
		    mRunnableHandlers.get(HandlerType.typeDestory).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeDestory, tmpVec);
		}
	}

	public void registerPauseHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			mRunnableHandlers.get(HandlerType.typePause).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typePause, tmpVec);
		}

	}
	
	public void registerResumeHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			mRunnableHandlers.get(HandlerType.typeResume).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeResume, tmpVec);
		}
	}

		
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Listeners run after the superclass has applied the new configuration.
		for(int i = 0; i < mConfigurationChangedHandlers.size(); ++i)
		{
			try{
				mConfigurationChangedHandlers.get(i).onConfigurationChanged(config);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void registerConfigurationChanged(ConfigurationChangedHandler handler) 
	{
		mConfigurationChangedHandlers.add(handler);
	}

	public void registerOnBackPressedHandler(Runnable run) 
	{
		if(true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
		{
		    mRunnableHandlers.get(HandlerType.typeOnBackPressed).add(run);
		}
		else
		{
			Vector<Runnable>  tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeOnBackPressed, tmpVec);
		}
	}

	public void registerWindowFocusChanged(WindowFocusChangedHandler handler) 
	{
		mWindowFocusChangedHandlers.add(handler);
	}

	public void registerActivityResultHandler(ActivityResultHandler data) 
	{
		mActivityResultHandlers.add(data);
	}

	public void registerPreActivityResultHandler(ActivityResultHandler data) 
	{
		mPreActivityResultHandlers.add(data);
	}
	
	public void registerSaveInstanceStateHandler(SaveInstanceStateHandler data) 
	{
		mSaveInstanceHandlers.add(data);
	}

	public void registerNewIntentHandler(NewIntentHandler data) 
	{
		mNewIntentHandlers.add(data);
	}

	public void registerPreNewIntentHandler(NewIntentHandler data) 
	{
		mPreNewIntentHandlers.add(data);
	}
	
	/**
	 * Installs the read-only resource disk, first making sure the runtime permissions are granted
	 * on Android M and later. The term stays pending until an install call gets it.
	 */
	private void prepareReadOnlyDisk(final InitTerm term)
	{
	    String sReadOnlyDiskPath = mRespackManager.getReadOnlyDiskInstallLocation();
		// With no install location, startup stops with an Error that tells the user to free
		// storage space.
		if (sReadOnlyDiskPath == null) {
			throw new Error("可用空间不足，请清理系统空间后重新开启程序！");
		}


        // Below Android M the permissions are granted at install time, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mRespackManager.installReadOnlyDisk(mRespackManager.getReadOnlyDiskInstallLocation(), term);
        } else {

            mPermissionList = new ArrayList<>();
            mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            mPermissionList.add(Manifest.permission.READ_PHONE_STATE);
            mPermissionList.add(Manifest.permission.RECORD_AUDIO);

            // Saved so onRequestPermissionsResult can resume the same initializer step once the
            // user answers.
            mTerm = term;
            // This check also removes permissions that are already granted. For example, if two of
            // the four are granted, the list shrinks to two, and only those two are requested
            // later.
            if (checkPermissionAllGranted(mPermissionList)) {
                mRespackManager.installReadOnlyDisk(mRespackManager.getReadOnlyDiskInstallLocation(), term);
            } else {
                // 権限の確認. "OK"ボタン押下時にパーミッション確認ダイアログ表示
                android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder( this );
                // Non-cancelable, so the only way out of the dialog is OK, which starts the system
                // request.
                alertDlg.setCancelable( false );
                alertDlg.setTitle("権限許可");
                String msg = "\n「放置エイジ」を正常にプレイしていただくために以下の権限の許可をお願い致します。\n\n1.「発信及び発着信の管理」\n用途：アプリ内ボイスチャット機能を動作するため\n\n2.「ご利用の端末上の写真、メディア、ファイルへのアクセス」\n用途：アプリの画像やBGMなどを正常に表示するため\n\n3.「マイクに直接アクセスして音声を録音すること」\n用途：アプリ内ボイスチャット機能を動作するため";
                alertDlg.setMessage( msg );
                alertDlg.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ここでパーミッションダイアログの表示を行う.
                                getPermissions();
                            }
                        });
                alertDlg.show();
            }
        }
	}

	/**
	 * Requests only what is left in mPermissionList after pruning; the answer arrives in
	 * onRequestPermissionsResult with code 998.
	 */
	private void getPermissions(){
        // 必要な権限をリクエスト
        String[] permissions = new String[mPermissionList.size()];
        mPermissionList.toArray(permissions);
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
    }

    // drops already granted permissions from the list; true if all were granted
    private boolean checkPermissionAllGranted(ArrayList<String> permissionList) {
	    // Any single denied permission makes the result false, but the loop still runs to the end
	    // so that every granted entry gets pruned.
	    boolean result = true;
        for (Iterator<String> iterator = permissionList.iterator(); iterator.hasNext();) {
            String permission = iterator.next();
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } else {
                iterator.remove();
            }
        }
        return result;
    }
	/**
	 * Copies manifest meta-data into native parameters and derives m_GidType from the "language"
	 * entry.
	 */
	private void prepareAppParams() {
		String sReadOnlyDiskPath = mRespackManager.getReadOnlyDiskInstallLocation();

		PackageManager manager = getPackageManager();
		try {
			ApplicationInfo appInfo = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// The read-only disk path is passed as well, even if it is null at this point;
			// prepareReadOnlyDisk checks it later.
			applicationSetParam("readOnlyDisk", sReadOnlyDiskPath);
			applicationSetParam("language", appInfo.metaData.getString("language"));
			applicationSetParam("resourceURL", appInfo.metaData.getString("resourceURL"));
			applicationSetParam("resourceBackupURL", appInfo.metaData.getString("resourceBackupURL"));
			applicationSetParam("serverListFile", appInfo.metaData.getString("serverListFile"));
			applicationSetParam("spid", appInfo.metaData.getString("spid"));
			applicationSetParam("rechargeid", appInfo.metaData.getString("rechargeid"));
			applicationSetParam("spLogo", appInfo.metaData.getString("spLogo"));

			applicationSetParam("verName", manager.getPackageInfo(getPackageName(), 0).versionName);
			// Only the presence of the key counts here; any string value, even "false", turns the
			// flag on.
			GLESView.UseAndroidEdit = appInfo.metaData.getString("useAndroidEdit") != null;

			// Matching ignores case, so "ZH-cn" selects zh_CN; an unknown code leaves m_GidType
			// unchanged.
			String strLANG = appInfo.metaData.getString("language");
			if(strLANG.equalsIgnoreCase("zh-CN"))
				m_GidType = GidType.zh_CN;
			else if(strLANG.equalsIgnoreCase("zh-TW"))
				m_GidType = GidType.zh_TW;
			else if(strLANG.equalsIgnoreCase("zh-HK"))
				m_GidType = GidType.zh_HK;
			else if(strLANG.equalsIgnoreCase("ko-KR"))
				m_GidType = GidType.ko_KR;
			else if(strLANG.equalsIgnoreCase("vn-VN"))
				m_GidType = GidType.vn_VN;
			else if(strLANG.equalsIgnoreCase("jp-JP"))
				m_GidType = GidType.jp_JP;

		} catch (PackageManager.NameNotFoundException e) {
			// Without the package's own info the app cannot start, so the dialog's button exits
			// the process.
			e.printStackTrace();
			showErrorAndDown("ERROR BI", e.getMessage());
		}
	}
	

	/**
	 * Texts for the single button of the fatal error dialog; jp_JP, null and any other value get
	 * the same text as zh_CN.
	 */
	public String getConfirmText() {
		return  m_GidType == GidType.zh_CN ?
				"确定":
				m_GidType == GidType.zh_TW ?
						"確定":
						m_GidType == GidType.zh_HK ?
								"確定":
								m_GidType == GidType.ko_KR ?
										"결정":
										m_GidType == GidType.vn_VN ?
												"xác định":
												"确定";
	}

	/**
	 * The dialog's only button calls System.exit(0) instead of finish(), so no lifecycle listeners
	 * run when the app is dismissed this way.
	 */
	private void showErrorAndDown(String title, String content) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(getConfirmText(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (MY_PERMISSION_REQUEST_CODE == requestCode) {
			// An empty grantResults array skips both branches, so no install happens and mTerm
			// stays pending.
			boolean isAllGranted = true;

			// 許可されなかった権限があるかチェック
			if (grantResults.length < 1) {
				// なにもしない
			}
			else {
				// 許可されなかった権限がないかチェック
				for( int grant : grantResults )
				{
					if( grant != PackageManager.PERMISSION_GRANTED ){
						isAllGranted = false;
						break;
					}
				}
				// Every requested permission was granted, so the install resumes with the term
				// saved in prepareReadOnlyDisk.
				if( isAllGranted ){
                    mRespackManager.installReadOnlyDisk(mRespackManager.getReadOnlyDiskInstallLocation(), mTerm);
				}
				// 権限取得ダイアログ(許可しない)
				else{

					// ユーザが「今後は確認しない」にチェックを入れたかチェック
					checkPermissionAllGranted( mPermissionList );
                    // After pruning, the list holds only the denied permissions. If any of them
                    // needs no rationale (the system no longer shows its prompt), the flow goes to
                    // the settings dialog; otherwise the user is asked again.
                    boolean again = true;
                    for (String permission :mPermissionList){
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            again = false;
                            break;
                        }
                    }

					// Asking again reuses getPermissions, which requests the pruned list, so
					// permissions granted in this round are not asked for again.
					if( again ){
						android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder( this );
						alertDlg.setCancelable( false );
						alertDlg.setTitle( "確認" );
						alertDlg.setMessage( "\n「放置エイジ」をご利用いただくためには、権限の許可が必要です" );
						alertDlg.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
                                        getPermissions();
									}
								});
						alertDlg.show();
					}

					// 権限確認ダイアログ表示(今後は確認しないにチェック入れた事の確認)
					else{
						// Both buttons finish the activity; "設定" first opens this app's details
						// page in system settings, where the user can grant the permissions by
						// hand.
						android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder( this );
						alertDlg.setCancelable( false );
						alertDlg.setTitle( "" );
						alertDlg.setMessage( "\n権限は「設定」→「アプリ」→「放置エイジ」→「権限」から設定できます" );
						alertDlg.setPositiveButton(
								"設定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// アプリの設定画面を開くためのIntent
										Intent intent = new Intent();
										intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setData(Uri.parse("package:" + getPackageName() ) );
										// A new task is needed because the activity finishes right
										// after this call. NO_HISTORY and EXCLUDE_FROM_RECENTS
										// keep the settings page out of the back stack and the
										// recents list.
										intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
										intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
										intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
										startActivity(intent);

										finish();
									}
								});
						alertDlg.setNegativeButton(
								"取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						alertDlg.show();
					}
				}
			}
		}
	}
}
