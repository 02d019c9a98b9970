package com.drarovex.rubato.client.util;

/**
 * RubatoSide is used to describe a particular side of a rectangle.
 *
 */
public enum RubatoSide {
    /** Represents the top edge in a rectangle. */
    TOP,
    /** Represents the bottom edge in a rectangle. */
    BOTTOM,
    /** Represents the left-side in a rectangle. */
    LEFT,
    /** Represents the right-side in a rectangle. */
    RIGHT;
}
