/*
 * Hands out cursors that point at a time window of stored transaction data for one VM, tree
 * interval and check type, and builds trees, hotspots and transaction infos for such a cursor.
 * createCursor builds the "latest" cursor from the newest stored slot. seekCursor, rebaseCursor,
 * advanceCursor and retreatCursor position cursors by asking the data store for the MIN or MAX
 * slot start in a time range, and mark each result TRUE, FALSE or DEV_MODE. Every result method
 * goes through buildResult, which streams stored trees through a callback into one shared root and
 * sink. A null VM always falls back to the registry's default VM, and dev mode limits how old the
 * reachable data may be.
 */
package com.torrenex.transaction.view;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.collect.tree.sink.SimpleTreeSink;
import com.torrenex.agent.base.collect.tree.sink.TreeSink;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.common.cursor.CallSiteCount;
import com.torrenex.common.cursor.CallTreeCursor;
import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.CursorAvailability;
import com.torrenex.common.cursor.IncludedVmCursor;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.common.settings.AgentSettings;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.server.vm.VmRegistry;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Apart from the three injected collaborators the class keeps no fields, so one shared instance
 * serves all callers; every position it returns is a cursor created or copied inside the method.
 */
@Singleton
public class TransactionCursorProvider implements CursorProvider
{
    /**
     * Supplies the default VM when a null VM is passed, resolves VM ids while trees are read, and
     * maps call-site ids to VMs.
     */
    @Inject
    VmRegistry vmRegistry;
    /**
     * Answers the "MIN"/"MAX" slot-time queries used for positioning and streams stored trees into
     * tree-builder callbacks.
     */
    @Inject
    StatementFactory dataStore;
    /**
     * Only its dev-mode flag is read here; it gates the DEV_MODE availability paths.
     */
    @Inject
    AgentSettings settings;

    /**
     * Positions a cursor near startTime1 in one of three ways: START_TIME places it at the floored
     * time, INCLUDED places it at the last stored slot at or before the time, and any other
     * requirement takes the nearest stored slot on either side, or the latest cursor when that is
     * closer.
     */
    @Override
    public TransactionCursor seekCursor(final VM vm0, final TransactionTreeInterval interval, final TransactionDataType checkType, final long startTime1, final TimeRequirement timeRequirement)
    {
        final VM vm;
        if (vm0 == null)
        {
            vm = this.vmRegistry.getDefaultVm();
        }
        else
        {
            vm = vm0;
        }
        // The latest cursor is built first because it is returned directly on the dev-mode day
        // path and on the no-data path, and its start is the baseline for the final distance
        // comparison.
        final ScopedCursor latest = (ScopedCursor)createCursor(vm, interval, checkType);
        // The large used interval is the storage granularity for this tree interval; initLatest
        // asks for the smallest one instead, so the two may differ.
        final TransactionDataInterval usedInterval = TransactionDataInterval.getUsedIntervals(interval, vm.isGroupNode(), false).getLargeInterval();
        // In dev mode, data kept at day granularity is never offered, so the requested time is
        // ignored and the latest cursor comes back flagged DEV_MODE.
        if ((usedInterval == TransactionDataInterval.DAY) && this.settings.isDevMode())
        {
            latest.setAvailability(CursorAvailability.DEV_MODE);
            return latest;
        }
        // Only START_TIME and the nearest search use the floored value; the INCLUDED query below
        // still uses the raw startTime1.
        final long startTime = usedInterval.getFloorStartTime(startTime1);
        if (timeRequirement == TimeRequirement.START_TIME)
        {
            final ScopedCursor cursor = newCursorAt(vm, interval, checkType, startTime);
            // Data older than DEV_MODE_MAX_AGE is not looked up at all in dev mode; the cursor is
            // parked at start 0 with DEV_MODE instead.
            if (this.settings.isDevMode() && ((System.currentTimeMillis() - startTime) > AgentSettings.DEV_MODE_MAX_AGE))
            {
                cursor.setAvailability(CursorAvailability.DEV_MODE);
                cursor.setStartTime(0);
            }
            else
            {
                markFalseIfNoData(cursor, usedInterval);
            }
            return cursor;
        }
        if (timeRequirement == TimeRequirement.INCLUDED)
        {
            // Despite its name this holds the newest stored slot start between 0 and the requested
            // time, taken from the MAX query.
            final Long min = this.dataStore.queryTime("MAX", 0L, startTime1, usedInterval, checkType, vm);
            // No data at or before the requested time, or the last slot plus one extent ends
            // at or before it, means the time is not covered.
            if ((min == null) || ((min + interval.getTimeExtent()) <= startTime1))
            {
                // An uncovered time yields an unavailable cursor at start 0 rather than null, so
                // callers always get a cursor back.
                final ScopedCursor c = newCursorAt(vm, interval, checkType, 0);
                c.setAvailability(CursorAvailability.FALSE);
                return c;
            }
            final ScopedCursor cursor = newCursorAt(vm, interval, checkType, min.longValue());
            // The dev-mode age check here uses the found slot time, not the requested time.
            if (this.settings.isDevMode() && ((System.currentTimeMillis() - min.longValue()) > AgentSettings.DEV_MODE_MAX_AGE))
            {
                cursor.setAvailability(CursorAvailability.DEV_MODE);
                cursor.setStartTime(0);
            }
            return cursor;
        }
        
        final NearestResult nearest = findNearest(vm, usedInterval, checkType, startTime);
        // No usable slot on either side: the latest cursor is returned, flagged DEV_MODE only when
        // a candidate was dropped for being too old.
        if (nearest.time == null)
        {
            if (nearest.stale)
            {
                latest.setAvailability(CursorAvailability.DEV_MODE);
            }
            return latest;
        }
        // The latest cursor wins only when strictly closer; for example, with a request at 1000,
        // latest at 1300 and nearest at 800, the distances are 300 and 200, so the nearest slot is
        // used.
        if (distance(latest.getStartTime(), startTime) < distance(nearest.time.longValue(), startTime))
        {
            return latest;
        }
        // Slots shorter than the interval are snapped to a window start, as advanceCursor does.
        return newCursorAt(vm, interval, checkType, interval.getFloorStartTime(nearest.time.longValue()));        
    }

