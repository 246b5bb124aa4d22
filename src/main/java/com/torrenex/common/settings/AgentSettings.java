package com.torrenex.common.settings;

import com.google.inject.Singleton;
import com.torrenex.common.Config;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.data.user.LicenseKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Server-wide settings for the data shown to clients. In dev mode (config key "devMode") only data
 * younger than {@link #DEV_MODE_MAX_AGE} is shown. Also the licence keys entered by the admin, in
 * the table license_keys of the config database.
 */
@Singleton
public class AgentSettings extends DatabaseRunner {
	public static final long DEV_MODE_MAX_AGE = 24L * 60 * 60 * 1000;

	public boolean isDevMode() {
		return Config.getBoolean("devMode", false);
	}

	public boolean hasValidLicense() {
		for (LicenseKey key : getLicenseKeys()) {
			if (key.isValid()) {
				return true;
			}
		}
		return false;
	}

	public boolean isEvaluationLicense() {
		for (LicenseKey key : getLicenseKeys()) {
			if (key.isEvaluation()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The stored keys, in the order they were added.
	 */
	public List<LicenseKey> getLicenseKeys() {
		return executeValue(StorageArea.CONFIG, new ValueAction<List<LicenseKey>>("error reading license keys", new ArrayList<>()) {
			@Override
			public List<LicenseKey> compute(Connection c) throws Exception {
				List<LicenseKey> keys = new ArrayList<>();
				try (PreparedStatement statement = c.prepareStatement("SELECT keyText FROM license_keys ORDER BY id"); ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						LicenseKey key = new LicenseKey();
						key.setKeyText(rs.getString(1));
						keys.add(key);
					}
				}
				return keys;
			}
		});
	}

	/**
	 * Removes and adds keys in their stored form (LicenseKey.toStringForm).
	 */
	public void updateLicenseKeys(List<String> remove, List<String> add) {
		execute(StorageArea.CONFIG, new DatabaseAction("error storing license keys") {
			@Override
			public void run(Connection c) throws Exception {
				try (PreparedStatement delete = c.prepareStatement("DELETE FROM license_keys WHERE keyText=?")) {
					for (String key : remove) {
						delete.setString(1, key);
						delete.executeUpdate();
					}
				}
				try (PreparedStatement insert = c.prepareStatement("INSERT INTO license_keys (keyText) VALUES (?)")) {
					for (String key : add) {
						insert.setString(1, key);
						insert.executeUpdate();
					}
				}
			}
		});
	}
}
