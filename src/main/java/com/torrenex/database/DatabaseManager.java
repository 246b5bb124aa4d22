/*
 * Sets up the server's database from Config and hands out pooled JDBC connections. A caller first
 * runs the static initProperties to choose between embedded H2 files and an external MySQL URL.
 * Then start restores any H2 backup archives and migrates the schema over direct DriverManager
 * connections. After that it builds c3p0 pools and, for an external database only, launches the
 * optimizer thread. The static properties and builtin fields are shared by every call, and the
 * static instance is published only at the end of a successful start, so getConnection and the
 * metric getters see nothing before then.
 */
package com.torrenex.database;

import com.welneria.framework.reflect.ClassScanner;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.annotation.Metric;
import com.torrenex.common.Config;
import com.torrenex.common.DatabaseTables;
import com.torrenex.database.migration.SchemaMigration;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.server.ServerMain;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.Restore;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@Singleton
public class DatabaseManager
{
    public static final Logger log = ServerMain.LOGGER;

    public static final String JDBC_URL_KEY = "jdbc.url";
    public static final String JDBC_CONFIG_URL_KEY = "jdbc.config.url";
    public static final String JDBC_USER_KEY = "jdbc.user";
    public static final String JDBC_PASSWORD_KEY = "jdbc.password";
    public static final String JDBC_DRIVER_KEY = "jdbc.driver";
    private static final String EXTERNAL_URL_KEY = "externalDbUrl";
    /**
     * This is the newest schema version the code knows. A database whose stored version is higher
     * is refused, and a new database is stamped with this value directly.
     */
    private static final int SCHEMA_VERSION = 7;

    /**
     * initProperties writes this and everything else reads it. It is null until then, and
     * getProperties turns that into a RuntimeException.
     */
    private static Properties properties;
    /**
     * This is true only for dbType "builtin". It decides whether backups are restored, whether H2
     * gets SHUTDOWN, whether a separate config file is migrated and whether the optimizer runs. It
     * stays false until initProperties runs.
     */
    private static boolean builtin;

    /**
     * The field is volatile, so a caller on another thread sees the manager, with its pools
     * already assigned, once start has finished.
     */
    private static volatile DatabaseManager instance;
    /**
     * This blocks a second start after a successful one. It stays false when start returns false.
     */
    private boolean started;
    private File snapshotDirectory;

    private ComboPooledDataSource pool;
    private ComboPooledDataSource configPool;
    private DatabaseOptimizer optimizer;

    /**
     * The builtin type uses two separate H2 files, torrenex and config. mysql points both keys at
     * one URL, so start() later shares one pool. An empty externalDbUrl is only logged and still
     * returns true. Properties are replaced before the type check, so after a false return
     * getProperties() yields an empty set rather than throwing.
     */
    public synchronized static boolean initProperties()
    {
        properties = new Properties();

        String dbType = Config.getString("dbType", "builtin").trim();
        // dbType is trimmed first, so " mysql " still matches; otherwise the match is exact and
        // case-sensitive.
        builtin = dbType.equals("builtin");
        
        if (builtin)
        {
            properties.put(JDBC_URL_KEY, buildH2Url("torrenex"));
            properties.put(JDBC_CONFIG_URL_KEY, buildH2Url("config"));
            properties.put(JDBC_USER_KEY, "sa");
            properties.put(JDBC_PASSWORD_KEY, "");
            properties.put(JDBC_DRIVER_KEY, "org.h2.Driver");
        }
        else if (dbType.equals("mysql"))
        {
            String externalUrl = Config.getString(EXTERNAL_URL_KEY, "").trim();
            if (externalUrl.isEmpty())
                log.error("Property " + EXTERNAL_URL_KEY + " must not be empty, typical value is \"jdbc:mysql://localhost/torrenex\"");
            properties.put(JDBC_URL_KEY, externalUrl);
            properties.put(JDBC_CONFIG_URL_KEY, externalUrl);
            properties.put(JDBC_USER_KEY, Config.getCredential("externalDbUser", ""));
            properties.put(JDBC_PASSWORD_KEY, Config.getCredential("externalDbPassword", ""));
            properties.put(JDBC_DRIVER_KEY, Config.getString("externalDbDriver", "com.mysql.jdbc.Driver"));
        }
        else
        {
            log.error("Property dbType must be one of " + Joiner.on('|').join(Config.dbTypes));
            return false;
        }
        
        // This is reached only for the two accepted types, so DatabaseTables always gets a driver
        // class name here.
        DatabaseTables.configureForDriver(properties.getProperty(JDBC_DRIVER_KEY));
        
        return true;
    }

