/* Stand-in for Baidu's stats service (mtjstatsdk): it logs what it is told. */
package com.baidu.mtjstatsdk;

import android.content.Context;
import android.util.Log;

public class StatSDKService {
    public static void onResume(Context context, String appKey) {
        Log.i("StatSDKService", "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context, String appKey) {
        Log.i("StatSDKService", "onPause " + context.getClass().getSimpleName());
    }
}
