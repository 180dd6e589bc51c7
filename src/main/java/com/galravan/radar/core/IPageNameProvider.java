package com.galravan.radar.core;

import android.app.Activity;

/**
 * 页面名称提供者，由接入方实现；返回空时使用 Activity 的类名
 */
public interface IPageNameProvider {
    String getPageName(Activity activity);
}
