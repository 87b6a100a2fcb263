// Stand-in for the Cocos2d-x engine's Java part, which no registry serves: a plain Activity, so that
// Loheroes runs under Robolectric. Nothing else of the engine is called from Java.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
}
