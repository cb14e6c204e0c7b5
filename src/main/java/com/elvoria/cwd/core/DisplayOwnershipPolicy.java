/*
 * Maps each display action to the permission that a non-owner needs in order to perform it.
 */
package com.elvoria.cwd.core;

public final class DisplayOwnershipPolicy {
    private DisplayOwnershipPolicy() {}

    public static DisplayPermission permissionFor(DisplayAction action) {
        // This switch has no default, so adding a `DisplayAction` constant fails compilation until
        // it gets a case here.
        return switch (action) {
            case MOUSE_MOVE, MOUSE_PRESS, MOUSE_RELEASE, MOUSE_WHEEL,
                 KEY_PRESS, KEY_RELEASE, KEY_TYPE, MEDIA_SYNC -> DisplayPermission.INPUT;
            case BACK, FORWARD, RELOAD, SET_URL -> DisplayPermission.CONTENT;
            case UPSERT -> DisplayPermission.MOVE;
            // A null result is always refused by `DisplayAccess.can`, even for the owner.
            case REMOVE, SET_ACCESS -> null;
        };
    }
}
