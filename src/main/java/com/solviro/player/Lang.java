/*
 * Decides whether the interface shows English or Chinese and translates a few fixed strings. A
 * cached three-state flag is filled by init, isEnglish or setOverride, from the saved "lang"
 * preference or else from the system locale. The lookup helpers only read that flag and fall back
 * to Chinese while it is still unset.
 */
package com.solviro.player;

import android.content.Context;

import java.util.Locale;

/** 中/英双语。优先级：
 *    手动偏好 "lang"（zh/en）→ 系统语言（非 zh → 英文）→ 兜底中文。
 *
 *  用法：当前语言 → t("中文", "English")
 * */
public class Lang {
    private static final String PREF = "lang";
    /**
     * volatile makes a value set on one thread visible to readers on others; t, current, sub and
     * status never resolve it themselves.
     */
    private static volatile Boolean en = null;   // null=未判定, true=英文, false=中文

    /** 初始化 */
    public static synchronized void init(Context ctx) {
        en = resolve(ctx);
    }

    /** 当前是否英文（首次调用时按 ctx 判定） */
    public static boolean isEnglish(Context ctx) {
        Boolean b = en;
        // Resolves on first use when init has not run, then caches the result for later calls.
        if (b == null) { b = resolve(ctx); en = b; }
        return b;
    }

    /** 按当前语言返回对应字符串 */
    public static String t(String zh, String enStr) {
        Boolean b = en;
        // Before the flag is resolved this returns the Chinese text.
        return (b != null && b) ? enStr : zh;
    }

    /** 读用户偏好（SharedPreferences "lang"）：zh/en 手动覆盖，auto 自动 */
    public static String override(Context ctx) {
        try {
            String v = ctx.getSharedPreferences("solviro", Context.MODE_PRIVATE)
                    .getString("lang", "");
            // Any other stored value, including the empty string written for auto, reads back as
            // "auto".
            if ("en".equals(v) || "zh".equals(v)) return v;
        } catch (Throwable ignore) {}
        return "auto";
    }
    /** 设置偏好：zh/en 强制语言，其它值跟随系统。写后同步刷新当前语言 */
    public static void setOverride(Context ctx, String v) {
        // Anything but en or zh, null included, is stored as an empty string, which resolve treats
        // as following the system.
        String s = (v != null && ("en".equals(v) || "zh".equals(v))) ? v : "";
        try {
            ctx.getSharedPreferences("solviro", Context.MODE_PRIVATE)
                    .edit().putString("lang", s).apply();
        } catch (Throwable ignore) {}
        // The flag is recomputed right away so later t calls use the new choice.
        en = resolve(ctx);
    }
    /** 系统语言判定：非 zh → 英文 */
    public static String systemLang() {
        try {
            String l = java.util.Locale.getDefault().getLanguage();
            if (l == null) return "zh";
            // Codes are matched by a "zh" prefix; every other code maps to "en".
            return l.toLowerCase(java.util.Locale.US).startsWith("zh") ? "zh" : "en";
        } catch (Throwable t) { return "zh"; }
    }
    /** 当前显示语言码 zh/en */
    public static String current() { Boolean b = en; return (b != null && b) ? "en" : "zh"; }

    /** 副标题专用：英文下把「未知艺术家」译为 "Unknown artist"。 */
    public static String sub(String raw) {
        if (raw == null) return "";
        return en != null && en ? raw.replace("未知艺术家", "Unknown artist") : raw;
    }

    /** 播放状态文字本地化（按中文字面量映射） */
    public static String status(String s) {
        Boolean b = en;
        // Texts pass through unchanged in Chinese mode, while the flag is unset, or for null.
        if (b == null || !b || s == null) return s;
        if (s.startsWith("缓冲")) return "Buffering…";
        if ("播放".equals(s)) return "Playing";
        if ("暂停".equals(s)) return "Paused";
        if ("停止".equals(s)) return "Stopped";
        if ("播放出错".equals(s)) return "Playback error";
        if ("打不开文件".equals(s)) return "Cannot open file";
        if ("SMB 源离线".equals(s)) return "SMB source offline";
        if ("源返回空文件".equals(s)) return "Source returned an empty file";
        if (s.startsWith("流式播放")) return "Streaming";
        if (s.startsWith("开始扫描")) return "Scanning library…";
        if (s.startsWith("扫描失败")) return "Scan failed";
        // A count message such as "曲库 1234 首" becomes "Library 1234 tracks".
        if (s.startsWith("曲库 ")) return s.replace("曲库 ", "Library ").replace(" 首", "") + " tracks";
        return s;
    }

    private static boolean resolve(Context ctx) {
        try {
            String ovr = ctx.getSharedPreferences("solviro", Context.MODE_PRIVATE)
                    .getString("lang", "");
            if ("en".equals(ovr)) return true;
            if ("zh".equals(ovr)) return false;
        } catch (Throwable ignore) {}
        try {
            String l = java.util.Locale.getDefault().getLanguage();
            // An empty language code does not start with zh, so it selects English; any exception
            // falls back to Chinese.
            return l != null && !l.toLowerCase(java.util.Locale.US).startsWith("zh");
        } catch (Throwable t) { return false; }
    }
}
