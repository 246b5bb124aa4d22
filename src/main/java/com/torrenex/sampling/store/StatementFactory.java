package com.torrenex.sampling.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.collect.tree.sink.TreeSink;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.common.DatabaseTables;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.history.HistoryStore;
import com.torrenex.profiling.DataConsolidator;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.storage.codec.AggregatedTransactionTree;
import com.torrenex.storage.codec.CallSiteCache;
import com.torrenex.storage.codec.DescriptionKind;
import com.torrenex.storage.codec.NodeWriter;
import com.torrenex.storage.codec.Percentage;
import com.torrenex.storage.codec.StatementCache;
import com.torrenex.storage.codec.StringDictionary;
import com.torrenex.storage.codec.TreeReader;
import com.welneria.framework.lifecycle.PostConstructAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction store: writes the transaction, end-user and overdue trees that agents report per
 * recording interval into the tables {@code <type>_<interval>}, one row per VM and slot, and
 * reads them back for the views. A row holds the VM id, the group-node region, the slot start,
 * the time the agent recorded in the slot and the tree encoded by a {@link NodeWriter}.
 */
@Singleton
public class StatementFactory extends DatabaseRunner implements PostConstructAware {
	private static final Logger LOG = LoggerFactory.getLogger(StatementFactory.class);
	static final String SAMPLE_TABLE = "transaction_sample";
	/**
	 * The rows a history's recorder stores per slot: its top-level transactions, sessions and
	 * end-user groups (kind), and the average and VM usage of the slot.
	 */
	static final String GROUP_TABLE = "transaction_group";
	static final String USAGE_TABLE = "transaction_usage";
	static final byte KIND_TRANSACTION = 0;
	static final byte KIND_SESSION = 1;
	static final byte KIND_END_USER = 2;

	@Inject
	VmRegistry vmRegistry;
	@Inject
	CallSiteCache callSiteCache;
	@Inject
	SamplingSettings samplingSettings;

	StringDictionary statementCache;
	final AtomicBoolean overflowReported = new AtomicBoolean();
	final AtomicBoolean transactionCapReported = new AtomicBoolean();
	final AtomicBoolean payloadCapReported = new AtomicBoolean();
	Notifier notifier = (vm, title, text, details, lastVm) -> LOG.warn("{}: {}", vm, title);
	private volatile boolean enabled = true;

	@Override
	public void postConstruct() {
		execute(StorageArea.DATA, new DatabaseAction("could not create the transaction tables") {
			@Override
			public void run(Connection connection) throws Exception {
				createTables(connection);
				statementCache = new StringDictionary(connection, "transaction");
				GlobalConfig config = samplingSettings.getConfig(false);
				statementCache.setCap(DescriptionKind.TRANSACTION, config.getTransactionCap());
				statementCache.setCap(DescriptionKind.PAYLOAD, config.getPayloadCap());
				callSiteCache.setThreshold(config.getCallSiteCap());
			}
		});
		// stored transaction data is kept for the violation days of the global config
		DataConsolidator.Retention retention = new DataConsolidator.Retention() {
			@Override
			protected int getRetentionDays() {
				return samplingSettings.getConfig(false).getViolationDays();
			}
		};
		for (TransactionDataInterval interval : TransactionDataInterval.values()) {
			for (TransactionDataType type : TransactionDataType.values()) {
				DataConsolidator.schedule(interval.getTableName(type), "startTime", retention);
			}
		}
		DataConsolidator.schedule(SAMPLE_TABLE, "startTime", retention);
		DataConsolidator.schedule(GROUP_TABLE, "startTime", retention);
		DataConsolidator.schedule(USAGE_TABLE, "startTime", retention);
	}

