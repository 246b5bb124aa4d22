/*
 * Persists sampled call trees for transactions in one database table and reads them back for
 * browsing, averaging and histograms. storeSample serializes a SampleResultEntry through
 * SampleWriter into a gzip blob: a pre-order call tree, then payload trees and a note. Each blob
 * is tagged with transaction type, dictionary name id, VM, group, policy type, start time and
 * protocol version. loadSamples and readNode decode the same layout and merge rows into one
 * SamplingTreeNode, and cursors step through single rows in (startTime, id) order via
 * queryPosition. Read queries are built by buildSampleQuery, and the dictionary is only created in
 * postConstruct, which must run before other methods.
 */
package com.torrenex.sampling.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.lifecycle.PostConstructAware;
import com.torrenex.sampling.api.SampleService;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.protocol.StreamHelper;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.payload.VmPayloadEntry;
import com.torrenex.agent.tree.TreeNode.TreeVisitor;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.common.DatabaseTables;
import com.torrenex.common.util.TimeBucket;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleCursorImpl;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.profiling.DataConsolidator;
import com.torrenex.profiling.ExposedByteStream;
import com.torrenex.storage.codec.PooledStatementCache;
import com.torrenex.storage.codec.StatementCache.CacheHandle;
import com.torrenex.storage.codec.TreeReader.InlineTreeReader;
import com.torrenex.storage.codec.TreeWriter.CappedTreeWriter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@Singleton
public class SampleStore extends DatabaseRunner implements PostConstructAware, SampleService {

    public static final String SAMPLING_TABLE = "sampling_data";

    @Inject
    VmRegistry vmRegistry;

    @Inject
    SamplingSettings samplingSettings;

    @Inject
    StatementFactory statementFactory;

    /**
     * Assigned only inside postConstruct; until then it is null, and every query builder, reader
     * and writer below dereferences it.
     */
    PooledStatementCache dictionary;

    /**
     * The "sampling" dictionary, whose ids are held in memory once read.
     */
    public PooledStatementCache getDictionary() {
        return dictionary;
    }

    @Override
    public void postConstruct() {
        execute(StorageArea.DATA, new DatabaseAction("error creating sampling tables") {
            @Override
            public void run(Connection c) throws Exception {
                // The dictionary is created before the table so it exists even if table creation
                // fails afterwards; it maps class, method and transaction names to the int ids
                // stored in rows and blobs.
                dictionary = new PooledStatementCache(c, "sampling");
                Statement statement = c.createStatement();
                try {
                    DatabaseTables.getInstance().createTable(
                            statement,
                            SAMPLING_TABLE +
                                    " (id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                                    " transactionType TINYINT," +
                                    " nameId INT," +
                                    " vmId BIGINT NOT NULL," +
                                    " groupId BIGINT NOT NULL," +
                                    " policyType TINYINT," +
                                    " startTime BIGINT NOT NULL," +
                                    " version INT," +
                                    " content LONGBLOB)");
                    // Covers the common read predicate from buildSampleQuery: transactionType and
                    // nameId equality plus a startTime range.
                    DatabaseTables.getInstance().createIndex(statement, "sampling_data_query", SAMPLING_TABLE, "transactionType", "nameId", "startTime");
                    // Serves queries with no transaction filter, such as getSampleNames and the
                    // per-hour counts, which restrict only on startTime.
                    DatabaseTables.getInstance().createIndex(statement, "sampling_data_time", SAMPLING_TABLE, "startTime");
                } finally {
                    statement.close();
                }

                // Registers the table and its startTime column with DataConsolidator, passing a
                // SampleDaysSetting built from this store.
                DataConsolidator.schedule(SAMPLING_TABLE, "startTime", new SampleDaysSetting(SampleStore.this));
            }

        });
    }

