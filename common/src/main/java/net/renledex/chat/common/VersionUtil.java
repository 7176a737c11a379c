/*
 * Compares version strings piece by piece to tell whether the installed version is behind the
 * latest one.
 */
package net.renledex.chat.common;

import java.math.BigInteger;

public final class VersionUtil {

    private VersionUtil() {}

    public static boolean isOutdated(String currentVersion, String latestVersion) {
        // A missing or blank latest version counts as not outdated.
        if (currentVersion == null || latestVersion == null || latestVersion.isBlank()) {
            return false;
        }
        return compare(currentVersion, latestVersion) < 0;
    }

    private static int compare(String currentVersion, String latestVersion) {
        // Splitting on runs of non-alphanumerics turns "1.10-beta" into 1, 10, beta; a leading
        // separator yields an empty first piece.
        String[] currentParts = currentVersion.trim().split("[^A-Za-z0-9]+");
        String[] latestParts = latestVersion.trim().split("[^A-Za-z0-9]+");
        int length = Math.max(currentParts.length, latestParts.length);

        for (int index = 0; index < length; index++) {
            String current = part(currentParts, index);
            String latest = part(latestParts, index);
            int result = comparePart(current, latest);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && !parts[index].isBlank() ? parts[index] : "0";
    }

    private static int comparePart(String current, String latest) {
        if (current.chars().allMatch(Character::isDigit) && latest.chars().allMatch(Character::isDigit)) {
            // BigInteger avoids overflow and makes 10 beat 9; any non-numeric piece falls back to
            // case-insensitive text order, where "beta" sorts above "0".
            return new BigInteger(current).compareTo(new BigInteger(latest));
        }
        return current.compareToIgnoreCase(latest);
    }
}
