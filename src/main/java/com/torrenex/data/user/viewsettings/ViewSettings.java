package com.torrenex.data.user.viewsettings;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups the view settings of each UI area. Every section starts as a non-null default, so a new
 * instance can be read without null checks unless a setter has stored null.
 */
public class ViewSettings implements Serializable
{
	/**
	 * Custom settings for tables in the UI. 
	 */
	private Map<String, TableSettings> tableSettings = new LinkedHashMap<>();
	/**
	 * Settings associated with the vm panel
	 */
	private VmPanelSettings vmPanelSettings = new VmPanelSettings();
	/**
	 * Default search criteria
	 */
	private SearchSettings defaultSearchSettings = new SearchSettings();
	/**
	 * Search criteria for log files
	 */
	private LogSearchSettings logSearchSettings = new LogSearchSettings();
	/**
	 * Search criteria for packages
	 */
	private PackageSearchSettings packageSearchSettings = new PackageSearchSettings();
	/**
	 * Settings associated with the dashboard
	 */
	private DashboardSettings dashboardSettings = new DashboardSettings();
	/**
	 * Settings associated with data export
	 */
	private ExportSettings exportSettings = new ExportSettings();
	
	/**
	 * Leaves every field at its default from the declarations.
	 */
	public ViewSettings()
	{
	}

	/**
	 * @return the {@link #tableSettings}
	 */
	public Map<String, TableSettings> getTableSettings()
	{
		// Returns the live map, keyed by table id, in insertion order while it is still the
		// default LinkedHashMap.
		return tableSettings;
	}

	/**
	 * @param tableSettings
	 *            the {@link #tableSettings} to set
	 */
	public void setTableSettings(Map<String, TableSettings> tableSettings)
	{
		// Replaces the map by reference. The insertion order only holds if the given map keeps it,
		// and null is stored as is.
		this.tableSettings = tableSettings;
	}

	/**
	 * @return the {@link #vmPanelSettings}
	 */
	public VmPanelSettings getVmPanelSettings()
	{
		// Getters in this class return the held object itself, so changes to it change these
		// settings.
		return vmPanelSettings;
	}

	/**
	 * @param vmPanelSettings
	 *            the {@link #vmPanelSettings} to set
	 */
	public void setVmPanelSettings(VmPanelSettings vmPanelSettings)
	{
		// Setters in this class store the given object without copying or checking it for null.
		this.vmPanelSettings = vmPanelSettings;
	}

	/**
	 * @return the {@link #defaultSearchSettings}
	 */
	public SearchSettings getDefaultSearchSettings()
	{
		return defaultSearchSettings;
	}

	/**
	 * @param defaultSearchSettings
	 *            the {@link #defaultSearchSettings} to set
	 */
	public void setDefaultSearchSettings(SearchSettings defaultSearchSettings)
	{
		this.defaultSearchSettings = defaultSearchSettings;
	}

	/**
	 * @return the {@link #logSearchSettings}
	 */
	public LogSearchSettings getLogSearchSettings()
	{
		return logSearchSettings;
	}

	/**
	 * @param logSearchSettings the {@link #logSearchSettings} to set
	 */
	public void setLogSearchSettings(LogSearchSettings logSearchSettings)
	{
		this.logSearchSettings = logSearchSettings;
	}

	/**
	 * @return the {@link #packageSearchSettings}
	 */
	public PackageSearchSettings getPackageSearchSettings()
	{
		return packageSearchSettings;
	}

	/**
	 * @param packageSearchSettings the {@link #packageSearchSettings} to set
	 */
	public void setPackageSearchSettings(PackageSearchSettings packageSearchSettings)
	{
		this.packageSearchSettings = packageSearchSettings;
	}

	/**
	 * @return the {@link #dashboardSettings}
	 */
	public DashboardSettings getDashboardSettings()
	{
		return dashboardSettings;
	}

	/**
	 * @param dashboardSettings the {@link #dashboardSettings} to set
	 */
	public void setDashboardSettings(DashboardSettings dashboardSettings)
	{
		this.dashboardSettings = dashboardSettings;
	}

	/**
	 * @return the {@link #exportSettings}
	 */
	public ExportSettings getExportSettings()
	{
		return exportSettings;
	}

	/**
	 * @param exportSettings the {@link #exportSettings} to set
	 */
	public void setExportSettings(ExportSettings exportSettings)
	{
		this.exportSettings = exportSettings;
	}
}
