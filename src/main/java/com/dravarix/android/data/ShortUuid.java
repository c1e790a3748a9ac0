/*
 * Turns a UUID into a shorter text form by reading its 128 bits as one number and rewriting it in
 * base 62. Builder does the conversion, and the immutable instance only returns the resulting
 * string.
 */
package com.dravarix.android.data;

import java.math.BigInteger;
import java.util.UUID;

/**
 * A UUID written in base 62 (digits and letters), at most 22 characters instead of 36.
 */
public class ShortUuid {

    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final String mValue;

    private ShortUuid(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    public static class Builder {

        public ShortUuid build(UUID uuid) {
            // Removing the dashes leaves 32 hex digits, which parse as a non-negative number of at
            // most 128 bits.
            BigInteger number = new BigInteger(uuid.toString().replace("-", ""), 16);
            BigInteger base = BigInteger.valueOf(ALPHABET.length());
            StringBuilder value = new StringBuilder();
            // Repeated division by 62 appends digits least significant first: 125 gives remainder
            // 1, then 2, so the string is "12". Because 62^22 exceeds 2^128, at most 22 characters
            // are produced.
            while (number.signum() > 0) {
                BigInteger[] quotientAndRemainder = number.divideAndRemainder(base);
                value.append(ALPHABET.charAt(quotientAndRemainder[1].intValue()));
                number = quotientAndRemainder[0];
            }
            return new ShortUuid(value.toString());
        }
    }
}
