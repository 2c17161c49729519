/*
 * Holds one database row of per-site data: a path type, an identifier, old and new pairs of two
 * strings and one number, one unpaired string, and mapped and ignore flags. Objects are built
 * field by field or read from a JDBC ResultSet by column name. The static getters publish some
 * column names for queries elsewhere, and update() and updateIgnore() send the object through the
 * shared DatabaseManager singleton.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;

@JsonSerialize
public class OtherMappingSrc implements DisEntity{

    /**
     * Shared manager, fetched once at class load and used by both write methods.
     */
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_SITE_ID = "site_id";

    private long siteId;
    
	/**
	 * Column names read by the ResultSet constructor; each value is looked up by name, so these
	 * must match the table's columns exactly.
	 */
	private static final String FIELD_ID = "id";
	private static final String FIELD_APPSERVERID = "appserverid";
	
	private static final String FIELD_PATH_TYPE = "path_type";
	private static final String FIELD_IDENTIFIER = "identifier";
	private static final String FIELD_OLD_STR0 = "old_str0";
	private static final String FIELD_NEW_STR0 = "new_str0";
	private static final String FIELD_OLD_STR1 = "old_str1";
	private static final String FIELD_NEW_STR1 = "new_str1";
	private static final String FIELD_STR2 = "str2";
	private static final String FIELD_OLD_NUM0 = "old_num0";
	private static final String FIELD_NEW_NUM0 = "new_num0";
    
    private static final String FIELD_IS_MAPPED = "is_mapped";
    private static final String FIELD_IGNORE = "ignore";
	

	/**
	 * These defaults survive only with the no-argument constructor; the full constructor
	 * overwrites both, so a null appServerid passed there leaves appServerId null.
	 */
	private long id = 0;
	private Long appServerId = 0L;

	private String pathType;
	private String identifier;
	private String oldStr0;
	private String newStr0;
	private String oldStr1;
	private String newStr1;
	private String str2;
	/**
	 * Boxed so either value can be null, but rows read from a ResultSet keep null only in newNum0,
	 * because oldNum0 goes through getLong.
	 */
	private Long oldNum0;
	private Long newNum0;
    private boolean isMapped;
    private Boolean ignore;


	public OtherMappingSrc() {
    }
    
    /**
     * Copies every argument as given, with no checks or defaults; the parameter appServerid is
     * stored in appServerId.
     */
    public OtherMappingSrc(long siteId, long id, Long appServerid,
			String pathType, String identifier, String oldStr0,
			String newStr0, String oldStr1, String newStr1, String str2,
			Long oldNum0, Long newNum0, boolean isMapped, Boolean ignore) {
		super();
		this.siteId = siteId;
		this.id = id;
		this.appServerId = appServerid;
		this.pathType = pathType;
		this.identifier = identifier;
		this.oldStr0 = oldStr0;
		this.newStr0 = newStr0;
		this.oldStr1 = oldStr1;
		this.newStr1 = newStr1;
		this.str2 = str2;
		this.oldNum0 = oldNum0;
		this.newNum0 = newNum0;
		this.isMapped = isMapped;
		this.ignore = ignore;
	}

	/**
	 * JDBC returns 0 or false for SQL NULL. A NULL appserverid or old_num0 therefore becomes 0L,
	 * and a NULL ignore becomes false. new_num0 stays null, as the deployment writes it back.
	 */
	public OtherMappingSrc(ResultSet rs) throws SQLException {
        this(
        		rs.getLong(FIELD_SITE_ID),
        		rs.getLong(FIELD_ID),
        		rs.getLong(FIELD_APPSERVERID),
				rs.getString(FIELD_PATH_TYPE),
				rs.getString(FIELD_IDENTIFIER),
				rs.getString(FIELD_OLD_STR0),
				rs.getString(FIELD_NEW_STR0),
				rs.getString(FIELD_OLD_STR1),
				rs.getString(FIELD_NEW_STR1),
				rs.getString(FIELD_STR2),
				rs.getLong(FIELD_OLD_NUM0),
				rs.getObject(FIELD_NEW_NUM0, Long.class),

        		rs.getBoolean(FIELD_IS_MAPPED),
        		rs.getBoolean(FIELD_IGNORE)
        		);
    }

	/**
	 * Only the id, appserverid, path_type, identifier, old_str0, old_str1, str2, old_num0 and
	 * ignore column names are published; the new_* columns, is_mapped and site_id have no getter.
	 */
	public static String getFieldId() {
		return FIELD_ID;
	}

	public static String getFieldAppServerId() {
		return FIELD_APPSERVERID;
	}

	public static String getFieldPathType() {
		return FIELD_PATH_TYPE;
	}

	public static String getFieldIdentifier() {
		return FIELD_IDENTIFIER;
	}

	public static String getFieldOldStr0() {
		return FIELD_OLD_STR0;
	}

	public static String getFieldOldStr1() {
		return FIELD_OLD_STR1;
	}

	public static String getFieldStr2() {
		return FIELD_STR2;
	}

	public static String getFieldOldNum0() {
		return FIELD_OLD_NUM0;
	}

	public static String getFieldIgnore() {
		return FIELD_IGNORE;
	}

	public long getSiteId() {
		return siteId;
	}
    
    @Override
	public long getId() {
		return id;
	}

    public Long getAppServerId() {
		return appServerId;
	}

	public String getPathType() {
		return pathType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getOldStr0() {
		return oldStr0;
	}

	public String getNewStr0() {
		return newStr0;
	}

	public String getOldStr1() {
		return oldStr1;
	}

	public String getNewStr1() {
		return newStr1;
	}

	public String getStr2() {
		return str2;
	}

	public Long getOldNum0() {
		return oldNum0;
	}

	public Long getNewNum0() {
		return newNum0;
	}

	public boolean isMapped() {
		return isMapped;
	}

	public Boolean getIgnore() {
		return ignore;
	}

	
	/**
	 * Passes the whole object to the manager's update; any SQLException goes to the caller.
	 */
	public void update() throws SQLException {
	    db.update(this);
    }
    
    /**
     * Routes the object through the manager's ignore-mapping call; SQLException propagates here
     * too.
     */
    public void updateIgnore() throws SQLException {
	     db.updateIgnoreMapping(this);
    }

}
