/*
 * Decides when a configured secret must be replaced (null, blank, or "change-me" after trimming).
 * A replacement is made from 32 secure random bytes, which encode as 43 URL-safe Base64 characters
 * without padding.
 */
package net.renledex.chat.common;

import java.security.SecureRandom;
import java.util.Base64;

public final class SecretGenerator {

    private static final String DEFAULT_SECRET = "change-me";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretGenerator() {
    }

    public static boolean shouldGenerate(String secret) {
        return secret == null || secret.isBlank() || DEFAULT_SECRET.equals(secret.trim());
    }

    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
