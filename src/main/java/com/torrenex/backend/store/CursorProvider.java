/*
 * Cursors move over the stored transaction data of a VM by interval and data type, and views are
 * loaded at a cursor's position. Callers seek or create a cursor, step it with advanceCursor or
 * retreatCursor, and pass it to the view getters. The default methods only forward to the abstract
 * ones, with their arguments in the same order. Guice binds the interface to
 * TransactionCursorProvider unless another binding is given.
 */
package com.torrenex.backend.store;

import com.google.inject.ImplementedBy;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.transaction.view.TransactionCursorProvider;

import java.util.EnumSet;
import java.util.Set;

/**
 * Cursors over the stored transaction data and the views read through them. The web API's names
 * (getCursor, loadCallTree, loadHotSpots, loadEndUserData, loadProbeData) lead to the same views.
 */
@ImplementedBy(TransactionCursorProvider.class)
public interface CursorProvider {
	TransactionCursor seekCursor(VM vm, TransactionTreeInterval interval, TransactionDataType checkType, long startTime, TimeRequirement timeRequirement);

	TransactionCursor createCursor(VM vm, TransactionTreeInterval interval, TransactionDataType checkType);

	TransactionCursor rebaseCursor(TransactionCursor oldCursor, VM vm, TransactionTreeInterval interval);

	TransactionCursor advanceCursor(TransactionCursor cursor);

	TransactionCursor retreatCursor(TransactionCursor cursor);

	TransactionTreeData getTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim);

	TransactionTreeData getFlatTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim);

	ProbeHotspots getHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit);

	Set<TransactionInfo> getTransactionInfos(TransactionCursor cursor);

	void setEnabled(boolean enabled);

	EnumSet<CapType> getCapabilities();

	EndUserData getUserData(TransactionCursor cursor);

	default TransactionCursor getCursor(VM vm, TransactionTreeInterval interval, TransactionDataType checkType, long time, TimeRequirement timeRequirement) {
		// The time argument becomes seekCursor's startTime, and timeRequirement is passed on
		// unchanged.
		return seekCursor(vm, interval, checkType, time, timeRequirement);
	}

	default TransactionTreeData loadCallTree(TransactionCursor cursor, boolean collapseMode, boolean groupingMode) {
		// The flags map by position, not by name: collapseMode is passed as removeEmpty and
		// groupingMode as trim.
		return getTreeData(cursor, collapseMode, groupingMode);
	}

	default TransactionTreeData loadHotSpots(TransactionCursor cursor, boolean collapseMode, boolean fractionMode) {
		// The same positional mapping applies: collapseMode becomes removeEmpty and fractionMode
		// becomes trim.
		return getFlatTreeData(cursor, collapseMode, fractionMode);
	}

	default EndUserData loadEndUserData(TransactionCursor cursor) {
		return getUserData(cursor);
	}

	default ProbeHotspots loadProbeData(TransactionCursor cursor, boolean fractionMode, int probeType) {
		// By position, fractionMode is passed as emptyOnUnavailable and probeType as the limit.
		return getHotspots(cursor, fractionMode, probeType);
	}
}
