/*
 * Mutable bean for one server user, holding profile fields, password hash, access level, group
 * names and last login. Equality and hash code use only the login name, so two instances that
 * differ in any other field still count as the same user in sets and maps.
 */
package com.torrenex.data.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A user of the server; users are told apart by login name.
 */
public class User implements Serializable {

    private String loginName;
    private String fullName;
    private String email;
    private String passwordHash;
    private AccessLevel accessLevel;
    /**
     * Starts as an empty list, so a new user has no groups rather than null. getGroupNames returns
     * this list itself, so changes made through it change this user.
     */
    private List<String> groupNames = new ArrayList<>();
    private Date lastLogin;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses and rejects null; two users whose login names are
        // both null are equal.
        return o instanceof User && Objects.equals(loginName, ((User) o).loginName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(loginName);
    }
}
