package com.dalrerel.core.util;

import java.util.Locale;

/**
 * Names the folder "<os>/<arch>" that holds the native library packaged for this OS.
 */
public class OSInfo {
    public static String getNativeLibFolderPathForCurrentOS() {
        return getOSName() + "/" + getArchName();
    }

    /**
     * Linux, Windows or Mac; any other os.name as given, without spaces.
     */
    public static String getOSName() {
        String osName = System.getProperty("os.name");
        String lower = osName.toLowerCase(Locale.ROOT);
        if (lower.contains("linux")) {
            return "Linux";
        }
        if (lower.contains("windows")) {
            return "Windows";
        }
        if (lower.contains("mac")) {
            return "Mac";
        }
        return osName.replaceAll("\\s", "");
    }

    /**
     * amd64 and x86_64 give x86_64, aarch64 and arm64 give aarch64; any other os.arch as given.
     */
    public static String getArchName() {
        String arch = System.getProperty("os.arch");
        switch (arch.toLowerCase(Locale.ROOT)) {
            case "amd64":
            case "x86_64":
                return "x86_64";
            case "aarch64":
            case "arm64":
                return "aarch64";
            default:
                return arch;
        }
    }
}
