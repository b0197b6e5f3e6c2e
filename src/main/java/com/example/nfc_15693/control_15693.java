/*
 * Sends raw ISO 15693 (NfcV) commands to the tag carried in an NFC discovery Intent, and returns
 * the tag's reply or a success flag. Every operation takes the same path. It gets the Tag extra
 * from the Intent, wraps it in NfcV and connects. It then builds a frame of flags byte, command
 * code, the 8-byte UID from the Intent's ID extra and any parameters, calls transceive and closes.
 * Each call opens and closes its own connection, so the methods can run in any order, but only
 * while the tag is still in the field. Failures come back as null, false or 0, with the
 * IOException printed rather than thrown.
 */
package com.example.nfc_15693;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;

/**
 * Holds only static helpers and no fields, so no state carries over from one call to the next.
 */
public class control_15693 {

    public static byte[] getUID(Intent intent) {
        // The other methods copy the first 8 bytes of this same ID extra into their frames as the
        // tag address; a null Intent gives null.
        if (intent != null) {
            return intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        }
        return null;
    }

    public static byte[] readSingleBlock(Intent intent, int adr) {
        // Negative block numbers are rejected, but larger ones are not: the byte cast below keeps
        // only the low 8 bits, so adr 260 reads block 4.
        if ((intent == null) || (adr < 0)) return null;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                byte[] bArrayReceive = null;
                try {
                    // transceive needs an open connection, and every path below closes it again
                    // before returning.
                    nfcvTag.connect();
                    byte[] bArraySend = new byte[11];
                    // 0x22 sets the ISO 15693 high-data-rate and addressed request flags, and the
                    // addressed flag is why the UID must follow the command code.
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x20; //Command code: Read Single Block
                    // Bytes 2 to 9 carry the UID, so the ID extra must hold at least 8 bytes, the
                    // length of an ISO 15693 UID.
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArraySend[10] = (byte) adr;   //Block number
                    // The reply begins with the response flags byte, and the block data follows
                    // when no error is flagged; a tag with 4-byte blocks answers with 5 bytes.
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                return bArrayReceive;
            }
        }
        return null;
    }

    public static boolean writeSingleBlock(Intent intent, int adr, byte[] data) {
        // A null data array is refused before any connection is made; an empty one is accepted and
        // writes zeros.
        if ((data == null) || (intent == null) || (adr < 0)) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);
            if (nfcvTag != null) {
                byte[] bArrayReceive = null;
                try {
                    nfcvTag.connect();
                    // 15 bytes are flags, command, 8-byte UID, block number and a 4-byte block of
                    // data.
                    byte[] bArraySend = new byte[15];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x21; //Command code: Write Single Block
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArraySend[10] = (byte) adr;
                    // At most 4 bytes are copied, and shorter data leaves the rest zero: a 2-byte
                    // array writes those two bytes followed by 0x00 0x00.
                    System.arraycopy(data, 0, bArraySend, 11, (data.length > 4) ? 4 : data.length);
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    return false;
                }
                // A successful write reply is the flags byte alone, while an error reply adds an
                // error code byte, so a one-byte reply counts as success.
                return (bArrayReceive.length == 1) ? true : false;
            }
        }
        return false;
    }

    public static byte[] readMultipleBlocks(Intent intent, int adr, int blks) {
        // blks follows the ISO 15693 count-minus-one encoding, so 0 is valid and means one block.
        if ((intent == null) || (adr < 0) || (blks < 0)) return null;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);
            if (nfcvTag != null) {
                byte[] bArrayReceive = null;
                try {
                    nfcvTag.connect();
                    // 12 bytes are flags, command, 8-byte UID, first block number and block count.
                    byte[] bArraySend = new byte[12];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x23; //Command code: Read Multiple Blocks
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArraySend[10] = (byte) adr;   //Block number
                    // blks 3 with adr 10 asks for blocks 10 to 13; the returned array is the flags
                    // byte followed by all their data.
                    bArraySend[11] = (byte) blks;
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                return bArrayReceive;
            }
        }
        return null;
    }
    
    /**
     * Builds a "0x"-prefixed string of two lowercase hex digits per byte, and returns null for
     * null or empty input.
     */
    private static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The byte is sign-extended to int before the shift, so the mask is what keeps only
            // the high nibble: -91 (0xA5) gives 10, printed as 'a'.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            // Each digit pair is also printed to standard output as it is produced.
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }
    
    public static boolean writeMultipleBlocks(Intent intent, int adr, int blks, byte[] data) {
        if ((data == null) || (intent == null) || (adr < 0) || (blks < 0)) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);
            if (nfcvTag != null) {
                byte[] bArrayReceive = null;
                try {
                    nfcvTag.connect();
                    // After the 12-byte header come (blks+1) blocks of 4 bytes, so blks 1 writes
                    // two blocks and the frame is 20 bytes long.
                    byte[] bArraySend = new byte[12+(blks+1)*4];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x24; //Command code: Write Multiple Blocks
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArraySend[10] = (byte) adr;   
                    bArraySend[11] = (byte) blks;
                    // Data beyond the covered blocks is cut off, and shorter data leaves trailing
                    // zeros: with blks 1 and 5 data bytes, frame bytes 17 to 19 stay 0.
                    System.arraycopy(data, 0, bArraySend, 12, (data.length > ((blks+1)*4)) ? ((blks+1)*4) : data.length);
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    // The frame length and the reply in hex are written to standard output after
                    // the connection is closed.
                    System.out.print("len="+bArraySend.length + "\n");
                    System.out.print(bytesToHexString(bArrayReceive));
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    return false;
                }
                // As for a single write, a reply of only the flags byte means the tag reported no
                // error.
                return (bArrayReceive.length == 1) ? true : false;
            }
        }
        return false;
    }

    public static boolean lockSingleBlock(Intent intent, int adr) {
        // The result is kept in bReturn, starting false, so a missing tag, a missing NfcV or an
        // I/O error all fall through to the single return of false.
        if ((intent == null) || (adr < 0)) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bArrayReceive = null;
        boolean bReturn = false;
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                try {
                    nfcvTag.connect();
                    byte[] bArraySend = new byte[11];
                    bArraySend[0] = (byte) 0x22; //Flags
                    // ISO 15693 defines no unlock command, so a true result means this block stays
                    // read-only from then on.
                    bArraySend[1] = (byte) 0x22; //Command code: Lock Single Block
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArraySend[10] = (byte) adr;  //Block number
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    // A one-byte reply is the flags byte without an error code.
                    bReturn = (bArrayReceive.length == 1) ? true : false;
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return bReturn;
    }

    public static byte getDSFID(Intent intent) {
        // The DSFID comes from discovery data Android already holds, so no connection is opened. A
        // missing tag returns 0, which cannot be told apart from a tag whose DSFID is 0.
        if (intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                NfcV nfcvTag = NfcV.get(tag);
                if (nfcvTag != null) return nfcvTag.getDsfId();
            }
        }

        return 0;
    }

    public static byte[] getSystemInformation(Intent intent) {
        if (intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                NfcV nfcvTag = NfcV.get(tag);

                if (nfcvTag != null) {
                    byte[] bArrayReceive = null;
                    try {
                        nfcvTag.connect();
                        // Get System Information takes no parameters, so the frame is just flags,
                        // command and UID, 10 bytes.
                        byte[] bArraySend = new byte[10];
                        bArraySend[0] = (byte) 0x22; //Flags
                        bArraySend[1] = (byte) 0x2b; //Command code: Get System Information
                        System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                        bArrayReceive = nfcvTag.transceive(bArraySend);
                        nfcvTag.close();
                    } catch (IOException e) {
                        try {
                            nfcvTag.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                    // The reply is returned unparsed, starting with the response flags byte, and
                    // is null after an I/O error.
                    return bArrayReceive;
                }
            }
        }
        return null;
    }



    public static boolean writeDSFID(Intent intent, byte dsfid) {
        // Any byte value is accepted for dsfid; only a null Intent is refused up front.
        if (intent == null) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bArrayReceive = null;
        boolean bReturn = false;
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                try {
                    nfcvTag.connect();
                    byte[] bArraySend = new byte[11];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x29; //Command code: Write DSFID
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    // The new DSFID is the single parameter byte after the UID.
                    bArraySend[10] = dsfid;
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    // Success is judged like the block writes: the tag answered with the flags
                    // byte only.
                    bReturn = (bArrayReceive.length == 1) ? true : false;
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return bReturn;
    }

    public static boolean lockDSFID(Intent intent) {
        // Like the block lock, this takes effect for good on the tag, and later Write DSFID
        // commands are expected to fail.
        if (intent == null) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bArrayReceive = null;
        boolean bReturn = false;
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                try {
                    nfcvTag.connect();
                    // Only flags, command and UID are sent, since the lock has no parameters.
                    byte[] bArraySend = new byte[10];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x2a; //Command code: Lock DSFID
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    bReturn = (bArrayReceive.length == 1) ? true : false;
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return bReturn;
    }

    public static boolean writeAFI(Intent intent, byte afi) {
        // Follows the same frame layout and result rule as writeDSFID, differing only in command
        // code and parameter.
        if (intent == null) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bArrayReceive = null;
        boolean bReturn = false;
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                try {
                    nfcvTag.connect();
                    byte[] bArraySend = new byte[11];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x27; //Command code: Write AFI
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    // The AFI byte is sent as given, with no range check.
                    bArraySend[10] = afi;
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    bReturn = (bArrayReceive.length == 1) ? true : false;
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return bReturn;
    }

    public static boolean lockAFI(Intent intent) {
        // After a true result from this method, writeAFI on the same tag is expected to return
        // false.
        if (intent == null) return false;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bArrayReceive = null;
        boolean bReturn = false;
        if (tag != null) {
            NfcV nfcvTag = NfcV.get(tag);

            if (nfcvTag != null) {
                try {
                    nfcvTag.connect();
                    byte[] bArraySend = new byte[10];
                    bArraySend[0] = (byte) 0x22; //Flags
                    bArraySend[1] = (byte) 0x28; //Command code: Lock AFI
                    System.arraycopy(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), 0, bArraySend, 2, 8);
                    bArrayReceive = nfcvTag.transceive(bArraySend);
                    nfcvTag.close();
                    // One byte back means the tag set no error flag, so the lock is reported as
                    // applied.
                    bReturn = (bArrayReceive.length == 1) ? true : false;
                } catch (IOException e) {
                    try {
                        nfcvTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return bReturn;
    }
}
