/*
 * Places snapshots in a "snapshots" folder under the data directory. Canonicalising can throw
 * IOException, which is rethrown unchecked and makes configure fail.
 */
package com.torrenex.server;

import com.torrenex.common.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Configure the location for snapshot data.
 */
public class SnapshotDirectoryModule extends ServerConfigModule {
    @Override
    protected File getSnapshotDirectory() {
      try {
        return new File(Settings.getDataDirectory(), "snapshots").getCanonicalFile();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
