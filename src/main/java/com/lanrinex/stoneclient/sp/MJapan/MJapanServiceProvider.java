/*
 * Connects the game's ServiceProvider calls to the YooGame SDK for lifecycle, login and logout,
 * role reporting and payment. initialize registers activity lifecycle and result handlers on
 * MainActivity.singleton, sets the SDK listener and starts SDK init; login does nothing until the
 * listener's onInit sets isInitSuc. The listener stores the returned uid and forwards login and
 * logout to the game through sendGameMessage. Role events cache server and role fields, which
 * submitExtraData sends as JSON with a type code, and recharge builds the payment request from
 * goodid and the cached role level.
 */
package com.lanrinex.stoneclient.sp.MJapan;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.lanrinex.stoneclient.MainActivity;
import com.lanrinex.stoneclient.sp.core.ServiceProvider;
import com.yoogame.sdk.YooGameListener;
import com.yoogame.sdk.YooGameSDK;
import com.yoogame.sdk.inner.base.LoginResult;
import com.yoogame.sdk.inner.base.PayResult;
import com.yoogame.sdk.inner.log.LogUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MJapanServiceProvider extends ServiceProvider {

	private static final String APP_ID = "YOUR_APP_ID";
	    
    private static final String APP_KEY = "YOUR_APP_KEY";
    
    /** 进入游戏 **/
    private static final String TYPE_ENTER_GAME = "3";

    /** 离开游戏 **/
    private static final String TYPE_EXIT_GAME = "5";

    /** 等级提升 **/
    private static final String TYPE_LEVEL_UP = "4";

    /** 创建角色 **/
    private static final String TYPE_CREATE_ROLE = "2";

    /** 调用登录 **/
    private static final String TYPE_LOGIN = "1";
	
    /**
     * Shared SDK singleton used by every handler and callback below.
     */
    private final YooGameSDK sdk = YooGameSDK.getInstance();
    
    /**
     * Set by onInit and cleared by result code -100; login checks it.
     */
    private boolean isInitSuc = false;
    
    /**
     * Uid from the last SDK login; both logout paths clear it.
     */
    private String mUserId = "";
    
	//角色信息
	private String mServerId = "";
	
    /**
     * These role fields start empty and are overwritten by userCreateChar, userEnterGame and
     * charLevelChange; each submitExtraData call sends whatever they hold at that moment.
     */
    private String mServerName = "";
    
    private String mRoleId = "";
    
    private String mRoleName = "";
    
    private String mRoleLevel = "";
    
    private String mPayLevel = "";
    
    private String mExtension = "";
    
    /**
     * JM_LOGIN is sent only when a uid is known.
     */
    private void sendLogin() {
        if(!mUserId.isEmpty()) {
            ServiceProvider.sendGameMessage(this, JM_LOGIN, mUserId);        
        }
    }

    /**
     * Notifies the game first, then clears the uid, whether or not one was set.
     */
    private void sendLogout() {
        ServiceProvider.sendGameMessage(this, JM_LOGOUT, "");
        mUserId = "";    
    }

    
    @Override
    public void initialize(String spid, Activity activity) {
        super.initialize(spid, activity);
        
        // Needs MainActivity.singleton to be set before initialize runs, since every handler is
        // registered on it.
        MainActivity.singleton.registerResumeHandler(new Runnable() {
            @Override
            public void run() {
            	hideBottomUIMenu();
            	
                MJapanServiceProvider.this.sdk.onActivityResume();
            }
        });
        
        MainActivity.singleton.registerPauseHandler(new Runnable() {
            @Override
            public void run() {
                MJapanServiceProvider.this.sdk.onActivityPause();
            }
        });

        MainActivity.singleton.registerDestroyHandler(new Runnable() {
            @Override
            public void run() {
                // Reports exit with the cached role before the SDK's destroy call, while the SDK
                // is still active.
                submitExtraData(TYPE_EXIT_GAME);
                MJapanServiceProvider.this.sdk.onActivityDestroy();
            }
        });
        
        MainActivity.singleton.registerActivityResultHandler(new MainActivity.ActivityResultHandler(){
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                // Every result is forwarded to the SDK; the isHandleActivityResult check only
                // decides which log line is written.
                MJapanServiceProvider.this.sdk.onActivityResult(requestCode, resultCode, data);
                if (!MJapanServiceProvider.this.sdk.isHandleActivityResult(requestCode,
						resultCode, data)) {
					LogUtil.d("onActivityResult not handled by yoogameSDK.");
				} else {
					LogUtil.d("onActivityResult handled by yoogameSDK.");
				}
            }
        });
        
        sdk.wdSetListener(new YooGameListener(){

			@Override
			public void onResult(int code, String msg) {
				// Only -100 changes state; other codes are ignored.
				switch (code) {
				case -100: // 初始化失败
					isInitSuc = false;
					break;
				default:
					break;
				}	
			}

			@Override
			public void onInit() {
				MJapanServiceProvider.this.isInitSuc = true;
				
			}

			@Override
			public void onLoginResult(LoginResult loginResult) {
				// The uid is stored before sendLogin so the game receives it; the login report
				// then carries the role fields as they stand, which may still be empty.
				mUserId = loginResult.getUid();
	        	sendLogin();
	            //给发送登录上报接口
				MJapanServiceProvider.this.submitExtraData(TYPE_LOGIN);
			}

			@Override
			public void onLogout() {
				sendLogout();
			}

			@Override
			public void onPayResult(PayResult payResult) {
			}

			@Override
			public void onSubmitExtraDataResult() {
				//submitExtraData回调
			}
        	
        });
        
        	
		// The listener is set first so onInit and onResult are in place to receive this call's
		// outcome.
		sdk.wdInital(mActivity, APP_ID, APP_KEY);
    }

    @Override
    public void login() {
        // Ignored before onInit or after an init failure; the system bars are hidden both before
        // and after the SDK login call.
        if (isInitSuc) {
        	hideBottomUIMenu();
			sdk.wdLogin();
        	hideBottomUIMenu();
        }
    }
    
    /**
     * JM_LOGOUT is not sent here. It comes only from the SDK's onLogout callback. The arguments
     * are unused.
     */
    @Override
    public void logout(int onlineTime, String scene, String lastOperation) {
    	sdk.wdLogout();
    	mUserId = "";
    }

    @Override
    public void showUserCenter() {

    }

    @Override
    public void showGameBBS() {

    }

	@Override
	public void userCreateChar(int serverId, String serverName,
			String charName, String charId, int charLvl, long charCreateTime) {
		super.userCreateChar(serverId, serverName, charName, charId, charLvl,
				charCreateTime);
		
		// Numbers become strings here, matching submitExtraData, which sends every field as a
		// string.
		mServerId = "" + serverId;
        mServerName = serverName;
        mRoleId = charId;
        mRoleName = charName;
        mRoleLevel = "" + charLvl;
		
		submitExtraData(TYPE_CREATE_ROLE);
	}
	
	@Override
	public void userEnterGame(int serverId, String serverName,
			String charName, String charId, int charLvl, int vipLvl, long charCreateTime) {
		super.userEnterGame(serverId, serverName, charName, charId, charLvl, vipLvl,
				charCreateTime);
		
		//进入游戏
		hideBottomUIMenu();
		mServerId = "" + serverId;
		mServerName = serverName;
		mRoleId = charId;
		mRoleName = charName;
		mRoleLevel = "" + charLvl;
       
		submitExtraData(TYPE_ENTER_GAME);
	}
	
	@Override
	public void charLevelChange(int serverId, int newCharLvl) {
		super.charLevelChange(serverId, newCharLvl);
		
		mServerId = "" + serverId;
		// Only server and level change; role id and name keep their values from the last create or
		// enter event.
		mRoleLevel = "" + newCharLvl;
		
		//角色等级提升同步角色等级
		submitExtraData(TYPE_LEVEL_UP);
	}
	
	/**
	 * Builds one JSON object from the cached role fields plus the type code and hands it to the
	 * SDK; a JSONException is only logged, and then nothing is sent.
	 */
	public void submitExtraData(String type) {
		try {
			JSONObject jso = new JSONObject();
			jso.put("type", type);
			jso.put("serverId", mServerId);
			jso.put("serverName", mServerName);
			jso.put("roleId", mRoleId);
			jso.put("roleName", mRoleName);
			jso.put("roleLevel", mRoleLevel);
			jso.put("payLevel", mPayLevel);
			jso.put("extension", mExtension);
			
	        sdk.wdSubmitExtraData(jso);
	        } catch (JSONException e) {
	                    e.printStackTrace();

	        }
	        
	}
	
	@Override
	public void recharge(int serverId, String goodid, float price,
			String goodName, String goodDes, String charName, String charId) {
		super.recharge(serverId, goodid, price, goodName, goodDes, charName, charId);
		
		try {
			// goodid is split on '|': for "p01|x|60" productId is "p01" and goldCount is "60";
			// with fewer than three parts this throws, the catch below logs it, and no payment
			// starts.
			String goldCount=goodid.split("\\|")[2];//元宝数的下标是2
			String productId = goodid.split("\\|")[0];
			
			// charName is URL-encoded, so its own commas become %2C and the comma-separated fields
			// stay distinct; "Ann", "p01|x|60", 60 and 120.0 give "Ann,p01|x|60,60,120.0".
			String extData = URLEncoder.encode(charName, "UTF-8") + "," + goodid + "," + goldCount + "," + price;
			    
			JSONObject payParam = new JSONObject();
			payParam.put("serverId", "" + serverId);
			payParam.put("serverName", serverName);
			payParam.put("roleId", charId);
			payParam.put("roleName", charName);
			// Uses the level cached by the last role event, not a parameter, so it is empty until
			// such an event has arrived.
			payParam.put("roleLevel", mRoleLevel);
			payParam.put("price", "" + price);
			payParam.put("productId", productId);
			payParam.put("productName", goodName);
			payParam.put("currencyType", "JPY"); // 日元
			payParam.put("notifyURL", "");
			payParam.put("extension", extData); // 游戏自己预备的数据

			sdk.wdPay(payParam);

			} catch (Exception e) {
			e.printStackTrace();
			}
	}
	
	/**
	 * API 12 to 18 get hidden navigation and fullscreen; 19 and up add sticky immersive mode, so
	 * the bars hide again after a swipe; 11 and below are left unchanged.
	 */
	protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = mActivity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = mActivity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
            		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    
}
