package com.torrenex.agent.definitions.model.annotation;

/**
 * Annotations that are known under a second name: the Jakarta EE annotations are the renamed Java EE
 * ones, so a definition for one also applies to the other.
 */
public class AnnotationAliases extends AnnotationDef {
    private static final String JAKARTA = "Ljakarta/";
    private static final String JAVAX = "Ljavax/";

    public AnnotationAliases(boolean enabled, boolean inherited, boolean methodLevel) {
        super(enabled, inherited, methodLevel);
    }

    /**
     * The other name of an annotation descriptor, or null when it has none.
     */
    public static String resolveAlias(String descriptor) {
        if (descriptor.startsWith(JAKARTA))
            return JAVAX + descriptor.substring(JAKARTA.length());
        return null;
    }
}
