/*
 * Maps raw call sites reported by agents to consolidated call sites named after the transaction
 * path that leads to them, and keeps the path tree in a file in the data directory. resolveSite
 * and lookupSite are the entry points: consolidatedId walks or grows callSiteTree and hands out
 * negative ids, and resolvedSites caches each raw-to-consolidated result. A path that passes
 * through a remote call site that has not been consolidated yet is parked in pendingByCallSite
 * until resolvePending runs. The threshold and checkpoint cap how many new ids may appear before
 * lookups start refusing. postConstruct must run first so the saved tree is loaded before any ids
 * are handed out.
 */
package com.torrenex.storage.codec;

import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.lifecycle.PostConstructAware;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.util.ChecksumOutputStream;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.protocol.io.NullOutputStream;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.AbstractTransactionTree;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.common.Config;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

@Singleton
public class CallSiteCache extends DatabaseRunner implements PostConstructAware
{
	/**
	 * Once resolvedSites holds this many entries it is emptied as a whole before the next insert.
	 */
	private static final int maxCacheSize = Config.getInt("callSiteCacheSize", 200000);
	public static final String CALL_SITE_FILE_NAME = "callsites.dat";
	@Inject
	private VmRegistry vmLookup;
	/**
	 * Number of new ids since the checkpoint at which lookups with unlessOverThreshold return
	 * null; the default effectively never triggers.
	 */
	private int threshold = Integer.MAX_VALUE;
	private int checkpoint;
	
	/**
	 * Raw call site (positive id) to its consolidated site; it has its own lock, separate from the
	 * monitor of this object.
	 */
	private Map<SpanContext, SpanContext> resolvedSites = Collections.synchronizedMap(new HashMap<SpanContext, SpanContext>());

	/**
	 * Forgets the resolved call sites; later lookups resolve them again.
	 */
	public void clearResolvedSites()
	{
		resolvedSites.clear();
	}
	@GuardedBy("this")
	private int unresolvedIdCounter = -1;
	@GuardedBy("this")
	private TransactionTree callSiteTree = new TransactionTree();
	
	@GuardedBy("this")
	private final Map<SpanContext, PendingResolution> pendingByCallSite = new HashMap<>();
	
	@Override
	public void postConstruct()
	{
		// Any load failure, a checksum mismatch included, leaves an empty tree and the counter
		// back at -1.
		try
		{
			load();
		}
		catch (Throwable e)
		{
			VmRegistry.INTERNAL_LOGGER.error("could not read call site tree", e);
			synchronized (this)
			{
				callSiteTree = new TransactionTree();
				unresolvedIdCounter = -1;
			}
		}
	}
	
	/**
	 * Drains every parked path whose awaited site has since been consolidated, then drops the
	 * rest; returns true if at least one entry left the map before the clear, even when the loop
	 * ended in an error.
	 */
	public synchronized boolean resolvePending()
	{
		int oldSize = pendingByCallSite.size();
		try
		{
			for(PendingResolution next = nextResolvable(); next != null; next = nextResolvable())
			{
				resolvePendingEntry(next);
			}
		}
		catch(Throwable e)
		{
			VmRegistry.INTERNAL_LOGGER.error("error resolving unresolved call sites", e);
		}
		boolean changed = oldSize != pendingByCallSite.size();
		// Paths still unresolvable at this point are lost, not retried later.
		pendingByCallSite.clear();
		
		return changed;
	}

	/**
	 * Renames the remote nodes of the path and consolidates it; if that gives a new site, a path
	 * parked under that site's key can now proceed, so it is handled recursively. Example: once
	 * site S gets id -7, a path that waited on S is resolved next.
	 */
	private synchronized void resolvePendingEntry(PendingResolution next)
	{
		List<PathNode> path = next.path;
		if (resolveRemoteNames(path))
		{
			SpanContext resolved = consolidate(path, next.site);
			// Getting the same object back means consolidation failed or gave id 0, so nothing
			// waiting on this site can proceed.
			if (resolved != next.site)
			{
				// we might have another one in line waiting for the previous one
				PendingResolution pending = pendingByCallSite.remove(next.site);
				if (pending != null)
				{
					resolvePendingEntry(pending);
				}
			}
		}
	}
	
