/*
 * Declares the native entry points through which Java passes the APK path, device id, purchase
 * results, activity state and game events to the engine.
 */
package com.T4.The9;

// Implemented in native code.
public class GameInterface {

	public	static	native void setAssetManager(String path, Object obj);
	public  static  native void setAndroidApk(String path,String deviceID);
	public  static  native void onTransactionResponse(int state, String productId, String transactionId);
	public  static  native void onActivityStateChange(int state);
	public  static  native void sendGameEvent(String roleid, String evtList);
}
