/*
 * Lists the transaction kinds, each with a singular and a plural display name, a numeric id and a
 * text prefix. One constructor takes a prefix and always marks the kind as not remote. The other
 * takes a remote flag and leaves the prefix empty. A static table built once from values() maps
 * each id back to its constant for fromId.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;

public enum TransactionType
{

	WEB("Web request", "Web requests", 1, "HTTP: "),
	POJO("Pojo invocation", "Pojo invocations", 2, "POJO: "),
	ANNOTATED("Annotated invocation", "Annotated invocations", 3, "ANNO: "),
	DEVOPS("DevOps annotated invocation", "DevOps annotated invocations", 4, "DEVOPS: "),
	EJB("EJB invocation", "EJB invocations", 5, "EJB: "),
	SPRING("Spring service invocation", "Spring service invocations", 6, "SPRING: "),
	RMI("RMI call", "RMI calls", 7, "RMI: "),
	VM("VM", "VMs", 8, "VM: "),
	REMOTE_GROUP("Remote call", "Remote calls", 9, true),
	REMOTE_VM("Remote call", "Remote calls", 10, true),
	REMOTE("Remote call", "Remote calls", 11, true),
	SAMPLE_REMOTE("Remote sample", "Remote samples", 12, true),
	CALL_WITHOUT_TRANSACTION("Call without transaction", "Calls without transaction", 13, false);

	private final String transactionName;
	private final String categoryName;
	private final boolean remote;
	private final short id;
	private final String nativePrefix;

	private TransactionType(String transactionName, String categoryName, int id, String nativePrefix)
	{
		this.transactionName = transactionName;
		this.categoryName = categoryName;
		// The int id is narrowed to short; every id used here, 1 through 13, fits.
		this.id = (short) id;
		this.nativePrefix = nativePrefix;
		this.remote = false;
	}

	private TransactionType(String transactionName, String categoryName, int id, boolean remote)
	{
		this.transactionName = transactionName;
		this.categoryName = categoryName;
		this.id = (short) id;
		// Kinds built here get an empty prefix, so CALL_WITHOUT_TRANSACTION is both non-remote and
		// prefix-free.
		this.nativePrefix = "";
		this.remote = remote;
	}

	public short getId()
	{
		return id;
	}

	public String getTransactionName()
	{
		return transactionName;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	@Override
	public String toString()
	{
		return transactionName;
	}

	public static TransactionType fromId(int id)
	{
		return idToType.get(id);
	}

	public boolean isRemote()
	{
		return remote;
	}

	public static boolean isRemote(TransactionType transactionType)
	{
		// A null type counts as not remote instead of throwing.
		return transactionType != null ? transactionType.isRemote() : false;
	}

	/**
	 * Enum constants are created before this field and the static block, so the table is not yet
	 * built during constructor calls and fromId must not be used from them.
	 */
	private static final IntKeyedRegistry<TransactionType> idToType = new HashObjectMap<TransactionType>();

	static
	{
		TransactionType[] types = TransactionType.values();
		for (TransactionType type : types)
		{
			// The short id widens to the int key; ids are distinct, so no entry overwrites another
			// and fromId(t.getId()) returns t.
			idToType.put(type.getId(), type);
		}
	}

	public String getNativePrefix()
	{
		return nativePrefix;
	}
}
