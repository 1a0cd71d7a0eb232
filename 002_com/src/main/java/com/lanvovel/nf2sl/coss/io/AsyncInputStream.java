package com.lanvovel.nf2sl.coss.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An asynchronous buffered input stream with timeouts used for reading from the
 * network socket. 
 * This implementation provides compatibility with {@link DataInputStream}/{@link DataInput}
 * classes by implementing the {@link InputStream} contract.
 * 
 */
public class AsyncInputStream extends InputStream {
    /**
     * The internal buffer where the data is stored. It is allocated once
     * and reused between reads.
     */
    private final ByteBuffer buf;

    /**
     * The underlying socket channel used to perform the actual I/O.
     */
    private final AsynchronousSocketChannel socketChannel;
    
    /**
     * The time to wait for reading data from the network, in milliseconds.
     */
    private final long timeout;

    /**
     * Creates an <code>AsyncInputStream</code>
     * with the specified buffer size. The buffer is allocated up front with the given
     * size and reused during the stream lifecycle, i.e. between the successive
     * read operations. Only the internal buffer limit pointer changes, while the buffer
     * itself is reused.
     * 
     * @param   socketChannel the underlying {@link AsynchronousSocketChannel}
     * @param   bufCapacity   the buffer size, in bytes. Must not be negative.
     * @param   timeout       the network read timeout, in milliseconds
     * @throws  IllegalArgumentException if buffer capacity is negative
     */
    public AsyncInputStream(AsynchronousSocketChannel socketChannel, int bufCapacity, long timeout) {
        // The channel is not owned by this stream; close() below leaves it open.
        this.socketChannel = socketChannel;
        this.buf = ByteBuffer.allocate(bufCapacity);
        this.timeout = timeout;
        // A buffer starts with position 0 and limit equal to capacity, so without this the first
        // read would return zeroed bytes as data instead of calling fill().
        this.buf.limit(0); // initially empty
    }

    @Override
    public int read() throws IOException {
        // read first byte from underlying stream via buffer
        if (!buf.hasRemaining()) {
            int nread = fill(); 
            // Zero bytes read is treated like end of stream (-1), so read() never returns a byte
            // that was not received.
            if (nread <= 0) {
                return -1;
            }
        }
        
        // Masking keeps bytes 0x80..0xFF positive, e.g. 0xFE gives 254, so -1 is returned only at
        // end of stream.
        return buf.get() & 0xff;
    }

    /**
     * Read bytes into a portion of an array, reading from the underlying stream at most once
     * if necessary.
     */
    private int read1(byte[] b, int off, int len) throws IOException {
        // Reads that are at least the buffer size skip the copy, but only when the buffer is
        // empty, so buffered bytes are always delivered first.
        if (!buf.hasRemaining()) {
            // if the buffer is empty
            if (len >= buf.capacity()) { 
                // bypass the buffer and read directly using the caller supplied array
                return asyncRead(ByteBuffer.wrap(b, off, len));
            } else {
                // fill the buffer
                int nread = fill();
                if (nread <= 0) {
                	return -1;
                }
            }
        }
        // copy data from buffer to the array
        int cnt = Math.min(buf.remaining(), len);
        buf.get(b, off, cnt);
        
        return cnt;
    }

    public int read(byte b[], int off, int len) throws IOException {
        // The OR is negative if any term is negative, which also catches off + len overflowing
        // int, e.g. off = 1 and len = Integer.MAX_VALUE.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = 0;
        for (;;) {
            int nread = read1(b, off + n, len - n);
            if (nread <= 0) {
                // Bytes already copied are returned even if the next read hits end of stream; -1
                // is returned only when nothing was read.
                return (n == 0) ? nread : n;
            }
            
            n += nread;
            if (n >= len || !buf.hasRemaining()) {
                return n;
            }
        }
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }

        // Fills at most once and skips only buffered bytes, so the result may be less than n.
        if (!buf.hasRemaining()) {
            int nread = fill();
            if (nread <= 0) {
                return 0;
            }
        }
        
        long skipped = Math.min(buf.remaining(), n);
        // The cast cannot overflow because skipped is at most buf.remaining().
        buf.position(buf.position() + (int)skipped);
        
        return skipped;
    }

    @Override
    public void close() throws IOException {
        buf.clear();
    }

    /**
     * Fills the buffer with more data.
     * @throws IOException 
     */
    private int fill() throws IOException {
        // Position 0 and full limit let the read use the whole buffer; asyncRead flips it
        // afterwards.
        buf.clear();
        return asyncRead(buf);
    }
    
    private int asyncRead(ByteBuffer buf) throws IOException {
        Future<Integer> f = socketChannel.read(buf);
        try {
            int n = f.get(timeout, TimeUnit.MILLISECONDS);
            // Flip sets the limit to the bytes just stored and rewinds to 0, so they become
            // readable.
            buf.flip();
            return n;
        } catch (InterruptedException e) {
            throw new IOException("Socket read interrupted", e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so callers see the channel's own error message.
            throw new IOException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("Socket read timeout: " + timeout, e);
        } finally {
            // A read still pending after a timeout or interrupt is cancelled so it cannot complete
            // into the buffer later.
            if (!f.isDone()) {
                f.cancel(true);
            }
        }
    }
}
