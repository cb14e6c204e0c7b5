/*
 * Lists display operations; `DisplayOwnershipPolicy` maps each one to its required permission.
 */
package com.elvoria.cwd.core;

public enum DisplayAction {
    UPSERT,
    REMOVE,
    MOUSE_MOVE,
    MOUSE_PRESS,
    MOUSE_RELEASE,
    MOUSE_WHEEL,
    KEY_PRESS,
    KEY_RELEASE,
    KEY_TYPE,
    BACK,
    FORWARD,
    RELOAD,
    SET_URL,
    SET_ACCESS,
    MEDIA_SYNC
}
