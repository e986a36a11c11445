/*
 * Hashes a password joined with a salt using SHA-256 into a fixed-width lowercase hex string, and
 * makes random hex salts.
 */
package com.quavozo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Digest {
    static SecureRandom random = new SecureRandom();

    static String digest(String password, String salt) {
        return bin2hex(getHash(password + salt));
    }

    static String gen_salt() {
        // A random value in 0 to 2^32−1 written in hex without leading zeros, so the salt has 1 to
        // 8 characters.
        return new BigInteger(32, random).toString(16);
    }

    static byte[] getHash(String input) {
        MessageDigest digest = null;

        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }

        digest.reset();

        // The string is encoded with the platform default charset before hashing.
        return digest.digest(input.getBytes());
    }

    static String bin2hex(byte[] data) {
        // Pads to two hex digits per byte, so a 32-byte SHA-256 hash always gives 64 characters
        // even when it starts with zero bytes.
        return String.format("%0" + (data.length*2) + "x", new BigInteger(1, data));
    }
}
