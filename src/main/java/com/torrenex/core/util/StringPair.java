/*
 * Holds two strings that are set only in the constructor and read back unchanged, and it can be
 * serialized with any object that contains it.
 */
package com.torrenex.core.util;

import java.io.Serializable;

public class StringPair implements Serializable
{
    private String first;
    private String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    public String getFirst()
    {
        return first;
    }

    public String getSecond()
    {
        return second;
    }
}
