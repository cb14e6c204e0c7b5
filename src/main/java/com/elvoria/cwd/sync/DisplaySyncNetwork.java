/*
 * Outbound hook that takes a finished message and delivers it.
 */
package com.elvoria.cwd.sync;

public interface DisplaySyncNetwork {
    void send(DisplaySyncMessage message);
}
