/*
 * Starts CoreService again when one of several wake-up style broadcasts arrives (boot, quick boot,
 * own package replaced, connectivity change, unlock, screen on) and the service is not already
 * alive; a full boot also opens MainActivity.
 */
package com.solviro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        // A null intent or null action is ignored rather than dereferenced.
        String a = in == null ? null : in.getAction();
        if (a == null) return;
        boolean ok = Intent.ACTION_BOOT_COMPLETED.equals(a)
                || "android.intent.action.QUICKBOOT_POWERON".equals(a)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(a)
                || Intent.ACTION_USER_PRESENT.equals(a)
                || Intent.ACTION_SCREEN_ON.equals(a); // 设备唤醒也兜底拉起
        if (!ok) return;
        // Only ACTION_BOOT_COMPLETED counts as boot; the quick-boot actions start the service but
        // never the UI.
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(a);
        if (!CoreService.alive()) {
            // Failures are swallowed so the receiver never crashes; the next matching broadcast
            // tries again.
            try { ctx.startService(new Intent(ctx, CoreService.class)); } catch (Throwable ignored) {}
            if (boot) { // 开机时顺带冷启 UI
                try {
                    Intent ui = new Intent(ctx, MainActivity.class);
                    // NEW_TASK is required when starting an activity from a receiver context,
                    // which has no task of its own.
                    ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ui.putExtra("boot", true);
                    ctx.startActivity(ui);
                } catch (Throwable ignored) {}
            }
        }
    }
}
