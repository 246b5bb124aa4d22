package com.torrenex.server.core;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.server.api.ClientConnection;

import java.rmi.RemoteException;

/**
 * Extracts one number for the key in value from data fetched over a client connection. It returns
 * null when there is no usable data.
 */
public abstract class TransactionValueExtractor<T> {
	
	protected final T value;

	public TransactionValueExtractor(T value) {
		this.value = value;
	}
	
	public abstract Long extract(ClientConnection connection, TransactionCursor cursor, final TransactionTreeValueType valueType) throws RemoteException;
	
	/**
	 * COUNT selects the count. TOTAL and AVERAGE both select the time, and the caller divides for
	 * averages. Any other type throws.
	 */
	protected long selectValue(long count, long time, TransactionTreeValueType valueType) {
		final long rawValue;
		switch (valueType) {
		case COUNT:
			rawValue = count;
			break;
		case TOTAL:
		case AVERAGE:
			rawValue = time;
			break;
		default:
			throw new RuntimeException(valueType.toString());
		}
		return rawValue;
	}
	
	public static class TransactionInfoExtractor extends TransactionValueExtractor<TransactionInfo> {
		
		public TransactionInfoExtractor(TransactionInfo transactionInfo) {
			super(transactionInfo);
		}

		@Override
		public Long extract(ClientConnection connection, TransactionCursor cursor, TransactionTreeValueType valueType) throws RemoteException {
			TransactionTreeData treeData = fetchTree(connection, cursor);
			// Null means "no data", which is distinct from a found value of 0.
			if (treeData == null || treeData.getMaxIntervalPercentage() == 0) {
				return null;
			}
			TransactionTree tree = treeData.getTransactionTree();
			final long rawValue = findValueInTree(tree, valueType);
			long counts = findValueInTree(tree, TransactionTreeValueType.COUNT);
			// The count is floored at 1 to avoid division by zero, and the division is integer.
			// For example, time 900 and count 4 give 225. A node that is not found gives 0/1 = 0.
			return valueType.isAverage() ? (rawValue / Math.max(1, counts)) : rawValue;
		}
		
		protected TransactionTreeData fetchTree(ClientConnection connection, TransactionCursor cursor) throws RemoteException {
			return connection.getTransactionTreeData(cursor, true, true);
		}
		
		/**
		 * Only direct children of the tree root are searched, and the first match wins. The result
		 * is 0 when there is no tree or no match.
		 */
		private long findValueInTree(TransactionTree tree, TransactionTreeValueType valueType) {
			if (tree != null) {
				for (TransactionTree child: tree.children()) {
					if (value.equals(getNodeInfo(child))) {
						return selectValue(child.getCount(), child.getTime(), valueType);
					}
				}
			}
			return 0;
		}
		
		protected TransactionInfo getNodeInfo(TransactionTree node) {
			return node.getTransactionInfo();
		}
	}
	
	public static class TransactionInfoSimpleExtractor extends TransactionInfoExtractor {
		public TransactionInfoSimpleExtractor(TransactionInfo transactionInfo) {
			super(transactionInfo);
		}
		@Override
		protected TransactionTreeData fetchTree(ClientConnection connection, TransactionCursor cursor) throws RemoteException {
			return connection.getSimpleTransactionTreeData(cursor, true);
		}
	}
	
	/**
	 * Matches nodes by their identifier instead of their transaction info. The identifier is
	 * passed to the superclass as the value to compare.
	 */
	public static class TransactionIdentifierExtractor extends TransactionInfoExtractor {
		public TransactionIdentifierExtractor(TransactionTreeIdentifier identifier) {
			super(identifier);
		}
		@Override
		protected TransactionTreeData fetchTree(ClientConnection connection, TransactionCursor cursor) throws RemoteException {
			return connection.getTransactionTreeData(cursor, true, false);
		}
		@Override
		protected TransactionInfo getNodeInfo(TransactionTree node) {
			return node.getIdentifier();
		}
	}

	public static class HotspotValueExtractor extends TransactionValueExtractor<String> {
		
		private final int maxDepth;

		public HotspotValueExtractor(String hotspotMethod, int maxDepth) {
			super(hotspotMethod);
			this.maxDepth = maxDepth;
		}

		@Override
		public Long extract(ClientConnection connection, TransactionCursor cursor, TransactionTreeValueType valueType) throws RemoteException {
			ProbeHotspots hotspots = connection.getProbeHotspots(cursor, true, maxDepth);
			if (hotspots == null || hotspots.getMaxIntervalPercentage() == 0) {
				return null;
			}
			final long rawValue = findHotspotValue(hotspots, valueType, value);
			long counts = findHotspotValue(hotspots, TransactionTreeValueType.COUNT, value);
			return valueType.isAverage() ? (rawValue / Math.max(1, counts)) : rawValue;
		}

		/**
		 * Searches the top-level entries only, and the first match wins. The result is 0 when
		 * nothing matches.
		 */
		private long findHotspotValue(ProbeHotspots hotspots, TransactionTreeValueType valueType, String hotspotMethod) {
			for (ProbeHotspots.PrimaryEntry entry: hotspots.getEntries()) {
				// Either the short or the full description may match.
				if (hotspotMethod.equals(entry.getDescription()) || hotspotMethod.equals(entry.getFullDescription())) {
					return selectValue(entry.getCount(), entry.getTime(), valueType);
				}
			}
			return 0;
		}
		
	}
	
}
