/*
 * Checks which class-level annotation descriptors the EJB and Spring transaction definitions
 * match. It also checks how switching bean kinds on and off changes that list.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.model.annotation.DescriptorAnnotationDef;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AnnotatedTransactionDefTest {

    /**
     * Casts every definition to DescriptorAnnotationDef, so any other kind fails with
     * ClassCastException. Each must carry the expected type and be class-level. Descriptors are
     * collected in the definition's order.
     */
    private static List<String> descriptors(AnnotatedTransactionDef def, TransactionType expectedType) {
        List<String> result = new ArrayList<>();
        for (AnnotationDef annotationDef : def.getAnnotationDefinitions()) {
            DescriptorAnnotationDef descriptorDef = (DescriptorAnnotationDef)annotationDef;
            assertEquals(expectedType, descriptorDef.getTransactionType());
            assertFalse(descriptorDef.isMethodLevel());
            result.add(descriptorDef.getDescriptor());
        }
        return result;
    }

    @Test
    void ejbDefinitionMatchesTheEnabledBeanAnnotations() {
        EjbTransactionDef def = new EjbTransactionDef();
        def.initDefault();
        assertEquals(ReentryInhibition.DEF, def.getNaming().getReentryInhibition());
        assertEquals(List.of("Ljavax/ejb/Stateless;", "Ljavax/ejb/Stateful;", "Ljavax/ejb/Singleton;", "Ljavax/ejb/MessageDriven;"),
                descriptors(def, TransactionType.EJB));

        // Turning off stateful and message-driven removes just those two descriptors. Stateless
        // and Singleton keep their order.
        def.setStateful(false);
        def.setMessageDriven(false);
        assertEquals(List.of("Ljavax/ejb/Stateless;", "Ljavax/ejb/Singleton;"), descriptors(def, TransactionType.EJB));
    }

    @Test
    void springDefinitionMatchesServicesByDefault() {
        // No initDefault here: a fresh Spring definition already matches Service only.
        SpringTransactionDef def = new SpringTransactionDef();
        assertEquals(List.of("Lorg/springframework/stereotype/Service;"), descriptors(def, TransactionType.SPRING));

        def.setController(true);
        def.setService(false);
        assertEquals(List.of("Lorg/springframework/stereotype/Controller;"), descriptors(def, TransactionType.SPRING));
    }
}
