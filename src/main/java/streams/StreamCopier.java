/*
 * Byte stream helpers: copy pumps every byte from an input to an output, and count reads an input
 * to its end. Both use an 8192-byte buffer, return the number of bytes read and leave closing the
 * streams to the caller.
 */
package streams;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamCopier
{
    /**
     * Discards all writes but still checks its arguments; for example, write(b, 2, 5) on a 4-byte
     * array throws because 2 + 5 exceeds 4.
     */
    private static final OutputStream NULL_OUTPUT_STREAM = new OutputStream()
    {
        public void write(int b)
        {
        }

        public void write(byte[] b)
        {
            Preconditions.checkNotNull(b);
        }

        public void write(byte[] b, int off, int len)
        {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, len + off, b.length);
        }

        public String toString()
        {
            return "ByteStreams.nullOutputStream()";
        }
    };

    public static long copy(InputStream in, OutputStream out) throws IOException
    {
        Preconditions.checkNotNull(in);
        Preconditions.checkNotNull(out);
        long totalRead = 0L;

        int bytesRead;
        // Only the bytes actually read are written, so a final read of 100 bytes writes 100, not
        // the whole buffer, and totalRead then grows by 100.
        for(byte[] buf = createBuffer(); (bytesRead = in.read(buf)) != -1; totalRead += (long)bytesRead)
        {
            out.write(buf, 0, bytesRead);
        }

        return totalRead;
    }

    static byte[] createBuffer()
    {
        return new byte[8192];
    }

    public static long count(InputStream in) throws IOException
    {
        byte[] b = createBuffer();
        long total = 0L;

        long read;
        // The data read is thrown away, and the stream ends up positioned at its end.
        for(; (read = (long)in.read(b)) != -1L; total += read)
        {
        }

        return total;
    }
}
