/*
 * shouldGenerate is true for null, blank and the default change-me, and false for any chosen
 * secret, including one it generated itself. generate yields at least 40 URL-safe characters, and
 * two calls give different secrets.
 */
package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SecretGeneratorTest {

    @Test
    void replacesOnlyMissingOrDefaultSecretsWithRandomUrlSafeOnes() {
        assertTrue(SecretGenerator.shouldGenerate(null));
        assertTrue(SecretGenerator.shouldGenerate(" "));
        assertTrue(SecretGenerator.shouldGenerate("change-me"));
        assertFalse(SecretGenerator.shouldGenerate("my-own-secret"));

        String secret = SecretGenerator.generate();
        assertTrue(secret.matches("[A-Za-z0-9_-]{40,}"), secret);
        assertFalse(SecretGenerator.shouldGenerate(secret));
        assertNotEquals(secret, SecretGenerator.generate());
    }
}
