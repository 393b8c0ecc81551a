package eu.quamera.baxi.util;

/**
 * Char/byte array conversions for ISO-8859-1 text: each char is one byte.
 */
public class Conversions {

    /** The first len chars as bytes (low 8 bits of each char). */
    public static byte[] charArr2ByteArr(char[] chars, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /** The first len bytes as chars 0..255. */
    public static char[] byteArr2CharArr(byte[] bytes, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }
}
