package com.drarovex.pcoip.core.client;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

/**
 * Instances are built and read by native code through the annotated constructor and getters, so
 * their signatures must stay stable.
 */
@JNIClass
@SuppressWarnings("UnusedDeclaration")
public class PCoIPClientApiDisplayTopology {
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private final DisplayRotation rotation;

    /**
     * Create a new display topology.
     *
     * @param x The X coordinate of the bounding box.
     * @param y The Y coordinate of the bounding box.
     * @param w The width of the bounding box.
     * @param h The height of the bounding box.
     * @param rotation The display rotation.
     */
    @JNIConstructor
    public PCoIPClientApiDisplayTopology(int x, int y, int w, int h, DisplayRotation rotation) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rotation = rotation;
    }

    /**
     * Create a new empty display topology.
     */
    public PCoIPClientApiDisplayTopology() {
        // An all-zero box with no rotation.
        this(0, 0, 0, 0, DisplayRotation.DISPLAY_ROT_0);
    }

    /**
     * Get the X coordinate of the bounding box.
     *
     * @return The X coordinate of the bounding box.
     */
    @JNICallback
    public int getX() {
        return x;
    }

    /**
     * Get the Y coordinate of the bounding box.
     *
     * @return The Y coordinate of the bounding box.
     */
    @JNICallback
    public int getY() {
        return y;
    }

    /**
     * Get the width of the bounding box.
     *
     * @return The width of the bounding box.
     */
    @JNICallback
    public int getWidth() {
        return w;
    }

    /**
     * Get the height of the bounding box.
     *
     * @return The height of the bounding box.
     */
    @JNICallback
    public int getHeight() {
        return h;
    }

    /**
     * Get the display rotation.
     *
     * @return The display rotation.
     */
    @JNICallback
    public DisplayRotation getRotation() {
        return rotation;
    }

    /**
     * Get the display rotation degrees.
     *
     * @return The display rotation in degrees.
     */
    public int getRotationDegrees() {
        // Throws NullPointerException when the topology was built with a null rotation.
        return rotation.toDegrees();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals() compares, so equal topologies always produce equal
        // hashes. A null rotation contributes 0.
        int hash = 31 + h;
        hash = hash * 31 + (rotation == null ? 0 : rotation.hashCode());
        hash = hash * 31 + w;
        hash = hash * 31 + x;
        hash = hash * 31 + y;

        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check already rejects null. Subclass instances are accepted, so equality
        // here is not checked to be symmetric with subclass overrides.
        if (o == null || !(o instanceof PCoIPClientApiDisplayTopology)) return false;

        PCoIPClientApiDisplayTopology that = (PCoIPClientApiDisplayTopology) o;
        return (this.x == that.x) && (this.y == that.y)
                && (this.w == that.w) && (this.h == that.h)
                && (this.rotation == that.rotation);
    }
}
