/*
 * Holds one named setting value and tracks whether it still needs an insert or an update. Objects
 * made with the name-value constructor count as new; those loaded by id or from a ResultSet count
 * as stored, and each setter marks them changed. save() inserts or updates through the shared
 * DatabaseManager and then clears both flags, while the static finders look settings up by name
 * and turn a SQLException into null or a default.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Setting implements DisEntity {

	/**
	 * Built with the platform separator, so it reads webroot/summarizr on Unix and
	 * webroot\summarizr on Windows.
	 */
	public static final String DEFAULT_SUMMARIZR_ROOT = "webroot" + File.separator + "summarizr" ; 
	public static final boolean ALLJAVA_DEFAULT = false ;
	private static final Logger logger = LoggerFactory.getLogger(Setting.class);
	/**
	 * Constant holder for setting names; the private constructor keeps it from being instantiated.
	 */
	public static class SettingNames {
		
		private SettingNames() {
			
		}
		
		public static final String REPOSITORY_URL = "REPOSITORY_URL";
        public static final String ACCESS_KEY_ID = "ACCESS_KEY_ID";
        public static final String SECRET_ACCESS_KEY = "SECRET_ACCESS_KEY";
        public static final String BUCKET_NAME = "BUCKET_NAME";
     	public static final String SUMMARIZR_PATH =  "SUMMARIZR_PATH" ;
     	public static final String ALLJAVA =  "ALLJAVA" ;
     	public static final String SETUP_PREFIXES =  "SETUP_PREFIXES" ;
	}
	 /**
	  * isCreated is set only by the name-value constructor and isChanged only by the setters;
	  * save() reads and then clears both.
	  */
	 private boolean isCreated = false;
	 private boolean isChanged = false;
	    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
	    private static final String FIELD_ID = "ID";
	    private static final String FIELD_NAME = "NAME";
	    private static final String FIELD_VALUE = "VALUE";
	    
	    private String name;
	    private String value;
	    private long id;

	    public Setting(String name, String value) {
	    	isCreated = true;
	    	this.name = name;
	    	this.value = value;
	    }
	    
	    
	    /**
	     * Reads ID, NAME and VALUE from the current row; isCreated stays false, so save() updates
	     * rather than inserts.
	     */
	    public Setting(ResultSet rs) throws SQLException {
	        this(rs.getLong(FIELD_ID), rs.getString(FIELD_NAME), rs.getString(FIELD_VALUE));
	    }
	    
	    public Setting(long id, String name, String value) {
		super();
		this.id = id;
		this.name = name;
		this.value = value;
	}


		public String getName() {
			return name;
		}

		

		/**
		 * Marks the object changed; a setting that is still new is inserted with its current
		 * values rather than updated.
		 */
		public void setName(String name) {
			this.name = name;
			isChanged = true;
		}



		public String getValue() {
			return value;
		}



		public void setValue(String value) {
			this.value = value;
			isChanged = true;
		}



		public void setId(long id) {
			this.id = id;
			isChanged = true;
		}



		@Override
	    public long getId() {
	        return id;
	    }
		
		/**
		 * isCreated wins: a new setting that was also changed is inserted once with its current
		 * values, and the id returned by insert replaces the field. With neither flag set, nothing
		 * is written.
		 */
		public void save() throws SQLException {
			if (isCreated) {
				id = db.insert(this);
				}
			else if (isChanged){
				db.update(this);
			}
	        	// Reached only when the write succeeds; a thrown SQLException leaves both flags
	        	// set, so a later save() tries the same operation again.
	        	isCreated = false;
	        	isChanged = false;
			
			
		}
	    
	    /**
	     * Returns null when the lookup throws, after logging it, so callers must check for null.
	     */
	    public static Setting findByName(String name) {
	        try {
	            return db.findSettingByName(name);
	        } catch (SQLException sqlError) {
	            logger.error("findSettingByName failed:", sqlError);
	            return null;
	        }
	    }
	    
	    /**
	     * Falls back to defaultvalue when no setting is found or the lookup throws.
	     */
	    public static boolean findBooleanByName(String name,  boolean defaultvalue) {
	        try {
	        	final Setting setting = db.findSettingByName(name);
	            // Case-insensitive match on "true": "TRUE" gives true, while "yes", "1" or a null
	            // value give false.
	            return setting == null ? defaultvalue : "true".equalsIgnoreCase(setting.getValue());
	        } catch (SQLException sqlError) {
	            logger.error("findSettingByName failed:", sqlError);
	            return defaultvalue;
	        }
	    }
	    


		/**
		 * Passes the object to the manager's delete; the flags are left as they are.
		 */
		public void delete() throws SQLException {
			db.delete(this);
			
		}
	    

	    
}
