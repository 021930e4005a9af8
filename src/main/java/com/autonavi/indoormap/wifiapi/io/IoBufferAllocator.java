package com.autonavi.indoormap.wifiapi.io;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Allocates {@link IoBuffer}s and manages them.  Please note that implement
 * this interface is optional.  You can use a direct call to {@link ByteBuffer}
 * instead if your application does not require pooling.
 * 
 *
 */
public interface IoBufferAllocator {
    
    /**
     * Returns the {@link IoBuffer} which wraps the specified <tt>nioBuffer</tt>.
     */
    IoBuffer wrap(ByteBuffer nioBuffer);

    /**
     * Allocates a new {@link ByteBuffer} and returns it.  Please note that
     * you don't need to call this method from a class which implements
     * {@link IoBufferAllocator}.  Implement
     * {@link #allocate(int,boolean)} method instead.
     */
    ByteBuffer allocateNioBuffer( int capacity, boolean direct );

    /**
     * Allocates a new {@link IoBuffer} and returns it.
     * 
     * @param capacity the capacity of the newly allocated buffer
     * @param direct <tt>true</tt> if and only if you need a direct buffer.
     *               Please note that this flag is not always respected by the
     *               actual allocator implementation.
     */
    IoBuffer allocate( int capacity, boolean direct );

    /**
     * Dispses this allocator and frees all resources.  Please note that some
     * implementations might not implement this method.
     */
    void dispose();
}
