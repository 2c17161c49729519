/*
 * Builds SQL text for the Tag table and for the TAG_ON_HOST table, which links a tag to a host
 * within a site. Text values go through escapeQuotes before being placed in quoted literals, while
 * ids are formatted straight into the statement. Beyond the standard SqlGenerator operations, the
 * extra public methods build the queries and deletes that manage tag-to-host links. Update and
 * children lookups return null.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Tag;

/**
 * <code>TagSqlGenerator</code>: Generates SQL for <code>Tag</code> db
 * insert/update/delete
 *
 */
public class TagSqlGenerator extends SqlGenerator< Tag >
{
    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        Tag tag = (Tag) disEntity;
        // The boolean from isPredefined is formatted with %s, so it is written as a quoted 'true'
        // or 'false'.
        return String.format(
                "INSERT INTO Tag (Text, Predefined) VALUES ('%s', '%s')",
                escapeQuotes(tag.getText()), tag.isPredefined());
    }

    /**
     * Doubles each single quote, so O'Neil becomes O''Neil. A null value stays null, and %s then
     * prints the text null.
     */
    private static String escapeQuotes(Object value)
    {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * The three ids are written unquoted, as numbers, for example VALUES (3, 17 , 5).
     */
    public String getInsertRelationToHostSql(long siteId, long hostId, long tagId)
    {
        return String.format(
                "INSERT INTO TAG_ON_HOST (SITE_ID, HOST_ID, TAG_ID) VALUES (%s, %s , %s)", siteId, hostId,
                tagId);
    }

    @Override
    public String getUpdateSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getDeleteSql(DisEntity disEntity)
    {
        Tag tag = (Tag) disEntity;
        // Returns two statements in one string: the first removes the tag row and the second
        // removes every host link for that tag id.
        return String.format("delete from Tag where id = %s; delete from TAG_ON_HOST where Tag_id = %s", tag.getId(), tag.getId() );
    }

    @Override
    public String getByIdSql(DisEntity disEntity)
    {
        // The %d conversion requires an integral id.
        return String.format("SELECT * FROM TAG WHERE ID=%d", disEntity.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity)
    {
        Tag tag = (Tag) disEntity;
        return String.format("SELECT * FROM TAG WHERE TEXT='%s'",
                escapeQuotes(tag.getText()));
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity,
            Class<?> childClass)
    {

        return null;
    }

    /**
     * Returns the same fixed query on every call, listing all tags.
     */
    public String getaAllSql()
    {
        return String.format("SELECT * FROM %s", "TAG");
    }

    public String getAllTagsByHost (long siteId, long hostId)
    {
        // The query starts from TAG_ON_HOST and LEFT JOINs TAG, so every link row for the site and
        // host is returned; when the tag row is missing, the tag columns come back null. The
        // aliases tag_id, text and host_id are the labels that readers of the result see.
        return String.format("SELECT t.ID AS tag_id,t.TEXT AS text,t.PREDEFINED,toh.HOST_ID as host_id " +
            "FROM TAG_ON_HOST AS toh LEFT JOIN TAG AS t ON toh.TAG_ID = t.ID " +
            "WHERE toh.SITE_ID = %s AND toh.HOST_ID = %s", siteId, hostId);
    }

    public String getAllHostsByTag(Long tagId) {
        // The id is written inside quotes, so a null tagId becomes the literal 'null'.
        return String.format("select host_id as id from TAG_ON_HOST where tag_id='%s'", tagId);
    }

    /**
     * Looks up the link row by its own id column and returns its host.
     */
    public String getHostId(Long id) {
        return String.format("select Host_id as id from TAG_ON_HOST where id='%s'", id);
    }

    /**
     * Returns a row only when this host and tag are already linked, so an empty result means there
     * is no link.
     */
    public String isHostHasTag(Long hostId, Long tagId) {
        return String.format("select Host_id as id from TAG_ON_HOST where Host_id='%s' and Tag_id='%s'", hostId, tagId);
    }

    /**
     * Deletes a single link by the link row's id, not by a host and tag pair.
     */
    public String deleteTagFromHost(Long tagPerHostId) {
        return String.format("delete from TAG_ON_HOST where id='%s'", tagPerHostId);
    }

}