    @NotNull
    private static String buildH2Url(String name)
    {
        // Example: with data directory /srv/db and no dbMaxCompactTime set, the result is
        // "jdbc:h2:file:/srv/db/torrenex;LOCK_TIMEOUT=30000;…;MAX_COMPACT_TIME=5000".
        // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing on JVM exit, which is why shutdown() sends
        // SHUTDOWN itself.
        return "jdbc:h2:file:" + getDataDirectory() + "/" + name + ";LOCK_TIMEOUT=30000;DB_CLOSE_ON_EXIT=FALSE;MV_STORE=FALSE;MVCC=FALSE;MAX_COMPACT_TIME=" + Config.getInt("dbMaxCompactTime", 5000);
    }

    public synchronized static Properties getProperties()
    {
        if (properties == null)
            throw new RuntimeException("Properties were not yet initialized");
        return properties;
    }

    /**
     * Backslashes become forward slashes so the H2 URL uses one separator style; for example,
     * C:\srv\db becomes C:/srv/db.
     */
    public static String getDataDirectory()
    {
        return Config.getDatabaseDirectory().getAbsolutePath().replace('\\', '/');
    }

    /**
     * Guice supplies the directory bound under the name snapshotDirectory. The private constructor
     * leaves creation to the injector.
     */
    @Inject
    private DatabaseManager(@Named("snapshotDirectory") File snapshotDirectory)
    {
        this.snapshotDirectory = snapshotDirectory;
    }

    /**
     * A connection from the main pool, or from the config pool (the same pool for an external
     * database).
     */
    public static Connection getConnection(boolean config) throws SQLException
    {
        DatabaseManager manager = instance;
        if (manager == null)
            throw new SQLException("The database is not started");
        return (config ? manager.configPool : manager.pool).getConnection();
    }

    public String getProperty2(String key, String defaultValue)
    {
        // This returns defaultValue when the key is absent and, like getProperties, throws if
        // initProperties has not run.
        return getProperties().getProperty(key, defaultValue);
    }

