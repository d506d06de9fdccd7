/*
 * Static helpers for the game layer: time strings in the yyyyMMddHHmmss pattern, network state as
 * an enum ordinal, app and device details, a support-mail intent, and intents that open pages or
 * end the process. Methods that start activities or read package data use the Application and
 * Activity held in the two static fields, so setApplication and setActivity must run before those
 * calls. The time helpers format and parse in the device's default time zone. Failures in parsing,
 * in version or label lookup and in starting the mail intent are caught and turned into fallback
 * return values.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.util.AppContext;
import kr.co.sysavan.sspatcher.NetworkChecker;
import kr.co.sysavan.sspatcher.PatcherManager;

public class SSGameUtils {
	/**
	 * Set by setApplication; getAppVersion, appNameForEmail and getUniqueDeviceId read package
	 * data through it.
	 */
	static Application mApp = null;
	/**
	 * Set by setActivity; used to start the mail and browser intents and to finish the task in
	 * terminateApp.
	 */
	static Activity mAct = null;
	
	public static void setApplication(Application app){
		mApp = app;
	}
	public static void setActivity(Activity act){
		mAct = act;
	}
	
	/**
	 * Uses the raw offset only, so daylight saving is not included; for example a zone at UTC+9
	 * gives 32400000 ms / 1000 = 32400.
	 */
	public static int getTimeZoneOffsetInSec(){
		return TimeZone.getDefault().getRawOffset()/1000;
	}
	
	/**
	 * Returns the current time shifted by delta seconds, formatted in the default zone; the long
	 * cast before the multiply keeps large deltas from overflowing int. For example delta -60
	 * gives the wall-clock time one minute ago.
	 */
	public static String getLocalTimeWithDelta(int delta){
		// delta is in seconds.
		long time = System.currentTimeMillis() + (long) delta * 1000;
		String dateFormat = "yyyyMMddHHmmss";
		// Locale.US keeps the digits ASCII whatever the device locale, so the string stays
		// parseable by the other helpers here.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		Date resultDate = new Date(time);
		return sdf.format(resultDate);
	}
	
	/**
	 * Parses time in the same pattern, adds delta seconds and formats it again; a delta of 60 on a
	 * time ending in 235930 rolls over to 000030 of the next day. Returns an empty string when
	 * time can't be parsed.
	 */
	public static String getTimeWithDelta(String time, int delta){
		String dateFormat = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		String result = "";
		try {
			Date d = sdf.parse(time);
			long gmtTime = d.getTime() + (long) delta * 1000;
			Date resultDate = new Date(gmtTime);
			result = sdf.format(resultDate);
			
		} catch (ParseException e) {
		}
		// Stays empty when parsing failed, so callers must check for an empty string rather than
		// catch an exception.
		return result;
	}
	
	/**
	 * Takes seconds since the epoch as a double; the multiply before the cast keeps milliseconds,
	 * which the pattern then drops because it has no sub-second field.
	 */
	public static String convertTimeFrom1970Time(double time1970){
		String dateFormat = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		Date resultDate = new Date((long)(time1970 * 1000));
		return sdf.format(resultDate);
	}

	/**
	 * Returns curTime minus baseTime in whole seconds, negative when curTime is earlier; for
	 * example times ending in 120000 and 120130 give 90. Returns 0 if either string fails to
	 * parse, which looks the same as equal times.
	 */
	public static int getElapsedTimeInSec(String baseTime, String curTime){
		String dateFormat = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		int result = 0;
		try {
			long timeBase = sdf.parse(baseTime).getTime();
			long timeCur = sdf.parse(curTime).getTime();
			// Long division truncates toward zero, and the int cast limits the span to about 68
			// years either way.
			result = (int)((timeCur - timeBase)/1000);
		} catch (ParseException e) {
		}
		return result;
	}
	/**
	 * The integer division runs before the cast, so the result is always a whole number of
	 * seconds.
	 */
	public static double timeFrom1970(){
		return (double) (System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Maps the checker's type to an SSGameNetworkState ordinal; the checks run in order, so
	 * Airplane counts only while no network is reachable. Any other type with a reachable network,
	 * Airplane included, is reported as Wifi, and everything else as None.
	 */
	public static int getNetworkState(){
		NetworkChecker.NetworkType networkType = NetworkChecker.getInstance().getNetworkType();
		if (networkType == NetworkChecker.NetworkType.Airplane && NetworkChecker.getInstance().isNetworkAvailable() == false) {
			return SSGameNetworkState.SSGameNetworkStateAirplane.ordinal();
		}
		if (networkType == NetworkChecker.NetworkType.ThreeG) {
			return SSGameNetworkState.SSGameNetworkState3G.ordinal();
		}
		if (networkType == NetworkChecker.NetworkType.Wifi) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
		}

		if (NetworkChecker.getInstance().isNetworkAvailable()) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
		}
		return SSGameNetworkState.SSGameNetworkStateNone.ordinal();
	}
	
	/**
	 * Callers receive ordinals from getNetworkState, so reordering or inserting constants changes
	 * the numbers they see: None 0, Airplane 1, Wifi 2, 3G 3.
	 */
	public enum SSGameNetworkState {
		SSGameNetworkStateNone, 
		SSGameNetworkStateAirplane, 
		SSGameNetworkStateWifi, 
		SSGameNetworkState3G,
	}

	/**
	 * terminate
	 */
	public static void terminateApp(){
		// Needs setActivity first. The task is sent back and the Activity finished before the
		// process is killed, so the app leaves the screen before it stops.
		mAct.moveTaskToBack(true); 
		mAct.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 앱의 버전을 구하기.
	 * @return 앱 버전 이름
	 */
	public static String getAppVersion(){
		// Returned when mApp is unset or the package lookup throws.
		String result = "0.0";
		try {
			PackageInfo i = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
			result = i.versionName;
		} catch (Exception e) {
		}
		return result;
	}
	


	/**
	 * C/S 메일 보내기
	 * @Param mailAddr 메일 보내는 주소, 생략하면 기본 C/S 주소로 보냄
	 * @Param subject 메일 제목, 생략하면 앱 이름으로 제목줄을 만듬
	 * @Param content 메일 본문
	 * @Param reportDeviceInfo 메일 본문 맨 아래에 디바이스 정보를 붙일것인가
	 */
	public static boolean sendCSEmail(String mailAddr, String subject, String content, boolean reportDeviceInfo) {
		// Becomes true only once startActivity returns without an exception; it means a mail app
		// was asked to open, not that mail was sent.
		boolean result = false;
		if (mailAddr == null || mailAddr.length() == 0) {
			mailAddr = "support@mail.example";
		}
		if (subject == null || subject.length() == 0) {
			subject = appNameForEmail();
		}

		// With empty or null content the body holds only the separator line and the device info.
		if (reportDeviceInfo) {
			if (content != null && content.length() != 0) {
				content = String.format("%s\n\n--------\n%s", content, deviceInfoForEmail());
			} else {
				content = String.format("\n--------\n%s", deviceInfoForEmail());
			}
		}

		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// This MIME type limits the offered handlers to apps that accept mail messages.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailAddr });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, content);

			// If mAct is unset or no app takes the intent, the exception is caught and false is
			// returned.
			mAct.startActivity(emailIntent);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 메일 본문 아래에 붙일 디바이스 정보 만들기
	 * @return 디바이스 정보 생성해서 반환
	 */
	public static String deviceInfoForEmail(){
		// Stays empty for any network type other than the four checked below.
		String networkStateName = "";
		final NetworkChecker.NetworkType networkType = NetworkChecker.getInstance().getNetworkType();
		if (networkType == NetworkChecker.NetworkType.Airplane || networkType == NetworkChecker.NetworkType.None) {
			networkStateName = "NoNetwork";
		} else if (networkType == NetworkChecker.NetworkType.ThreeG) {
			networkStateName = "3G/LTE";
		} else if (networkType == NetworkChecker.NetworkType.Wifi) {
			networkStateName = "WiFi";
		}

		PatcherManager.DeviceInfo deviceInfo = PatcherManager.getInstance().getDeviceInfo();
		long availableStorage = SSGameContentProxy.getFreeSpace();

		// Locale.US keeps the %d storage figure in ASCII digits; the store field is always the
		// same fixed label.
		return String.format(Locale.US, "AppName: %s\nVersion: %s\nStore: %s\nDevice: %s\nOS: %s\nOS Version: %s\nCountry: %s\nNetworkState: %s\nAvailableStorage: %d", appNameForEmail(), deviceInfo.appVersion, "googlemarket", deviceInfo.device, deviceInfo.os, deviceInfo.osVersion, deviceInfo.country, networkStateName, availableStorage);
	}

	/**
	 * 이메일 제목으로 붙일 앱 이름 구하기
	 */
	public static String appNameForEmail(){
		// Kept when mApp is unset or the label resource can't be read.
		String result = "Example C/S";
		try{
			int labelRes = mApp.getApplicationInfo().labelRes;
			result = mApp.getString(labelRes);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 디바이스 이름을 반환
	 */
	public static String getDevice() {
	      return Build.DEVICE;
	}

	/**
	 * 안드로이드 OS 버전을 반환
	 * 
	 * @return OS 버전
	 */
	public static String getOSVersion() {
		return String.valueOf(android.os.Build.VERSION.RELEASE);
	}

	/**
	 * 디바이스 고유 아이디값을 반환
	 * 
	 * @return Unique Device ID
	 */
	public static String getUniqueDeviceId() {
		// Needs setApplication first; the id comes from PatcherManager using the application
		// context.
		return PatcherManager.getUniqueDeviceId(mApp.getApplicationContext());
	}
	
	/**
	 * open Web page
	 */
	public static void openWebPage(String urlStr){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlStr));
		// Started from the stored Activity, so no new-task flag is needed; setActivity must have
		// run.
		mAct.startActivity(intent);
	}	

	/**
	 * get IsTVMode
	 */
	public static boolean getIsTVMode(){
		// Needs AppContext.setApplication to have run, since the check reads its Application.
		return AppContext.isTvMode();
	}
	
	/**
	 * get Country Code
	 */
	public static String getCountryCode() {

		// Empty when the default locale defines no country.
		return Locale.getDefault().getCountry();
	}

}
