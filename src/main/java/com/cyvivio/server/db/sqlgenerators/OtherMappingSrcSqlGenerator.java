/*
 * Produces UPDATE statements for OTHER_MAPPING rows identified by the four-part key site_id, id,
 * path_type and appserverid. One form rewrites the new_* columns and is_mapped, the other sets
 * only the ignore flag, and both use the same WHERE clause.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.OtherMappingSrc;

public class OtherMappingSrcSqlGenerator extends SqlGenerator<OtherMappingSrc> {

	@Override
	public String getInsertSql(DisEntity disEntity) {
		return null;
	}

	@Override
	public String getUpdateSql(DisEntity disEntity) {
		OtherMappingSrc otherMappingSrc = (OtherMappingSrc)disEntity;		
		// Held in a local so a null value can be written out explicitly as the SQL literal NULL,
		// while a present number is printed as is.
		Long newNum0 = otherMappingSrc.getNewNum0();
		// path_type is the only key value wrapped in quotes here. site_id, id and appserverid are
		// inserted as bare values.
		String sql = String.format("UPDATE OTHER_MAPPING SET new_str0 = %s, new_str1 = %s, new_num0 = %s, is_mapped = %s WHERE site_id = %s AND id = %s AND path_type = '%s' AND appserverid = %s",
					quotedStringOrNull(otherMappingSrc.getNewStr0()),
					quotedStringOrNull(otherMappingSrc.getNewStr1()),
					newNum0 != null ? newNum0 : "NULL",
					otherMappingSrc.isMapped(),
					otherMappingSrc.getSiteId(),
					otherMappingSrc.getId(),
					otherMappingSrc.getPathType(),
					otherMappingSrc.getAppServerId());
		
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
		OtherMappingSrc otherMappingSrc = (OtherMappingSrc)disEntity;
		String sql = String.format("UPDATE OTHER_MAPPING SET ignore = %s WHERE site_id = %s AND id = %s AND path_type = '%s' AND appserverid = %s",
				otherMappingSrc.getIgnore(),
				otherMappingSrc.getSiteId(),
				otherMappingSrc.getId(),
				otherMappingSrc.getPathType(),
				otherMappingSrc.getAppServerId());
		return sql;
	}
}
