/*
 * Persists dashboard alerts in one database table and reads them back as Alert objects.
 * postConstruct must run first: it creates the table and its index, then registers the table with
 * DataConsolidator, keyed on alertTime, with AlertRetentionProvider supplying the retention days.
 * insert writes one row per alert. findAlerts loads rows in a time range, and findAlertsForVm
 * narrows those to a group VM's subtree. The two delete methods run on a connection owned by the
 * caller and remove rows by the VM id stored in either VM column.
 */
package com.torrenex.alert.trigger;

import com.welneria.framework.lifecycle.PostConstructAware;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.profiling.DataConsolidator;
import com.torrenex.profiling.VmCache;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.common.DatabaseTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores and provides access to all alerts assigned to a VM.
 */
@Singleton
public class AlertStore extends DatabaseRunner implements PostConstructAware {

    /**
     * Upper bound on stored description characters; insert truncates longer text to fit the
     * VARCHAR column.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 1000;
    public static final String TABLE_NAME = "alert";

    @Inject
    private VmRegistry vmService;

    @Inject
    SamplingSettings configProvider;

    @Override
    public void postConstruct() {
        execute(StorageArea.DATA, new DatabaseAction("error creating alert table") {
            @Override
            public void run(Connection c) throws Exception {
                Statement st = c.createStatement();
                DatabaseTables tables = DatabaseTables.getInstance();
                // groupVmId and lastVmId are NOT NULL, so insert writes 0 when an alert has no
                // such VM.
                tables.createTable(st, TABLE_NAME + " ("
                        + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                        + "groupVmId BIGINT NOT NULL, "
                        + "lastVmId BIGINT NOT NULL, "
                        + "alertTime BIGINT NOT NULL, "
                        + "category SMALLINT NOT NULL, "
                        + "description VARCHAR(" + MAX_DESCRIPTION_LENGTH + ")"
                        + ")");
                // The index covers alertTime and category, the two columns findAlerts filters on.
                tables.createIndex(st, "alert_category_and_time", TABLE_NAME, "alertTime", "category");
                st.close();
                DataConsolidator.schedule(TABLE_NAME, "alertTime", new AlertRetentionProvider(AlertStore.this));
            }
        });
    }

    public void insert(final Alert alert) {
        submit(StorageArea.DATA, new DatabaseAction("error inserting alert") {
            @Override
            public void run(Connection c) throws Exception {
                PreparedStatement stmt = c.prepareStatement("insert into " + TABLE_NAME + " (groupVmId, lastVmId, alertTime, category, description) values (?,?,?,?,?)");
                stmt.setLong(1, alert.getGroupVm() == null ? 0 : alert.getGroupVm().getId());
                stmt.setLong(2, alert.getLastVM() == null ? 0 : alert.getLastVM().getId());
                stmt.setLong(3, alert.getTime());
                stmt.setShort(4, alert.getCategory().getDatabaseId());
                // Text over 1000 characters is cut to its first 1000; for example, a
                // 1500-character description keeps characters 0 to 999.
                stmt.setString(5, alert.getDescription().length() > MAX_DESCRIPTION_LENGTH
                        ? alert.getDescription().substring(0, MAX_DESCRIPTION_LENGTH) : alert.getDescription());
                stmt.execute();
                stmt.close();
            }
        });
    }

    /**
     * Returns alerts whose alertTime lies in the inclusive range start..end; a null category
     * returns all categories. The list is filled inside the database action and returned after
     * execute comes back.
     */
    public List<Alert> findAlerts(final long start, final long end, final LogCategory category) {
        final List<Alert> alerts = new ArrayList<Alert>();
        execute(StorageArea.DATA, new DatabaseAction("error retrieving alerts") {
            @Override
            public void run(Connection c) throws Exception {
                VmCache vmCache = new VmCache(vmService);
                // The category clause and its third parameter are added only when a category is
                // given, so the parameter indexes match the SQL.
                PreparedStatement stmt = c.prepareStatement("select groupVmId, alertTime, category, description, lastVmId from " + TABLE_NAME + " where alertTime>=? and alertTime<=?"
                        + (category == null ? "" : " and category=?"));
                stmt.setLong(1, start);
                stmt.setLong(2, end);
                if (category != null) {
                    stmt.setShort(3, category.getDatabaseId());
                }
                ResultSet resultSet = stmt.executeQuery();
                while (resultSet.next()) {
                    // VM ids from both columns are turned back into VM objects through the VmCache
                    // created for this call.
                    Alert alert = new Alert(vmCache.getVm(resultSet.getLong("groupVmId")), resultSet.getLong("alertTime"), LogCategory.fromDatabaseId(resultSet.getInt("category")), resultSet.getString("description"), vmCache.getVm(resultSet.getLong("lastVmId")));
                    alerts.add(alert);
                }
                resultSet.close();
                stmt.close();
            }
        });
        return alerts;
    }

    /**
     * A null vm means the root VM, which gets every alert in range; a non-group VM gets an empty
     * list. Otherwise only alerts whose group VM is included in the VM's qualified identifier are
     * kept, so alerts without a group VM are dropped.
     */
    public List<Alert> findAlertsForVm(VM vm, long start, long end) {
        if (vm == null) {
            vm = vmService.getRootVm();
        } else if (!vm.isGroupNode()) {
            return Collections.emptyList();
        }
        List<Alert> alerts = findAlerts(start, end, null);
        VmIdentifier identifier = vm.getQualifiedIdentifier();
        if (identifier.isRoot()) {
            return alerts;
        }
        List<Alert> result = new ArrayList<Alert>();
        for (Alert alert : alerts) {
            if (alert.getGroupVm() != null && alert.getGroupVm().isIncluded(identifier)) {
                result.add(alert);
            }
        }
        return result;
    }

    /**
     * Deletes alerts whose last VM is one of the given non-group VMs; group nodes in the list are
     * skipped. The statement is closed here, but the connection stays with the caller.
     */
    public void deleteByLastVm(Connection c, List<VM> vms) throws SQLException {
        PreparedStatement stmt = c.prepareStatement("delete from " + TABLE_NAME + " where lastVmId=?");
        try {
            for (VM vm : vms) {
                if (!vm.isGroupNode()) {
                    stmt.setLong(1, vm.getId());
                    stmt.execute();
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Counterpart of deleteByLastVm, keyed on groupVmId and applied only to the group nodes in the
     * list.
     */
    public void deleteByGroupVm(Connection c, List<VM> vms) throws SQLException {
        PreparedStatement stmt = c.prepareStatement("delete from " + TABLE_NAME + " where groupVmId=?");
        try {
            for (VM vm : vms) {
                if (vm.isGroupNode()) {
                    stmt.setLong(1, vm.getId());
                    stmt.execute();
                }
            }
        } finally {
            stmt.close();
        }
    }
}
