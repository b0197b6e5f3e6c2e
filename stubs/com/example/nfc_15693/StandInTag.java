/*
 * Stand-in for an ISO 15693 (NfcV) tag and the phone's NFC service that talks to it; used by tests
 * and by Phone only, never shipped. It gives the discovery intent that the service would deliver,
 * and answers as the tag service the raw frames that control_15693 passes to NfcV.transceive. The
 * replies follow ISO 15693 and are computed from its memory: an 8-byte UID, 28 blocks of 4 bytes
 * with a lock flag each, and a DSFID and an AFI byte with their own lock flags.
 */
package com.example.nfc_15693;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Random;

public class StandInTag extends INfcTag.Default {
    static final int BLOCKS = 28;
    static final int BLOCK_SIZE = 4;
    // Error codes of ISO 15693: command not supported, block not available, block locked.
    static final int NOT_SUPPORTED = 0x01, NO_SUCH_BLOCK = 0x10, LOCKED = 0x12;

    final byte[] uid = new byte[8];
    final byte[][] blocks = new byte[BLOCKS][BLOCK_SIZE];
    final boolean[] locked = new boolean[BLOCKS];
    byte dsfid, afi;
    boolean dsfidLocked, afiLocked;
    byte infoFlags = 0x0F; // a tag lacking a system-information field clears its bit

    public StandInTag() {
        new Random().nextBytes(uid);
        uid[7] = (byte) 0xE0; // Android gives the UID least significant byte first.
    }

    /** The intent that the NFC service delivers when this tag comes into the field. */
    public Intent discoveryIntent() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, dsfid);
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 1, 1L, this);
        // Robolectric's NfcV.connect() only flips a flag, so the tag is marked connected here.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, uid)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int serviceHandle, byte[] frame, boolean raw) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply(frame));
    }

    /** frame: flags, command code, the 8-byte UID, then the command's parameters. */
    private byte[] reply(byte[] frame) {
        int first = frame.length > 10 ? frame[10] & 0xFF : 0;
        int count = frame.length > 11 ? (frame[11] & 0xFF) + 1 : 1;
        switch (frame[1]) {
            case 0x20: // read single block
                if (first >= BLOCKS) return error(NO_SUCH_BLOCK);
                return ok(blocks[first]);
            case 0x21: // write single block
                if (first >= BLOCKS) return error(NO_SUCH_BLOCK);
                if (locked[first]) return error(LOCKED);
                System.arraycopy(frame, 11, blocks[first], 0, BLOCK_SIZE);
                return ok();
            case 0x22: // lock block
                if (first >= BLOCKS) return error(NO_SUCH_BLOCK);
                locked[first] = true;
                return ok();
            case 0x23: { // read multiple blocks
                if (first + count > BLOCKS) return error(NO_SUCH_BLOCK);
                byte[] data = new byte[count * BLOCK_SIZE];
                for (int i = 0; i < count; i++) {
                    System.arraycopy(blocks[first + i], 0, data, i * BLOCK_SIZE, BLOCK_SIZE);
                }
                return ok(data);
            }
            case 0x24: // write multiple blocks
                if (first + count > BLOCKS) return error(NO_SUCH_BLOCK);
                for (int i = 0; i < count; i++) {
                    if (locked[first + i]) return error(LOCKED);
                }
                for (int i = 0; i < count; i++) {
                    System.arraycopy(frame, 12 + i * BLOCK_SIZE, blocks[first + i], 0, BLOCK_SIZE);
                }
                return ok();
            case 0x27: // write AFI
                if (afiLocked) return error(LOCKED);
                afi = frame[10];
                return ok();
            case 0x28: // lock AFI
                afiLocked = true;
                return ok();
            case 0x29: // write DSFID
                if (dsfidLocked) return error(LOCKED);
                dsfid = frame[10];
                return ok();
            case 0x2A: // lock DSFID
                dsfidLocked = true;
                return ok();
            case 0x2B: { // get system information: the info flags say which of DSFID, AFI, memory size and IC reference follow
                byte[] fields = {dsfid, afi, (byte) (BLOCKS - 1), (byte) (BLOCK_SIZE - 1), 0x01}; // 0x01: IC reference
                int[] flagOf = {0x01, 0x02, 0x04, 0x04, 0x08};
                byte[] info = new byte[9 + fields.length];
                info[0] = infoFlags;
                System.arraycopy(uid, 0, info, 1, 8);
                int length = 9;
                for (int i = 0; i < fields.length; i++) {
                    if ((infoFlags & flagOf[i]) != 0) info[length++] = fields[i];
                }
                return ok(Arrays.copyOf(info, length));
            }
            default:
                return error(NOT_SUPPORTED);
        }
    }

    private static byte[] ok(byte... data) {
        byte[] reply = new byte[data.length + 1]; // response flags 0x00: no error
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }

    private static byte[] error(int code) {
        return new byte[] {0x01, (byte) code};
    }
}
