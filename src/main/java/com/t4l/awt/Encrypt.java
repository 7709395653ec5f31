package com.t4l.awt;

import java.io.IOException;
import java.util.Base64;

public class Encrypt {
	
    /**
     * Test method for com.t4l.awt.Encrypt.java
     */
    public static void main(String args[]) {

    	String test = "This is a test";
    	System.out.println("Testing Encrypt with string: " + test);

    	try {
    		String enc = encodeString(test);
    		System.out.println("Encoded: " + enc);
    		System.out.println("Decoded: " + decodeString(enc));
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     *	Encodes a string by scrambling its bytes and Base64-encoding them.
     */
    public static String encodeString(String string) throws IOException {
    	String enc = encodePassword(string.toCharArray());
    	return enc;
    }
    
    /**
     *	Decodes a string produced by encodeString().
     */
    public static String decodeString(String string) throws IOException {
    	char[] chars = decodePassword(string);
    	String r = new String(chars);
    	return r;
    }

    public static String encodePassword(char[] chars) 
		throws IOException {
    	byte[] bytes = scrambleBytes(charsToBytes(chars));
    	return base64Encode(bytes);
    }

    public static char[] decodePassword(	String pass) 
		throws IOException {
    	byte[] raw = unscrambleBytes(base64Decode(pass));
    	return bytesToChars(raw);
    }
    
    /**
     * Converts a char[] to a byte[].
     */
    public static byte[] charsToBytes(char[] chars) {
    	byte[] bytes = new byte[chars.length*2];
    	for (int c = 0, b=0; c < chars.length; c++, b+=2) {
    		bytes[b] = (byte)((chars[c] >> 8) & 0xff);
    		bytes[b+1] = (byte)(chars[c] & 0xff);
    	}
    	return bytes;
    }
    
    /**
     * Converts a byte[] to a char[].
     */
    public static char[] bytesToChars(byte[] bytes) {
    	char[] chars = new char[bytes.length/2];
    	for (int b = 0, c=0; b < bytes.length; b+=2, c++) {
    		char b1 = (char)(bytes[b] & 0xff);
    		char b2 = (char)(bytes[b+1] & 0xff);
    		chars[c] = (char)((b1 << 8) + b2);
    	}
    	return chars;
    }
    
    public static String base64Encode(byte[] bytes) throws IOException {
    	// lines of 76 characters split by a newline, as the encoded form has always been
    	return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes);
    }

    public static byte[] base64Decode(String str) throws IOException {
    	return Base64.getMimeDecoder().decode(str);
    }

    /**
     * Scrambles a byte array in place.
     */
    public static byte[] scrambleBytes(byte[] bytes) {
    	for (int x = 0; x < bytes.length; x++) {
    		bytes[x] += (x + 11);
    	}
    	return bytes;
    }
    public static byte[] unscrambleBytes(byte[] bytes) {
    	for (int x = 0; x < bytes.length; x++) {
    		bytes[x] -= (x + 11);
    	}
    	return bytes;
    }
    

    
}
