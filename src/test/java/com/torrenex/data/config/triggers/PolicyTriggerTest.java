/*
 * Checks wildcard matching of transaction names in a policy trigger, and what its clone shares
 * with the original. A star matches across slashes, the whole name must match, null never matches
 * and an empty pattern matches everything. A clone can replace its original until its count or
 * event type differs. Its actions are separate copies, and changes to the clone leave the original
 * unmarked.
 */
package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.config.triggers.actions.LogAction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyTriggerTest {

    @Test
    void matchesTransactionNamesByWildcard() {
        // The arguments are the name pattern, the event type, the window, a count of 3, and 10
        // minutes of inhibition.
        PolicyTrigger trigger = new PolicyTrigger("/shop/*.do", PolicyEventType.ERROR, Trigger.Interval.HOUR, 3, Trigger.Interval.MINUTE, 10);
        assertTrue(trigger.matches("/shop/cart.do"));
        // The star also matches a slash, and the trailing "X" shows that the pattern must match
        // the whole name.
        assertTrue(trigger.matches("/shop/a/b.do"));
        assertFalse(trigger.matches("/shop/cart.doX"));
        assertFalse(trigger.matches("/shopcart.do"));
        assertFalse(trigger.matches(null));
        trigger.setNamePattern("");
        assertTrue(trigger.matches("anything"));
    }

    @Test
    void cloneKeepsCountsReplaceableAndCopiesActions() {
        PolicyTrigger trigger = new PolicyTrigger("*", PolicyEventType.SLOW, Trigger.Interval.MINUTE, 5, Trigger.Interval.MINUTE, 1);
        trigger.setId(7);
        trigger.getTriggerActions().add(new LogAction(LogCategory.WARNING, "slow"));

        // clone returns Object, so the cast is needed.
        PolicyTrigger copy = (PolicyTrigger)trigger.clone();
        assertTrue(trigger.isReplaceable(copy));
        assertNotSame(trigger.getTriggerActions().get(0), copy.getTriggerActions().get(0));
        assertEquals("slow", ((LogAction)copy.getTriggerActions().get(0)).getText());

        // The modified flag is cleared first, so the check below shows only what changing the copy
        // does.
        trigger.resetModified();
        copy.setCount(6);
        assertFalse(trigger.isReplaceable(copy));
        assertFalse(trigger.isModified(), "a change of the copy must not mark the original");
        // The count is set back to 5, so that only the changed event type stops the copy from
        // replacing the original.
        copy.setCount(5);
        copy.setPolicyEventType(PolicyEventType.ERROR);
        assertFalse(trigger.isReplaceable(copy));
    }
}
