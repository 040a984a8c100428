/*
 * Restarts CoreService whenever a broadcast arrives and CoreService.alive() reports it is not
 * running. Start failures are logged, not thrown, so onReceive always returns normally.
 */
package com.solviro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** 看门狗：CoreService 没跑就拉起来。 */
public class WatchdogReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        boolean alive = CoreService.alive();
        Log.i("SolviRo", "watchdog: alive=" + alive);
        if (!alive) {
            try {
                ctx.startService(new Intent(ctx, CoreService.class));
                Log.i("SolviRo", "watchdog: service restarted");
            } catch (Throwable t) {
                Log.w("SolviRo", "watchdog restart failed: " + t);
            }
        }
    }
}
