/*
 * Immutable three-component double vector, with `ZERO` as the origin constant.
 */
package com.elvoria.cwd.core;

public record DisplayVector(double x, double y, double z) {
    public static final DisplayVector ZERO = new DisplayVector(0D, 0D, 0D);
}
