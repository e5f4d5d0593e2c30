/*
 * Enumerates the two transfer modes, each with a fixed integer code from getValue.
 */
package com.dalrerel.core;

/**
 *  传输模式.
 */
public enum TransferMode {
    DIRECT(0),   // 直连模式.
    JUMP(1);     // 跳转模式.
    private final int value;
    TransferMode(int v) { value = v; }
    public int getValue() { return value; }
}