    /**
     * Sets position fields only and never queries the store; callers decide availability
     * afterwards where they need one.
     */
    private static ScopedCursor newCursorAt(final VM vm, final TransactionTreeInterval interval, final TransactionDataType checkType, final long startTime)
    {
        final ScopedCursor cursor = new ScopedCursor();
        cursor.setCheckType(checkType);
        cursor.setVm(vm);
        cursor.setGroupNode(vm.isGroupNode());
        cursor.setInterval(interval);
        cursor.setStartTime(startTime);
        return cursor;
    }

    /**
     * Absolute difference of two times, for example distance(5, 8) and distance(8, 5) are both 3.
     */
    private static long distance(final long t1, final long t2)
    {
        if (t1 > t2)
        {
            return t1 - t2;
        }
        return t2 - t1;
    }

    /**
     * Asks for the earliest slot inside the cursor's window with an inclusive end of start plus
     * extent minus one, so the next window's first millisecond is excluded; for example, start
     * 60000 and extent 60000 query 60000 to 119999. It only ever downgrades to FALSE and never
     * sets TRUE.
     */
    private void markFalseIfNoData(final ScopedCursor cursor, final TransactionDataInterval usedInterval)
    {
        final long endTime = cursor.getStartTime() + cursor.getInterval().getTimeExtent() - 1;
        if (this.dataStore.queryTime("MIN", cursor.getStartTime(), endTime, usedInterval, cursor.getCheckType(), cursor.getVm()) == null)
        {
            cursor.setAvailability(CursorAvailability.FALSE);
        }
    }

    /**
     * Looks up the newest slot up to startTime and the earliest slot from startTime to now, then
     * picks the closer one; a tie goes to the later slot, for example start 100 with candidates 90
     * and 110 gives 10 < 10 false, so 110 is chosen.
     */
    private NearestResult findNearest(final VM vm, final TransactionDataInterval usedInterval, final TransactionDataType checkType, final long startTime)
    {
        final NearestResult result = new NearestResult();
        final long now = System.currentTimeMillis();
        Long before = this.dataStore.queryTime("MAX", 0L, startTime, usedInterval, checkType, vm);
        Long after = this.dataStore.queryTime("MIN", startTime, now, usedInterval, checkType, vm);
        // Stale candidates are removed before the choice, so an old slot on one side never hides a
        // fresh one on the other; the stale flag stays set even when the other side is used.
        if (this.settings.isDevMode())
        {
            before = dropIfStale(result, now, before);
            after = dropIfStale(result, now, after);
        }
        if ((before == null) && (after == null))
        {
            result.time = null;
        }
        else if (before == null)
        {
            result.time = after;
        }
        else if (after == null)
        {
            result.time = before;
        }
        else if ((startTime - before) < (after - startTime))
        {
            result.time = before;
        }
        else
        {
            result.time = after;
        }
        return result;
    }
    
