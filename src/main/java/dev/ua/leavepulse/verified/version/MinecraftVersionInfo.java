package dev.ua.leavepulse.verified.version;

/** A Minecraft version or range found in some text; the display is one version or "min-max". */
public record MinecraftVersionInfo(String displayVersion, String minVersion, String maxVersion, String source) {
    public boolean isEmpty() {
        return displayVersion == null || displayVersion.isBlank();
    }
}
