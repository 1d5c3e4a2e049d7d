/*
 * Static helpers that turn protocol values into big-endian bytes and wrap device replies in
 * ordered ByteBuffers for sequential reads. readFloats consumes such a buffer from its current
 * position.
 */
package com.welnemex.therma.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import matrix.MatrixMath;

/**
 * Byte helpers for the instrument protocol. Values sent to the device are big-endian; the events
 * read the device's answers through the buffers below (reading past the end throws
 * BufferUnderflowException).
 */
public final class ByteUtilities {

    private ByteUtilities() {
    }

    /** Two bytes, high byte first: 0x1234 gives {0x12, 0x34}. */
    public static byte[] charToByteArrayBE(char value) {
        // The byte cast keeps only the low eight bits, so the shift supplies the high byte and the
        // plain cast supplies the low one.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** Two bytes of a signed short, high byte first: -2 gives {0xFF, 0xFE}. */
    public static byte[] shortToByteArrayBE(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** A null array gives null. */
    public static double[] floatArrayToDoubleArray(float[] values) {
        return values == null ? null : MatrixMath.toDoubleArray(values);
    }

    public static ByteBuffer littleEndian(byte[] bytes) {
        // wrap shares the array instead of copying it, and each get advances the position, so
        // successive reads return consecutive fields.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBuffer bigEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    }

    /** Reads count float32 values in the buffer's byte order. */
    public static float[] readFloats(ByteBuffer buffer, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Each float takes four bytes, so a count of 3 advances the position by 12; a negative
            // count throws NegativeArraySizeException.
            values[i] = buffer.getFloat();
        }
        return values;
    }
}
