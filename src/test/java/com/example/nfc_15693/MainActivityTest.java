/*
 * Drives MainActivity under Robolectric by typing into and clicking its views through Phone.tap,
 * then checks the log text. Each test gets its own StandInTag in card, and the activity reaches
 * that same object through transceive, so tag fields changed between taps take effect at once. The
 * activity is built on the first tap with the tag's discovery intent unless a test calls start
 * beforehand.
 */
package com.example.nfc_15693;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Each job through MainActivity as the app joins it, against the stand-in tag from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test method, so tag memory and lock flags last only through
     * one test's taps.
     */
    private final StandInTag card = new StandInTag();
    private MainActivity activity;

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Makes the taps in order, as Phone does, and returns the log after the last one. */
    private String tap(String... words) {
        // A test that wants another intent, such as a launcher start, must call start before its
        // first tap.
        if (activity == null) start(card.discoveryIntent());
        String log = null;
        // Only the log after the last word is kept, and it holds every line written since the last
        // qingping.
        for (String word : words) log = Phone.tap(activity, word);
        return log;
    }

    @Test
    public void getUidShowsTheTagsUid() {
        StringBuilder hex = new StringBuilder();
        // Each UID byte becomes two lowercase hex digits in stored order, so 0x04 gives 04.
        for (byte b : card.uid) hex.append(String.format("%02x", b));
        assertEquals("<UID> : 0x" + hex + "\n", tap("xunka"));
    }

    @Test
    public void writeBlockThenReadItBack() {
        // The read shows the whole reply: response flag 00, then block 3 holding A and B as 41 42,
        // padded with 00 00.
        assertEquals("write sucess!0x0041420000", tap("kuaihao=3", "inputdata=AB", "xieru", "duqu"));
        assertEquals("address must be not null!!\n", tap("qingping", "kuaihao=", "duqu"));
    }

    @Test
    public void lockedBlockRefusesWrites() {
        assertEquals("lock add=5 ok\nwrite error\n", tap("kuaihao=5", "inputdata=AB", "lock", "xieru"));
    }

    @Test
    public void writeMoreThenReadMore() {
        assertEquals("Write more block success \nData read from more block  :\n0x004142434445464748\n",
                tap("start=2", "blocks=1", "writemoredata=ABCDEFGH", "writemore", "readmore"));
    }

    @Test
    public void dsfidIsWrittenReadAndLocked() {
        assertEquals("DSFID write error\n", tap("writeDSFID")); // the field is still empty
        assertEquals("DSFID write ok\nDSFID=53\nlock DSFID ok\nDSFID write error\n",
                tap("qingping", "DSFIDdata=5", "writeDSFID", "DSFID", "lockDSFID", "writeDSFID"));
    }

    @Test
    public void afiIsWrittenReadAndLocked() {
        assertEquals("AFI write error\n", tap("writeAFI")); // the field is still empty
        assertEquals("AFI write ok\nAFI=53\nlock AFI ok\nAFI write error\n",
                tap("qingping", "AFIdata=5", "writeAFI", "AFI", "lockAFI", "writeAFI"));
        card.infoFlags = 0x01; // a tag without AFI: the reply is 11 bytes, ending with the DSFID
        assertEquals("DSFID=0\n", tap("qingping", "DSFID", "AFI"));
    }

    @Test
    public void clearEmptiesTheLog() {
        assertEquals("", tap("xunka", "qingping"));
    }

    @Test
    public void launcherStartWithoutTag() {
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertEquals("Please send the card to identify areas!", tap("xunka"));
        assertEquals("Read ERROR\n", tap("start=0", "blocks=0", "readmore"));
    }

    @Test
    public void getDsfidReadsTheDiscoveryData() {
        card.dsfid = 0x2F;
        // The tag's dsfid must be set before discoveryIntent is built, since that is when it goes
        // into the extras.
        assertEquals(0x2F, control_15693.getDSFID(card.discoveryIntent()));
    }

    @Test
    public void stringToBytesParsesHexPairs() {
        assertArrayEquals(new byte[] {0x0A, 0x1B}, MainActivity.stringToBytes("0a1B"));
        // An empty string gives null rather than an empty array.
        assertNull(MainActivity.stringToBytes(""));
    }
}
