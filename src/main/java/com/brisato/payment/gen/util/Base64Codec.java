/*
 * Converts between byte arrays and standard Base64 text, which uses the alphabet A–Z, a–z, 0–9,
 * '+' and '/' with '=' padding. The static block builds both lookup tables once. encodeTable maps
 * each six-bit value to its character, and decodeTable maps each ASCII character back to its value
 * or to -1. decode strips whitespace, checks whole four-character blocks and the padding rules,
 * and returns null on any malformed input. encode writes four characters per three bytes and pads
 * the tail.
 */
package com.brisato.payment.gen.util;

public final class Base64Codec
{


    /**
     * Indexed by character code below 128; the 0xff stored here reads back as the byte -1, which
     * marks characters outside the alphabet.
     */
    private static final byte[] decodeTable;
    
    private static final char[] encodeTable;
    
    static
    {
        decodeTable = new byte[128];
        for (int i = 0; i < 128; i++)
        {
            decodeTable[i] = (byte) 0xff;
        }
        for (int i = 'Z'; i >= 'A'; i--)
            decodeTable[i] = (byte) (i - 'A');
        for (int i = 'z'; i >= 'a'; i--)
            decodeTable[i] = (byte) (i - 'a' + 26);
        for (int i = '9'; i >= '0'; i--)
            decodeTable[i] = (byte) (i - '0' + 52);
        // The character codes of '>' and '?' are 62 and 63, the same indices that encodeTable maps
        // to '+' and '/'.
        decodeTable['+'] = (byte) '>';
        decodeTable['/'] = (byte) '?';
        
        encodeTable = new char[64];
        for (int i = 0; i <= 25; i++)
        {
            encodeTable[i] = (char) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++)
        {
            encodeTable[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++)
        {
            encodeTable[i] = (char) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
        }
    private static boolean isPadding(char c)
    {
        return c == '=';
    }
    /**
     * Characters of 128 and above would run past the table, so they are rejected before the
     * lookup; '=' maps to -1, so it never counts as a Base64 character.
     */
    private static boolean isBase64Char(char c)
    {
        return (c < 128 && decodeTable[c] != -1);
    }

    /**
     * Returns null for null input, for a length that is not a multiple of four after whitespace is
     * removed, for any character outside the alphabet, for padding anywhere but the last block, or
     * for non-zero bits left over before padding; input made only of whitespace gives an empty
     * array.
     */
    public static byte[] decode(String original_encoded)
    {
        if (original_encoded == null)
            return null;
        
        char[] encoded;
        encoded = original_encoded.toCharArray();
        
        char[] tmp;
        if (encoded == null)
        {
            tmp = encoded;
            encoded = null;
        } else
        {
            // Drops spaces, tabs, carriage returns and line feeds so that line-wrapped text
            // decodes, then copies what is left into an array of the exact remaining length.
            tmp = new char[encoded.length];
            int i1 = 0;
            int i2 = 0;
            for (int e = encoded.length; i1 < e; i1++)
            {
                char c = encoded[i1];
                if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
                {
                    continue;
                } else
                {
                    tmp[i2++] = encoded[i1];
                }
            }
            encoded = new char[i2];
            System.arraycopy(tmp, 0, encoded, 0, i2);
        }
        if (encoded == null || encoded.length % 4 != 0)
        {
            return null;
        }
        final int encodedBlocks = encoded.length / 4;
        if (encodedBlocks == 0)
        {
                return new byte[0];
        }
        // Sized for full blocks; when the last block carries padding, the bytes are copied into a
        // shorter array below.
        byte[] decoded = new byte[encodedBlocks * 3];
        int j = 0;
        int i = 0;
        for (; j < encodedBlocks - 1; j++)
        {
            char encoded_0 = encoded[i++];
            char encoded_1 = encoded[i++];
            char encoded_2 = encoded[i++];
            char encoded_3 = encoded[i++];
            if (!isBase64Char(encoded_0) || !isBase64Char(encoded_1) || !isBase64Char(encoded_2) || !isBase64Char(encoded_3))
                {
                return null;
                }
            byte sextet0 = decodeTable[encoded_0];
            byte sextet1 = decodeTable[encoded_1];
            byte sextet2 = decodeTable[encoded_2];
            byte sextet3 = decodeTable[encoded_3];
            // Four six-bit values pack into three bytes. The first byte holds all six bits of
            // sextet0 and the top two of sextet1. The second holds the low four bits of sextet1
            // and the top four of sextet2. The third holds the low two bits of sextet2 and all of
            // sextet3.
            decoded[3 * j + 0] = (byte) (sextet0 << 2 | sextet1 >> 4);
            decoded[3 * j + 1] = (byte) (((sextet1 & 0x0F) << 4) | sextet2 >> 2 & 0x0F);
            decoded[3 * j + 2] = (byte) (sextet2 << 6 | sextet3);
        
            }
        // The last block is handled on its own because only it may end in one or two '='
        // characters.
        char encoded_0 = encoded[i++];
        char encoded_1 = encoded[i++];
        if (!isBase64Char(encoded_0) || !isBase64Char(encoded_1))
        {
            return null;
        }
        byte sextet0 = decodeTable[encoded_0];
        byte sextet1 = decodeTable[encoded_1];
        char encoded_2 = encoded[i++];
        char encoded_3 = encoded[i++];
        byte[] result;
        if (isBase64Char(encoded_2) && isBase64Char(encoded_3))
        {
            byte sextet2 = decodeTable[encoded_2];
            byte sextet3 = decodeTable[encoded_3];
            decoded[3 * j + 0] = (byte) (sextet0 << 2 | sextet1 >> 4);
            decoded[3 * j + 1] = (byte) (((sextet1 & 0x0F) << 4) | sextet2 >> 2 & 0x0F);
            decoded[3 * j + 2] = (byte) (sextet2 << 6 | sextet3);
            result = decoded;
        } else if (isPadding(encoded_2) && isPadding(encoded_3))
        {
            // With two '=' only one byte is encoded, so the low four bits of sextet1 must be zero;
            // any other value is rejected.
            if ((sextet1 & 0x0F) != 0)
            {
                return null;
            }
            result = new byte[j * 3 + 1];
            System.arraycopy(decoded, 0, result, 0, j * 3);
            result[3 * j + 0] = (byte) (sextet0 << 2 | sextet1 >> 4);
        } else if (isBase64Char(encoded_2) && isPadding(encoded_3))
        {
            byte sextet2 = decodeTable[encoded_2];
            // With one '=' two bytes are encoded, and the low two bits of sextet2 must be zero.
            // For "TWE=" the values 19, 22 and 4 pass this check and give 19<<2|22>>4 = 77 and
            // 6<<4|4>>2 = 97, which is "Ma".
            if ((sextet2 & 0x03) != 0)
            {
                return null;
            }
            result = new byte[j * 3 + 2];
            System.arraycopy(decoded, 0, result, 0, j * 3);
            result[3 * j + 0] = (byte) (sextet0 << 2 | sextet1 >> 4);
            result[3 * j + 1] = (byte) (((sextet1 & 0x0F) << 4) | sextet2 >> 2 & 0x0F);
        } else
        {
            // Covers '=' followed by a data character, and any other non-alphabet character in the
            // last two places.
            return null;
        }
        return result;
    }
    

    /**
     * Returns null for null input and an empty string for an empty array; otherwise the output has
     * four characters for each started group of three bytes.
     */
    public static String encode(byte[] original)
    {
        if (original == null)
            return null;
        String str = "";
        if (original.length != 0)
        {
            // Works in bits: for 2 bytes, bits is 16, bitsDiv is 0 and bitsRem is 16, so the
            // single block comes from the tail branch with one '='.
            int bits = original.length << 3;
            final int bitsRem = bits % 24;
            final int bitsDiv = bits / 24;
            final int encodedBlocks = bitsRem != 0 ? bitsDiv + 1 : bitsDiv;
            char[] encoded = new char[encodedBlocks << 2];
            int i3 = 0;
            int e = 0;
            for (int i = 0; i < bitsDiv; i++)
            {
                byte original_0 = original[i3++];
                byte original_1 = original[i3++];
                byte original_2 = original[i3++];
                byte b6 = (byte) (original_1 & 0x0F);
                byte b5 = (byte) (original_0 & 0x03);
                // Java's >> on a negative byte copies the sign bit into the top bits, and the XOR
                // clears those copies; for 0xFF this gives 63 rather than -1, which keeps the
                // result a valid table index.
                byte b2 = (original_0 & 0x80) == 0 ? (byte) (original_0 >> 2)
                        : (byte) (original_0 >> 2 ^ 0xC0);
                byte b4 = (original_1 & 0x80) == 0 ? (byte) (original_1 >> 4)
                        : (byte) (original_1 >> 4 ^ 0xF0);
                byte b3 = (original_2 & 0x80) == 0 ? (byte) (original_2 >> 6)
                        : (byte) (original_2 >> 6 ^ 0xFC);
                encoded[e++] = encodeTable[b2];
                encoded[e++] = encodeTable[b4 | (b5 << 4)];
                encoded[e++] = encodeTable[(b6 << 2) | b3];
                encoded[e++] = encodeTable[original_2 & 0x3F];
            }
            // One leftover byte gives two characters and '=='. For the byte 77, 77>>2 = 19 gives
            // 'T' and (77&3)<<4 = 16 gives 'Q', so the output is "TQ==".
            if (bitsRem == 8)
            {
                byte original_0 = original[i3];
                byte b5 = (byte) (original_0 & 0x03);
                byte b2 = (original_0 & 0x80) == 0 ? (byte) (original_0 >> 2)
                        : (byte) (original_0 >> 2 ^ 0xC0);
                encoded[e++] = encodeTable[b2];
                encoded[e++] = encodeTable[b5 << 4];
                encoded[e++] = '=';
                encoded[e++] = '=';
            } else if (bitsRem == 16)
            {
                // Two leftover bytes give three characters and one '='. For 77 and 97 the indices
                // are 19, 16|6 = 22 and 1<<2 = 4, which produce "TWE=".
                byte original_0 = original[i3++];
                byte original_1 = original[i3];
                byte b6 = (byte) (original_1 & 0x0F);
                byte b5 = (byte) (original_0 & 0x03);
                byte b2 = (original_0 & 0x80) == 0 ? (byte) (original_0 >> 2)
                        : (byte) (original_0 >> 2 ^ 0xC0);
                byte b4 = (original_1 & 0x80) == 0 ? (byte) (original_1 >> 4)
                        : (byte) (original_1 >> 4 ^ 0xF0);
                encoded[e++] = encodeTable[b2];
                encoded[e++] = encodeTable[b4 | (b5 << 4)];
                encoded[e++] = encodeTable[b6 << 2];
                encoded[e++] = '=';
            }
            str = new String(encoded);
        }
        return str;
    }
}
