/*
 * Hands out a new heap buffer of VnetClass.BUFFER_SIZE on every acquire call.
 */
package com.example.VnProject.util;

import com.example.VnProject.VnetClass;

import java.nio.ByteBuffer;

public class ByteBufferPool {
    public static ByteBuffer acquire() {
        return ByteBuffer.allocate(VnetClass.BUFFER_SIZE);
    }
}
