/*
 * Display visibility; with PUBLIC, `DisplayAccess` grants every permission to everyone.
 */
package com.elvoria.cwd.core;

public enum DisplayVisibility {
    PRIVATE,
    PUBLIC
}
