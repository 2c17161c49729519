/*
 * Holds one tag with its text and predefined flag and persists it through the shared
 * DatabaseManager. Public constructors separate new tags, which save() inserts, from tags built
 * with known values, which save() leaves alone unless marked changed. The static methods load all
 * tags, or one tag by id or by name by handing the manager a bare probe object.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Tag implements DisEntity, Serializable, HostChild {

    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_TEXT = "TEXT";
    private static final String FIELD_PREDEFINED = "PREDEFINED";
    public static final String FIELD_ID = "ID";

    private boolean isCreated = false;
    private boolean isChanged = false;

    private long id;
    private String text;
    private Boolean predefined = false;

    
	/**
	 * Probe constructors for loadById and loadByName; only the key field is set.
	 */
	private Tag(Long tagId) {
		this.id = tagId;
	}

    private Tag(String name) {
		this.text = name;
	}

	/**
	 * Marked new, so save() inserts it, and the tagId given here is replaced by the id the insert
	 * returns.
	 */
	public Tag(String text, Long tagId) {
    	isCreated = true;
        this.text = text;
        this.id = tagId;
    }

    /**
     * Describes an existing tag; no flag is set, so save() writes nothing.
     */
    public Tag(Long tagId, String text, Boolean predefined) {
        this.text = text;
        this.id = tagId;
        this.predefined = predefined;
    }
    
    public Tag(String text, boolean isPredefined) {
    	isCreated = true;
    	this.text = text;
        this.predefined = isPredefined;
	}

	/**
	 * A NULL PREDEFINED column comes back as false through getBoolean.
	 */
	public Tag(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_ID), rs.getString(FIELD_TEXT), (rs.getBoolean(FIELD_PREDEFINED)));
    }

    @Override
    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Boolean isPredefined() {
        return predefined;
    }

    /**
     * Both flags are cleared after an insert, so the second branch cannot also update the same
     * tag; if insert throws, the flags stay set.
     */
    public void save() throws SQLException {
    	if (isCreated) {
    		insert();
    		isCreated = false;
    		isChanged = false;
    	}
    	if (isChanged) {
    		update();
    		isChanged = false;
    		isCreated = false;
    	}
    	
	}

	private void update() throws SQLException {
		db.update(this);
		
	}

	/**
	 * Keeps the id the manager returns, replacing any id set by the constructor.
	 */
	private void insert() throws SQLException {
		this.id = db.insertTag(this);
		isCreated = false;
		
	}

	public void delete() throws SQLException {
		db.delete(this);
		
	}

	/**
	 * Returns a new list, so callers may change it without touching the manager's list.
	 */
	public static List<Tag> getAll() {
        final List<Tag> all = db.getAllTags();
        return new ArrayList<>(all);
    }

	/**
	 * The manager's result is cast to Tag.
	 */
	public static Tag loadById(long id) {
		return (Tag) db.getById(new Tag(Long.valueOf(id)));
	}
	
	public static Tag loadByName(String name) {
		return (Tag) db.getByName(new Tag(name));
	}
    
}
