package com.rd.recorder;

/**
 * One frame's filter parameters, handed to the encoder and the screenshot.
 */
class FilterParams {
    /** camera texture */
    int textureId;
    /** filter sequence */
    int[] textureIds;
    /** second filter sequence of a mix, null when not mixing */
    int[] extraTextureIds;
    /** mix ratio between the two sequences */
    double mixFactor;
    /**
     * Java defaults apply: arrays start as null and numbers as 0, so mixFactor is 0 unless it is
     * set.
     */
    float[] showRects;
    int textureWidth, textureHeight;
    /** renderer that produced the frame */
    GL2Renderer renderer;
}
