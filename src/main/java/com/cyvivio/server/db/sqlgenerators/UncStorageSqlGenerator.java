/*
 * Rewrites the new_path column of one site's UNC_STORAGE_MAPPING rows when a path prefix moves
 * from an old location to a new one. getUpdateSql splits both paths on backslashes and counts the
 * segments. From that count it builds a regular expression that matches the leading segments of
 * new_path, which REGEXP_REPLACE then swaps for the new prefix. The update is applied to rows
 * whose old_path equals the old prefix or lies beneath it. A follow-up INSERT is appended, so the
 * returned string runs two statements in order. updateIgnoreMapping sets the ignore flag on
 * exactly one old_path.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.UncStorage;

public class UncStorageSqlGenerator extends SqlGenerator<UncStorage> {
    @Override
    public String getInsertSql(DisEntity disEntity) {
        return null;
    }

    @Override
    public String getUpdateSql(DisEntity disEntity) {
        UncStorage uncStorage = (UncStorage) disEntity;

        String matchString;
        String newPath = uncStorage.getNewPath();
        String oldPath = uncStorage.getOldPath();
        // The Java literal "\\\\" is the regex \\, which matches one backslash. For example,
        // \\srv\share splits into "", "", "srv", "share" (four elements); trailing empty elements
        // are dropped by split.
        String[] newPathArray = newPath.split("\\\\");
        String[] oldPathArray = oldPath.split("\\\\");
        int arrayLength = newPathArray.length;
        // When the old and new paths have different depths, no SQL is produced. For example, \\a\b
        // has four elements and \\a\b\c has five, so the result is null.
        if (arrayLength != oldPathArray.length) {
            return null;
        }

        // Both paths start with two backslashes, so both are UNC paths. For \\srv\share, the
        // length is 4 and becomes 2 after this step, which builds the regex \\(\\[^\\]+){2}. That
        // regex matches one backslash followed by two backslash-led segments, that is,
        // \\srv\share.
        if (newPath.startsWith("\\\\") && oldPath.startsWith("\\\\")) {
            arrayLength -= 2; // Ignoring root folders. Not include them in the match string
            matchString = String.format("\\\\(\\\\[^\\\\]+){%s}", arrayLength);
        } else if (newPath.matches("[A-Za-z]:") && oldPath.matches("[A-Za-z]:")) {
            // It's enough to replace the first drive letter only
            matchString = "[A-Za-z]:";
        } else if (newPath.matches("[A-Za-z]:\\\\(.*)") && oldPath.matches("[A-Za-z]:\\\\(.*)")) {
            // For C:\a\b, split gives three elements, so the count is 2 and the regex becomes
            // [A-Za-z]:(\\[^\\]+){2}, which matches the drive plus two segments.
            matchString = String.format("[A-Za-z]:(\\\\[^\\\\]+){%s}", arrayLength - 1);
        } else {
            // Any other pair, such as one UNC path and one drive path, or relative paths, produces
            // null.
            return null;
        }

        // Escaping "\"
        String likeString = escapeQuotes(String.join("\\\\", oldPathArray));
        // eqString rejoins the segments with single backslashes for the exact-match test.
        // likeString and replaceString double every separator instead.
        String eqString = escapeQuotes(String.join("\\", oldPathArray));
        String replaceString = escapeQuotes(String.join("\\\\", newPathArray));

        // The LIKE pattern ends in a separator followed by %, so with an old path of \\srv\share
        // it selects \\srv\share\x but not \\srv\shareX. The OR equality clause covers the prefix
        // row itself.
        String updateSql = String.format("UPDATE UNC_STORAGE_MAPPING " +
                "SET new_path = REGEXP_REPLACE(new_path, '%s', '%s') " +
                "WHERE site_id = %s AND " +
                "(old_path LIKE '%s\\\\%%' OR " +
                "old_path = '%s'); ",
                matchString,
                replaceString,
                uncStorage.getSiteId(),
                likeString,
                eqString);

        // Add an empty mapping for each old path whose new path is itself the old path of another mapping
        updateSql += String.format("INSERT INTO UNC_STORAGE_MAPPING (site_id, old_path, new_path) " +
                        "SELECT %s AS SITE_ID, old_path , '' AS new_path " +
                        "FROM UNC_STORAGE_MAPPING WHERE site_id = %s AND " +
                        "LOWER(old_path) != LOWER(new_path) AND " +
                        "LOWER(new_path) IN (SELECT LOWER(old_path) FROM UNC_STORAGE_MAPPING WHERE site_id = %s);",
                uncStorage.getSiteId(),
                uncStorage.getSiteId(),
                uncStorage.getSiteId());

        // The string holds the UPDATE and then the INSERT, each ending in a semicolon. Because the
        // INSERT comes second, it sees the rewritten new_path values.
        return updateSql;
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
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
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        return null;
    }

    /**
     * Unlike getUpdateSql, this matches old_path exactly, so only that one row of the site
     * changes, with no prefix matching.
     */
    public String updateIgnoreMapping(DisEntity disEntity) {
        UncStorage uncStorage = (UncStorage) disEntity;
        return String.format("UPDATE UNC_STORAGE_MAPPING SET " +
                "ignore = %s WHERE site_id = %s AND old_path = %s",
                uncStorage.getIgnore(),
                uncStorage.getSiteId(),
                quotedStringOrNull(uncStorage.getOldPath()));
    }
}
