// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.math.vector;

public final class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
