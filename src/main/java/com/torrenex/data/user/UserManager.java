/*
 * Reads and writes User rows in the user table of the config database through
 * DatabaseRunner.executeValue, with each ValueAction running its statements on the given
 * connection. Queries select the columns in COLUMNS order, and read maps them back by position.
 * store tries an UPDATE first and inserts only when no row matched. setValues writes group names
 * as newline-joined text and last login as epoch milliseconds, and read reverses both.
 */
package com.torrenex.data.user;

import com.google.inject.Singleton;
import com.torrenex.common.DatabaseRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.CredentialException;

/**
 * The users of the server, in the table user of the config database.
 */
@Singleton
public class UserManager extends DatabaseRunner {

    /**
     * read fetches columns by index 1 to 7 in exactly this order, so any change here must be
     * matched in read.
     */
    private static final String COLUMNS = "loginName, fullName, email, passwordHash, accessLevel, groupNames, lastLogin";

    public List<User> getAllUsers() {
        return executeValue(StorageArea.CONFIG, new ValueAction<List<User>>("error reading users", new ArrayList<>()) {
            @Override
            public List<User> compute(Connection c) throws Exception {
                return read(c.prepareStatement("SELECT " + COLUMNS + " FROM user"));
            }
        });
    }

    /**
     * Null for an unknown login name.
     */
    public User getByLoginName(String loginName) {
        List<User> users = executeValue(StorageArea.CONFIG, new ValueAction<List<User>>("error reading user", new ArrayList<>()) {
            @Override
            public List<User> compute(Connection c) throws Exception {
                PreparedStatement statement = c.prepareStatement("SELECT " + COLUMNS + " FROM user WHERE loginName=?");
                statement.setString(1, loginName);
                return read(statement);
            }
        });
        // No matching row gives null; when more than one row comes back, only the first is
        // returned.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Inserts the user, or updates the one with the same login name.
     */
    public void store(User user) throws CredentialException {
        boolean stored = executeValue(StorageArea.CONFIG, new ValueAction<Boolean>("error storing user", false) {
            @Override
            public Boolean compute(Connection c) throws Exception {
                // UPDATE and INSERT both put loginName last, so they can share setValues for
                // parameters 1 to 6 and set the login name as parameter 7.
                PreparedStatement update = c.prepareStatement("UPDATE user SET fullName=?, email=?, passwordHash=?, accessLevel=?, groupNames=?, lastLogin=? WHERE loginName=?");
                setValues(update, user, 1);
                update.setString(7, user.getLoginName());
                // An update count of zero means no row has this login name, so the user is
                // inserted; otherwise the existing row has been overwritten.
                if (update.executeUpdate() == 0) {
                    PreparedStatement insert = c.prepareStatement("INSERT INTO user (fullName, email, passwordHash, accessLevel, groupNames, lastLogin, loginName) VALUES (?,?,?,?,?,?,?)");
                    setValues(insert, user, 1);
                    insert.setString(7, user.getLoginName());
                    insert.execute();
                }
                return true;
            }
        });
        // store throws only when executeValue yields false; compute itself returns true whenever
        // it reaches its end.
        if (!stored) {
            throw new CredentialException("The user " + user.getLoginName() + " could not be stored.");
        }
    }

    private static void setValues(PreparedStatement statement, User user, int first) throws Exception {
        statement.setString(first, user.getFullName());
        statement.setString(first + 1, user.getEmail());
        statement.setString(first + 2, user.getPasswordHash());
        // The access level is stored by its enum name, which read turns back into the enum with
        // AccessLevel.valueOf.
        statement.setString(first + 3, user.getAccessLevel() == null ? null : user.getAccessLevel().name());
        // Group names are joined with newlines, so [dev, ops] is stored as "dev\nops"; read splits
        // the text on "\n".
        statement.setString(first + 4, String.join("\n", user.getGroupNames()));
        if (user.getLastLogin() == null) {
            // A missing date is stored as SQL NULL rather than 0, so read can tell the two apart.
            statement.setNull(first + 5, java.sql.Types.BIGINT);
        } else {
            statement.setLong(first + 5, user.getLastLogin().getTime());
        }
    }

    private static List<User> read(PreparedStatement statement) throws Exception {
        List<User> users = new ArrayList<>();
        // The result set is closed by try-with-resources, and the statement is closed in finally
        // even when the query fails.
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                User user = new User();
                user.setLoginName(rs.getString(1));
                user.setFullName(rs.getString(2));
                user.setEmail(rs.getString(3));
                user.setPasswordHash(rs.getString(4));
                user.setAccessLevel(rs.getString(5) == null ? null : AccessLevel.valueOf(rs.getString(5)));
                user.setGroupNames(rs.getString(6) == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rs.getString(6).split("\n"))));
                // getLong returns 0 for SQL NULL, so wasNull must be checked right after it to map
                // NULL back to a null date.
                long lastLogin = rs.getLong(7);
                user.setLastLogin(rs.wasNull() ? null : new Date(lastLogin));
                users.add(user);
            }
        } finally {
            statement.close();
        }
        return users;
    }
}
