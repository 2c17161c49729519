/*
 * Writes insert and update statements for REPAIR_VERSION_LOG: insert opens a row for a stage, and
 * update closes that row with an end time, status and comment. Both take the operation id from
 * OperationIDStorage and stamp the current time through the entity's own date format. The update
 * finds the row only when it runs under the same operation id and with the same site, stage, host,
 * version, hotfix and revision as the insert. Text values pass through escapeSql.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class RepairVersionLogSqlGenerator extends SqlGenerator<RepairVersionLog> {
	/** 
	 * @param disEntity the repair version log entry
	 * @return SQL String.<br>
	 * Syntax:<br>
	 * 		INSERT INTO REPAIR_VERSION_LOG (OPERATION_ID, SITE, HOST, VERSION, HOTFIX, REVISION, STAGE_NAME, START_DATETIME, STATUS) VALUES ('%s', '%s', %s, %s, %s, %s, '%s', '%s', '%s')
	 * <br>Table fields:<br>
	 * 		OPERATION_ID - operation ID<br>
	 * 		SITE - site<br>
	 * 		HOST - computer name, may not have<br>
	 * 		VERSION - may not have<br>
	 * 		HOTFIX - may not have<br>
	 * 		REVISION - may not have<br>
	 * 		STAGE_NAME - stage name<br>
	 * 		START_DATETIME - date time<br>
	 * 		STATUS - log level<br>
	 */
	@Override
	public String getInsertSql(DisEntity disEntity) {
		RepairVersionLog rvl = (RepairVersionLog)disEntity;
		String result =	"INSERT INTO REPAIR_VERSION_LOG (" +
						"OPERATION_ID, SITE, HOST, VERSION, HOTFIX, REVISION, STAGE_NAME, START_DATETIME, STATUS" +
						") VALUES (" +
						"'%s', '%s', %s, %s, %s, %s, '%s', '%s', '%s'" +
						")";
		// Optional columns are quoted here rather than in the template. A null value reaches
		// String.format as null and prints as the bare word null, which SQL reads as NULL, while a
		// value such as 7.1 becomes '7.1'.
		return String.format(result,
				OperationIDStorage.getId(),
				escapeSql(rvl.getSite()),
				(rvl.getHost() == null ? null : "'" + escapeSql(rvl.getHost()) + "'"),
				(rvl.getVersion() == null ? null : "'" + escapeSql(rvl.getVersion()) + "'"),
				(rvl.getHotfix() == null ? null : "'" + escapeSql(rvl.getHotfix()) + "'"),
				(rvl.getRevision() == null ? null : "'" + escapeSql(rvl.getRevision()) + "'"),
				escapeSql(rvl.getStageName()),
				rvl.getDateFormat().format(new Date()),
				escapeSql(rvl.getLevel()));
	}

	/**
	 * Doubles each single quote so text stays inside its SQL string literal; for example it's
	 * becomes it''s. Null stays null, and any other object is converted with toString first.
	 */
	private static String escapeSql(Object value) {
		return value == null ? null : value.toString().replace("'", "''");
	}
	
	/** 
	 * @param disEntity the repair version log entry
	 * @return SQL String.<br>
	 * Syntax:<br>
	 *		UPDATE REPAIR_VERSION_LOG SET 
	 *		END_DATETIME = '%s',
	 *		STATUS = '%s',
	 *		COMMENTS = '%s'<br>
	 *		WHERE
	 *		OPERATION_ID = '%s' AND 
	 *		SITE = '%s' AND
	 *		VERSION = %s AND
	 *		HOTFIX = %s AND
	 *		REVISION = %s AND
	 *		STAGE_NAME = '%s' AND
	 *		%s
	 *		<br>Table fields:<br>
	 *		- changed fields:<br>
	 *		END_DATETIME - date time<br>
	 *		STATUS - log level<br>
	 *		COMMENTS - optional comments<br>
	 *		- where fields:<br>
	 *		OPERATION_ID - operation ID<br>
	 *		SITE - site<br>
	 *		HOST - computer name, may not have<br>
	 *		VERSION - may not have<br>
	 *		HOTFIX - may not have<br>
	 *		REVISION - may not have<br>
	 *		STAGE_NAME - stage name<br>
	 * 		<br>		
	 *		NOTE: VERSION, HOTFIX and REVISION are either compared to quoted values or checked with IS NULL. 
	 * 		
	 */
	@Override
	public String getUpdateSql(DisEntity disEntity) {
		RepairVersionLog rvl = (RepairVersionLog)disEntity;
		String result =   "UPDATE REPAIR_VERSION_LOG SET END_DATETIME = '%s', STATUS = '%s', COMMENTS = '%s' "
						+ "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND %s AND %s " 
						+ "AND %s AND STAGE_NAME = '%s' AND %s";

		// Nullable key columns become IS NULL tests because an equality comparison with NULL never
		// matches in SQL. This way a row inserted with no version is still found.
		return String.format(result,
				rvl.getDateFormat().format(new Date()),
				escapeSql(rvl.getLevel()),
				escapeSql(rvl.getComment()), // may have SQL special characters
				OperationIDStorage.getId(),
				escapeSql(rvl.getSite()),
				(rvl.getVersion() == null ? "VERSION IS NULL" : "VERSION = '" + escapeSql(rvl.getVersion()) + "'"),
				(rvl.getHotfix() == null ? "HOTFIX IS NULL" : "HOTFIX = '" + escapeSql(rvl.getHotfix()) + "'"),
				(rvl.getRevision() == null ? "REVISION IS NULL" : "REVISION = '" + escapeSql(rvl.getRevision()) + "'"),
				escapeSql(rvl.getStageName()),
				(rvl.getHost() == null ? "HOST IS NULL" : String.format("HOST = '%s'", escapeSql(rvl.getHost()))));
	}

	@Override
	public String getDeleteSql(DisEntity disEntity) {
		return null;
	}

	@Override
	public String getByIdSql(DisEntity disEntity) {
		return null;
	}

	@Override
	public String getByNameSql(DisEntity disEntity) {
		return null;
	}

	@Override
	public String getAllChildrenForParent(DisEntity disParentEntity,
			Class<?> childClass) {
		return null;
	}
}
