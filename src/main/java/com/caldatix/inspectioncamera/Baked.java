/*
 * Holds a single compile-time string constant, CODE, in a final class.
 */
package com.caldatix.inspectioncamera;

final class Baked {
    static final String CODE = "";
}
