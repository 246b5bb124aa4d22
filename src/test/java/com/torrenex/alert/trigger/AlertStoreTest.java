/*
 * Stores three alerts through a running test server and queries them by time range and category.
 * The inserts are not waited on directly. Instead the test polls until all three are found, then
 * checks that the range includes both of its bounds and that the category narrows the result.
 */
package com.torrenex.alert.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlertStoreTest {

    @Test
    void findsStoredAlertsByTimeRangeAndCategory(@TempDir File data) throws Exception {
        try (TestServer server = new TestServer(data)) {
            AlertStore store = server.injector.getInstance(AlertStore.class);
            VmRegistry vms = server.injector.getInstance(VmRegistry.class);
            store.insert(new Alert(vms.getRootVm(), 1000, LogCategory.WARNING, "slow", null));
            store.insert(new Alert(vms.getRootVm(), 2000, LogCategory.ERROR, "failed", null));
            // The third alert has no group VM and lies outside the queried range of 1000 to 2000.
            store.insert(new Alert(null, 3000, LogCategory.ERROR, "later", null));
            // Waits up to 50 × 100 ms, 5 seconds, until all three alerts can be found.
            for (int i = 0; i < 50 && store.findAlerts(0, Long.MAX_VALUE, null).size() < 3; i++) {
                Thread.sleep(100);
            }
            // Only the alert at 2000 is both in range and ERROR. The WARNING alert at 1000 is in
            // range but of another category.
            List<Alert> errors = store.findAlerts(1000, 2000, LogCategory.ERROR);
            assertEquals(1, errors.size());
            assertEquals("failed", errors.get(0).getDescription());
            assertEquals(vms.getRootVm(), errors.get(0).getGroupVm());
            // Without a category both alerts at 1000 and 2000 match, so the range includes both of
            // its bounds.
            assertEquals(2, store.findAlerts(1000, 2000, null).size());
        }
    }
}
