/*
 * Static helpers shared by the node classes. The static initializer loads project.properties from
 * the classpath once, and the getters expose its version, package name and native library name.
 * loadLibrary loads native code through NativeLibLoader, and the error methods forward the native
 * layer's last error number and text. Debug and error messages are printed only while logging is
 * enabled.
 */
package com.dalrerel.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("unused")
class GXunHelper {
    private static final Properties properties = new Properties();
    /**
     * Off by default, so logD and logE print nothing until enableLog(true) is called.
     */
    private static boolean ENABLE_LOG = false;
    public static void enableLog(boolean enable) {
        ENABLE_LOG = enable;
    }


    public static String getVersion() {
        return properties.getProperty("version");
    }
    public static String getPackageName() {
        return properties.getProperty("package_name");
    }
    public static String getNativeLibName() {
        return properties.getProperty("native_lib_name");
    }

    public static void main(String[] args) {
        loadLibrary();
    }
    private static native int native_get_error_no();
    private static native String native_get_error_str();

    public static String getErrorStr() {
        return native_get_error_str();
    }
    public static int getErrorNo() {
        return native_get_error_no();
    }
    /**
     * 初始化本地库
     */
    static void loadLibrary(){
        // Any failure is printed and rethrown as an unchecked RuntimeException that carries only
        // the message. When this is called from a static initializer, the failure stops that class
        // from loading.
        try {
            NativeLibLoader.loadLibrary();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
    static {
        // An IOException while reading is printed and leaves properties empty, so the getters then
        // return null.
        try (InputStream in = GXunHelper.class.getResourceAsStream("/project.properties")) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    static void logD(String msg) {
        if (ENABLE_LOG) {
            System.out.println(msg);
        }
    }
    /**
     * The format string is applied only when logging is on, so a disabled log costs no formatting.
     */
    static void logD(String format, Object... args) {
        if (ENABLE_LOG) {
            System.out.println(String.format(format, args));
        }
    }
    static void logE(String msg) {
        if (ENABLE_LOG) {
            System.err.println(msg);
        }
    }
}
