/*
 * Stores a named configuration string through the shared database manager, and tracks whether the
 * object is new (created) or edited (changed) so that save() does an insert, an update or nothing.
 * Objects come from a result-set row, from the public name/config constructor, or from the static
 * lookups. The lookups pass an id-only or name-only probe object to the manager.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class GuiConfig implements DisEntity {
    /**
     * One manager singleton serves every instance, and all persistence goes through it.
     */
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
    /**
     * created marks an object not yet stored; changed marks setter edits since the last save.
     */
    private boolean created = false;
    private boolean changed = false;

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_CONFIG = "config";

    /**
     * id stays 0 until insert() stores the id the manager returns.
     */
    private long id = 0;
    private String name;
    private String config;

    /**
     * Loaded rows start with both flags clear, so save() writes nothing until a setter is called.
     */
    public GuiConfig(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_ID), rs.getString(FIELD_NAME), rs.getString(FIELD_CONFIG));
    }

    /**
     * Name-only probe for load(String); its created flag is set, but it is only handed to
     * getByName.
     */
    private GuiConfig(String name) {
        this.name = name;
        this.created = true;
    }

    public GuiConfig(String name, String config) {
        this.name = name;
        this.config = config;
        this.created = true;
    }

    private GuiConfig(long id, String name, String config) {
        this.id = id;
        this.name = name;
        this.config = config;
        this.created = false;
        this.changed = false;
    }

    /**
     * Id-only probe for load(long); name and config stay null.
     */
    private GuiConfig(long id) {
        this.id = id;
    }

    public static GuiConfig load(long id) {
        return db.getById(new GuiConfig(id));
    }

    public static GuiConfig load(String name) {
        return db.getByName(new GuiConfig(name));
    }

    public static List<GuiConfig> readAll() {
        return db.getAll(GuiConfig.class);
    }

    /**
     * An insert also clears changed, so an edit made before the first save gives one insert and no
     * update; e.g. new GuiConfig("a","b"), then setConfig("c"), then save() calls insert once with
     * the object now holding "c".
     */
    public void save() throws SQLException {
        if (created) {
            insert();
            created = false;
            changed = false;
        }
        if (changed) {
            update();
            changed = false;
        }
    }

    private void insert() throws SQLException {
        id = db.insert(this);
    }

    private void update() throws SQLException {
        db.update(this);
    }

    public void delete() throws SQLException {
        db.delete(this);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters only flag the change; nothing is written until save().
     */
    public void setName(String name) {
        this.name = name;
        this.changed = true;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
        this.changed = true;
    }
}