    /**
     * Used for both candidates despite the parameter name; a null value passes through unchanged,
     * and a value older than DEV_MODE_MAX_AGE becomes null and marks the result stale.
     */
    private static Long dropIfStale(final NearestResult result, final long now, Long before)
    {
        if ((before != null) && ((now - before) > AgentSettings.DEV_MODE_MAX_AGE))
        {
            result.stale = true;
            before = null;
        }
        return before;
    }
    
    /**
     * A null time means no usable candidate; stale is true when at least one candidate was
     * discarded for age, whether or not a time was found.
     */
    private static class NearestResult
    {
        Long time;
        boolean stale;
    }

    /**
     * Always returns a latest cursor; initLatest fills in its start time and availability from the
     * newest stored data.
     */
    @Override
    public TransactionCursor createCursor(final VM vm0, final TransactionTreeInterval interval, final TransactionDataType checkType)
    {
        final VM vm;
        if (vm0 == null)
        {
            vm = this.vmRegistry.getDefaultVm();
        }
        else
        {
            vm = vm0;
        }
        final ScopedCursor cursor = new ScopedCursor();
        cursor.setVm(vm);
        cursor.setGroupNode(vm.isGroupNode());
        cursor.setInterval(interval);
        cursor.setCheckType(checkType);
        initLatest(cursor);
        return cursor;
    }

    /**
     * Places the window so that its last storage slot is the newest one. For example, extent
     * 3600000, slot millis 60000 and newest slot 10000000 give start 6460000, a window up to
     * 10060000 that ends just after the newest minute slot. If the window then lies more than two
     * extents in the past (three for MINUTE), it is moved to end at now and marked FALSE.
     */
    private void initLatest(final ScopedCursor cursor)
    {
        cursor.setLatest(true);
        final long now = System.currentTimeMillis();
        final TransactionTreeInterval interval = cursor.getInterval();
        final TransactionDataInterval usedInterval = TransactionDataInterval.getUsedIntervals(interval, cursor.getVm().isGroupNode(), true).getSmallestInterval();
        // The query uses the check type's current variant rather than the type itself, and reads
        // the clock again instead of reusing now.
        final Long latestMax = this.dataStore.queryTime("MAX", 0L, System.currentTimeMillis(), usedInterval, cursor.getCheckType().getCurrentCheckType(), cursor.getVm());
        if (latestMax == null)
        {
            cursor.setAvailability(CursorAvailability.FALSE);
        }
        else
        {
            final long startTime = latestMax.longValue() - interval.getTimeExtent() + usedInterval.getMillis();
            cursor.setStartTime(startTime);
        }
        final long extent = interval.getTimeExtent();
        // For MINUTE with extent 60000, a start more than 180000 ms before now counts as too old;
        // other intervals allow two extents.
        if (cursor.getStartTime() + ((interval == TransactionTreeInterval.MINUTE) ? 3 : 2) * extent < now)
        {
            cursor.setStartTime(now - extent);
            cursor.setAvailability(CursorAvailability.FALSE);
        }
    }

