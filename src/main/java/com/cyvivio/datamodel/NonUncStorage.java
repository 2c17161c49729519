/*
 * Holds one database row of stored content: a site id, an id, an mc id and a name, old and new
 * content and media-container values, and mapped and ignore flags. Objects are built field by
 * field or read from a JDBC ResultSet by column name, and the static getters hand those column
 * names to other code. Writes go through the shared DatabaseManager singleton: update() passes the
 * whole object, and updateIgnore() passes it to a separate ignore-mapping call.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;

@JsonSerialize
public class NonUncStorage implements DisEntity{

    /**
     * One DatabaseManager instance, fetched when the class loads, is shared by every instance for
     * both write methods.
     */
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
    
    private static final String FIELD_SITE_ID = "site_id";

    private long siteId;
    
    /**
     * Static getters expose column names so queries elsewhere can use them; site_id, is_mapped and
     * ignore have no such getter.
     */
    public static String getFieldId() {
		return FIELD_ID;
	}

	public static String getFieldMcId() {
		return FIELD_MC_ID;
	}

	public static String getFieldName() {
		return FIELD_NAME;
	}

	public static String getFieldOldContent() {
		return FIELD_OLD_CONTENT;
	}

	public static String getFieldNewContent() {
		return FIELD_NEW_CONTENT;
	}

	public static String getFieldOldMediaContainer() {
		return FIELD_OLD_MEDIA_CONTAINER;
	}

	public static String getFieldNewMediaContainer() {
		return FIELD_NEW_MEDIA_CONTAINER;
	}

	private static final String FIELD_ID = "id";
	
	private static final String FIELD_MC_ID = "mc_id";
	
	private static final String FIELD_NAME = "name";
    
    private static final String FIELD_OLD_CONTENT = "old_content";
    
    private static final String FIELD_NEW_CONTENT = "new_content";
    
    private static final String FIELD_OLD_MEDIA_CONTAINER = "old_media_container";
    
    private static final String FIELD_NEW_MEDIA_CONTAINER = "new_media_container";
    
    private static final String FIELD_IS_MAPPED = "is_mapped";
    
    private static final String FIELD_IGNORE = "ignore";

    public NonUncStorage() {
    }
    
    
    /**
     * Copies each argument as given, with no checks; the field initializer for id runs before this
     * body, so the id passed here always replaces the default 0.
     */
    public NonUncStorage(long siteId, long id, Long mcId, String name,
			String oldContent, String newContent, String oldMediaContainer,
			String newMediaContainer, boolean isMapped, Boolean ignore) {
		super();
		this.siteId = siteId;
		this.id = id;
		this.mcId = mcId;
		this.name = name;
		this.oldContent = oldContent;
		this.newContent = newContent;
		this.oldMediaContainer = oldMediaContainer;
		this.newMediaContainer = newMediaContainer;
		this.isMapped = isMapped;
		this.ignore = ignore;
	}


	/**
	 * Reads columns by name from the current row, so the cursor must already sit on a row. getLong
	 * and getBoolean map SQL NULL to 0 and false, so a NULL mc_id arrives as 0L, never null, and a
	 * NULL ignore arrives as false.
	 */
	public NonUncStorage(ResultSet rs) throws SQLException {
        this(
        		rs.getLong(FIELD_SITE_ID),
        		rs.getLong(FIELD_ID),
        		rs.getLong(FIELD_MC_ID),
				rs.getString(FIELD_NAME),
				rs.getString(FIELD_OLD_CONTENT),
				rs.getString(FIELD_NEW_CONTENT),
				rs.getString(FIELD_OLD_MEDIA_CONTAINER),
				rs.getString(FIELD_NEW_MEDIA_CONTAINER),
				rs.getBoolean(FIELD_IS_MAPPED),
				rs.getBoolean(FIELD_IGNORE)
        		);
    }

    public long getSiteId() {
		return siteId;
	}
    
    /**
     * Stays 0 only when the no-argument constructor is used.
     */
    private long id = 0;
    
    @Override
	public long getId() {
		return id;
	}

	public Long getMcId() {
		return mcId;
	}

	private Long mcId;
    
    public String getName() {
		return name;
	}

    /**
     * Changes only the in-memory name; nothing is written here, so call update() to pass the
     * changed object to the database manager.
     */
    public void setName(String name) {
		this.name = name;
	}

	private String name;
    
    public String getOldContent() {
		return oldContent;
	}

	private String oldContent;
    
    public String getNewContent() {
		return newContent;
	}

	private String newContent;
    
    public String getOldMediaContainer() {
		return oldMediaContainer;
	}

	private String oldMediaContainer;
    
    public String getNewMediaContainer() {
		return newMediaContainer;
	}

	private String newMediaContainer;
    
    public boolean isMapped() {
		return isMapped;
	}

	private boolean isMapped;
    
    public Boolean getIgnore() {
		return ignore;
	}

	private Boolean ignore;


	/**
	 * Hands the whole object to the database manager; any SQLException goes to the caller.
	 */
	public void update() throws SQLException {
	    db.update(this);
    }
    
    /**
     * Separate write path for the ignore flag through the manager's ignore-mapping call;
     * SQLException also propagates.
     */
    public void updateIgnore() throws SQLException {
	     db.updateIgnoreMapping(this);
    }

}
