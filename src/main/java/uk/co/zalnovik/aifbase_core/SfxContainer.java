package uk.co.zalnovik.aifbase_core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * SfxContainer
 * ------------
 * Reader for the sound pack stored in assets/sfx.pak.
 * The container is binary (big-endian) and has the structure:
 *
 *  byte 0   : magic "SFXP" (4 ASCII chars)
 *  byte 4   : version (int, not used by the reader)
 *  byte 8   : count_files (number of entries in the index)
 *
 *
 * Index format:
 *  
 *  byte 12 : count_files entries of hashname (int) + offset (int) + size (int) + flags (byte)
 * 
 *  where data is after the index so offset is relative to the end of the index.
 *  Bit 0 of flags marks a zlib-compressed blob.
 */
public class SfxContainer
{
    /** Minimal index entry. */
    private static final class Entry
    {
        int hash;
        int offset;
        int size;
        byte flags; // bit 0: zlib compressed
    }

    private static final int HEADER_SIZE = 4 + 4 + 4;
    private static final int INDEX_ENTRY_SIZE = 4 + 4 + 4+1; // hash + offset + size + flags(byte)
    /** All bytes from assets/sfx.pak. */
    private final byte[] fileBytes;
    private int dataStart;
    private final Map<Integer, Entry> index = new HashMap<>();

    public SfxContainer(Context context) throws IOException
    {
        // The whole pack is held in memory, and every lookup later slices it.
        try (InputStream is = context.getAssets().open("sfx.pak"))
        {
            fileBytes = readAllBytes(is);
        }
        // parse() must run after fileBytes is set, since it reads the header and index from it.
        parse();
    }
    /**
     * Computes the name hash: the first 4 bytes of the MD5 of the UTF-8 name, big-endian.
     */
    private static int hashName(String name) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(name.getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.wrap(digest).order(ByteOrder.BIG_ENDIAN);
            // Only 32 bits of the digest are kept, so two names with equal leading bytes resolve
            // to the same entry.
            return bb.getInt(); // first 4 bytes
        }
        catch (Exception e)
        {
            // This wraps a missing MD5 provider as an IOException, so callers handle a single
            // exception type.
            throw new IOException("Failed to hash name: " + name, e);
        }
    }

    private void parse() throws IOException
    {
        // With fewer than 12 bytes, the magic, version and count reads would underflow the buffer.
        if (fileBytes.length < HEADER_SIZE)
        {
            throw new IOException("sfx.pak too small: " + fileBytes.length);
        }

        ByteBuffer buf = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN);
        // Magic
        byte[] magic4 = new byte[4];
        buf.get(magic4);
        String magic = new String(magic4, StandardCharsets.US_ASCII);
        if (!"SFXP".equals(magic))
        {
            throw new IOException("Bad magic in sfx.pak: " + magic);
        }

        // Version and fileCount (fileCount is the number of entries in the index, each entry is hashName + offset + size + flags)
        @SuppressWarnings("unused")
        int version = buf.getInt();
        int fileCount = buf.getInt();

        // A negative count would make dataStart fall before the index end.
        if (fileCount < 0)
        {
            throw new IOException("Negative fileCount in sfx.pak");
        }
        // calculate offset to first blob
        dataStart = HEADER_SIZE + fileCount * INDEX_ENTRY_SIZE;

        // Checks that the whole index fits before any entry is read.
        if (dataStart > fileBytes.length)
        {
            throw new IOException("Corrupt sfx.pak (dataStart beyond file): " + dataStart);
        }

        // Read index
        for (int i = 0; i < fileCount; i++)
        {
            Entry e = new Entry();
            e.hash = buf.getInt();
            e.offset = buf.getInt();
            e.size = buf.getInt();
            e.flags = buf.get();

            // Offsets are relative to dataStart, so only non-negative values can land in the data
            // area.
            if (e.offset < 0 || e.size < 0)
            {
                throw new IOException("Corrupt index entry (negative offset/size)");
            }
            // Index keys are name hashes, so a later entry with the same hash replaces an earlier
            // one.
            index.put(e.hash, e);
        }
    }
        
    // read all bytes from the stream
    private static byte[] readAllBytes(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int read;
        while ((read = is.read(tmp)) != -1)
        {
            bos.write(tmp, 0, read);
        }
        return bos.toByteArray();
    }
    
   

    /**
     * Gets the sound for the given name.
     * @param str : sound name
     * @return  : sound bytes in the file or null if the name is not in this container
     * @throws IOException if the entry's range is invalid or decompression fails
     */
    public byte[] getSound(String str) throws IOException
    {
        byte[] ret = null;
        // Get hash from name
        int hash = hashName(str);
        // get index entry
        Entry e = index.get(hash);
        // An unknown name returns null instead of throwing, so callers must check for null.
        if (e == null) 
        {
            return ret; // i.e. null so no match
        }
        // find in the data blob
        int start = dataStart + e.offset;
        int end = start + e.size;
        // end < start catches start + size wrapping past Integer.MAX_VALUE; start < dataStart does
        // the same for dataStart + offset.
        if (start < dataStart || end < start || end > fileBytes.length)
        {
            throw new IOException("Invalid blob range for " + str + ": " + start + ".." + end);
        }

        // The copy keeps callers from altering the shared file bytes.
        byte[] payload = Arrays.copyOfRange(fileBytes, start, end);
        // if zlib flag
        if ((e.flags & 0x01) != 0) 
        {
            return decompressZlib(payload);
        } 
        else 
        {
            return payload;
        }
    }
    //zlib
    private static byte[] decompressZlib(byte[] data) throws IOException
    {
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            while (!inf.finished())
            {
                int n = inf.inflate(buf);
                // An empty inflate that still wants input means the blob ran out before the zlib
                // stream ended; breaking stops an endless loop.
                if (n == 0 && inf.needsInput()) break;
                out.write(buf, 0, n);
            }
        }
        catch (Exception e)
        {
            throw new IOException("Decompression failed (bad data or wrong offsets)", e);
        }
        finally
        {
            // end() frees the native zlib state, so it must run even when inflate throws.
            inf.end();
        }
        return out.toByteArray();
    }
    
}
