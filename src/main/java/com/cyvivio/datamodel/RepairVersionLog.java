/*
 * Records the progress of a repair stage for a site and host together with version, hotfix and
 * revision details. Callers use the two static methods: createRecord inserts a record with an
 * empty comment, and closeRecord builds a fresh object carrying the final level and comment and
 * passes it to the database manager's update. Both log and swallow SQLException, so a failed write
 * never reaches the caller.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairVersionLog implements DisEntity {

	private static final Logger logger = LoggerFactory.getLogger(RepairVersionLog.class);
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
    
	/**
	 * Pattern down to milliseconds; it is used only through getDateFormat.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private String site;
	private String host;
	private String version;
	private String hotfix;
	private String revision;
	private String stageName;
	private RepairLevel level;
	private String comment;
	
	/**
	 * Always 0, since these objects carry no id field of their own.
	 */
	@Override
	public long getId() {
		return 0;
	}

	private RepairVersionLog(RepairLevel level, String stageName, String site, String host, String version, String hotfix, String revision, String comment){
		this.site = site;
		this.host = host;
		this.level = level;
		this.stageName = stageName;
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
		this.comment = comment;
	}
	
	/**
	 * The comment starts empty; closeRecord supplies it later.
	 */
	public static void createRecord(RepairLevel level, String stageName, String site, String host, String version, String hotfix, String revision){

		final RepairVersionLog rvl = new RepairVersionLog(level,stageName,site,host,version,hotfix,revision,"");
		try {
			db.insert(rvl);
		} catch (final SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
  /**
   * Does not reuse the object from createRecord: a new instance carrying the same stage, site and
   * host values is sent to update.
   */
  public static void closeRecord(RepairLevel level, String stageName, String site, String host, String version, String hotfix, String revision, String comment){
		
		final RepairVersionLog rvl = new RepairVersionLog(level,stageName,site,host,version,hotfix,revision,comment);
		try {
			db.update(rvl);
		} catch (final SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns a new SimpleDateFormat on each call, because that class is not thread-safe and one
	 * shared instance could be corrupted by concurrent use.
	 */
	public SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat(DATE_FORMAT);
	}

	public String getSite() {
		return site;
	}

	public String getHost() {
		return host;
	}

	public String getVersion() {
		return version;
	}

	public String getHotfix() {
		return hotfix;
	}

	public String getRevision() {
		return revision;
	}

	public String getStageName() {
		return stageName;
	}

	public String getComment() {
		return comment;
	}

	public RepairLevel getLevel() {
		return level;
	}
}
