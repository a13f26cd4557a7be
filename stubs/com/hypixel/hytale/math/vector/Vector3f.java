// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.math.vector;

public final class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