	/**
	 * Succeeds only when every remote node names a call site that is either already consolidated
	 * (id 0 or below) or found in resolvedSites, and each found one is renamed in place. A name
	 * for which getCallSite gives null, or a raw site that is not cached yet, yields false.
	 */
	private boolean resolveRemoteNames(List<PathNode> target)
	{
		for(PathNode current : target)
		{
			if (current.type == TransactionType.REMOTE)
			{
				SpanContext callSite = TransactionTree.getCallSite(current.name);
				if (callSite == null)
				{
					return false;
				}
				if (callSite.getSiteId() > 0)
				{
					SpanContext resolved = lookupSite(callSite, false);
					if (callSite == resolved)
					{
						return false;
					}
					current.name = resolved.toString();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Removes and returns the first entry, in HashMap order, whose key now maps to a consolidated
	 * site, or null if none does.
	 */
	private synchronized PendingResolution nextResolvable()
	{
		Iterator<Map.Entry<SpanContext, PendingResolution>> it = pendingByCallSite.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<SpanContext, PendingResolution> next = it.next();
			SpanContext resolved = lookupSite(next.getKey(), false);
			if (next.getKey() != resolved)
			{
				it.remove();
				return next.getValue();
			}
		}
		
		return null;
	}

	/**
	 * Restarts the count of new ids from the current sequence; with onlyIfOverThreshold it does so
	 * only once the threshold is reached. The new value is written to disk with the next save.
	 */
	public void updateCheckpoint(boolean onlyIfOverThreshold)
	{
		if (!onlyIfOverThreshold || isThresholdReached())
		{
			checkpoint = currentSequence();
		}
	}

	public void setThreshold(int threshold)
	{
		this.threshold = threshold;
	}

	/**
	 * Maps the passed-in call site to a consolidated call site that is identified by the transaction path of the start node.
	 */
	public SpanContext resolveSite(AbstractTransactionTree<?, ? extends AbstractTransactionTree> startNode, SpanContext callSite)
	{
		// A result that differs from the passed site (a cached site or null) is returned at once;
		// otherwise, and also for sites whose id is 0 or below, the path is consolidated.
		SpanContext pair = lookupSite(callSite, true);
		if (pair != callSite)
		{
			return pair;
		}
		
		List<PathNode> path = buildPath(startNode, callSite);
		
		// path is null while remote call sites on the way are still unresolved
		return consolidate(path, callSite);
	}

	/**
	 * With no path, or when the tree gives id 0, the raw site comes back unchanged; any failure is
	 * logged and also gives back the raw site.
	 */
	private SpanContext consolidate(List<PathNode> path, SpanContext callSite)
	{
		if (path != null)
		{
			try
			{
				int id = consolidatedId(path);
				if (id == 0)
				{
					return callSite;
				}
				// the consolidated call site carries the id of the VM of the original call site
				long vmId = 0;
				VM vm = vmLookup.getVm(callSite);
				if (vm != null)
				{
					vmId = vm.getId();
				}
				SpanContext result = new SpanContext(id, vmId);
				// The whole cache is cleared instead of evicting single entries, so at 200000
				// entries the next put starts over from one.
				if (resolvedSites.size() >= maxCacheSize)
				{
					resolvedSites.clear();
				}
				resolvedSites.put(callSite, result);
				return result;
			}
			catch (Throwable e)
			{
				VmRegistry.INTERNAL_LOGGER.error("could not get consolidated call site", e);
			}
		}
		return callSite;
	}

	/**
	 * Walks from the root along the path and creates any missing node. A node without call sites
	 * gets the current counter value, the counter steps down and the whole tree is rewritten, so
	 * the first three new paths get -1, -2 and -3. A known node returns its stored id.
	 */
	private synchronized int consolidatedId(List<PathNode> path) throws IOException
	{
		TransactionTree current = callSiteTree;
		for (PathNode e : path)
		{
			current = current.getOrCreateChild(new TransactionTree(e.name, e.type, NodeType.NORMAL.getId()));
		}
		if (current.getCallSites() == null)
		{
			current.setCallSites(Collections.singleton(new SpanContext(unresolvedIdCounter, 0)));
			int result = unresolvedIdCounter;
			--unresolvedIdCounter;
			save();
			return result;
		}
		else
		{
			return current.getCallSites().iterator().next().getSiteId();
		}
	}

	/**
	 * Collects nodes from the start node up to, but not including, the parentless root, then
	 * reverses them into root-first order. Remote nodes whose name gives no call site are left
	 * out; those still raw (positive id) stay in the path but make it pending.
	 */
	private List<PathNode> buildPath(AbstractTransactionTree<?, ? extends AbstractTransactionTree> startNode, SpanContext callSite)
	{
		List<PathNode> path = new ArrayList<>();
		List<SpanContext> resolutions = new ArrayList<>();
		while (startNode != null && startNode.getParent() != null)
		{
			if (TransactionType.isRemote(startNode.getTransactionType()))
			{
				SpanContext callSiteEntry = TransactionTree.getCallSite(startNode.getName());
				if (callSiteEntry != null)
				{
					if (callSiteEntry.getSiteId() > 0)
					{ // only unconsolidated call sites have to be resolved
						resolutions.add(callSiteEntry);
					}
					path.add(new PathNode(startNode.getName(), startNode.getTransactionType()));
				}
			}
			else
			{
				path.add(new PathNode(startNode.getName(), startNode.getTransactionType()));
			}
			
			startNode = startNode.getParent();
		}
		Collections.reverse(path);
		if (!resolutions.isEmpty())
		{
			// The same path is parked under each raw remote site it waits on, and a put replaces
			// an earlier entry under the same key.
			for(SpanContext next : resolutions)
			{
				synchronized (this)
				{
					pendingByCallSite.put(next, new PendingResolution(callSite, path));
				}
			}
			return null;
		}
		else
		{
			return path;
		}
	}

	/**
	 * Returns the consolidated call site if known, null if it is unknown and the threshold of new call sites is reached
	 * (only if unlessOverThreshold is set), otherwise the passed-in call site.
	 */
	public SpanContext lookupSite(SpanContext callSite, boolean unlessOverThreshold)
	{
		// A null site and already consolidated ids (0 or below) are returned unchanged.
		if (callSite != null && callSite.getSiteId() > 0)
		{
			SpanContext result = resolvedSites.get(callSite);
			if (result != null)
			{
				return result;
			}
			if (unlessOverThreshold && isThresholdReached())
			{
				return null;
			}
		}
		
		return callSite;
	}
	
	public boolean isThresholdReached()
	{
		// Example: counter -6 gives sequence 5; with checkpoint 2 and threshold 3 the threshold is
		// reached.
		return currentSequence() - checkpoint >= threshold;
	}

	private synchronized int currentSequence()
	{
		// Counts the ids handed out so far: -1 gives 0, -4 gives 3.
		return -unresolvedIdCounter - 1;
	}

	/**
	 * Writes the version, then the tree in pre-order: the root writes only its child count, and
	 * every other node writes its type id (0 for none), its UTF-8 name length and bytes (-1 for
	 * null), its stored id (0 for none) and its child count. Then come the counter and the
	 * checkpoint, and last a checksum over all earlier bytes.
	 */
	private synchronized void save() throws IOException
	{
		File file = new File(Config.getDataDir(), CALL_SITE_FILE_NAME);
		file.getParentFile().mkdirs();
		try(ChecksumOutputStream checksumOut = new ChecksumOutputStream(new FileOutputStream(file)))
		{
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(checksumOut));
			out.writeInt(ProtocolConstants.CURRENT_VERSION);
			
			callSiteTree.visit(new TreeNode.TreeVisitor()
			{
				public void leave(TransactionTree input) throws Exception
				{
				}
				
				public boolean enter(TransactionTree input) throws Exception
				{
					if (input != callSiteTree)
					{
						out.writeShort(input.getTransactionType() == null ? 0 : (int) input.getTransactionType().getId());
						String name = input.getName();
						if (name == null)
						{
							out.writeInt(-1);
						}
						else
						{
							byte[] nameContent = name.getBytes(Charset.forName("UTF-8"));
							out.writeInt(nameContent.length);
							out.write(nameContent);
						}
						if (input.getCallSites() == null)
						{
							out.writeInt(0);
						}
						else
						{
							out.writeInt(input.getCallSites().iterator().next().getSiteId());
						}
					}
					out.writeInt(input.getChildCount());
					return true;
				}
				
				@Override
				public void postVisit(TreeNode node) throws Exception
				{
					leave((TransactionTree) node);
				}
				
				@Override
				public boolean preVisit(TreeNode node) throws Exception
				{
					return enter((TransactionTree) node);
				}
			});
			out.writeInt(unresolvedIdCounter);
			out.writeInt(checkpoint);
			// Flushing first pushes the buffered bytes through the checksum stream, so the
			// checksum covers everything written before it.
			out.flush();
			out.writeLong(checksumOut.getChecksum());
			out.flush();
		}
	}

	/**
	 * The trailing checksum is checked before any parsing; the nodes read are merged into the
	 * current tree.
	 */
	private synchronized void load() throws IOException, InterruptedException
	{
		File file = new File(Config.getDataDir(), CALL_SITE_FILE_NAME);
		// A missing file, or one of 12 bytes or less, is skipped, which leaves the tree empty and
		// the counter at -1.
		if (!file.isFile() || file.length() <= 12)
		{
			return;
		}
		
		// the checksum is stored in the last 8 bytes of the file
		long checksum;
		try(RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			raf.seek(file.length() - 8);
			checksum = raf.readLong();
		}
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			ChecksumOutputStream checksumIn = new ChecksumOutputStream(new NullOutputStream());
			StreamUtil.copy(in, checksumIn, null, false, file.length() - 8);
			if (checksumIn.getChecksum() != checksum)
			{
				throw new IOException("checksum wrong " + checksumIn.getChecksum() + ", " + checksum + " for " + file);
			}
		}
		
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			int version = in.readInt();
			readTree(callSiteTree, in, version);
			unresolvedIdCounter = in.readInt();
			checkpoint = in.readInt();
		}
	}

