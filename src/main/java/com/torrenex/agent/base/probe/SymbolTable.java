package com.torrenex.agent.base.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Strings read back from a snapshot stream, by index.
 */
public class SymbolTable {
    private final List<String> symbols = new ArrayList<>();

    public int add(String s) {
        symbols.add(s);
        return symbols.size() - 1;
    }

    public String get(int index) {
        return index >= 0 && index < symbols.size() ? symbols.get(index) : null;
    }
}
