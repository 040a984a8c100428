/*
 * Launcher screen. It starts CoreService and, while shown, is the service's registered Ui: four
 * text lines built in code show the console address, the latest status, the library size and the
 * current track with the player's status. The browser console is the controller; this screen only
 * shows what the service reports.
 */
package com.solviro.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 启动界面：拉起服务，显示控制台地址 / 状态 / 曲库 / 当前曲目。 */
public class MainActivity extends Activity implements CoreService.Ui {
    private TextView address, status, library, track;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Lang.isEnglish(this);
        startService(new Intent(this, CoreService.class));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        address = line(root, 22);
        status = line(root, 18);
        library = line(root, 18);
        track = line(root, 18);
        setContentView(root);
    }

    private TextView line(LinearLayout root, int sp) {
        TextView v = new TextView(this);
        v.setTextSize(sp);
        v.setPadding(0, 8, 0, 8);
        root.addView(v);
        return v;
    }

    @Override protected void onResume() {
        super.onResume();
        CoreService.setUi(this);
        showAddress();
        onLibraryChanged();
        onPlayerState();
    }

    @Override protected void onPause() {
        CoreService.setUi(null);
        super.onPause();
    }

    private void showAddress() {
        address.setText(Lang.t("控制台 http://", "Console http://") + Net.localIp() + ":" + CoreService.port());
    }

    @Override public void onStatus(String msg) {
        showAddress(); // 服务起来后端口才确定
        status.setText(Lang.status(msg));
    }

    @Override public void onLibraryChanged() {
        library.setText(Lang.status("曲库 " + CoreService.tracks.size() + " 首"));
    }

    @Override public void onPlayerState() {
        PlayerEngine p = CoreService.player;
        Track t = p == null ? null : p.current();
        track.setText(t == null ? "" : t.title + "\n" + Lang.sub(t.subtitle()) + "\n" + Lang.status(p.status()));
    }
}