    /**
     * Moves an existing cursor to another VM and interval while keeping its place in time; a
     * latest cursor simply becomes the new latest cursor.
     */
    @Override
    public TransactionCursor rebaseCursor(final TransactionCursor oldCursor0, final VM vm0, final TransactionTreeInterval interval)
    {
        final ScopedCursor oldCursor = (ScopedCursor)oldCursor0;
        final VM vm;
        if (vm0 == null)
        {
            vm = this.vmRegistry.getDefaultVm();
        }
        else
        {
            vm = vm0;
        }
        // Built before the latest check because its start is also the upper bound for every
        // non-latest result below.
        final ScopedCursor latest = (ScopedCursor)this.createCursor(vm, interval, oldCursor.getCheckType());
        final boolean devMode = this.settings.isDevMode();
        if (oldCursor.isLatest())
        {
            return latest;
        }
        // The copy keeps the old cursor's other settings; only start, VM, group flag, interval and
        // availability are changed below.
        final ScopedCursor newCursor = oldCursor.copy();
        long startTime = oldCursor.getStartTime();
        if (interval != oldCursor.getInterval())
        {
            // When shrinking, the start moves forward by the difference so the new window ends
            // where the old one did; for example, from an extent of 3600000 to 60000 the start
            // grows by 3540000, selecting the hour's last minute. When growing, the start is
            // floored to the larger window.
            if (interval.getTimeExtent() < oldCursor.getInterval().getTimeExtent())
            {
                startTime += oldCursor.getInterval().getTimeExtent() - interval.getTimeExtent();
            }
            else
            {
                startTime = interval.getFloorStartTime(startTime);
            }
            
            final TransactionDataInterval usedInterval = TransactionDataInterval.getUsedIntervals(interval, vm.isGroupNode(), false).getLargeInterval();
            
            // When storage slots match the window length, the cursor snaps to the nearest stored
            // slot, but only if it lies within half an extent; otherwise it stays unavailable.
            if (usedInterval.isSameLength(interval))
            {
                newCursor.setAvailability(CursorAvailability.FALSE);
                final NearestResult result = this.findNearest(vm, usedInterval, newCursor.getCheckType(), startTime);
                if (result.time != null)
                {
                    // For example, with extent 60000 a slot 20000 away is taken and marked TRUE,
                    // while one 40000 away leaves the cursor FALSE.
                    final long distance = (result.time > startTime) ? (result.time - startTime) : (startTime - result.time);
                    if (distance < interval.getTimeExtent() / 2)
                    {
                        startTime = result.time;
                        newCursor.setAvailability(CursorAvailability.TRUE);
                    }
                }
                // DEV_MODE replaces only an unavailable result, and only when a candidate was
                // dropped for age.
                if (result.stale && !newCursor.getAvailability().isAvailable())
                {
                    newCursor.setAvailability(CursorAvailability.DEV_MODE);
                }
            }
            else
            {                
                // Shorter storage slots: the window counts as available when any slot starts
                // inside it, using an inclusive end of start plus extent minus one.
                final Long min = this.dataStore.queryTime("MIN", startTime, startTime + interval.getTimeExtent() - 1, usedInterval, newCursor.getCheckType(), vm);
                newCursor.setAvailability((min != null) ? CursorAvailability.TRUE : CursorAvailability.FALSE);
            }
            // Falls back to latest when the target is not before the latest window, or when
            // nothing was found and the latest window does not lie after the old position.
            if ((startTime >= latest.getStartTime()) || (!newCursor.getAvailability().isAvailable() && (latest.getStartTime() <= oldCursor.getStartTime())))
            {
                return latest;
            }
            if (devMode && (usedInterval == TransactionDataInterval.DAY))
            {
                newCursor.setAvailability(CursorAvailability.DEV_MODE);
            }
        }
        // The age check also runs when the interval is unchanged; in that case availability is
        // otherwise kept as copied from the old cursor.
        if (devMode && ((System.currentTimeMillis() - startTime) > AgentSettings.DEV_MODE_MAX_AGE))
        {
            newCursor.setAvailability(CursorAvailability.DEV_MODE);
        }
        newCursor.setStartTime(startTime);
        newCursor.setVm(vm);
        newCursor.setGroupNode(vm.isGroupNode());
        newCursor.setInterval(interval);
        return newCursor;
    }
    
    /**
     * Long.MAX_VALUE is the no-data sentinel, so it always fails the "before latest" test in
     * advanceCursor.
     */
    private long firstStartAfter(final long startTime, final VM vm, final TransactionDataInterval usedInterval, TransactionDataType checkType)
    {
        final Long max = this.dataStore.queryTime("MIN", startTime, System.currentTimeMillis(), usedInterval, checkType, vm);
        return (max != null) ? max.longValue() : Long.MAX_VALUE;
    }

