/*
 * Receives calls from the native game and forwards billing, role and URL requests to the running
 * Loheroes activity, dropping them while no activity exists yet; several hooks have empty bodies.
 */
package com.T4.The9;

import com.taltatia.loh.Loheroes;

public class The9
{	
	static {
		// Runs when the class is first initialized, and Loheroes creates a The9 in its static
		// initializer, so the library is loaded once Loheroes itself is initialized.
		System.loadLibrary("The9_cli");
	}
	
	public void onNativeInited() {
	}
	
	public void viewMoreGame() {
	}
	
	public void doBilling(String billingIndex, int price, String cpParam) {
		Loheroes game = Loheroes.getInstance();
		if (game != null)
			game.doBilling(billingIndex, price, cpParam);
	}
	
	public void retryBilling(String billingIndex, int price, String cpParam) {
		Loheroes game = Loheroes.getInstance();
		if (game != null)
			game.retryBilling(billingIndex, price, cpParam);
	}
	
	public void promptExit() {
		Loheroes game = Loheroes.getInstance();
		if (game != null)
			game.finish();
		// Ends the whole process even when no activity exists to finish.
		System.exit(0);
	}
	
	public void getUserIdBySendingEvent(String eventName) {
	}
	
	public void onConnectServer(String serverId, String serverName){
	}

	public void onRoleLogin(String roleId, String roleName){
		Loheroes game = Loheroes.getInstance();
		if (game != null)
			game.onRoleLogin(roleId, roleName);
	}

	public void onRoleLogout(){
		Loheroes game = Loheroes.getInstance();
		if (game != null)
			game.onRoleLogout();
	}	

	public void onSendEvent(String eventType, String eventContent) {
		Loheroes game = Loheroes.getInstance();
		if (game != null) {
			if (eventType.equals("openurl"))
				game.openurl(eventContent);
		}
	}
	
	public static void s_responseCXXEvent(String eventType, String eventContent) {
	}
	
	public static The9 getInstance() {
		return Loheroes.the9;
	}
}
