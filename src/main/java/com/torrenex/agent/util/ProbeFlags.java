package com.torrenex.agent.util;

/**
 * Packs the two flags of a naming probe into the one int constant that injected code pushes.
 */
public class ProbeFlags {
    /**
     * The primary flag in the upper, the secondary in the lower 16 bits. Returned boxed so that the
     * emitter pushes it as a constant.
     */
    public static Integer pack(int primary, int secondary) {
        return Integer.valueOf((primary << 16) | (secondary & 0xFFFF));
    }
}
