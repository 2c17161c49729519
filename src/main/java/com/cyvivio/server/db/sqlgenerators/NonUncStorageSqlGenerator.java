/*
 * Builds UPDATE statements for NON_UNC_STORAGE_MAPPING rows keyed by site_id and id. One form sets
 * the optional name, new-content and new-media-container columns plus is_mapped; the other sets
 * only the ignore flag. getUpdateSql chains three helper calls and tells each one whether any
 * earlier column has been written yet.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.NonUncStorage;

public class NonUncStorageSqlGenerator extends SqlGenerator<NonUncStorage> {
	@Override
	public String getInsertSql(DisEntity disEntity) {
		return null;
	}
	
	@Override
	public String getUpdateSql(DisEntity disEntity) {
		NonUncStorage nonUncStorage = (NonUncStorage)disEntity;

		String nameField = updateStringIgnoreNull(NonUncStorage.getFieldName(), nonUncStorage.getName(), true, true);
		// isFirst stays true only while every earlier field came back as an empty string. It is
		// passed to the next helper call so that field knows whether column text comes before it.
		boolean isFirst = nameField.isEmpty();
		String newContentField = updateStringIgnoreNull(NonUncStorage.getFieldNewContent(), nonUncStorage.getNewContent(), isFirst);
		isFirst = isFirst && newContentField.isEmpty();
		String newMediaContainerField = updateStringIgnoreNull(NonUncStorage.getFieldNewMediaContainer(), nonUncStorage.getNewMediaContainer(), isFirst);

		String sql = "UPDATE NON_UNC_STORAGE_MAPPING SET " +
				nameField +
				newContentField +
				newMediaContainerField +
				((nameField + newContentField + newMediaContainerField).isEmpty() ? "" : ",") +
				" is_mapped=" + nonUncStorage.isMapped() +
				" WHERE site_id = " + nonUncStorage.getSiteId() + 
				" AND id = " + nonUncStorage.getId();
		
		return sql;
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
	public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass){
		return null;
	}
	
	public String updateIgnoreMapping(DisEntity disEntity) {
		NonUncStorage nonUncStorage = (NonUncStorage)disEntity;
		String sql = "UPDATE NON_UNC_STORAGE_MAPPING SET " +
				"ignore = " + nonUncStorage.getIgnore() +
				" WHERE site_id = " + nonUncStorage.getSiteId() + 
				" AND id = " + nonUncStorage.getId();
		return sql;		
	}
}
