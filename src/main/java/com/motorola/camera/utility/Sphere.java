package com.motorola.camera.utility;

/**
 * A sphere around the origin laid out as triangle strips for GL_TRIANGLE_STRIP, one strip per band
 * of latitude from the north pole down. Each vertex is five floats: x, y, z and the texture
 * coordinates u, v of an equirectangular image (u along the longitude, v from the north pole).
 */
public class Sphere {
    private static final int FLOATS_PER_VERTEX = 5;

    private final int mStripCount;
    private final int mVerticesPerStrip;
    private final float[] mVertices;

    /**
     * @param depth level of detail: 2^depth bands of latitude and twice as many of longitude.
     * @param radius radius of the sphere.
     * @param mirrorU whether u runs against the longitude.
     * @param mirrorV whether v runs from the south pole up.
     * @param facesOutward whether the triangles are counter-clockwise seen from outside; by
     *                     default they are counter-clockwise seen from the centre, where a 360
     *                     view looks from.
     */
    public Sphere(int depth, float radius, boolean mirrorU, boolean mirrorV,
            boolean facesOutward) {
        int stacks = 1 << depth;
        int slices = 2 * stacks;
        mStripCount = stacks;
        mVerticesPerStrip = 2 * (slices + 1);
        mVertices = new float[mStripCount * mVerticesPerStrip * FLOATS_PER_VERTEX];

        int index = 0;
        for (int stack = 0; stack < stacks; stack++) {
            for (int slice = 0; slice <= slices; slice++) {
                int first = facesOutward ? stack + 1 : stack;
                int second = facesOutward ? stack : stack + 1;
                index = putVertex(index, first, stacks, slice, slices, radius, mirrorU, mirrorV);
                index = putVertex(index, second, stacks, slice, slices, radius, mirrorU, mirrorV);
            }
        }
    }

    private int putVertex(int index, int stack, int stacks, int slice, int slices, float radius,
            boolean mirrorU, boolean mirrorV) {
        double theta = Math.PI * stack / stacks;
        double phi = 2 * Math.PI * slice / slices;
        float u = (float) slice / slices;
        float v = (float) stack / stacks;
        mVertices[index++] = (float) (radius * Math.sin(theta) * Math.cos(phi));
        mVertices[index++] = (float) (radius * Math.cos(theta));
        mVertices[index++] = (float) (radius * Math.sin(theta) * Math.sin(phi));
        mVertices[index++] = mirrorU ? 1f - u : u;
        mVertices[index++] = mirrorV ? 1f - v : v;
        return index;
    }

    public int getStripCount() {
        return mStripCount;
    }

    public int getVerticesPerStrip() {
        return mVerticesPerStrip;
    }

    /**
     * @return the strips' vertices one after the other, strip n starting at vertex
     * n * getVerticesPerStrip().
     */
    public float[] getVertices() {
        return mVertices;
    }
}