	static void createTables(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			DatabaseTables tables = DatabaseTables.getInstance();
			for (TransactionDataInterval interval : TransactionDataInterval.values()) {
				for (TransactionDataType type : TransactionDataType.values()) {
					String table = interval.getTableName(type);
					tables.createTable(statement, table + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, groupNode TINYINT NOT NULL, "
							+ "startTime BIGINT NOT NULL, sampleTime BIGINT NOT NULL, version INT NOT NULL, content LONGBLOB)");
					tables.createIndex(statement, table + "_time", table, "startTime", "vmId");
				}
			}
			tables.createTable(statement, SAMPLE_TABLE + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, groupId BIGINT NOT NULL, "
					+ "startTime BIGINT NOT NULL, sampleTime BIGINT NOT NULL, transactionCount INT NOT NULL)");
			tables.createIndex(statement, SAMPLE_TABLE + "_time", SAMPLE_TABLE, "startTime", "groupId");
			tables.createTable(statement, GROUP_TABLE + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, startTime BIGINT NOT NULL, "
					+ "kind TINYINT NOT NULL, name VARCHAR(4000), callCount BIGINT NOT NULL, totalTime BIGINT NOT NULL, average INT NOT NULL)");
			tables.createIndex(statement, GROUP_TABLE + "_time", GROUP_TABLE, "startTime", "vmId");
			tables.createTable(statement, USAGE_TABLE + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, startTime BIGINT NOT NULL, "
					+ "average INT NOT NULL, vms INT NOT NULL, treeVms INT NOT NULL, collectionVms INT NOT NULL)");
			tables.createIndex(statement, USAGE_TABLE + "_time", USAGE_TABLE, "startTime", "vmId");
		}
	}

	public StringDictionary statementCache() {
		return statementCache;
	}

	public static String getShortName(VM vm) {
		return vm.getName() + vm.getFormattedInstanceId();
	}

	public static String getGroupDisplayName(VM vm) {
		return vm.getGroupName().isEmpty() ? vm.getName() : vm.getGroupName() + VM.SEPARATOR + vm.getName();
	}

	public static String getPooledVmName(VM vm) {
		return getShortName(vm);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The caps of the store that were reached since the server started.
	 */
	public EnumSet<CapType> getCapabilities() {
		EnumSet<CapType> caps = EnumSet.noneOf(CapType.class);
		if (overflowReported.get()) {
			caps.add(CapType.CALL_SITE);
		}
		if (transactionCapReported.get()) {
			caps.add(CapType.TRANSACTION);
		}
		if (payloadCapReported.get()) {
			caps.add(CapType.PAYLOAD);
		}
		return caps;
	}

	/**
	 * Runs database work on a connection of the data area; failures are logged.
	 */
	public void execute(Procedure procedure) {
		execute(StorageArea.DATA, new DatabaseAction("transaction store error") {
			@Override
			public void run(Connection connection) throws Exception {
				procedure.run(connection);
			}
		});
	}

	void run(DatabaseAction action) {
		execute(StorageArea.DATA, action);
	}

	/**
	 * MIN or MAX of the slot starts within [from, to] of the VM (for a group, of the VMs in it);
	 * null when there is none.
	 */
	public Long queryTime(String function, long from, long to, TransactionDataInterval interval, TransactionDataType type, VM vm) {
		if (!"MIN".equals(function) && !"MAX".equals(function)) {
			throw new IllegalArgumentException(function);
		}
		return executeValue(StorageArea.DATA, new ValueAction<Long>("could not query the transaction data", null) {
			@Override
			public Long compute(Connection connection) throws Exception {
				List<Long> vmIds = vmIds(connection, vm, from, to);
				if (vmIds != null && vmIds.isEmpty()) {
					return null;
				}
				String sql = "SELECT " + function + "(startTime) FROM " + interval.getTableName(type) + " WHERE startTime >= ? AND startTime <= ?" + vmCondition(vmIds);
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					statement.setLong(1, from);
					statement.setLong(2, to);
					setVmIds(statement, 3, vmIds);
					try (ResultSet rs = statement.executeQuery()) {
						rs.next();
						long value = rs.getLong(1);
						return rs.wasNull() ? null : value;
					}
				}
			}
		});
	}

	/**
	 * The VM ids whose rows belong to the VM: the VM itself, or for a group node the VMs of the group
	 * that reported within [from, to]. null stands for all VMs (the root group).
	 */
	private List<Long> vmIds(Connection connection, VM vm, long from, long to) throws SQLException {
		if (vm == null || (vm.isGroupNode() && vm.getQualifiedIdentifier().isRoot())) {
			return null;
		}
		List<Long> ids = new ArrayList<>();
		if (vm.isGroupNode()) {
			for (VM member : groupVms(connection, from, to, vm.getQualifiedIdentifier())) {
				ids.add(member.getId());
			}
		} else {
			ids.add(vm.getId());
		}
		return ids;
	}

	private static String vmCondition(List<Long> vmIds) {
		return vmIds == null ? "" : " AND vmId IN (" + DatabaseTables.placeholders(vmIds.size()) + ")";
	}

	private static void setVmIds(PreparedStatement statement, int index, List<Long> vmIds) throws SQLException {
		if (vmIds != null) {
			for (Long id : vmIds) {
				statement.setLong(index++, id);
			}
		}
	}

	private Set<VM> groupVms(Connection connection, long from, long to, VmIdentifier group) throws SQLException {
		Set<VM> vms = new HashSet<>();
		try (PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT vmId FROM " + SAMPLE_TABLE + " WHERE startTime >= ? AND startTime <= ?")) {
			statement.setLong(1, from);
			statement.setLong(2, to);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					VM vm = vmRegistry.findVm(rs.getLong(1));
					if (vm != null && !vm.isGroupNode() && vm.isIncluded(group)) {
						vms.add(vm);
					}
				}
			}
		}
		return vms;
	}

	/**
	 * The VMs of the group that have data in the cursor's window.
	 */
	public Set<VM> getGroupVms(TransactionCursor cursor, VmIdentifier group) {
		Set<VM> vms = executeValue(StorageArea.DATA, new ValueAction<Set<VM>>("could not read the group VMs", null) {
			@Override
			public Set<VM> compute(Connection connection) throws Exception {
				return groupVms(connection, cursor.getStartTime(), windowEnd(cursor), group);
			}
		});
		return vms == null ? Collections.emptySet() : vms;
	}

	private static long windowEnd(TransactionCursor cursor) {
		return cursor.getStartTime() + cursor.getInterval().getTimeExtent() - 1;
	}

	private static TransactionDataInterval dataInterval(ScopedCursor cursor) {
		return TransactionDataInterval.getUsedIntervals(cursor.getInterval(), cursor.getVm() != null && cursor.getVm().isGroupNode(), false).getLargeInterval();
	}

	/**
	 * Reads the trees of the VMs (group nodes stand for their VMs) in the cursor's window.
	 */
	public void readVmTrees(Set<VM> vms, ScopedCursor cursor, boolean collectCallSites, TreeBuilderCallback callback) {
		readRows(vms, cursor, collectCallSites, callback);
	}

	/**
	 * Reads the trees of all VMs in the cursor's window.
	 */
	public void readTrees(ScopedCursor cursor, boolean collectCallSites, TreeBuilderCallback callback) {
		readRows(null, cursor, collectCallSites, callback);
	}

	public void collectAllTrees(ScopedCursor cursor, boolean collectCallSites, TreeBuilderCallback callback) {
		readRows(null, cursor, collectCallSites, callback);
	}

	public void collectTrees(Set<VM> vms, ScopedCursor cursor, boolean collectCallSites, TreeBuilderCallback callback) {
		readRows(vms, cursor, collectCallSites, callback);
	}

	private void readRows(Set<VM> vms, ScopedCursor cursor, boolean collectCallSites, TreeBuilderCallback callback) {
		TransactionDataInterval interval = dataInterval(cursor);
		long from = cursor.getStartTime();
		long to = windowEnd(cursor);
		execute(StorageArea.DATA, new DatabaseAction("could not read the transaction data") {
			@Override
			public void run(Connection connection) throws Exception {
				List<Long> vmIds = null;
				if (vms != null) {
					Set<Long> ids = new HashSet<>();
					for (VM vm : vms) {
						List<Long> memberIds = vmIds(connection, vm, from, to);
						if (memberIds == null) {
							ids = null;
							break;
						}
						ids.addAll(memberIds);
					}
					if (ids != null) {
						if (ids.isEmpty()) {
							return;
						}
						vmIds = new ArrayList<>(ids);
					}
				}
				String sql = "SELECT vmId, groupNode, startTime, sampleTime, version, content FROM " + interval.getTableName(cursor.getCheckType())
						+ " WHERE startTime >= ? AND startTime <= ?" + vmCondition(vmIds) + " ORDER BY startTime, vmId";
				try (PreparedStatement statement = connection.prepareStatement(sql);
				     PreparedStatement lookup = statementCache.prepareLookup(connection)) {
					statement.setLong(1, from);
					statement.setLong(2, to);
					setVmIds(statement, 3, vmIds);
					try (ResultSet rs = statement.executeQuery()) {
						while (rs.next()) {
							long vmId = rs.getLong(1);
							byte region = rs.getByte(2);
							TransactionTree root = callback.onTreeStart(vmId, region);
							if (root != null) {
								TreeSink sink = callback.getSink(vmId, region);
								if (sink != null) {
									sink.record(rs.getLong(3));
								}
								new TreeDecoder(lookup, rs.getInt(5), collectCallSites).decode(rs.getBytes(6), root);
								callback.finishTree(vmId, region);
								callback.onTreeEnd(vmId, region);
							}
							callback.result.addSample(rs.getLong(4), interval.getMillis());
						}
					}
				}
			}
		});
	}

	/**
	 * Sums the end-user groups of the cursor's VM in its window by name.
	 */
	public EndUserData getEndUserData(TransactionCursor cursor) {
		ScopedCursor scopedCursor = (ScopedCursor) cursor;
		EndUserData data = new EndUserData();
		if (!scopedCursor.getAvailability().isAvailable()) {
			return data;
		}
		TransactionDataInterval interval = dataInterval(scopedCursor);
		long from = cursor.getStartTime();
		long to = windowEnd(cursor);
		Map<String, long[]> sums = new LinkedHashMap<>();
		execute(StorageArea.DATA, new DatabaseAction("could not read the end-user data") {
			@Override
			public void run(Connection connection) throws Exception {
				List<Long> vmIds = vmIds(connection, cursor.getVm(), from, to);
				if (vmIds != null && vmIds.isEmpty()) {
					return;
				}
				String sql = "SELECT content FROM " + interval.getTableName(TransactionDataType.END_USER) + " WHERE startTime >= ? AND startTime <= ?" + vmCondition(vmIds);
				try (PreparedStatement statement = connection.prepareStatement(sql);
				     PreparedStatement lookup = statementCache.prepareLookup(connection)) {
					statement.setLong(1, from);
					statement.setLong(2, to);
					setVmIds(statement, 3, vmIds);
					try (ResultSet rs = statement.executeQuery()) {
						while (rs.next()) {
							DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getBytes(1)));
							in.readInt();
							int size = in.readInt();
							for (int i = 0; i < size; i++) {
								String name = statementCache.getString(in.readInt(), lookup);
								long[] sum = sums.computeIfAbsent(name, n -> new long[2]);
								sum[0] += in.readLong();
								sum[1] += in.readLong();
							}
						}
					}
				}
			}
		});
		for (Map.Entry<String, long[]> entry : sums.entrySet()) {
			data.getEntries().add(new EndUserData.Entry(entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
		}
		return data;
	}

	/**
	 * Records that the VM of the storage reported a sample for the slot: its group, the recorded
	 * time and the number of transactions.
	 */
	void insertSample(long group, long time, TransactionWriter.Storage storage, AggregatedTransactionTree tree, long sampleInfo) {
		execute(StorageArea.DATA, new DatabaseAction("could not store the transaction sample") {
			@Override
			public void run(Connection connection) throws Exception {
				try (PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO " + SAMPLE_TABLE + " (vmId, groupId, startTime, sampleTime, transactionCount) VALUES (?, ?, ?, ?, ?)")) {
					statement.setLong(1, storage.getVm().getId());
					statement.setLong(2, group);
					statement.setLong(3, time);
					statement.setLong(4, sampleInfo);
					statement.setInt(5, tree.getChildCount());
					statement.executeUpdate();
				}
			}
		});
	}

	/**
	 * Encodes the tree with the writer and inserts it as one row through the writer's statement.
	 */
	void writeNode(AggregatedTransactionTree tree, NodeWriter<?> writer, long vmId, byte region, long time, long sampleInfo, int nodeType) throws IOException, SQLException {
		writer.getStream().writeInt(nodeType);
		tree.visit(writer);
		int size = writer.size();
		insertRow(writer.getStatement(), vmId, region, time, sampleInfo, writer.toByteArray(), size);
	}

	/**
	 * One row with the end-user groups: name id, call count and total duration of each.
	 */
	void writeEndUserTrees(Collection<EndUserTransaction> trees, StatementCache.CacheHandle cache, PreparedStatement statement, long vmId, byte region,
			long time, long sampleInfo, int nodeType) throws IOException, SQLException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeInt(nodeType);
		out.writeInt(trees.size());
		for (EndUserTransaction tree : trees) {
			out.writeInt(statementCache.findOrInsertId(tree.getName(), null, cache));
			out.writeLong(tree.getCount());
			out.writeLong(tree.getDuration());
		}
		out.flush();
		insertRow(statement, vmId, region, time, sampleInfo, buffer.toByteArray(), buffer.size());
	}

	private static void insertRow(PreparedStatement statement, long vmId, byte region, long time, long sampleInfo, byte[] content, int size) throws SQLException {
		statement.setLong(1, vmId);
		statement.setByte(2, region);
		statement.setLong(3, time);
		statement.setLong(4, sampleInfo);
		statement.setInt(5, ProtocolConstants.CURRENT_VERSION);
		statement.setBinaryStream(6, new ByteArrayInputStream(content, 0, size), size);
		statement.executeUpdate();
	}

	/**
	 * Reads the records a NodeWriter wrote: per node the type, the name id (for REMOTE the call
	 * site), the policy, time, count, call sites, payload trees and child count, in pre-order.
	 */
	private class TreeDecoder {
		private final PreparedStatement lookup;
		private final int version;
		private final boolean collectCallSites;
		private final TreeReader payloadReader;
		private final TransactionTree scratch = new TransactionTree();

		TreeDecoder(PreparedStatement lookup, int version, boolean collectCallSites) {
			this.lookup = lookup;
			this.version = version;
			this.collectCallSites = collectCallSites;
			this.payloadReader = new TreeReader(lookup, statementCache);
		}

		void decode(byte[] content, TransactionTree root) throws IOException, SQLException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
			if (in.readInt() != NodeWriter.NODE_TYPE_TRANSACTION) {
				return;
			}
			readNode(in, root, true);
		}

		private void readNode(DataInputStream in, TransactionTree parent, boolean isRoot) throws IOException, SQLException {
			int typeId = in.readShort();
			TransactionType type = typeId == 0 ? null : TransactionType.fromId(typeId);
			String name;
			String info = null;
			int nameId = 0;
			if (type == TransactionType.REMOTE) {
				SpanContext callSite = new SpanContext(in.readInt(), in.readLong());
				name = callSite.toString();
				info = name;
			} else {
				nameId = in.readInt();
				name = statementCache.getString(nameId, lookup);
			}
			int policyId = in.readInt();
			NodeType nodeType = NodeType.fromId(policyId);
			String policy = nodeType != null ? nodeType.getTypeString() : statementCache.getString(policyId, lookup);
			long time = in.readLong();
			long count = in.readLong();
			List<SpanContext> callSites = new ArrayList<>();
			int callSiteCount = in.readShort();
			for (int i = 0; i < callSiteCount; i++) {
				callSites.add(new SpanContext(in.readInt(), in.readLong()));
			}
			List<PayloadEntry> payloads = new ArrayList<>();
			int payloadCount = in.readInt();
			for (int i = 0; i < payloadCount; i++) {
				payloads.add(payloadReader.readTree(in, version));
			}
			int childCount = in.readInt();
			TransactionTree node;
			if (isRoot) {
				node = parent;
			} else {
				scratch.init(nameId, name, type, policy);
				scratch.setInfo(info);
				node = parent.getOrCreateChild(scratch);
				node.addTime(time);
				node.addCount(count);
				for (PayloadEntry payload : payloads) {
					node.addPayload(payload);
				}
			}
			if (collectCallSites) {
				node.addCallSites(callSites);
			}
			for (int i = 0; i < childCount; i++) {
				readNode(in, node, false);
			}
		}
	}

	/**
	 * Stores a recorder's slot for the VM: its end-user groups and its average with the number of
	 * VMs used, with trees and with end-user results (counted for pool agents only).
	 */
	public void storeGroups(TransactionTree transactions, TransactionTree sessions, Collection<EndUserTransaction> groups, VM vm, long time, int avg,
			TreeSink vmUsage, TreeSink treeUsage, TreeSink collectionUsage) {
		List<Object[]> rows = new ArrayList<>();
		for (EndUserTransaction group : groups) {
			rows.add(new Object[] {group.getName(), group.getCount(), group.getDuration()});
		}
		int vms = vmUsage.getTimes().length;
		int treeVms = treeUsage.getTimes().length;
		int collectionVms = collectionUsage.getTimes().length;
		execute(StorageArea.DATA, new DatabaseAction("could not store the group data") {
			@Override
			public void run(Connection connection) throws Exception {
				insertGroupRows(connection, vm.getId(), time, KIND_END_USER, rows, avg);
				try (PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO " + USAGE_TABLE + " (vmId, startTime, average, vms, treeVms, collectionVms) VALUES (?, ?, ?, ?, ?, ?)")) {
					statement.setLong(1, vm.getId());
					statement.setLong(2, time);
					statement.setInt(3, avg);
					statement.setInt(4, vms);
					statement.setInt(5, treeVms);
					statement.setInt(6, collectionVms);
					statement.executeUpdate();
				}
			}
		});
	}

	/**
	 * Stores the top-level transactions of a history's recorder for the slot.
	 */
	public void storeTransactions(long time, long offset, HistoryStore context, TransactionTree transactions, int avg) {
		storeTree(context.getVm().getId(), time, KIND_TRANSACTION, transactions, avg);
	}

	/**
	 * Stores the top-level sessions of a history's recorder for the slot; nothing when it has none.
	 */
	public void storeSessions(TransactionTree transactions, TransactionTree sessions, long time, long offset, int avg, VM vm) {
		if (sessions.getChildCount() > 0) {
			storeTree(vm.getId(), time, KIND_SESSION, sessions, avg);
		}
	}

	private void storeTree(long vmId, long time, byte kind, TransactionTree tree, int avg) {
		List<Object[]> rows = new ArrayList<>();
		for (TransactionTree child : tree) {
			rows.add(new Object[] {child.getName(), child.getCount(), child.getTime()});
		}
		execute(StorageArea.DATA, new DatabaseAction("could not store the group data") {
			@Override
			public void run(Connection connection) throws Exception {
				insertGroupRows(connection, vmId, time, kind, rows, avg);
			}
		});
	}

	private static void insertGroupRows(Connection connection, long vmId, long time, byte kind, List<Object[]> rows, int avg) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO " + GROUP_TABLE + " (vmId, startTime, kind, name, callCount, totalTime, average) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			for (Object[] row : rows) {
				statement.setLong(1, vmId);
				statement.setLong(2, time);
				statement.setByte(3, kind);
				statement.setString(4, (String) row[0]);
				statement.setLong(5, (Long) row[1]);
				statement.setLong(6, (Long) row[2]);
				statement.setInt(7, avg);
				statement.executeUpdate();
			}
		}
	}

	public interface Procedure {
		void run(Connection connection) throws SQLException;
	}

	/**
	 * Where cap notices go.
	 */
	public interface Notifier {
		void report(VmIdentifier vm, String title, String text, String details, VM lastVm);
	}

	/**
	 * Receives the trees read for a view. onTreeStart (by default getRootTree) gives the tree that
	 * a row is merged into, or null to skip the row; getSink receives the slot times read.
	 */
	public static abstract class TreeBuilderCallback {
		final Percentage result = new Percentage();

		public TransactionTree getRootTree(long vmId, byte region) {
			return null;
		}

		public TransactionTree onTreeStart(long vmId, byte region) {
			return getRootTree(vmId, region);
		}

		protected TreeSink getSink(long vmId, byte region) {
			return null;
		}

		protected void finishTree(long vmId, byte region) throws SQLException {
		}

		protected void onTreeEnd(long vmId, byte region) {
		}

		/**
		 * How much of each slot read the data covers.
		 */
		public Percentage getResult() {
			return result;
		}

		/**
		 * The tree that the nodes of the VM's row in the region go into; none by default.
		 */
		public TransactionTree getTree(long vmId, byte region) {
			return null;
		}

		/**
		 * Called for each node read with its time, type, name id and count; nothing by default.
		 */
		public void addNode(long time, byte type, long name, long count) throws Exception {
		}
	}

	/**
	 * Appends a chunk of a tree's encoded data to the content of the VM's row that is being written.
	 */
	void writeChunk(TransactionTree tree, VM vm, byte[] data, int length, OutputStream target) throws IOException {
		target.write(data, 0, length);
	}

	/**
	 * Receives the encoded tree data of a row: beginEntry starts an entry (time, region, count),
	 * writeData gives its data in chunks.
	 */
	public abstract class WriteCallback {
		public abstract void beginEntry(long time, byte region, long count) throws SQLException;

		public abstract void writeData(byte[] data, int length, boolean nextId, long tranId, long count) throws IOException, SQLException;
	}

	/**
	 * Merges every tree read into one tree.
	 */
	public static class TreeCollector extends TreeBuilderCallback {
		private final TransactionTree tree;

		public TreeCollector(TransactionTree tree) {
			this.tree = tree;
		}

		@Override
		public TransactionTree getRootTree(long vmId, byte region) {
			return tree;
		}

		public Percentage getSummary() {
			return getResult();
		}
	}
}
