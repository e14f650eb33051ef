// Stand-in for the wearable support library's WearableActivity (a watch; not served): an Activity
// with the ambient-mode callbacks. The watch's part, entering and leaving ambient mode, is
// enterAmbient/updateAmbient/exitAmbient: each sets the state first and then calls the callback.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The public WearableActivity has no enterAmbient, updateAmbient or exitAmbient; there the system
 * drives ambient mode, while here tests call them.
 */
public class WearableActivity extends Activity {

    private boolean ambient;

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    public final boolean isAmbient() {
        return ambient;
    }

    /** The watch's part: the screen goes into ambient mode. */
    public final void enterAmbient(Bundle ambientDetails) {
        ambient = true;
        onEnterAmbient(ambientDetails);
    }

    /** The watch's part: the periodic ambient update (about once a minute). */
    public final void updateAmbient() {
        if (ambient) {
            onUpdateAmbient();
        }
    }

    /** The watch's part: the screen leaves ambient mode. */
    public final void exitAmbient() {
        ambient = false;
        onExitAmbient();
    }
}
