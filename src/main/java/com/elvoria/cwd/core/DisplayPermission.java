/*
 * Ordinals serve as mask bits, so reordering constants changes stored masks.
 */
package com.elvoria.cwd.core;

public enum DisplayPermission {
    VIEW,
    INPUT,
    MOVE,
    CONTENT
}
