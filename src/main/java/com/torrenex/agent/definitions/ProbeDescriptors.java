package com.torrenex.agent.definitions;

import com.torrenex.agent.definitions.probes.NamingProbe;
import com.torrenex.agent.definitions.probes.TypeProbe;

/**
 * Descriptors of the enter hooks of type callees; they follow the values that the method adapter
 * pushes.
 */
public class ProbeDescriptors {
    private static final String STRING = "Ljava/lang/String;";
    private static final String OBJECT = "Ljava/lang/Object;";

    /**
     * @param stackOffset
     *            -1 when the argument array follows the naming values, 1 for one boxed argument,
     *            0 for none
     */
    public static String enterDescriptor(TypeProbe probe, int stackOffset) {
        StringBuilder sb = new StringBuilder("(");
        if (probe instanceof NamingProbe) {
            // instance, name, rule, naming key, packed flags
            sb.append(OBJECT).append(STRING).append(STRING).append(STRING).append('I');
            if (stackOffset == -1)
                sb.append("[").append(OBJECT);
            else if (stackOffset == 1)
                sb.append(OBJECT);
        } else {
            // naming identifier, static name, group, method name, instance
            sb.append('I').append(STRING).append(STRING).append(STRING).append(OBJECT);
        }
        return sb.append(")V").toString();
    }
}
