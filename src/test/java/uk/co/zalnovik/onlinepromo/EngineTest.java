/*
 * Drives the promo engine by calling HelperService's eng_* methods by name through reflection, on
 * a service built for each test. A test first writes a promo file into a temporary folder and
 * loads it with eng_ProcessPromoFile. It then reads parameters, or asks eng_GetBanner for a pick
 * and reads the picked text and the updated delay array through separate calls. Those later reads
 * reflect the last eng_GetBanner call. Keys and paths go in as US-ASCII byte arrays.
 */
package uk.co.zalnovik.onlinepromo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** The native promo engine's rules, through the service's native methods. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    /**
     * JUnit creates this folder before each test and deletes it, with its files, afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test, so each test builds and creates its own
     * service.
     */
    private final HelperService mService = Robolectric.buildService(HelperService.class).create().get();

    /**
     * This takes the first declared method with a matching name, whatever its parameter types, and
     * setAccessible lets private ones be called. Exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception
    {
        for (Method method : HelperService.class.getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(mService, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static byte[] bytes(String text)
    {
        // US-ASCII encoding turns each non-ASCII character into '?', so keys and paths must be
        // plain ASCII.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private int process(String promoFile) throws Exception
    {
        File file = folder.newFile();
        HelperServiceTest.writeFile(file, promoFile);
        // The tests below show the results: 1 when the file is taken, 0 when it cannot be read or
        // has no NETHOST, and 2 when it carries KILL::1.
        return (Integer) call("eng_ProcessPromoFile", (Object) bytes(file.getPath()));
    }

    private int parameter(String key) throws Exception
    {
        // The tests show -1 both for a missing key and for a value that is not a number.
        return (Integer) call("eng_GetParameter", (Object) bytes(key));
    }

    private String string(String method, Object... args) throws Exception
    {
        return new String((byte[]) call(method, args), StandardCharsets.US_ASCII);
    }

    /** the text of the banner picked for Google Play at this moment, or null for none */
    private String banner(int seed, int moment, int[] delays, String installed, String clicked) throws Exception
    {
        // Only the seed, moment, delays and the installed and clicked letters vary between tests;
        // the zeros are passed unchanged every time.
        int shown = (Integer) call("eng_GetBanner", seed, HelperService.GAME_GO, HelperService.STORE_GOOGLEPLAY, moment, delays,
                bytes(installed), 0, 0, bytes(clicked), 0);
        // Any result other than 1 counts as no banner, so a stale text from an earlier pick is
        // never read.
        return (shown == 1) ? string("eng_GetBanner_Text") : null;
    }

    private int[] delays() throws Exception
    {
        return (int[]) call("eng_GetBanner_Delays");
    }

    @Test
    public void answersParametersAndRefusesFilesItCannotUse() throws Exception
    {
        // Lines may end in CRLF or LF, and a line without '::' is skipped without refusing the
        // file.
        assertEquals(1, process("NETHOST::http://host/\r\nARTHOST::http://art/\nREFRESH::90\nA::12\nB::x\nnot an entry\n"));
        assertEquals(12, parameter("A::"));
        // B holds "x", which is not a number, so the numeric lookup answers -1 as for a missing
        // key. The string lookup below still gives "x".
        assertEquals(-1, parameter("B::"));
        assertEquals(-1, parameter("C::"));
        assertEquals("x", string("eng_GetStringParameter", (Object) bytes("B::")));
        assertEquals("", string("eng_GetStringParameter", (Object) bytes("C::")));
        assertEquals("http://host/", string("eng_GetNetHost"));
        assertEquals("http://art/", string("eng_GetGraphicHost"));
        assertEquals(90, (int) (Integer) call("eng_GetTimeBeforeRefresh"));
        assertEquals(0, (int) (Integer) call("eng_GetTimeBeforeRefreshGraphics"));

        assertEquals(0, (int) (Integer) call("eng_ProcessPromoFile", (Object) bytes("/no/such/file")));
        // The refused file leaves the earlier values in place, as the next assert shows.
        assertEquals(0, process("A::13\n"));
        assertEquals("a file without NETHOST changes nothing", 12, parameter("A::"));
        assertEquals(1, process("NETHOST::h\nKILL::0\n"));
        assertEquals(2, process("NETHOST::h\nKILL::1\n"));
    }

    @Test
    public void aMomentsDelayCountsDownThenTheGapFollowsAShownBanner() throws Exception
    {
        // Moment 1 uses delay slot 0. With 2 there, nothing shows and the slot drops to 1. With 0
        // there, the banner shows, the slot becomes the GAP value 3, slot 1 keeps its 5, and slot
        // 4 becomes 1, the number of the banner just shown.
        process("NETHOST::h\nGAP::3\nBANNER::1|0|c|Chess|Get|i|l|0\n");

        assertEquals(null, banner(0, 1, new int[]{2, 0, 0, 0, 0}, "", ""));
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, delays());
        assertEquals("Chess", banner(0, 1, new int[]{0, 5, 0, 0, 0}, "", ""));
        assertArrayEquals(new int[]{3, 5, 0, 0, 1}, delays());
    }

    @Test
    public void thePopupPercentageGatesOnTheSeed() throws Exception
    {
        // Seed 29 passes and seed 30 fails against POPPCT 30. Seed -1 would pass if it were read
        // as signed; read as unsigned it is 4294967295 and fails.
        process("NETHOST::h\nPOPPCT::30\nBANNER::1|0|c|Chess|Get|i|l|0\n");

        assertEquals("Chess", banner(29, 1, new int[5], "", ""));
        assertEquals(null, banner(30, 1, new int[5], "", ""));
        assertEquals("the seed counts as unsigned", null, banner(-1, 1, new int[5], "", ""));
    }

    @Test
    public void picksBySeedSkippingTheBannerShownLast() throws Exception
    {
        // Seed 0 picks Chess and seed 100 picks Checkers. When slot 4 says banner 1 was shown
        // last, seed 0 gets Checkers. With installed "K" removing Checkers, Chess is the only
        // banner left and is shown even though it was shown last.
        process("NETHOST::h\nBANNER::1|0|c|Chess|Get|i|l|0\nBANNER::1|0|k|Checkers|Get|i|l|0\n");

        assertEquals("Chess", banner(0, 1, new int[5], "", ""));
        assertEquals("Checkers", banner(100, 1, new int[5], "", ""));
        assertEquals("Checkers", banner(0, 1, new int[]{0, 0, 0, 0, 1}, "", ""));
        assertEquals("the only one left is shown again", "Chess", banner(0, 1, new int[]{0, 0, 0, 0, 1}, "K", ""));
    }

    @Test
    public void leavesOutInstalledAndClickedAppsOtherStoresAndMoments() throws Exception
    {
        // From these rows, the first field is the moment (0 for any), the second is the store (0
        // for any) and the third is the letter code. A letter in the installed or clicked string
        // removes the banner with that code in either case. With "c" installed and "B" clicked, no
        // banner is left.
        process("NETHOST::h\nBANNER::2|0|c|Chess|Get|i|l|0\nBANNER::1|2|k|Amazon only|Get|i|l|0\nBANNER::0|1|b|Any moment|Get|i|l|0\n");

        assertEquals("Chess", banner(0, 2, new int[5], "", ""));
        assertEquals("Any moment", banner(0, 2, new int[5], "C", ""));
        assertEquals("Any moment", banner(0, 2, new int[5], "", "c"));
        assertEquals(null, banner(0, 2, new int[5], "c", "B"));
        assertEquals("Any moment", banner(0, 1, new int[5], "", ""));
        assertEquals(null, banner(0, 3, new int[5], "b", ""));
    }
}
