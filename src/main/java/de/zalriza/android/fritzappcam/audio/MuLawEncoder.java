/*
 * Encodes 16-bit PCM sample values into 8-bit μ-law-style codes: seven magnitude bits in eight
 * segments, plus the sign bit 0x80. buildTable precomputes the code for every 12-bit magnitude
 * from 0 to 4096. lookup drops the low three bits of a sample's magnitude, reads the table and
 * adds the sign. buildTable must run before lookup; after clearTable, lookup throws a
 * NullPointerException.
 */
package de.zalriza.android.fritzappcam.audio;

/**
 * PCM16Bit to μ-Law encode.
 */
public class MuLawEncoder {

    private byte[] table;

    public void clearTable() {
        table = null;
    }

    public void buildTable() {
        // 4097 entries, so that magnitude 32768 >> 3 = 4096 also has a slot.
        table = new byte[4096 + 1];

        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) encode(i, false);
        }
    }

    public int lookup(int value) {
        int s = value < 0 ? -value : value;
        int r = table[s >> 3];

        return value < 0 ? r | 0x80 : r;
    }

    public int encode(int value, boolean shift3) {
        final int original = value;
        int r;      // u-law encoded value as int

        if (value < 0)
            value = -value;

        if (shift3)
            value >>= 3;

        // 4096, the magnitude of -32768, is the only one above 12 bits; it encodes as the maximum
        if (value > 0x0FFF)
            value = 0x0FFF;

        // Example: 100 (0x64) falls in the 0x40 segment and gives ((100 >> 2) & 0xF) | 0x20 =
        // 0x29; the top segment reaches at most 0x7F.
        if ((value & 0x0FE0) == 0)      // >= 0000 0000 0000 0000 & <= 0000 0000 0001 1111
            r = (value >> 1) & 0x000F;
        else if ((value & 0x0FE0) == 0x0020)   // >= 0000 0000 0010 0000 & <= 0000 0000 0011 1111
            r = ((value >> 1) & 0x000F) | 0x0010;
        else if ((value & 0x0FC0) == 0x0040)   // >= 0000 0000 0100 0000 & <= 0000 0000 0111 1111
            r = ((value >> 2) & 0x000F) | 0x0020;
        else if ((value & 0x0F80) == 0x0080)   // >= 0000 0000 1000 0000 & <= 0000 0000 1111 1111
            r = ((value >> 3) & 0x000F) | 0x0030;
        else if ((value & 0x0F00) == 0x0100)   // >= 0000 0001 0000 0000 & <= 0000 0001 1111 1111
            r = ((value >> 4) & 0x000F) | 0x0040;
        else if ((value & 0x0E00) == 0x0200)   // >= 0000 0010 0000 0000 & <= 0000 0011 1111 1111
            r = ((value >> 5) & 0x000F) | 0x0050;
        else if ((value & 0x0C00) == 0x0400)   // >= 0000 0100 0000 0000 & <= 0000 0111 1111 1111
            r = ((value >> 6) & 0x000F) | 0x0060;
        else
            r = (value >> 7) | 0x0070;

        // sign, taken from the unmodified input
        if ((original & 0x8000) != 0)
            r |= 0x0080;

        return r;
    }
}
