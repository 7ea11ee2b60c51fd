/* Stand-in for Baidu's game stats service (mtjstatsdk): it logs what it is told. */
package com.baidu.mtjstatsdk.game;

import android.content.Context;
import android.util.Log;

public class BDGameSDK {
    public static void setAccount(Context context, String account, String appKey) {
        Log.i("BDGameSDK", "account " + account);
    }
}
