/*
 * Tests SfxContainer against packs built in memory and against the pack the app ships. pack writes
 * the binary index and data, zlib compresses an entry, and contextWithPack zips the bytes as
 * assets/sfx.pak behind a context whose getAssets returns them, so the container reads that pack
 * in place of the app's own. The cases cover a stored and a compressed entry, a name with no
 * entry, and two malformed packs that the constructor must refuse with IOException.
 */
package uk.co.zalnovik.aifbase_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SfxContainerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] PLAIN = "plain tone bytes".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PACKED = "a tone that was stored zlib compressed".getBytes(StandardCharsets.US_ASCII);

    /** a pack in SfxContainer's format: entries of name, bytes as stored, flags */
    private static byte[] pack(String magic, int count, Object[][] entries) throws Exception
    {
        // Entry bytes go to a separate buffer because the index, which needs each entry's offset,
        // is written first and the data is appended after it.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(out);
        index.write(magic.getBytes(StandardCharsets.US_ASCII));
        index.writeInt(1);
        index.writeInt(count);
        for (Object[] e : entries)
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(((String) e[0]).getBytes(StandardCharsets.UTF_8));
            byte[] blob = (byte[]) e[1];
            // Each index entry takes 13 bytes: the first 4 bytes of the name's MD5, the entry's
            // offset from the start of the data, its stored length and one flags byte. Before
            // them, a four-letter magic, version 1 and the count make a 12-byte header.
            index.write(digest, 0, 4);
            index.writeInt(data.size());
            index.writeInt(blob.length);
            index.writeByte((Integer) e[2]);
            data.write(blob);
        }
        out.write(data.toByteArray());
        return out.toByteArray();
    }

    private static byte[] zlib(byte[] bytes)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        // The 256-byte buffer is enough for the deflated form of these short strings, so one
        // deflate call after finish returns the whole stream, and a default Deflater writes the
        // zlib header and checksum.
        byte[] buf = new byte[256];
        int n = deflater.deflate(buf);
        deflater.end();
        return java.util.Arrays.copyOf(buf, n);
    }

    /** a context whose assets hold the given sfx.pak */
    private Context contextWithPack(byte[] pak) throws Exception
    {
        File apk = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            zip.putNextEntry(new ZipEntry("assets/sfx.pak"));
            zip.write(pak);
            zip.closeEntry();
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override
            public AssetManager getAssets()
            {
                return assets;
            }
        };
    }

    @Test
    public void readsPlainAndZlibEntriesAndNullForAnUnknownName() throws Exception
    {
        SfxContainer sfx = new SfxContainer(contextWithPack(pack("SFXP", 2,
                new Object[][]{{"plain", PLAIN, 0}, {"packed", zlib(PACKED), 1}})));

        assertArrayEquals(PLAIN, sfx.getSound("plain"));
        assertArrayEquals(PACKED, sfx.getSound("packed"));
        assertNull(sfx.getSound("missing"));
    }

    @Test
    public void refusesABadMagicAndAnIndexPastTheEnd() throws Exception
    {
        // The second pack claims 5 entries but holds 1, with count passed apart from entries for
        // this. Its index would end at 12 + 5 × 13 = 77 bytes, but the whole pack is 12 + 13 + 16
        // = 41 bytes.
        for (byte[] bad : new byte[][]{pack("WAVE", 1, new Object[][]{{"plain", PLAIN, 0}}),
                pack("SFXP", 5, new Object[][]{{"plain", PLAIN, 0}})})
        {
            try
            {
                new SfxContainer(contextWithPack(bad));
                fail("a bad pack was accepted");
            }
            catch (IOException expected)
            {
                // newFile refuses a name that already exists with an IOException, which this catch
                // would mistake for the pack being refused; emptying the folder lets the second
                // pack's assets.zip be created.
                folder.delete();
                folder.create();
            }
        }
    }

    @Test
    public void shippedPackHoldsTheButtonSound() throws Exception
    {
        byte[] button = new SfxContainer(RuntimeEnvironment.getApplication()).getSound("button");
        assertNotNull(button);
        assertTrue(button.length > 0);
    }
}
