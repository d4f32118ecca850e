/*
 * Hashes a string's bytes in the platform default charset with SHA-512 and returns 128 lowercase
 * hex characters, two per digest byte; failures, including a null input, are logged and rethrown
 * as RuntimeException.
 */
package jp.co.cylaro.interactive.domain;

import java.security.MessageDigest;

import jp.co.cylaro.interactive.commons.Logger;

public class Sha512Hasher {

    private String toHex(byte[] digest){
        StringBuilder buf = new StringBuilder();
        for (byte b : digest) {
            // %02x on a byte prints its unsigned value padded to two digits, e.g. -1 gives "ff"
            // and 10 gives "0a".
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }

    public String sha512(String tagUserId){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(tagUserId.getBytes());
            return toHex(md.digest());
        } catch (Exception e) {
            Logger.error("digest is Error",e);
            throw new RuntimeException(e);
        }
    }

}
