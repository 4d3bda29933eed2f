/*
 * Reports a controller's connected, attached and running status as boolean queries.
 */
package com.brisato.lib.controller;

public interface ControllerState {
    /**
     * 手柄是否连接
     */
    boolean isConnected();

    /**
     * 手柄是否插上
     */
    boolean isAttached();

    /**
     * 是否正在运行
     */
    boolean isRunning();
}
