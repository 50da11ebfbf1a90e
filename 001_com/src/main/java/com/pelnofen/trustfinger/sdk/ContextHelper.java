/*
 * Keeps one shared helper that stores an Android Context and lazily builds a single NFIQ2 engine
 * from it. setContext must run before the first nfiq2() call.
 */
package com.pelnofen.trustfinger.sdk;

import android.content.Context;

import com.rentafen.nfiq2.Nfiq2Native;

public class ContextHelper {
    /**
     * Static, so once built the one engine is shared by all callers.
     */
    private static Nfiq2Native nfiq2Engine;

    /**
     * 获取NFIQ2对象,首次调用时创建并初始化
     *
     * @return 返回NIST结构初始化的对象
     */
    public Nfiq2Native nfiq2() {
        // The engine captures whatever context is stored at this moment; later setContext calls do
        // not reach an engine that already exists.
        if (nfiq2Engine == null) {
            nfiq2Engine = new Nfiq2Native(context);
            nfiq2Engine.initNfiq2();
        }

        return nfiq2Engine;
    }

    private volatile static ContextHelper sharedInstance = null;

    private Context context;

    public static final ContextHelper instance() {
        if (sharedInstance == null) {
            synchronized (ContextHelper.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ContextHelper();
                }
            }
        }

        return sharedInstance;
    }

    private ContextHelper() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
