package com.torrenex.data.user.viewsettings;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings associated with a sortable table
 *
 */
public class TableSettings implements Serializable
{
	/**
	 * Stays null until a sort property is set; sortAscending starts false.
	 */
	private Object sortPropertyId;
	private boolean sortAscending;
	/**
	 * LinkedHashMap keeps the columns in insertion order. A column is collapsed when its value is
	 * true.
	 */
	private Map<Object, Boolean> collapsedColumns = Maps.newLinkedHashMap();
	
	public TableSettings()
	{
	}

	/**
	 * Gets the current sort property id
	 * @return the {@link #sortPropertyId}
	 */
	public Object getSortPropertyId()
	{
		return sortPropertyId;
	}

	/**
	 * Sets the current sort property id
	 * @param sortPropertyId
	 *            the {@link #sortPropertyId} to set
	 */
	public void setSortPropertyId(Object sortPropertyId)
	{
		this.sortPropertyId = sortPropertyId;
	}

	/**
	 * Is the current sort order ascending
	 * @return the {@link #sortAscending}
	 */
	public boolean isSortAscending()
	{
		return sortAscending;
	}

	/**
	 * Set whether the current sort order is ascending
	 * @param sortAscending
	 *            the {@link #sortAscending} to set
	 */
	public void setSortAscending(boolean sortAscending)
	{
		this.sortAscending = sortAscending;
	}

	/**
	 * Gets the map keeping track of which columns are collapsed
	 * @return the {@link #collapsedColumns}
	 */
	public Map<Object, Boolean> getCollapsedColumns()
	{
		// Returns the live map, so callers that update it change these settings directly.
		return collapsedColumns;
	}

	/**
	 * Sets the map keeping track of which columns are collapsed
	 * @param collapsedColumns
	 *            the {@link #collapsedColumns} to set
	 */
	public void setCollapsedColumns(Map<Object, Boolean> collapsedColumns)
	{
		this.collapsedColumns = collapsedColumns;
	}
}