    public void storeSample(final VM vm, final VM group, final SampleResultEntry entry) {
        execute(StorageArea.DATA, new DatabaseAction("error storing sample for " + vm.getVerbose()) {
            @Override
            public void run(Connection c) throws Exception {
                // Both ids are read here before the database action runs, so a null group fails at
                // this call rather than inside the insert.
                insertSample(c, vm.getId(), group.getId(), entry);
            }
        });
    }

    @Override
    public SampleData getSampleData(SampleCursor cursor) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor;

        final SampleData data = new SampleData();

        // Without an available position the returned SampleData keeps its empty tree and no
        // payloads.
        if (impl.isDataAvailable()) {
            execute(StorageArea.DATA, new DatabaseAction("error getting sample data") {
                @Override
                public void run(Connection c) throws Exception {
                    // Passing the position time as both start and end, plus the position id,
                    // narrows the query to exactly one row, so only that sample is decoded.
                    loadSamples(data.getTree(),
                            c,
                            impl,
                            impl.getPosition().getTime(),
                            impl.getPosition().getTime(),
                            impl.getPosition().getId(),
                            data);
                }
            });
        }

        // Runs after loading so that parent totals include their children's times before the data
        // is returned.
        data.getTree().visit(new NodeTotalsVisitor());

        return data;
    }

    @Override
    public SampleCursor nextCursor(SampleCursor cursor_, final CursorDirection direction) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor_;
        // The copy is returned even when no query runs, so the caller's cursor is never modified.
        final SampleCursorImpl cursor = new SampleCursorImpl(impl);

        if (direction == CursorDirection.CURRENT) {
            cursor.setPosition(impl.getPosition());
        } else if (impl.isDataAvailable()) {
            execute(StorageArea.DATA, new DatabaseAction("error getting next sample cursor") {
                @Override
                public void run(Connection c) throws Exception {
                    // Steps one row forward or backward from the current (time, id) pair; if no
                    // row exists the cursor receives the placeholder position that queryPosition
                    // starts with.
                    cursor.setPosition(queryPosition(c,
                                                     impl,
                                                     impl.getPosition().getTime(),
                                                     impl.getPosition().getId(),
                                                     direction == CursorDirection.NEXT));
                }
            });
        } else if (direction == CursorDirection.NEXT) {
            // With no current position, only NEXT does anything: it jumps to the oldest matching
            // row by searching forward from time 0. PREVIOUS leaves the copy without a position.
            execute(StorageArea.DATA, new DatabaseAction("error getting oldest cursor") {
                @Override
                public void run(Connection c) throws Exception {
                    SampleCursorImpl.Position pos = queryPosition(c,
                                                     impl,
                                                     0,
                                                     null,
                                                     true);
                    // An id of -1 means the forward search found no row, so the position is left
                    // unset rather than given the placeholder.
                    if (pos != null && pos.getId() != -1) {
                        cursor.setPosition(pos);
                    }
                }
            });
        }

        return cursor.checkUnavailable();
    }

    @Override
    public SampleCursor getCursor(final TransactionInfo tx,
                                  final PolicyEventType eventType,
                                  VM vm,
                                  final long time,
                                  final TransactionTreeInterval interval) {

        if (vm == null) {
            vm = vmRegistry.getDefaultVm();
        }

        // The cursor keeps name, type, event type and VM; every later query on it reapplies these
        // filters through buildSampleQuery.
        final SampleCursorImpl cursor = new SampleCursorImpl(tx.getName(), tx.getType(), eventType, vm);

        execute(StorageArea.DATA, new DatabaseAction("error getting sample cursor") {
            @Override
            public void run(Connection c) throws Exception {
                cursor.setPosition(findClosestPosition(c, cursor, time, interval));
            }
        });

        return cursor.checkUnavailable();
    }

    /**
     * Holds the VM ids a query is restricted to; group selects whether they are compared against
     * the groupId column or the vmId column.
     */
    private static class VmFilter {
        Set<Long> vmIds;
        boolean group;

        private VmFilter(Set<Long> vmIds, boolean group) {
            this.vmIds = vmIds;
            this.group = group;
        }
    }


    /**
     * Returns null for the root group (empty hierarchy path), meaning no VM restriction at all.
     * For another group node its children's ids are matched against groupId; a single VM is
     * matched against vmId.
     */
    private VmFilter vmFilter(VM vm) {

        if (vm.isGroupNode()) {
            if (vm.getHierarchyPath().equals(""))
                return null; // root node, ignore filter

            Set<Long> ids = new HashSet<Long>();
            for (VM v : vmRegistry.childrenOf(vm)) {
                ids.add(v.getId());
            }

            return new VmFilter(ids, true);
        } else {
            return new VmFilter(Collections.singleton(vm.getId()), false);
        }
    }

    /**
     * Picks the row whose start time is nearest to time, searching backward first. For time 1000,
     * a backward hit at 900 and a forward hit at 1050 give 100 < 50 as false, so the later row
     * wins. A tie picks the forward row.
     */
    private SampleCursorImpl.Position findClosestPosition(Connection c,
                                                          SampleCursorImpl cursor,
                                                          long time,
                                                          TransactionTreeInterval interval) throws SQLException {

        // Backward search over [0, time] in descending order; with no match the result keeps the
        // placeholder from queryPosition.
        SampleCursorImpl.Position first = queryPosition(c, cursor, time, null, false);

        if (interval != null) {
            // When an interval is given and the earlier row lies within its time extent before
            // time, that row is used and the forward query is skipped.
            if (first.getTime() >= time - interval.getTimeExtent()) {
                // we found an entry, no need to reexecute the query
                return first;
            }
        }

        // Forward search over [time, now] in ascending order.
        SampleCursorImpl.Position second = queryPosition(c, cursor, time, null, true);

        return time - first.getTime() < second.getTime() - time ?
                first :
                second;
    }



    /**
     * Returns the first matching row in the chosen direction, as a Position set from the row's id
     * and start time. When nothing matches it keeps its initial values: -1 with Long.MAX_VALUE for
     * a forward search or 0 for a backward one.
     */
    private SampleCursorImpl.Position queryPosition(Connection c, SampleCursorImpl cursor, long time, Long transactionId, boolean next) throws SQLException {
        SampleCursorImpl.Position position = new SampleCursorImpl.Position(-1, next ? Long.MAX_VALUE : 0);

        String asc = next ? "ASC" : "DESC";

        // Forward searches span from time to the current clock and backward ones from 0 to time,
        // both inclusive. The sort on id as well as startTime gives rows sharing a start time a
        // stable order for stepping.
        PreparedStatement prepared = buildSampleQuery(
                c,
                cursor.getTransactionName(),
                cursor.getTransactionType(),
                cursor.getPolicyEventType(),
                next ? time : 0,
                next ? System.currentTimeMillis() : time,
                vmFilter(cursor.getVm()),
                "id, startTime, vmId",
                " ORDER BY startTime " + asc + ", id " + asc);

        try {
            ResultSet rs = prepared.executeQuery();
            try {
                // With no id to step past, the first row is accepted at once.
                boolean match = transactionId == null;

                while (rs.next()) {
                    long otherId = rs.getLong(1);
                    long otherTime = rs.getLong(2);

                    // rows with the same start time are skipped until the given id has been passed
                    if (otherTime != time || match) {
                        position.setTime(otherTime);
                        position.setId(otherId);
                        break;
                    }

                    // Cursor at (500, 8), stepping forward over rows (500, 7), (500, 8), (500, 9):
                    // row 7 is skipped, row 8 sets match, and row 9 is returned. A row with any
                    // other start time is taken immediately.
                    match = otherId == transactionId;
                }
            } finally {
                rs.close();
            }
        } finally {
            prepared.close();
        }

        return position;
    }

    /**
     * Decodes every matching row into parentNode and returns how many rows decoded without an
     * exception. Payloads and the transaction detail are read only when dataTarget is non-null;
     * getAverageSample passes null to get just the merged tree.
     */
    private int loadSamples(final SamplingTreeNode parentNode,
                            final Connection c,
                            SampleCursorImpl cursor,
                            long start,
                            long end,
                            Long id,
                            SampleData dataTarget) throws SQLException {

        PreparedStatement prepared = buildSampleQuery(c,
                                                      cursor.getTransactionName(),
                                                      cursor.getTransactionType(),
                                                      cursor.getPolicyEventType(),
                                                      start,
                                                      end,
                                                      vmFilter(cursor.getVm()),
                                                      "content, version, vmId",
                                                      id != null ? " AND id=?" : "");
        try {

            if (id != null) {
                // Binding by parameter count reaches the id placeholder without recounting how
                // many VM ids the filter added.
                prepared.setLong(prepared.getParameterMetaData().getParameterCount(), id);
            }

            // One scratch node shared by every row and depth, handed to withCallSite whenever
            // readNode looks up a child.
            SamplingTreeNode nodeCache = new SamplingTreeNode();
            int count = 0;

            PreparedStatement nameStatement = dictionary.prepareLookup(c);
            try {

                PreparedStatement statementLookup = statementFactory.statementCache().prepare(c);
                try {
                    InlineTreeReader inlineReader = new InlineTreeReader(nameStatement, dictionary, statementLookup, statementFactory.statementCache());

                    ResultSet rs = prepared.executeQuery();
                    try {

                        while (rs.next()) {
                            Blob blob = rs.getBlob(1);
                            try {

                                // Content is gzip-compressed by SampleWriter, so it is inflated
                                // before the fixed-width fields are read.
                                DataInputStream stream = new DataInputStream(new GZIPInputStream(blob.getBinaryStream()));
                                try {

                                // The stored protocol version decides which optional trailing
                                // fields are present in the blob.
                                int version = rs.getInt(2);

                                // The root record is merged into parentNode itself, so times from
                                // all rows accumulate on one tree.
                                readNode(parentNode, nodeCache, stream, version, nameStatement, true);

                                if (dataTarget != null) {
                                    // The stream order must mirror SampleWriter.writeSample:
                                    // unnamed payloads, then a count of named groups each with its
                                    // name and payloads, then the note.
                                    readPayloads(dataTarget.getPayloads(), inlineReader, stream, version, null);

                                    int names2 = stream.readInt();
                                    for (int i=0;i<names2; i++) {
                                        String name = stream.readUTF();
                                        readPayloads(dataTarget.getPayloads(), inlineReader, stream, version, name);
                                    }

                                    // Only blobs whose version is supported by V4 carry the
                                    // trailing string, so older rows stop after the payloads.
                                    if (ProtocolVersion.V4.supports(version)) {
                                        dataTarget.setTransactionDetail(StreamHelper.readString(stream));
                                    }
                                }

                                count++;
                                } finally {
                                    stream.close();
                                }
                            } catch (Exception e) {
                                // A corrupt or unreadable blob is logged and skipped without being
                                // counted, so averages are divided only by rows that decoded.
                                VmRegistry.INTERNAL_LOGGER.error("could not load sample data ", e);
                            }

                            blob.free();
                        }

                    } finally {
                        rs.close();
                    }
                } finally {
                    statementLookup.close();
                }
            } finally {
                nameStatement.close();
            }

            return count;
        } finally {
            prepared.close();
        }
    }

    /**
     * Reads a count followed by that many payload trees, tagging each with name (null for the
     * unnamed group) before adding it to target.
     */
    private void readPayloads(Collection<VmPayloadEntry> target, InlineTreeReader reader, DataInputStream stream, int version, String name) throws IOException, SQLException {
        int length = stream.readInt();
        for(int i=0;i<length;i++) {
            VmPayloadEntry entry = (VmPayloadEntry) reader.readTree(stream, version);
            entry.setVm(name);
            target.add(entry);
        }
    }


    /**
     * Placeholders are bound in the same order the clauses are appended: start, end, then type and
     * name id, then policy type, then one per VM id. ending follows all of them, so any
     * placeholder it adds comes last. Both time bounds are inclusive.
     */
    private PreparedStatement buildSampleQuery(Connection c,
                                               String transactionName,
                                               TransactionType transactionType,
                                               PolicyEventType policyEventType,
                                               long start,
                                               long end,
                                               VmFilter filter,
                                               String columns,
                                               String ending) throws SQLException {

        String sql = "SELECT " + columns + " FROM " + SAMPLING_TABLE +

                     " WHERE startTime>=? AND startTime<=?";

        // A null transactionName drops both the type and the name condition, which is how
        // getSampleNames lists every transaction.
        if (transactionName != null) {
            sql +=   " AND transactionType=? AND nameId=?";
        }

        if (policyEventType != null) {
            sql +=   " AND policyType=?";
        }

        if (filter != null) {
            if (filter.group) {
                sql += " AND groupId IN (";
            } else {
                // one or more specified VMs
                sql += " AND vmId IN (";
            }
            sql += DatabaseTables.placeholders(filter.vmIds.size());
            sql += ")";
        }

        PreparedStatement prepared = c.prepareStatement(sql + ending);

        int i=1;
        prepared.setLong(i++, start);
        prepared.setLong(i++, end);

        if (transactionName != null) {
            prepared.setShort(i++, transactionType.getId());
            CacheHandle handle = dictionary.newHandle(c);
            // The transaction name is matched through its dictionary id because rows store nameId
            // rather than the text.
            prepared.setLong(i++, dictionary.findOrInsertId(transactionName, handle));
            handle.close();
        }

        if (policyEventType != null) {
            prepared.setByte(i++, policyEventType.getSamplingIdentifier());
        }

        if (filter != null) {
            for (Long vmId : filter.vmIds) {
                prepared.setLong(i++, vmId);
            }
        }

        return prepared;
    }


    /**
     * Serializes one sample into a gzip buffer: a pre-order tree walk writes the call tree, then
     * writeSample appends payloads and the note. Tree visiting must finish before writeSample
     * because readers consume the tree first.
     */
    private class SampleWriter implements TreeVisitor<SamplingTreeNode> {

        private final ExposedByteStream out = new ExposedByteStream();

        /**
         * Set to null once closed, so later closeStream calls do nothing.
         */
        private DataOutputStream s;

        private final CacheHandle nameLookup;
        private final CappedTreeWriter encoder;

        protected SampleWriter(CacheHandle nameLookup, CacheHandle stackElementsHandle) {
            this.nameLookup = nameLookup;
            this.encoder = new CappedTreeWriter(nameLookup, dictionary, stackElementsHandle, statementFactory.statementCache());

            try {
                s = new DataOutputStream(new GZIPOutputStream(out));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean preVisit(SamplingTreeNode node) throws Exception {
            return writeNode(node);
        }

        /**
         * Each node record is class id, method id, line number, total time and child count,
         * exactly the order readNode reads. The child count lets the reader recurse without any
         * end marker.
         */
        public boolean writeNode(SamplingTreeNode node) throws Exception {
            s.writeInt(dictionary.findOrInsertId(node.getClassName(), nameLookup));
            s.writeInt(dictionary.findOrInsertId(node.getMethodName(), nameLookup));
            s.writeInt(node.getLineNumber());
            s.writeLong(node.getTotalTime());
            s.writeInt(node.getChildCount());
            s.flush();
            return true;
        }

        @Override
        public void postVisit(SamplingTreeNode node) throws Exception {
            endNode(node);
        }

        public void endNode(SamplingTreeNode node) throws Exception {
            // nothing to do
        }

        /**
         * Closing first flushes the gzip trailer; without it the stored blob could not be fully
         * inflated by GZIPInputStream.
         */
        public byte[] toByteArray() {
            closeStream();
            return out.toByteArray();
        }

        private void closeStream() {
            try {
                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Also closes the stream, so calling it after toByteArray returns the same finished
         * length.
         */
        public int size() {
            closeStream();
            return out.size();
        }

        public void writeSample(SampleResultEntry entry) throws SQLException {

            try {
                writeStackElements(entry.getPayloadKeys(null));

                Set<String> names = entry.getLookupNames();

                // The name count is written even when zero, since the reader always expects an int
                // here.
                s.writeInt(names.size());

                for (String name : names) {
                    s.writeUTF(name);
                    writeStackElements(entry.getPayloadKeys(name));
                }

                DataOutput o = s;

                // Written last, and read back only for versions V4 supports.
                StreamHelper.writeString(o, entry.getNote());

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void writeStackElements(Set<PayloadEntry> elements) throws IOException, SQLException {
            s.writeInt(elements.size());

            for (PayloadEntry element : elements) {
                encoder.writeTree(s, element);
            }
        }
    }

    /**
     * Writes the sample in its own transaction with auto-commit off, committing only after both
     * cache handles are closed. The original auto-commit setting is restored whatever happens, and
     * a failure to restore is logged rather than thrown.
     */
    private void insertSample(Connection c, long vmId, long groupId, SampleResultEntry entry) throws SQLException {
        boolean ac = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            CacheHandle nameHandle = dictionary.newHandle(c);
            try {
                CacheHandle stackElementsHandle = statementFactory.statementCache().open(c);
                try {

                    SampleWriter writer = new SampleWriter(nameHandle, stackElementsHandle);

                    // Walks the context tree first so the blob starts with the tree, as
                    // loadSamples expects.
                    entry.getContextTree().visit(writer);

                    writer.writeSample(entry);

                    // The version column gets ProtocolConstants.CURRENT_VERSION inlined into the
                    // SQL, which loadSamples later uses to decide how to parse the blob.
                    PreparedStatement prepared = c.prepareStatement("INSERT INTO " + SAMPLING_TABLE + "(transactionType, nameId, vmId, groupId, policyType, startTime, content, version) VALUES (?,?,?,?,?,?,?," + ProtocolConstants.CURRENT_VERSION + ")");
                    // The entry index goes into the transactionType column; queries compare that
                    // column against TransactionType ids.
                    prepared.setShort(1, (short) entry.getIndex());
                    prepared.setInt(2, dictionary.findOrInsertId(entry.getTransactionName(), nameHandle));
                    prepared.setLong(3, vmId);
                    prepared.setLong(4, groupId);
                    prepared.setByte(5, entry.getPolicyEventType().getSamplingIdentifier());
                    prepared.setLong(6, entry.getStartTime());

                    // Length and content both come from the closed writer, so the full compressed
                    // buffer is stored.
                    prepared.setBinaryStream(7, new ByteArrayInputStream(writer.toByteArray(), 0, writer.size()), writer.size());

                    prepared.execute();
                    prepared.close();
                } finally {
                    stackElementsHandle.close();
                }
            } finally {
                nameHandle.close();
            }

            c.commit();
        } finally {
            try {
                c.setAutoCommit(ac);
            } catch (SQLException e) {
                VmRegistry.INTERNAL_LOGGER.error("could not reset auto commit", e);
            }
        }
    }

    /**
     * Removes rows recorded under each group node in the list, reusing one statement; entries that
     * are not group nodes are skipped.
     */
    public void deleteGroupSamples(Connection connection, List<VM> group) throws SQLException {
        PreparedStatement delete = connection.prepareStatement("DELETE FROM " + SAMPLING_TABLE + " WHERE groupId = ?");
        for (VM vm : group) {
            if (vm.isGroupNode()) {
                delete.setLong(1, vm.getId());
                delete.execute();
            }
        }
        delete.close();
    }

    /**
     * Counterpart of deleteGroupSamples: removes rows per individual VM and skips group nodes.
     */
    public void deleteVmSamples(Connection connection, List<VM> group) throws SQLException {
        PreparedStatement delete = connection.prepareStatement("DELETE FROM " + SAMPLING_TABLE + " WHERE vmId = ?");
        for (VM vm : group) {
            if (!vm.isGroupNode()) {
                delete.setLong(1, vm.getId());
                delete.execute();
            }
        }
        delete.close();
    }

    @Override
    public Set<TransactionInfo> getSampleNames(VM vm, final long time, final PolicyEventType eventType) {
        if (vm == null) {
            vm = vmRegistry.getDefaultVm();
        }

        final VmFilter filter = vmFilter(vm);

        final Set<TransactionInfo> names = new HashSet<TransactionInfo>();

        execute(StorageArea.DATA, new DatabaseAction("error getting sample names") {

            @Override
            public void run(Connection c) throws Exception {
                PreparedStatement lookup = dictionary.prepareLookup(c);

                // GROUP BY collapses rows to one per type and name id, so each transaction is
                // resolved from the dictionary once.
                PreparedStatement prepared = buildSampleQuery(c,
                                                              null,
                                                              null,
                                                              eventType,
                                                              time,
                                                              System.currentTimeMillis(),
                                                              filter,
                                                              "transactionType, nameId",
                                                              " GROUP BY transactionType, nameId");

                ResultSet rs = prepared.executeQuery();
                while (rs.next()) {
                    String name = dictionary.lookupName(rs.getInt(2), lookup);
                    // Names that do not resolve, the "<unknown>" placeholder and type ids with no
                    // TransactionType are all left out of the result.
                    if (name != null && !name.equals("<unknown>")) {
                        TransactionType type = TransactionType.fromId(rs.getInt(1));
                        if (type != null) {
                            names.add(new TransactionInfo(name, type));
                        }
                    }
                }

                rs.close();
                prepared.close();
                lookup.close();
            }

        });

        return names;
    }

    @Override
    public SamplingTreeNode getAverageSample(SampleCursor cursor, final long start, final long end) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor;

        final SamplingTreeNode root = new SamplingTreeNode();

        int c = 0;
        if (impl.isDataAvailable()) {
            c = executeValue(StorageArea.DATA, new ValueAction<Integer>("error getting average sample data", 0) {
                @Override
                public Integer compute(Connection c) throws Exception {
                    return loadSamples(root,
                            c,
                            impl,
                            start,
                            end,
                            null,
                            null);
                }
            });
        }

        // With zero decoded rows no division takes place, so the empty tree is returned unchanged.
        if (c > 0) {
            final int amount = c;
            root.visit(new TreeVisitor<SamplingTreeNode>() {
                @Override
                public boolean preVisit(SamplingTreeNode node) throws Exception {
                    return scale(node);
                }

                public boolean scale(SamplingTreeNode node) throws Exception {
                    // Integer division truncates: three samples whose root times sum to 61 give
                    // 20. Averaging runs before NodeTotalsVisitor so parent totals are built from
                    // averaged values.
                    node.setTotalTime(node.getTotalTime() / amount);
                    return true;
                }

                @Override
                public void postVisit(SamplingTreeNode node) throws Exception {
                    exit(node);
                }

                public void exit(SamplingTreeNode node) throws Exception {
                    // nothing to do
                }
            });
        }

        root.visit(new NodeTotalsVisitor());

        return root;
    }

    @Override
    public SampleHistogramData getHistogram(SampleCursor cursor_) {
        final SampleCursorImpl cursor = (SampleCursorImpl) cursor_;

        final TimeBucket.TimeUnit2 unit = TimeBucket.TimeUnit2.HOUR;
        final SampleHistogramData histogram = new SampleHistogramData(unit);

        execute(StorageArea.DATA, new DatabaseAction("error getting sampling histogram data") {

            @Override
            public void run(Connection c) throws Exception {
                // The time bounds are placeholders 1 and 2 and are rebound for each bucket, so the
                // initial zeros are never executed.
                PreparedStatement countQuery = buildSampleQuery(c,
                                                                cursor.getTransactionName(),
                                                                cursor.getTransactionType(),
                                                                cursor.getPolicyEventType(),
                                                                0,
                                                                0,
                                                                vmFilter(cursor.getVm()),
                                                                "COUNT(*)",
                                                                "");

                // The extra millisecond lets the last bucket's inclusive end reach the current
                // millisecond.
                long now = System.currentTimeMillis()+1;

                long start = now - 1000L*60*60*24*samplingSettings.getConfig(false).getSampleDays();
                // Aligning the start to an hour keeps bucket edges on hour boundaries, so the
                // first bucket may begin before the exact sample-days cutoff.
                start = new TimeBucket(start).alignTo(unit);

                for (long current=start;current<now;current+=unit.millis()) {
                    // Subtracting one makes each bucket end inclusive without overlapping the next
                    // one, for example [0, 3599999] then [3600000, 7199999]; the last bucket is
                    // cut at now.
                    long currentEnd = Math.min(now, current+unit.millis())-1;
                    countQuery.setLong(1, current);
                    countQuery.setLong(2, currentEnd);
                    ResultSet rs = countQuery.executeQuery();

                    if (rs.next()) {
                        int count = rs.getInt(1);

                        if (count > 0) {
                            histogram.getEntries().add(new SampleHistogramData.Entry(current, currentEnd, count));
                        }
                    }

                    rs.close();
                }

                countQuery.close();
            }
        });

        return histogram;
    }

    /**
     * Reads one node record and recursively its children, merging them under parent by call site.
     * For the root record the time goes to parent itself. Children are read even when node is
     * null, because their bytes must still be consumed to keep the stream aligned.
     */
    private SamplingTreeNode readNode(SamplingTreeNode parent, SamplingTreeNode nodeCache, DataInputStream s, int version, PreparedStatement lookup, boolean root) throws IOException, SQLException {

        int classId = s.readInt();
        String clazz = dictionary.lookupName(classId, lookup);

        int methodId = s.readInt();
        String method = dictionary.lookupName(methodId, lookup);

        int lineNumber = s.readInt();

        long time = s.readLong();

        SamplingTreeNode node;
        if (root) {
            node = parent;
        } else {
            // getOrCreateChild reuses an existing child for the same call site, so repeated rows
            // add their times into one node instead of duplicating branches.
            node = parent.getOrCreateChild(nodeCache.withCallSite(clazz, method, lineNumber));
        }

        if (node != null) {
            node.addTime(time);
        }

        int children = s.readInt();
        for (int i=0;i<children;i++) {
            readNode(node, nodeCache, s, version, lookup, false);
        }

        return node;
    }

    /**
     * Post-order pass that adds each node's total time to its parent, so a parent's total includes
     * its subtree. Nodes with class name ".remote_vm" are not added to their parent.
     */
    private static class NodeTotalsVisitor implements TreeVisitor<SamplingTreeNode> {

        @Override
        public boolean preVisit(SamplingTreeNode node) throws Exception {
            return enter(node);
        }

        public boolean enter(SamplingTreeNode node) throws Exception {
            return true;
        }

        @Override
        public void postVisit(SamplingTreeNode node) throws Exception {
            exit(node);
        }

        /**
         * Runs after all children, so a mid node with its own 3 and a child of 5 reaches 8 before
         * adding 8 to its parent.
         */
        public void exit(SamplingTreeNode node) throws Exception {
            if (node.getParent() != null) {
                if (!".remote_vm".equals(node.getClassName())) {
                    ((SamplingTreeNode) node.getParent()).addTime(node.getTotalTime());
                }
            }
        }
    }

}
