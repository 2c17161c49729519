/*
 * Holds one transfer-session row for a site. The ResultSet constructor reads each column by the
 * label constants, and the static field getters expose those same labels so query code can name
 * columns the same way. Only the name can be changed after construction. update and updateIgnore
 * hand the whole object to the shared database manager, which decides which columns to write.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;

@JsonSerialize
public class TransferSession implements DisEntity {
	private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
	private static final String FIELD_SITE_ID = "site_id";
	private static final String FIELD_ID = "id";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_OLD_PARAMS = "old_params";
	private static final String FIELD_NEW_PARAMS = "new_params";
	private static final String FIELD_IS_MAPPED = "is_mapped";
	/**
	 * Column label for the ignore flag. The ResultSet constructor reads it with getBoolean, which
	 * returns false for SQL NULL, so loaded rows never carry a null ignore.
	 */
	private static final String FIELD_IGNORE = "ignore";

	private long siteId;
	/**
	 * Stays zero unless a constructor supplies a value, as with the no-argument constructor.
	 */
	private long id = 0;
	private int type;
	private String name;
	private String oldParams;
	private String newParams;
	private boolean isMapped;
	private Boolean ignore;

	public TransferSession() {
	}

	public TransferSession(long siteId, long id, int type, String name, String oldParams, String newParams, boolean isMapped, Boolean ignore) {
		this.siteId = siteId;
		this.id = id;
		this.type = type;
		this.name = name;
		this.oldParams = oldParams;
		this.newParams = newParams;
		this.isMapped = isMapped;
		this.ignore = ignore;
	}

	/**
	 * Reads columns by label, so the result set must expose all eight labels or the getter throws
	 * SQLException.
	 */
	public TransferSession(ResultSet rs) throws SQLException {
		this(rs.getLong(FIELD_SITE_ID),
				rs.getLong(FIELD_ID),
				rs.getInt(FIELD_TYPE),
				rs.getString(FIELD_NAME),
				rs.getString(FIELD_OLD_PARAMS),
				rs.getString(FIELD_NEW_PARAMS),
				rs.getBoolean(FIELD_IS_MAPPED),
				rs.getBoolean(FIELD_IGNORE));
	}


	public static String getFieldId() {
		return FIELD_ID;
	}

	public static String getFieldType() {
		return FIELD_TYPE;
	}

	public static String getFieldName() {
		return FIELD_NAME;
	}

	public static String getFieldOldParams() {
		return FIELD_OLD_PARAMS;
	}

	public static String getFieldNewParams() {
		return FIELD_NEW_PARAMS;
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

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOldParams() {
		return oldParams;
	}

	public String getNewParams() {
		return newParams;
	}

	public boolean isMapped() {
		return isMapped;
	}

	public Boolean getIgnore() {
		return ignore;
	}

	public void update() throws SQLException {
		db.update(this);
	}

	/**
	 * Routes this object to the manager's ignore-mapping write instead of the general write used
	 * by update.
	 */
	public void updateIgnore() throws SQLException {
		db.updateIgnoreMapping(this);
	}

}
