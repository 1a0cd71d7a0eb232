package com.lanvovel.nf2sl.coss.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An asynchronous buffered output stream with timeouts used for writing to the network socket,
 * the counterpart of {@link AsyncInputStream}. Data reaches the channel when the buffer is full
 * and on {@link #flush()}; closing the stream leaves the channel open.
 */
public class AsyncOutputStream extends OutputStream {

    private final ByteBuffer buf;

    private final AsynchronousSocketChannel socketChannel;

    /**
     * The time to wait for each write to the network, in milliseconds.
     */
    private final long timeout;

    public AsyncOutputStream(AsynchronousSocketChannel socketChannel, int bufCapacity, long timeout) {
        this.socketChannel = socketChannel;
        this.buf = ByteBuffer.allocate(bufCapacity);
        this.timeout = timeout;
    }

    @Override
    public void write(int b) throws IOException {
        if (!buf.hasRemaining()) {
            flushBuffer();
        }
        buf.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len >= buf.capacity()) {
            // write buffered bytes first, then the caller's array directly
            flushBuffer();
            asyncWrite(ByteBuffer.wrap(b, off, len));
            return;
        }
        if (len > buf.remaining()) {
            flushBuffer();
        }
        buf.put(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
    }

    private void flushBuffer() throws IOException {
        buf.flip();
        try {
            asyncWrite(buf);
        } finally {
            buf.clear();
        }
    }

    private void asyncWrite(ByteBuffer src) throws IOException {
        // A channel write may take only part of the bytes, so it is repeated until none remain.
        while (src.hasRemaining()) {
            Future<Integer> f = socketChannel.write(src);
            try {
                f.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IOException("Socket write interrupted", e);
            } catch (ExecutionException e) {
                throw new IOException(e.getCause().getMessage(), e.getCause());
            } catch (TimeoutException e) {
                throw new IOException("Socket write timeout: " + timeout, e);
            } finally {
                if (!f.isDone()) {
                    f.cancel(true);
                }
            }
        }
    }
}
