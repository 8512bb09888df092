// Local stand-in for the Umeng analytics service (not the real one): page tracking calls that do nothing.
package com.umeng.analytics;

public class MobclickAgent {
    // Does nothing: no analytics are collected here.
    public static void onPageStart(String page) {
    }

    // Does nothing: no analytics are collected here.
    public static void onPageEnd(String page) {
    }
}
