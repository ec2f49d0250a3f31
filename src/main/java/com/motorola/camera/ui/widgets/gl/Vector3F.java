package com.motorola.camera.ui.widgets.gl;

/**
 * A mutable 3D vector of floats, used for positions, offsets and scales of GL textures. The
 * arithmetic methods change this vector in place.
 */
public class Vector3F {
    public float x;
    public float y;
    public float z;

    public Vector3F() { }

    public Vector3F(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3F(Vector3F other) {
        set(other);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3F other) {
        set(other.x, other.y, other.z);
    }

    public void add(float x, float y, float z) {
        set(this.x + x, this.y + y, this.z + z);
    }

    public void add(Vector3F other) {
        add(other.x, other.y, other.z);
    }

    public void subtract(float x, float y, float z) {
        set(this.x - x, this.y - y, this.z - z);
    }

    public void subtract(Vector3F other) {
        subtract(other.x, other.y, other.z);
    }

    /** Scales each component by the given factor. */
    public void multiply(float factor) {
        set(x * factor, y * factor, z * factor);
    }

    /** Multiplies component by component. */
    public void multiply(Vector3F other) {
        set(x * other.x, y * other.y, z * other.z);
    }

    /** The squared length, cheaper than length() for comparisons. */
    public float length2() {
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(length2());
    }

    /** Makes this vector unit length; a zero vector stays zero. */
    public void normalize() {
        float length = length();
        if (length > 0f) {
            multiply(1f / length);
        }
    }

    public float distance(Vector3F other) {
        float dx = x - other.x;
        float dy = y - other.y;
        float dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Vector3F)) {
            return false;
        }
        Vector3F other = (Vector3F) object;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.floatToIntBits(x + 0f) + Float.floatToIntBits(y + 0f))
                + Float.floatToIntBits(z + 0f);
    }

    @Override
    public String toString() {
        return "Vector3F(" + x + ", " + y + ", " + z + ")";
    }
}
