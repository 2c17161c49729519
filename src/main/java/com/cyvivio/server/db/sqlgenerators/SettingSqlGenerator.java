/*
 * Builds insert, update, delete and select statements for the SETTINGS table, which holds
 * name/value pairs. Text values are escaped by doubling single quotes before being placed inside
 * quoted literals.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.server.db.DisRuntimeException;

public class SettingSqlGenerator extends SqlGenerator<Setting> {

	/**
	 * Package-private, so instances can be created only from within this package.
	 */
	SettingSqlGenerator() {
	}

	@Override
	public String getInsertSql(DisEntity disEntity) {
		Setting setting = (Setting)disEntity;
		String sql = "INSERT INTO SETTINGS (name, value) VALUES ('%s', '%s')";		
		return String.format(sql, escapeSql(setting.getName()), escapeSql(getNullable(setting.getValue())));
	}
	
	@Override
	public String getUpdateSql(DisEntity disEntity) {
		Setting setting = (Setting)disEntity;		
		String sql = "UPDATE SETTINGS SET NAME = '%s', VALUE='%s' WHERE id = %s";
		return String.format(sql, escapeSql(setting.getName()), escapeSql(getNullable(setting.getValue())), setting.getId());
	}
	
	@Override
	public String getDeleteSql(DisEntity disEntity) {
		Setting setting = (Setting)disEntity;
		// Rows are matched by both name and value rather than by id, so every row holding that
		// exact pair is deleted.
		String sql = "DELETE FROM SETTINGS WHERE name='%s' AND value='%s'";
		return String.format(sql, escapeSql(setting.getName()), escapeSql(setting.getValue()));
	}
	
	@Override
	public String getByIdSql(DisEntity disEntity){
		Setting setting = (Setting)disEntity;
		// The id is placed inside quotes in this query, while getUpdateSql inserts it unquoted.
		return String.format("SELECT ID, NAME, VALUE FROM SETTINGS WHERE id = '%s'", setting.getId());
	}
	
	@Override
	public String getByNameSql(DisEntity disEntity) {
		Setting setting = (Setting)disEntity;
		return "SELECT * FROM SETTINGS WHERE name = '" + escapeSql(setting.getName()) + "'";
	}
	
	@Override
	public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass){
		throw new DisRuntimeException("NOT IMPLEMENTED");
	}
	
	/**
	 * Same query as getByNameSql(DisEntity), but it takes the name directly, so a lookup needs no
	 * Setting object.
	 */
	public String getByNameSql(String name) {
		return "SELECT * FROM SETTINGS WHERE name = '" + escapeSql(name) + "'";
	}

	private static String escapeSql(Object value) {
		return value == null ? null : value.toString().replace("'", "''");
	}
}
