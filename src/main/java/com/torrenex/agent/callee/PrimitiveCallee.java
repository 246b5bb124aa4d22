/*
 * Static overloads, one per primitive type, box a value on the stack into its wrapper object so
 * that injected code can pass it on as an Object.
 */
package com.torrenex.agent.callee;

/**
 * Boxing bridge that injected code calls to turn a primitive on the stack into an object.
 */
public class PrimitiveCallee {
    public static Boolean __ejt_wrap(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Character __ejt_wrap(char value) {
        return Character.valueOf(value);
    }

    public static Short __ejt_wrap(short value) {
        return Short.valueOf(value);
    }

    public static Byte __ejt_wrap(byte value) {
        return Byte.valueOf(value);
    }

    /**
     * Integer.valueOf hands out cached instances for -128 to 127, so boxed results can be shared
     * and must not be compared by identity.
     */
    public static Integer __ejt_wrap(int value) {
        return Integer.valueOf(value);
    }

    public static Long __ejt_wrap(long value) {
        return Long.valueOf(value);
    }

    public static Float __ejt_wrap(float value) {
        return Float.valueOf(value);
    }

    public static Double __ejt_wrap(double value) {
        return Double.valueOf(value);
    }
}