    public void shutdown()
    {
        // An external database has no embedded files, so this returns without closing its pools.
        if (!builtin)
            return;
        
        log.info("Shutting down database");
        Properties properties = getProperties();
        // The pools are closed before the direct connections below are opened for SHUTDOWN.
        if (pool != null)
            pool.close();
        if (configPool != null)
            configPool.close();
        // Both embedded files are shut down; the config database is not closed on exit either
        for (String urlKey : new String[] {JDBC_URL_KEY, JDBC_CONFIG_URL_KEY})
        try
        {
            // The try sits inside the loop, so a failure on one file is logged and the other file
            // still gets SHUTDOWN.
            Connection connection = DriverManager.getConnection(properties.getProperty(urlKey),
                    properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
            Statement statement = connection.createStatement();
            statement.execute("SHUTDOWN");
            statement.close();
            connection.close();
        }
        catch (SQLException e)
        {
            log.error("Error closing database", e);
        }
    }

    public boolean start(Injector injector)
    {
        // A second call after a successful start throws.
        if (started)
            throw new IllegalStateException();

        // The snapshot directory is settled before the database is touched; if it cannot be
        // created, the process exits.
        ensureSnapshotDirectory();

        Properties properties = getProperties();
        log.info("Starting database in directory " + Config.getDatabaseLocation());

        // config.bak is restored before torrenex.bak. If config.bak fails, || short-circuits,
        // torrenex.bak is not tried, and start returns false.
        if (!restoreBackup("config.bak") || !restoreBackup("torrenex.bak"))
            return false;

        // Migration runs before any pool exists and opens its own DriverManager connections.
        if (!migrate(properties))
            return false;

        // Setup the connection pool
        System.setProperty("com.mchange.v2.c3p0.cfg.xml", Config.getC3p0ConfigFile().getAbsolutePath());

        // The system property above must be set before the pools are constructed, because the
        // named configurations "torrenex" and "torrenexConfig" are looked up in that c3p0 file.
        pool = new ComboPooledDataSource("torrenex");
        configurePool(pool, properties, JDBC_URL_KEY, "Could not create connection pool");

        // A second pool is made only when a config URL exists and differs from the main URL, which
        // holds for the two H2 files. For mysql both keys carry the same URL, so configPool is the
        // same object and both kinds of getConnection draw from one pool.
        if (properties.getProperty(JDBC_CONFIG_URL_KEY) != null
                && !properties.getProperty(JDBC_URL_KEY).equals(properties.getProperty(JDBC_CONFIG_URL_KEY)))
        {
            configPool = new ComboPooledDataSource("torrenexConfig");
            configurePool(configPool, properties, JDBC_CONFIG_URL_KEY, "Could not create config connection pool");
        }
        else
        {
            configPool = pool;
        }
        
        if (!builtin)
        {
            optimizer = injector.getInstance(DatabaseOptimizer.class);
            optimizer.start2();
        }

        started = true;
        // instance is assigned last, so getConnection keeps throwing until every earlier step has
        // succeeded.
        instance = this;
        log.info("Database started");
        return true;
    }

    public boolean restoreBackup(String name)
    {
        // Only the embedded database has archives to restore. Otherwise, or when no such file
        // exists, this returns true.
        if (builtin)
        {
            try
            {
                File file = new File(Config.getDatabaseDirectory(), name);
                if (file.isFile())
                {
                    log.info("Restoring " + name);
                    // The archive is extracted into the database directory.
                    Restore.execute(file.getAbsolutePath(), Config.getDatabaseDirectory().getAbsolutePath(), null);
                    log.info("Restoring succeeded");
    
                    // Deleting the archive after a successful restore keeps the next start from
                    // restoring it again.
                    file.delete();
                }
            }
            catch (Throwable e)
            {
                // Any Throwable becomes false, which makes start return before migration.
                log.error("Error restoring " + name, e);
                return false;
            }
        }
        return true;
    }

    private static void configurePool(ComboPooledDataSource dataSource, Properties properties, String urlKey, String message)
    {
        try
        {
            // urlKey selects the main or the config URL. Driver, user and password are shared by
            // both pools.
            dataSource.setJdbcUrl(properties.getProperty(urlKey));
            dataSource.setDriverClass(properties.getProperty(JDBC_DRIVER_KEY));
            dataSource.setUser(properties.getProperty(JDBC_USER_KEY));
            dataSource.setPassword(properties.getProperty(JDBC_PASSWORD_KEY));
        }
        catch (PropertyVetoException e)
        {
            log.error(message, e);
            // A vetoed setting ends the whole process with status 1 instead of returning an error.
            System.exit(1);
        }
    }

    private void ensureSnapshotDirectory()
    {
        if (!snapshotDirectory.exists())
        {
            // mkdir creates only the last path element, so a missing parent directory also leads
            // to exit.
            if (!snapshotDirectory.mkdir())
            {
                log.error("Could not create snapshot directory \"" + snapshotDirectory.getPath() + "\"");
                System.exit(1);
            }
        }
        // The directory is registered statically with SnapshotFile, whether or not it was just
        // created.
        SnapshotFile.setSnapshotDirectory(snapshotDirectory);
    }

    private boolean migrate(Properties properties)
    {
        try (Connection connection = DriverManager.getConnection(properties.getProperty(JDBC_URL_KEY),
                    properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY)))
        {
            // The migration objects are loaded once and reused for the config database.
            Map<Integer, SchemaMigration> migrations = loadMigrations();

            // For mysql the single database takes both migrate and prepare steps. For H2 the main
            // file takes only migrate, and the config file below takes only prepare.
            if (!migrateDatabase(migrations, connection, "Database", true, !builtin)) 
                return false;
            
            if (builtin)
            {
                try (Connection configConnection = DriverManager.getConnection(properties.getProperty(JDBC_CONFIG_URL_KEY),
                        properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY)))
                {
                    if (!migrateDatabase(migrations, configConnection, "Config database", false, true)) 
                        return false;
                }
            }
            
            return true;
        }
        catch (Exception e)
        {
            // A failed connection, a failed migration class load or a failed version read all end
            // up here and make start return false.
            log.error("Cannot connect to database or access schema version", e);
            return false;
        }
    }

    private boolean migrateDatabase(Map<Integer, SchemaMigration> migrations, Connection connection, String name,
            boolean migrateSchema, boolean prepareSchema) throws SQLException
    {
        Statement statement = connection.createStatement();
        
        int version;
        boolean newSchema = false;
        try
        {
            // A failed read is taken to mean that the schema_version table does not exist yet.
            version = queryVersion("SELECT version from schema_version", statement);
        }
        catch (SQLException e)
        {
            try
            {
                // The table starts at SCHEMA_VERSION, so applyMigrations loops from
                // SCHEMA_VERSION+1 and applies nothing to a new database; its tables come from the
                // SQL scripts instead.
                statement.execute("CREATE TABLE schema_version (version int)");
                statement.execute("INSERT INTO schema_version VALUES(" + SCHEMA_VERSION + " )");
                newSchema = true;
            }
            catch (SQLException e2)
            {
            }
            // If creating the table failed, that error is dropped and this second read decides; a
            // failure here is thrown up to migrate.
            version = queryVersion("SELECT version from schema_version", statement);
        }
        // For example, a stored 8 against SCHEMA_VERSION 7 aborts, while a stored 5 goes on to
        // apply migrations 6 and 7 where they exist.
        if (version > SCHEMA_VERSION)
        {
            log.error(name + " schema version is newer than expected: " + version + ". Aborting.");
            return false;
        }

        log.info(name + " schema version is " + version);

        if (!applyMigrations(migrations, version, statement, migrateSchema, prepareSchema))
            return false;

        // A freshly created config schema gets the finishing step of every migration
        if (newSchema && (!migrateSchema && prepareSchema))
        {
            // The values of a HashMap come in no guaranteed order, so the finish steps are not run
            // by version order.
            for (SchemaMigration migration : migrations.values())
                migration.finish(statement);
        }

        // A new database gets the tables that no store or migration creates
        if (newSchema)
        {
            // The main H2 file gets only data.sql, the config file only config.sql, and a mysql
            // database gets both.
            if (migrateSchema)
                createSchema(statement, "data.sql");
            if (prepareSchema)
                createSchema(statement, "config.sql");
        }

        // The version is stamped even when no migration applied, so after success the stored
        // version equals SCHEMA_VERSION.
        statement.executeUpdate("UPDATE schema_version SET version=" + SCHEMA_VERSION);

        statement.close();
        connection.close();
        return true;
    }

    private static void createSchema(Statement statement, String resource) throws SQLException
    {
        String script;
        // The resource name is resolved relative to this class's package and decoded as UTF-8.
        try (InputStream in = DatabaseManager.class.getResourceAsStream(resource))
        {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // An I/O failure is rethrown as SQLException, so migrate handles it like any other
            // database error.
            throw new SQLException("Cannot read " + resource, e);
        }
        // The script is split at every semicolon, and blank pieces are skipped. For example,
        // "CREATE TABLE a(x int); CREATE TABLE b(y int);\n" runs two statements and drops the
        // trailing "\n" piece.
        for (String sql : script.split(";"))
        {
            if (!sql.trim().isEmpty())
                statement.execute(sql);
        }
    }

    private boolean applyMigrations(Map<Integer, SchemaMigration> migrations, int version, Statement statement, boolean migrateSchema, boolean prepareSchema)
    {
        try
        {
            // Versions are walked in ascending order, and a version without a class is skipped.
            // For example, a stored version of 4 tries 5, 6 and 7.
            for (int i = version + 1; i <= SCHEMA_VERSION; i++)
            {
                SchemaMigration migration = migrations.get(i);
                if (migration != null)
                {
                    log.info("Updating to version " + i);
                    if (migrateSchema)
                        migration.migrate(statement, builtin);
                    if (prepareSchema)
                        migration.prepare(statement, builtin);
                }
            }
        }
        catch (Throwable e)
        {
            log.error("error updating database", e);
            // The first failure stops the walk. Later versions stay unapplied, and migrateDatabase
            // returns before updating the stored version.
            return false;
        }
        return true;
    }

    @NotNull
    private static Map<Integer, SchemaMigration> loadMigrations() throws IOException, InstantiationException, IllegalAccessException
    {
        Map<Integer, SchemaMigration> classes = Maps.newHashMap();
        // This finds the SchemaMigration subclasses in SchemaMigration's own package and creates
        // each with its no-argument constructor.
        for (Class<? extends SchemaMigration> migrationClass : ClassScanner.findClasses(
                SchemaMigration.class, SchemaMigration.class.getPackage().getName(), SchemaMigration.class))
        {
            SchemaMigration migration = migrationClass.newInstance();
            // Keys come from getVersion(), so of two classes with the same version only the one
            // put last remains.
            classes.put(migration.getVersion(), migration);
        }
        return classes;
    }

    private int queryVersion(String string, Statement statement) throws SQLException
    {
        try (ResultSet rs = statement.executeQuery(string))
        {
            // The version is the first column of the first row; the result of next() is not
            // checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * This and the next two getters read only the main pool, so for H2 the separate config pool is
     * not counted. They return 0 before start has completed or when c3p0 reports an SQLException.
     */
    @Metric(value = "DB Connections", line = "Busy")
    private static long getBusyConnections()
    {
        if (instance != null)
        {
            try
            {
                return instance.pool.getNumBusyConnections();
            }
            catch (SQLException e)
            {
                log.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    @Metric(value = "DB Connections", line = "Idle")
    private static long getIdleConnections()
    {
        if (instance != null)
        {
            try
            {
                return instance.pool.getNumIdleConnections();
            }
            catch (SQLException e)
            {
                log.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    @Metric(value = "DB Connections", line = "Total")
    private static long getTotalConnections()
    {
        if (instance != null)
        {
            try
            {
                return instance.pool.getNumConnections();
            }
            catch (SQLException e)
            {
                log.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    /**
     * This and the error getter stay 0 for the embedded database, because the optimizer is created
     * only for an external one.
     */
    @Metric(value = "DB Optimizations", line = "Count")
    private static long getOptimizationCount()
    {
        if (instance != null)
        {
            DatabaseOptimizer optimizer = instance.optimizer;

            if (optimizer != null)
                return optimizer.getOptimizations();
        }
        return 0;
    }

    @Metric(value = "DB Optimizations", line = "Errors")
    private static long getOptimizationErrors()
    {
        if (instance != null)
        {
            DatabaseOptimizer optimizer = instance.optimizer;

            if (optimizer != null)
                return optimizer.getErrors();
        }
        return 0;
    }
}