	/**
	 * Mirrors the write order in save: each call reads a child count, then for each child its
	 * type, name and stored id, and then its own children recursively. Ids come back with VM id 0,
	 * and 0 means none.
	 */
	private void readTree(TransactionTree target, DataInputStream in, int version) throws IOException
	{
		int childCount = in.readInt();
		for (int i = 0; i < childCount; i++)
		{
			TransactionType type = TransactionType.fromId(in.readShort());
			String name = null;
			int nameLength = in.readInt();
			if (nameLength >= 0)
			{
				byte[] nameContent = new byte[nameLength];
				in.readFully(nameContent);
				name = new String(nameContent, Charset.forName("UTF-8"));
			}
			TransactionTree current = target.getOrCreateChild(new TransactionTree(name, type, NodeType.NORMAL.getId()));
			int callSiteEntry = in.readInt();
			if (callSiteEntry != 0)
			{
				current.addCallSite(new SpanContext(callSiteEntry, 0));
			}
			readTree(current, in, version);
		}
	}

	/**
	 * Holding the lock keeps save from rewriting the file during the copy; an existing backup is
	 * replaced, and nothing happens if there is no data file.
	 */
	public synchronized void copyToBackup() throws IOException
	{
		File sourceFile = new File(Config.getDataDir(), CALL_SITE_FILE_NAME);
		if (sourceFile.isFile())
		{
			File backupFile = new File(Config.getBackupDir(), CALL_SITE_FILE_NAME);
			Files.copy(sourceFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	/**
	 * A raw call site and its root-first path, waiting for the remote sites on that path to be
	 * consolidated.
	 */
	private static class PendingResolution
	{
		SpanContext site;
		List<PathNode> path;
		
		public PendingResolution(SpanContext site, List<PathNode> path)
		{
			this.site = site;
			this.path = path;
		}
	}
	
	/**
	 * The name can change so that resolveRemoteNames can replace a raw remote site with its
	 * consolidated form.
	 */
	private static class PathNode
	{
		String name;
		TransactionType type;
		
		public PathNode(String name, TransactionType type)
		{
			this.name = name;
			this.type = type;
		}
	}
}
