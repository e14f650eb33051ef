// Stand-in for the MiriDor library's entry point (not served): init keeps the application context.
package miridor;

import android.content.Context;

public final class MiriDor {

    private static Context context;

    private MiriDor() {
    }

    public static void init(Context context) {
        MiriDor.context = context.getApplicationContext();
    }
}
