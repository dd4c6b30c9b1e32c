/*
 * Extracts Minecraft version numbers from free text and reduces them to a lowest-to-highest range.
 * parseLoose() collects every "major.minor" or "major.minor.patch" match. It orders them by their
 * numeric parts, and aggregate() applies the same parsing to several texts at once.
 */
package dev.ua.leavepulse.verified.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds Minecraft versions in free text such as "Paper 1.21.4" or "BungeeCord 1.8.x-1.21.x". */
public final class MinecraftVersionSupport {
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
    /**
     * Compares part by part as integers, so "1.8" sorts below "1.21", unlike plain string order. A
     * version that is a prefix sorts lower, so "1.21" comes before "1.21.4".
     */
    private static final Comparator<String> NUMERIC = (a, b) -> Arrays.compare(parts(a), parts(b));

    private MinecraftVersionSupport() {
    }

    public static MinecraftVersionInfo parseLoose(String raw, String source) {
        List<String> found = new ArrayList<>();
        Matcher matcher = VERSION.matcher(raw != null ? raw : "");
        // "BungeeCord 1.8.x-1.21.x" yields "1.8" and "1.21", since "x" is not a digit; the result
        // is min 1.8, max 1.21 and display "1.8-1.21".
        while (matcher.find()) {
            found.add(matcher.group());
        }
        if (found.isEmpty()) {
            return new MinecraftVersionInfo("", "", "", source);
        }
        String min = found.stream().min(NUMERIC).orElseThrow();
        String max = found.stream().max(NUMERIC).orElseThrow();
        return new MinecraftVersionInfo(min.equals(max) ? min : min + "-" + max, min, max, source);
    }

    public static MinecraftVersionInfo aggregate(List<String> raws, String source) {
        // Joining with a space keeps numbers from separate texts apart: "1.20" and "1.21" would
        // otherwise run together as "1.201.21" and match as the single version "1.201.21".
        return parseLoose(String.join(" ", raws), source);
    }

    private static int[] parts(String version) {
        // A part too large for an int makes parseInt throw NumberFormatException, which escapes
        // from parseLoose.
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
