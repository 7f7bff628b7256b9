package com.velvavan.HourFace;

/**
 * Decodes the base64 text that the face web API delivers.
 */
public class Base64 {

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
