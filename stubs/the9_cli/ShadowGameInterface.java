// Stand-in for the native game libThe9_cli, which cannot load on the JVM: a Robolectric shadow of
// GameInterface (named in robolectric.properties) that prints each call it receives and keeps them in order.
package the9_cli;

import com.T4.The9.GameInterface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameInterface.class)
public class ShadowGameInterface {
	public static final List<String> calls = new ArrayList<String>();

	static void receive(String call) {
		System.out.println("GameInterface." + call);
		calls.add(call);
	}

	@Implementation
	protected static void setAssetManager(String path, Object obj) {
		receive("setAssetManager(" + path + ", " + obj + ")");
	}

	@Implementation
	protected static void setAndroidApk(String path, String deviceID) {
		receive("setAndroidApk(" + path + ", " + deviceID + ")");
	}

	@Implementation
	protected static void onTransactionResponse(int state, String productId, String transactionId) {
		receive("onTransactionResponse(" + state + ", " + productId + ", " + transactionId + ")");
	}

	@Implementation
	protected static void onActivityStateChange(int state) {
		receive("onActivityStateChange(" + state + ")");
	}

	@Implementation
	protected static void sendGameEvent(String roleid, String evtList) {
		receive("sendGameEvent(" + roleid + ", " + evtList + ")");
	}
}
