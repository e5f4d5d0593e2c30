/*
 * Maps the integer error numbers reported by the native layer to named constants. NONE is 0, and
 * any number not listed here is treated as UNKNOWN.
 */
package com.dalrerel.core;

public enum ErrorCode {
    NONE(0),//无错误
    GID_NOT_EXIST(10001),//gid不存在
    PUB_KEY_NOT_FOUND(10002),//公钥没加载
    REMOTE_NOT_ONLINE(10003),//对方未在线
    REMOTE_NOT_AUTHORIZED(10004),//对方未和您授权
    TUNNEL_NOT_EXIST(10005),//隧道通道不存在
    TUNNEL_INVALID(10006),//隧道通道无效
    SERVER_ERROR(10007),//服务器错误
    UNKNOWN(90000);//未知错误

    private final int value;
    
    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    /**
     * Scans the constants in declaration order and returns the first one whose value matches. For
     * example, 10003 gives REMOTE_NOT_ONLINE, and 12345 finds no match and gives UNKNOWN.
     */
    public static ErrorCode fromValue(int value) {
        for (ErrorCode error: ErrorCode.values()) {
            if (error.getValue() == value) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
