package net.jalnero.junos.pulse.android.scan2.engine.core.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ChunkReader
{

    public ChunkReader()
    {
    }

    // Reads at most 128 KiB starting at offset into BUFFER and returns the offset after the read bytes
    public static int readRange(RandomAccessFile raf, int offset, int maxend)
        throws IOException
    {
        raf.seek(offset);
        // The read never exceeds the 0x20000-byte shared buffer; callers loop on the returned
        // offset until it reaches maxend.
        int bytestoread = Math.min(maxend - offset, 0x20000);
        raf.readFully(BUFFER, 0, bytestoread);
        return offset + bytestoread;
    }

    /**
     * Shared static buffer, so concurrent readRange calls overwrite each other's data.
     */
    public static final byte BUFFER[] = new byte[0x20000];
}