    /**
     * Only unfiltered cursors with a VM can move; any other cursor throws
     * IllegalArgumentException. A latest cursor stays latest, and a step that does not land before
     * the latest window jumps to it.
     */
    @Override
    public TransactionCursor advanceCursor(final TransactionCursor transactionCursor)
    {
        final ScopedCursor cursor = (ScopedCursor)transactionCursor;
        if ((cursor.getFilterType() == TransactionCursor.FilterType.NONE) && (cursor.getVm() != null))
        {
            final ScopedCursor latest = (ScopedCursor)this.createCursor(cursor.getVm(), cursor.getInterval(), cursor.getCheckType());
            if (cursor.isLatest())
            {
                return latest;
            }
            final TransactionDataInterval usedInterval = TransactionDataInterval.getUsedIntervals(transactionCursor.getInterval(), transactionCursor.getVm().isGroupNode(), false).getLargeInterval();
            long t;
            if (usedInterval.isSameLength(cursor.getInterval()))
            {
                // Slots match the window, so searching from start plus one finds the next stored
                // slot strictly after the current one.
                t = this.firstStartAfter(cursor.getStartTime() + 1, cursor.getVm(), usedInterval, cursor.getCheckType());
            }
            else
            {
                // Shorter slots: search from the next window's start, then floor the hit back to
                // the window that contains it.
                final long next = this.firstStartAfter(cursor.getInterval().getNextStartTime(cursor.getStartTime()), cursor.getVm(), usedInterval, cursor.getCheckType());
                t = cursor.getInterval().getFloorStartTime(next);
            }
            // For example, with latest starting at 5000, a next slot at 4000 gives an available
            // cursor at 4000, while 5000 or no data gives the latest cursor.
            if ((t != 0) && (t != Long.MAX_VALUE) && (t < latest.getStartTime()))
            {
                final ScopedCursor c = cursor.copy();
                c.setLatest(false);
                c.setAvailability(CursorAvailability.TRUE);
                c.setStartTime(t);
                return c.withDirection(CursorDirection.NEXT, cursor);
            }
            else
            {
                return latest.withDirection(CursorDirection.NEXT, cursor);
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns 0 when nothing is stored up to startTime; retreatCursor treats 0 as "no earlier
     * data".
     */
    private long lastStartBefore(final long startTime, final VM vm, final TransactionDataInterval usedInterval, TransactionDataType checkType)
    {
        final Long max = this.dataStore.queryTime("MAX", 0L, startTime, usedInterval, checkType, vm);
        return (max != null) ? max.longValue() : 0;
    }

    /**
     * Steps to the previous window that holds data; unlike advanceCursor it never jumps to latest
     * and instead parks at start 0, unavailable, when nothing earlier exists.
     */
    @Override
    public TransactionCursor retreatCursor(final TransactionCursor transactionCursor)
    {
        final ScopedCursor cursor = (ScopedCursor)transactionCursor;
        if ((cursor.getFilterType() == TransactionCursor.FilterType.NONE) && (cursor.getVm() != null))
        {
            final TransactionDataInterval usedInterval = TransactionDataInterval.getUsedIntervals(transactionCursor.getInterval(), transactionCursor.getVm().isGroupNode(), false).getLargeInterval();
            long time;
            if (usedInterval.isSameLength(cursor.getInterval()))
            {
                // Minus one excludes the current slot, so the search finds the previous one.
                time = this.lastStartBefore(cursor.getStartTime() - 1, cursor.getVm(), usedInterval, cursor.getCheckType());
            }
            else
            {
                long last;
                // A latest cursor's start comes from initLatest and need not be window-aligned, so
                // it is floored first; if it was already aligned, that floor is the current window
                // itself, so one more step back is taken.
                if (cursor.isLatest())
                {
                    last = cursor.getInterval().getFloorStartTime(cursor.getStartTime());
                    if (last == cursor.getStartTime())
                    {
                        last = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
                    }
                }
                else
                {
                    last = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
                }
                // Searches up to the last millisecond of the target window so that any slot inside
                // it qualifies, then floors the hit to its window start.
                final long max = this.lastStartBefore(last + cursor.getInterval().getTimeExtent() - 1, cursor.getVm(), usedInterval, cursor.getCheckType());
                time = cursor.getInterval().getFloorStartTime(max);
            }
            final ScopedCursor c = cursor.copy();
            c.setStartTime(time);
            // FALSE is the default and is kept only when time is the 0 sentinel.
            c.setAvailability(CursorAvailability.FALSE);
            if (time != 0)
            {
                if (this.settings.isDevMode() && ((System.currentTimeMillis() - time) > AgentSettings.DEV_MODE_MAX_AGE))
                {
                    c.setAvailability(CursorAvailability.DEV_MODE);
                }
                else
                {
                    c.setAvailability(CursorAvailability.TRUE);
                }
            }
            // A retreated cursor is never latest, even when it ends up unavailable.
            c.setLatest(false);
            return c.withDirection(CursorDirection.PREVIOUS, cursor);
        }
        throw new IllegalArgumentException();
    }

    /**
     * This and the following result methods rebuild the data from the store on every call through
     * buildResult; nothing is cached between calls.
     */
    @Override
    public TransactionTreeData getTreeData(final TransactionCursor cursor, final boolean removeEmpty, final boolean trim)
    {
        return buildResult(cursor).buildTransactionTree(removeEmpty, trim);
    }

    @Override
    public TransactionTreeData getFlatTreeData(final TransactionCursor cursor, final boolean removeEmpty, final boolean trim)
    {
        return buildResult(cursor).buildBacktraceTree(removeEmpty, trim);
    }

    @Override
    public ProbeHotspots getHotspots(final TransactionCursor cursor, final boolean emptyOnUnavailable, final int limit)
    {
        return buildResult(cursor).getHotspots(limit, false, emptyOnUnavailable);
    }
    
    /**
     * Not part of CursorProvider; it takes a ScopedCursor directly and adds a text filter and the
     * call-concept option.
     */
    public TransactionData getTransactionData(final ScopedCursor transactionCursor, final boolean emptyOnUnavailable, final boolean includeCallConcept, final int limit, final String filter)
    {
        return buildResult(transactionCursor).getFilteredHotspots(limit, filter, emptyOnUnavailable, includeCallConcept);
    }

    @Override
    public Set<TransactionInfo> getTransactionInfos(final TransactionCursor cursor)
    {
        return buildResult(cursor).collectTransactionInfos();
    }

    /**
     * Enabling and the capability set both belong to the data store; this class only forwards
     * them.
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        this.dataStore.setEnabled(enabled);
    }

    @Override
    public EnumSet<CapType> getCapabilities()
    {
        return this.dataStore.getCapabilities();
    }

    /**
     * A null or unavailable cursor yields an empty builder with a fresh cursor, no times, no
     * callback result and no registry. Otherwise included VMs are merged first, then trees are
     * read by cursor kind: call-site context, call-tree spans, or a single VM. A cursor that
     * matches none of these and has no VM ends with an empty root.
     */
    private TransactionDataBuilder buildResult(final TransactionCursor transactionCursor)
    {
        final ScopedCursor cursor = (ScopedCursor)transactionCursor;
        // Not final because collapseTree replaces it; treeRoot keeps the pre-collapse root for the
        // callback.
        TransactionTree root = new TransactionTree();
        if ((cursor == null) || !cursor.getAvailability().isAvailable())
        {
            return new TransactionDataBuilder(new ScopedCursor(), root, new long[0], null, null);
        }
        if (cursor instanceof IncludedVmCursor)
        {
            fillIncludedVm((IncludedVmCursor)cursor);
        }
        // One sink collects times for every tree read, since getSink ignores its arguments; its
        // times go into the builder.
        final TreeSink sink = new SimpleTreeSink();
        final TransactionTree treeRoot = root;
        final StatementFactory.TreeBuilderCallback callback = new StatementFactory.TreeBuilderCallback()
        {
            @Override
            public TransactionTree getRootTree(final long vmId, final byte probeId)
            {
                // In per-VM modes each VM's data goes under its own named child, merged through
                // getOrCreateChild; VMs missing from the registry share the "<unknown>" name.
                if (cursor.getMode().isPerVm())
                {
                    final VM vm = TransactionCursorProvider.this.vmRegistry.findVm(vmId);
                    String name = "<unknown>";
                    if (vm != null)
                    {
                        if ((cursor.getMode() == ScopedCursor.CursorMode.GROUP) || (vm.getType() == VmType.POOLED))
                        {
                            name = StatementFactory.getGroupDisplayName(vm);
                        }
                        else
                        {
                            name = vm.getDisplayHierarchyPath();
                        }
                    }
                    final TransactionTree vmTree = new TransactionTree(name, TransactionType.VM, NodeType.NORMAL.getId());
                    return treeRoot.getOrCreateChild(vmTree);
                }
                return treeRoot;
            }

            @Override
            protected TreeSink getSink(final long t, final byte probeId1)
            {
                return sink;
            }
        };
        // Stays false unless the single-VM branch runs; the registry reaches the builder only when
        // this is false.
        boolean groupNode = false;
        if (cursor instanceof ContextTransactionData)
        {            
            final ContextTransactionData contextCursor = ((ContextTransactionData)cursor);
            final Set<VM> includedVms = resolveVms(contextCursor.getCallSiteCounts().values());
            // Only VMs that own at least one of the cursor's call sites are read.
            this.dataStore.readVmTrees(includedVms, cursor, true, callback);
            // MISSING mode adds a node that collects call sites matched on the root itself.
            applyCallSites(root, contextCursor.getCallSiteCounts().values(), (cursor.getMode() == ScopedCursor.CursorMode.MISSING));
        }
        else if (cursor instanceof CallTreeCursor)
        {
            this.dataStore.readTrees(cursor, true, callback);
            root = collapseTree(root, ((CallTreeCursor)cursor).getSpans());
            if (cursor.getCheckType().isRemoveEmpty())
            {
                root.removeEmpty(true);
            }
        }
        else if (cursor.getVm() != null)
        {
            this.dataStore.readVmTrees(Collections.singleton(cursor.getVm()), cursor, false, callback);
            if (cursor.getCheckType().isRemoveEmpty())
            {
                root.removeEmpty(true);
            }
            groupNode = cursor.getVm().isGroupNode();
        }
        return new TransactionDataBuilder(cursor, root, sink.getTimes(), callback.getResult(), groupNode ? null : this.vmRegistry);
    }

    /**
     * Replaces each node's counts and times with the totals of the call sites it lists; matches on
     * the root go to the synthetic node when there is one.
     */
    private void applyCallSites(final TransactionTree root, final Collection<CallSiteCount> callSites, final boolean addMissingContext)
    {
        final TransactionTree transactionTree = 
            addMissingContext
            ? root.getOrCreateChild(new TransactionTree("Calls without transaction", TransactionType.CALL_WITHOUT_TRANSACTION, NodeType.NORMAL.getId()))
            : null;

        // replaces the counts of each node with the totals of its matching call sites
        root.visit(new TreeNode.TreeVisitor()
        {
            public boolean enter(TransactionTree tree) throws Exception
            {
                // The synthetic node is skipped so the totals it got while the root was visited
                // are not cleared.
                if (tree == transactionTree)
                {
                    return true;
                }

                // Clearing comes before the null check, so nodes without call sites end with empty
                // counts.
                tree.clear();
                if (tree.getCallSites() == null)
                {
                    return true;
                }
                // A call site adds to every node that lists its id, so one count can appear on
                // several nodes.
                for (final CallSiteCount count : callSites)
                {
                    if (tree.getCallSites().contains(count.getId()))
                    {
                        if ((tree == root) && (transactionTree != null))
                        {
                            transactionTree.addCount(count.getCount());
                            transactionTree.addTimeRecursive(count.getTime());
                        }
                        else
                        {
                            tree.addCount(count.getCount());
                            tree.addTimeRecursive(count.getTime());
                        }
                    }
                }
                return true;
            }

            public void exit(TransactionTree tree) throws Exception
            {
            }

            @Override
            public void postVisit(TreeNode node) throws Exception
            {
                exit((TransactionTree)node);
            }

            @Override
            public boolean preVisit(TreeNode node) throws Exception
            {
                return enter((TransactionTree)node);
            }
        });
    }

    /**
     * Builds a new tree holding VM nodes and everything below nodes whose info equals a span's
     * string; the matching node itself is left out and its children attach to the nearest copied
     * ancestor.
     */
    private TransactionTree collapseTree(final TransactionTree tree, final Collection<SpanContext> spans)
    {
        // Spans are compared by their string form; duplicate strings collapse into one entry.
        final Set<String> infos = new HashSet<String>();
        for (final SpanContext span : spans)
        {
            String info2 = span.toString();
            infos.add(info2);
        }
        final TransactionTree root = new TransactionTree();
        // copies VM nodes and everything below a node whose info matches one of the spans
        tree.visit(new TreeNode.TreeVisitor()
        {
            // matchDepth counts the matching nodes on the current path; current is the copy node
            // that new children attach to.
            int matchDepth = 0;
            TransactionTree current = root;

            public boolean enter(TransactionTree node) throws Exception
            {
                if ((this.matchDepth > 0) || node.isVm())
                {
                    // When getOrCreateChild returns an existing child, the times, counts and
                    // payloads below add up on it.
                    this.current = this.current.getOrCreateChild(node);
                    this.current.addTime(node.getTime());
                    this.current.addCount(node.getCount());
                    for (final PayloadEntry payload : node.getPayloads())
                    {
                        this.current.addPayload(payload);
                    }
                    addCallSitesOf(node);
                }
                // Copying happens before the depth rises and exit lowers the depth before popping,
                // so a top-level match is neither pushed nor popped while nested matches are both.
                if (infos.contains(node.getInfo()))
                {
                    if (this.matchDepth == 0)
                    {
                        // A top-level match is not copied, so its call sites go to the nearest
                        // copied ancestor.
                        addCallSitesOf(node);
                    }
                    this.matchDepth ++;
                }
                return true;
            }

            private void addCallSitesOf(final TransactionTree node)
            {
                // The source root and VM nodes add no call sites.
                if ((node != tree) && !node.isVm())
                {
                    this.current.addCallSites(node.getCallSites());
                }
            }

            public void exit(TransactionTree node) throws Exception
            {
                if (infos.contains(node.getInfo()))
                {
                    this.matchDepth --;
                }
                if ((this.matchDepth > 0) || node.isVm())
                {
                    this.current = this.current.getParent();
                }
            }

            @Override
            public void postVisit(TreeNode node) throws Exception
            {
                exit((TransactionTree)node);
            }

            @Override
            public boolean preVisit(TreeNode node) throws Exception
            {
                return enter((TransactionTree)node);
            }
        });
        return root;
    }

    /**
     * End-user data comes straight from the store for the cursor.
     */
    @Override
    public EndUserData getUserData(TransactionCursor cursor)
    {
        return this.dataStore.getEndUserData(cursor);
    }

    /**
     * Reads the trees of VMs included by the cursor's VM, one fresh tree per VM, and merges each
     * into the cursor through the store's execute once that VM's tree is done.
     */
    private void fillIncludedVm(final IncludedVmCursor includedCursor)
    {
        final VmIdentifier qualifiedId = includedCursor.getVm().getQualifiedIdentifier();
        final StatementFactory.TreeBuilderCallback callback = new StatementFactory.TreeBuilderCallback()
        {
            TransactionTree included;

            @Override
            public TransactionTree getRootTree(final long vmId, final byte probeId)
            {
                // Reset on every VM so finishTree for a VM that is not included does not merge the
                // previous VM's tree again.
                this.included = null; // reset from last
                final VM vm = TransactionCursorProvider.this.vmRegistry.findVm(vmId);
                if ((vm != null) && vm.isIncluded(qualifiedId))
                {
                    this.included = new TransactionTree();
                }
                return this.included;
            }
            
            @Override
            protected void finishTree(final long vmId, final byte probeId) throws SQLException
            {
                if (this.included != null)
                {
                    includedCursor.mergeIncluded(proc -> TransactionCursorProvider.this.dataStore.execute(proc), this.included);
                }
            }
        };
        // A group node reads all trees, since its included VMs are found per tree; a single VM
        // reads only its own.
        if (includedCursor.getVm().isGroupNode())
        {
            this.dataStore.readTrees(includedCursor, includedCursor.isCollectCallSites(), callback);
        }
        else
        {
            this.dataStore.readVmTrees(Collections.singleton(includedCursor.getVm()), includedCursor, includedCursor.isCollectCallSites(), callback);
        }
    }
    
    /**
     * Call sites with no known VM are skipped, and the set keeps each VM once.
     */
    private Set<VM> resolveVms(Collection<CallSiteCount> values)
    {
        final Set<VM> includedVms = new HashSet<VM>();
        for (CallSiteCount count : values)
        {
            final VM vm = vmRegistry.getVmForCallSite(count.getId());
            if (vm != null)
            {
                includedVms.add(vm);
            }
        }
        return includedVms;
    }
}
