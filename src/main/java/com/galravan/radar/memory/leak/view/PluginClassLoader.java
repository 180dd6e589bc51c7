package com.galravan.radar.memory.leak.view;

import dalvik.system.DexClassLoader;

/**
 * A class loader over the app's own APK, used to tell the app's classes from the system's.
 */
public class PluginClassLoader extends DexClassLoader {

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    /**
     * 只在 APK 自身中查找，不经过父加载器；找不到时返回 null
     */
    public Class<?> findLocalClass(String name) {
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
