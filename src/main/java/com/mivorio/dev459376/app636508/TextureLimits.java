/*
 * Keeps two static, process-wide texture limits that one layout writes and any other code reads,
 * so every caller sees the last measured pair.
 */
package com.mivorio.dev459376.app636508;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout last measured it.
 * 0 until measured.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
