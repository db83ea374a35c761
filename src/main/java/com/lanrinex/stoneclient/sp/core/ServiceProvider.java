/*
 * Abstract bridge between the native game code and a platform SDK. The native side sends CM_ codes
 * with slash-separated text to handleGameMessage. That method moves the work to the UI thread,
 * checks and splits the text, and calls an overridable hook for each code. Java reports back
 * through the native sendGameMessage using JM_ codes. Most hooks do nothing here, but a few keep
 * the role, server and VIP fields current for subclasses. initialize must run first, because every
 * method that uses mActivity depends on it.
 */
package com.lanrinex.stoneclient.sp.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.stoneclient.MainActivity;
import com.lanrinex.stoneclient.update.UpdateDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public abstract class ServiceProvider extends Object 
{
	//--------------------------------------------------------------------------
	// 角色与服务器信息
	protected int serverId;
	/**
	 * serverName and sAccount are filled from fields 7 and 8 of a CM_RECHARGE_GOOD message before
	 * recharge is called.
	 */
	protected String serverName;
	protected String sAccount;
	protected int rechargeType;
	protected String sRoleName;
	
	
	/**
	 * The role level and VIP level are updated by userEnterGame, charLevelChange, charLevelUp and
	 * charVipLevelChange.
	 */
	protected int nRoleLv;
	protected int nVipLv;
	
	/**
	 * Static suffix counter for genUUID that cycles from 0 to 9. Because it is static, all
	 * providers share it.
	 */
	private static int series = 0;

	// 用于java消息通知c++
	public static final int JM_LOGIN = 1001;
	public static final int JM_LOGOUT = 1002;
	public static final int JM_RECHARGE_RESULT = 1003;
	public static final int JM_SET_CUSTOM_EXIT = 1004;
	public static final int JM_LOGIN_FAIL = 1005;
	public static final int JM_FB_SHARE_RESULT = 1101;	// facebook 分享
	public static final int JM_WX_SHARE_RESULT = 1102;  // 微信 分享
	public static final int JM_MUSIC_SWITCH    = 1111; //游戏声音开关
	// 用于c++消息通知java
	public static final int CM_LOGIN = 2001;
	public static final int CM_LOGOUT = 2002;
	public static final int CM_ENTER_USER_CENTER = 2003; //进入用户中心
	public static final int CM_ENTER_GAME_BBS = 2004; //进入游戏社区
	public static final int CM_RECHARGE = 2005; //充值
	public static final int CM_DO_CUSTOM_EXIT = 2006;
	public static final int CM_USER_ENTER_GAME = 2007;
	public static final int CM_USER_CREATE_CHAR = 2008;
	public static final int CM_CHAR_LEVEL_CHANGE = 2011;
	public static final int CM_INIT_GID_TYPE = 2012;    //游戏地区类型
	public static final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;
	public static final int CM_ACCOUNT_LOGIN = 2014;    // 账号登录
	//----分享---------
	public static final int CM_FACEBOOK_SHARE_URL = 2015;	// facebook 分享
	public static final int CM_FACEBOOK_SHARE_IMG = 2016;	// facebook 分享 
	// ----------------
	
	public static final int CM_START_SHARE = 2101;
	public static final int CM_RECHARGE_GOOD = 2102;
	public static final int CM_CHAR_LEVEL_UP = 2103;
	public static final int CM_PUSHSWITCH = 2112;
	public static final int CM_RECHARGESUCCESS = 2113;
	public static final int CM_DUP_START = 2114;   //副本开始统计
	public static final int CM_DUP_FINISH = 2115;  //副本结束统计
	public static final int CM_JPUSH_LOCALNOTIFY = 2116;  //推送本地化通知  
	public static final int CM_USER_RENAME = 2117;  // 玩家自己做了改名操作
	public static final int CM_OPEN_RECHANGE_PANEL = 2118;  //弹出充值面板
	public static final int CM_CLOSE_RECHANGE_PANEL = 2119; //关闭充值面板
	public static final int CM_FINISH_NEW_GUIDE = 2120; //结束新手引导模块，角色开始通过走动进行
	public static final int CM_ENTER_GUILD = 2121; //进入公会
	public static final int CM_OPEN_WEB_URL = 2122;  //   打开一个 WEB URL 


	//--------------------------------------------------------------------------
	protected String mSPID;
	/**
	 * Set by initialize. getMetaDataString, customExit, setupCustomExit, handleGameMessage and
	 * openWebUrl all dereference it.
	 */
	protected Activity mActivity;
	
	//--------------------------------------------------------------------------
	public String getSPID()
	{
		return mSPID;
	}
	
	public Activity getActivity()
	{
		return mActivity;
	}
	
	//--------------------------------------------------------------------------
	public String getMetaDataString(String name) 
	{
	    // Returns an empty string, never null, when the package lookup fails, the app has no
	    // meta-data, or the name has no string value.
	    String value = "";
	    try 
	    {
	        ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
	        if (appInfo != null && appInfo.metaData != null) 
	        {
	    		value = appInfo.metaData.getString(name, "");
	        }
	    } 
	    catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	    return value;
	}

	//--------------------------------------------------------------------------
	public void initialize(String spid, Activity activity)
	{
		// Subclasses that override this must call super, or mSPID and mActivity stay null.
		this.mSPID = spid;
		this.mActivity = activity;
	}

	//--------------------------------------------------------------------------
	public void uninitialize()
	{
	}

	//--------------------------------------------------------------------------
	public static native void sendGameMessage(ServiceProvider sp, int messageID, String data);
	public static native void onLogoutCallBack(ServiceProvider sp);

	public abstract void login();
	
	public abstract void logout( int serverId, String sessId, String sdkstr );
	
	public void recharge(int serverId, String goodId, float price, String goodName, String goodDesc, String userId, String sGedId) 
	{		
	}
	
	public void rechargeSuccess(int rechargeType) {
		
	}
	
	public void bindAccountLogin(int acType) {
	
	}
	
	public void pushSwitch(int pushSwitch) {
		
	}

	// 用户创角色
	public void userCreateChar(int serverId, String serverName, String roleName, String roleId, int lv, long timeStamp) {
		
	}
	
	// 用户进入游戏
	public void userEnterGame(int serverId, String serverName, String roleName, String roleId, int lv, int vipLevel, long timeStamp) {
		// Subclasses that override this method lose this bookkeeping unless they call super.
		nRoleLv = lv;
		nVipLv = vipLevel;
		sRoleName = roleName;
		this.serverId = serverId;
		this.serverName = serverName;
	}
	
	// 用户升级
	public void charLevelChange(int serverId, int newLv) {
		// serverId is not used here; only the stored level changes.
		nRoleLv = newLv;
	}
	
	// 角色升级
	public void charLevelUp(String roleId, String roleName, int newLv){
		nRoleLv = newLv;
		
	}

	public void acountLogin(String sAcount, int nLoginType){
		
	}

	//角色改名
	public void userRename(String newRoleName)
	{
		this.sRoleName = newRoleName;
	}
	
	//弹出充值面板
	protected void onRechangePanelOpen() {}
	//关闭充值面板
	protected void onRechangePanelClose() {}
	//结束新手引导模块，角色开始通过走动进行
	protected void onNewGuideFinish() {}
	//进入公会
	protected void onEnterGuild() {}
	
	// VIP等级变化
	public void charVipLevelChange(int serverId, int vipLevel) {
		nVipLv = vipLevel;
	}
	
	public void startDup(String userID, String nDupID) {
		
	}
	
	public void finishDup(String userID, String nDupID, int boPass, int useTime) {
		
	}
	
	public void jpushLocalNotify(String  time, String message) {
		
	}
	//---------------------------------------------------------------------------

	
	//--------------------------------------------------------------------------
	public String getProcessName(int pid)
	{
		// Reads the first line of /proc/<pid>/cmdline. readLine returns null for an empty file, so
		// null is returned then and also on any error. trim strips the NUL separator at the end,
		// so "com.app:remote\0" becomes "com.app:remote".
		String processName = null;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			String line = reader.readLine();
			if (!TextUtils.isEmpty(line)) { line = line.trim(); }
			processName = line;
		}
		catch (Throwable e) { e.printStackTrace(); }
		finally
		{
			try
			{
				if (reader != null) { reader.close(); }
			}
			catch (IOException e) { e.printStackTrace();}
		}
		return processName;
	}

	//--------------------------------------------------------------------------
	public boolean usingGameLoginInput()
	{
		// These four flags all default to false. A subclass returns true to let the game's own
		// login, register, change-password or save-password UI be used.
		return false;
	}

	//--------------------------------------------------------------------------
	public boolean usingGameRegiste()
	{
		return false;
	}

	//--------------------------------------------------------------------------
	public boolean usingGameChangePswd()
	{
		return false;
	}

	//--------------------------------------------------------------------------
	public boolean usingGameSavePswd()
	{
		return false;
	}

	//--------------------------------------------------------------------------
	public void loginBy(String userName, String userPswd)
	{
	}

	//--------------------------------------------------------------------------
	public abstract void showUserCenter();

	//--------------------------------------------------------------------------
	public abstract void showGameBBS();

	//--------------------------------------------------------------------------
	public void customExit()
	{		
		// Closes only the bound activity; it does not end the process.
		mActivity.finish();
	}

	public int getSuffix() {
		// The default of -1 is what subclasses that don't override this return.
		return -1;
	}
	
	//注销
	public void unRegister() {	
	}
	
	public String genUUID() {
		// The UUID without dashes is 32 hex characters, and one digit from series is appended to
		// make 33. Successive calls end in 0, 1, ... 9 and then 0 again.
		String strRet = UUID.randomUUID().toString().replaceAll("-", "");
		strRet += String.valueOf(series);
		series++;
		if( series >= 10 ) series = 0;
		return strRet;
	}

	//--------------------------------------------------------------------------
	protected void setupCustomExit()
	{
		// Posts to the UI thread and tells the native side, with the text "true", that the game
		// should use the custom exit path.
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				sendGameMessage(ServiceProvider.this, JM_SET_CUSTOM_EXIT, "true");
			}
		});
	}
	
	//--------------------------------------------------------------------------
	public static void onRechargeSuccess(String goldCount)
	{
		String strTitle ="";
		String strMsg = "";
		String strOK = "确定";
		// Picks the dialog text by the region type stored on MainActivity; zh_TW and zh_HK share
		// the traditional text, and any other value gets English. The null button listener only
		// dismisses the dialog.
		switch( MainActivity.singleton.m_GidType )
		{
		case zh_CN:
				strTitle = "元宝充值完毕";
				strMsg = "您购买的" + goldCount + "元宝正常放到您的账号了";
				strOK = "确定";
			break;
		case zh_TW:
		case zh_HK:
				strTitle = "元寶充值完畢";
				strMsg = "您購買的" + goldCount + "元寶正常放到您的帳號了";
				strOK = "確定";
			break;
		case ko_KR:
				strTitle = "원보 충전 완료";
				strMsg = "구매하신 " + goldCount + "원보가 정상적으로 결제 처리 되었습니다";
				strOK = "확인";
			break; 
		default:
				strTitle = "recharge success";
				strMsg = "you got" + goldCount + "gold";
				strOK = "confirm";
			break;
		}
		new AlertDialog.Builder(MainActivity.singleton)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(strOK, null).show();
	}
	
	public static void onRechargeFail(String reason)
	{
		String strTitle ="";
		String strMsg = "";
		String strOK = "确定";
		// Uses the same region selection as onRechargeSuccess, with reason inserted into the
		// message.
		switch( MainActivity.singleton.m_GidType )
		{
		case zh_CN:
				 strTitle = "元宝充值失败";
				 strMsg = "由于" + reason + "原因，取消充值了 如要重新购买时，请点击充值按钮";
				 strOK = "确定";
			break;
		case zh_TW:
		case zh_HK:
				 strTitle = "元寶充值失敗";
				 strMsg = "由於" + reason + "原因, 取消儲值了, 如要重新購買時,請點擊儲值按鈕";
				 strOK = "確定";
			break;
		case ko_KR:
				 strTitle = "원보 충전 실패";
				 strMsg = "결제가 "+ reason +"이유로 취소 되었습니다 재 구매를 원하실 경우 구매 버튼을 다시 눌러 주시기 바랍니다"; 
				 strOK = "확인";
			break;
		default:
				 strTitle = "recharge fail";
				 strMsg = "Because of " + reason + ",the recharge has cancel, please click the recharge button again if you want to buy more";
				 strOK = "confirm";
			break; 
		}
		
		new AlertDialog.Builder(MainActivity.singleton)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(strOK, null).show();
	}

	//--------------------------------------------------------------------------
	public void handleGameMessage(final int msg, final String data)
	{
		Log.i("colour", "handleGameMsg,msg: " + msg + ",data: " + data);
		
		// Returns at once; the parsing and the hook call happen later on the UI thread, which is
		// why msg and data are final.
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// 参数中有空项时不处理
				int i;
				// Codes without a case here, such as CM_RECHARGE or CM_START_SHARE, are silently
				// ignored.
				switch(msg)
				{
				case CM_LOGIN:
					// A login request is dropped while the update dialog is showing.
					if(UpdateDialog.dialogIsShow == false)
					{
						ServiceProvider.this.login();
					}
					break;
				case CM_LOGOUT:
					// Expects "serverId/sessId/sdkstr". split drops trailing empty fields, so
					// "3/abc/" gives 2 parts and fails the length check. The loop catches empty
					// fields inside, as in "3//x". "3/abc/xyz" calls logout(3, "abc", "xyz"), and
					// any extra fields are ignored.
					if (data == null || data.equals("")) break;
					String[] loginUserInfoArray = data.split("/");
					if (loginUserInfoArray.length < 3) break;
					for(i = 0; i < loginUserInfoArray.length; i++)
					{
						if(loginUserInfoArray[i] == null || loginUserInfoArray[i].equals("")) break;
					}
					// If i is less than the length, the loop stopped early on an empty field. The
					// same check is used in the cases below.
					if(i < loginUserInfoArray.length) break;
					// A non-numeric serverId throws NumberFormatException out of this runnable.
					// The same applies to every parse call below.
					ServiceProvider.this.logout(Integer.parseInt(loginUserInfoArray[0]), loginUserInfoArray[1], loginUserInfoArray[2]);
					break;
				case CM_ENTER_USER_CENTER:
					ServiceProvider.this.showUserCenter();
					break;
				case CM_ENTER_GAME_BBS:
					ServiceProvider.this.showGameBBS();
					break;
				case CM_DO_CUSTOM_EXIT:
					ServiceProvider.this.customExit();
					break;	
				case CM_USER_ENTER_GAME:
					if (data == null || data.equals("")) break;
					// Expects 7 fields: serverId/serverName/roleName/roleId/lv/vipLevel/timeStamp.
					// The first, fifth and sixth are parsed as ints and the last as a long.
					String[] userInfoArray = data.split("/");
					if(userInfoArray.length < 7)break;
					for(i = 0; i < userInfoArray.length; i++)
					{
						if(userInfoArray[i] == null || userInfoArray[i].equals("")) break;
					}
					if(i < userInfoArray.length) break;
					ServiceProvider.this.userEnterGame(Integer.parseInt(userInfoArray[0]), userInfoArray[1], userInfoArray[2], userInfoArray[3], Integer.parseInt(userInfoArray[4]), Integer.parseInt(userInfoArray[5]), Long.parseLong(userInfoArray[6]));
					break;
				case CM_USER_CREATE_CHAR:					
					if (data == null || data.equals("")) break;
					// Expects 6 fields: serverId/serverName/roleName/roleId/lv/timeStamp.
					String[] userCharInfoArray = data.split("/");
					if(userCharInfoArray.length < 6)break;
					for(i = 0; i < userCharInfoArray.length; i++)
					{
						if(userCharInfoArray[i] == null || userCharInfoArray[i].equals("")) break;
					}
					if(i < userCharInfoArray.length) break;
					ServiceProvider.this.userCreateChar(Integer.parseInt(userCharInfoArray[0]), userCharInfoArray[1], userCharInfoArray[2], userCharInfoArray[3], Integer.parseInt(userCharInfoArray[4]), Long.parseLong(userCharInfoArray[5]));
					break;
				case CM_CHAR_LEVEL_CHANGE:
					
					if (data == null || data.equals("")) break;	
					// Expects "serverId/newLv"; for example "5/42" calls charLevelChange(5, 42).
					String[] charLvUp = data.split("/");
					if(charLvUp.length < 2)break;
					for(i = 0; i < charLvUp.length; i++)
					{
						if(charLvUp[i] == null || charLvUp[i].equals("")) break;
					}
					if(i < charLvUp.length) break;
					Log.i("colour", "data: " + data);
					ServiceProvider.this.charLevelChange(Integer.parseInt(charLvUp[0]), Integer.parseInt(charLvUp[1]));
					break;	
				case CM_INIT_GID_TYPE:
					if (data == null || data.equals("")) break;
					// data is an ordinal into GidType.values(); a value outside that range throws
					// ArrayIndexOutOfBoundsException.
					MainActivity.singleton.m_GidType = MainActivity.GidType.values()[Integer.parseInt(data)];
					break;
			
				case CM_CHAR_VIP_LEVEL_CHANGE:
					if (data == null || data.equals("")) break;	
					// Expects "serverId/vipLevel".
					String[] charVipLvUp = data.split("/");
					if(charVipLvUp.length < 2)break;
					for(i = 0; i < charVipLvUp.length; i++)
					{
						if(charVipLvUp[i] == null || charVipLvUp[i].equals("")) break;
					}
					if(i < charVipLvUp.length) break;
					ServiceProvider.this.charVipLevelChange(Integer.parseInt(charVipLvUp[0]), Integer.parseInt(charVipLvUp[1]));
					break;
				case CM_ACCOUNT_LOGIN:
					if (data == null || data.equals("")) break;	
					// Expects "account/loginType", and only the login type is parsed.
					String[] charAcountLogin = data.split("/");
					if(charAcountLogin.length < 2)break;
					for(i = 0; i < charAcountLogin.length; i++)
					{
						if(charAcountLogin[i] == null || charAcountLogin[i].equals("")) break;
					}
					if(i < charAcountLogin.length) break;
					ServiceProvider.this.acountLogin(charAcountLogin[0], Integer.parseInt(charAcountLogin[1]));
					break;	
				case CM_RECHARGE_GOOD: //充值信息
					if (data == null || data.equals("")) break;	
					// Expects 9 fields:
					// serverId/goodId/price/goodName/goodDesc/userId/gedId/serverName/account. No
					// count or emptiness check is made, so fewer than 9 fields throws
					// ArrayIndexOutOfBoundsException. Fields 7 and 8 are stored before recharge
					// runs so an override can read them.
					String[] goodsInfo = data.split("/");
					ServiceProvider.this.serverName = goodsInfo[7];
					ServiceProvider.this.sAccount = goodsInfo[8];
					ServiceProvider.this.recharge(Integer.parseInt(goodsInfo[0]), goodsInfo[1], Float.parseFloat(goodsInfo[2]), goodsInfo[3], goodsInfo[4], goodsInfo[5], goodsInfo[6]);
					break;						
				case CM_CHAR_LEVEL_UP:
					
					if (data == null || data.equals("")) break;	
					// Expects "roleId/roleName/newLv", and only the level is parsed.
					String[] currLvUp = data.split("/");
					if(currLvUp.length < 3)break;
					for(i = 0; i < currLvUp.length; i++)
					{
						if(currLvUp[i] == null || currLvUp[i].equals("")) break;
					}
					if(i < currLvUp.length) break;
					ServiceProvider.this.charLevelUp(currLvUp[0], currLvUp[1], Integer.parseInt(currLvUp[2]));
					break;
				case CM_PUSHSWITCH:
					if (data == null || data.equals(""))
					break;
					// The whole payload is parsed as one integer.
					ServiceProvider.this.pushSwitch(Integer.parseInt(data));
					break;
				case CM_RECHARGESUCCESS: //充值成功
					if(data == null || data.equals(""))
					break;
					ServiceProvider.this.rechargeSuccess(Integer.parseInt(data));
					break;
				case CM_DUP_START: //副本开始统计
					if (data == null || data.equals("")) break;	
					// Expects "userID/dupID", both passed as strings.
					String[] dupInfo =  data.split("/");
					
					if(dupInfo.length < 2)break;
					for(i = 0; i < dupInfo.length; i++)
					{
						if(dupInfo[i] == null || dupInfo[i].equals("")) break;
					}
					if(i < dupInfo.length) break;
					ServiceProvider.this.startDup(dupInfo[0],dupInfo[1]);
					break;
				case CM_DUP_FINISH: //副本结束统计
					if (data == null || data.equals("")) break;	
					// Expects "userID/dupID/boPass/useTime", and the last two are parsed as ints.
					String[] finishDupInfo =  data.split("/");
					
					if(finishDupInfo.length < 4)break;
					for(i = 0; i < finishDupInfo.length; i++)
					{
						if(finishDupInfo[i] == null || finishDupInfo[i].equals("")) break;
					}
					if(i < finishDupInfo.length) break;
					ServiceProvider.this.finishDup(finishDupInfo[0],finishDupInfo[1],Integer.parseInt(finishDupInfo[2]),Integer.parseInt(finishDupInfo[3]));
					break;
				case CM_JPUSH_LOCALNOTIFY:
					if (data == null || data.equals("")) break;	
					String[] notifyInfo =  data.split("/", 2);
					// Only the field count is checked, and empty fields pass through. The message
					// is the rest of the data, including any "/".
					if(notifyInfo.length < 2) break;
					// For example, "20:00/Hi/there" gives the time "20:00" and the message
					// "Hi/there".
					ServiceProvider.this.jpushLocalNotify(notifyInfo[0], notifyInfo[1]);
					break;
				//角色改名
				case CM_USER_RENAME:
					if (data == null || data.equals("")) break;	
					// The whole payload, slashes included, becomes the new role name.
					ServiceProvider.this.userRename(data);
					break;
				case CM_OPEN_RECHANGE_PANEL:
					ServiceProvider.this.onRechangePanelOpen();
					break;
				case CM_CLOSE_RECHANGE_PANEL:
					ServiceProvider.this.onRechangePanelClose();
					break;
				case CM_FINISH_NEW_GUIDE:
					ServiceProvider.this.onNewGuideFinish();
					break;
				case CM_ENTER_GUILD:
					ServiceProvider.this.onEnterGuild();
					break;	
				case CM_OPEN_WEB_URL:
					// Unlike most cases, data goes through here without an empty check.
					ServiceProvider.this.openWebUrl(data);
					break;
				}
			}
		});
	}
	
	public void openWebUrl(String sUrl)
	{
		// Opens the URL with ACTION_VIEW. If no installed app handles the URI, startActivity
		// throws ActivityNotFoundException.
		Uri uri = Uri.parse(sUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		mActivity.startActivity(intent);	
	}
}
