/*
 * Stores an installation file: its upper-cased absolute path linked to a VersionInfo. From a
 * result-set row, the version is loaded by id. From a File, the name is parsed against the
 * server's setup prefixes, and a stored version with the same version, hotfix and revision is
 * reused, or a new one is built. save() saves the version first, then inserts or updates the file
 * row according to the isCreated and isChanged flags. The static finders and the child query go
 * through the shared manager.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

public class InstallationFile implements InstallationFileIfc {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private long id;
    private String fullPath;
    private VersionInfo versionInfo;
    private boolean isCreated = false;
    private boolean isChanged = false;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Each row triggers its own version lookup; both flags stay clear, so save() only re-saves the
     * version.
     */
    public InstallationFile(ResultSet rs) throws SQLException {
        this.id = rs.getLong("ID");
        this.versionInfo = VersionInfo.load(rs.getLong("VERSION_ID"));
        this.fullPath = rs.getString("PATH");
    }

    public InstallationFile(File setupFile) throws ParseException {
        setFullPath(setupFile);
        this.isCreated = true;
    }

    /**
     * Marks the object changed, so the next save() writes through saveInstallationFile even when
     * only the id moved.
     */
    public void setId(long id) {
        this.id = id;
        this.isChanged = true;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(File path) throws ParseException {
        // e.g. c:\setup\x.msi is stored as C:\SETUP\X.MSI.
        this.fullPath = path.getAbsolutePath().toUpperCase();
        VersionInfoBase infoFromFile = VersionInfo.parseSetupFileName(path, DisServerImpl.getSetupPrefixes());
        // Scans every stored version for one matching hotfix, version and revision, and reuses the
        // first match. orElse evaluates its argument eagerly, so a new unsaved VersionInfo is
        // built even when a match exists.
        versionInfo = VersionInfo.readAll().stream().filter(x -> x.getHotfix().equals(infoFromFile.getHotfix())
                && x.getVersion().equals(infoFromFile.getVersion()) && x.getRevision().equals(infoFromFile.getRevision())
        ).findFirst().orElse(new VersionInfo(infoFromFile.getVersion(), infoFromFile.getHotfix(), infoFromFile.getRevision()));
        this.isChanged = true;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void save() throws SQLException {
        // The version is saved first, before the file row that references it is inserted or
        // updated.
        versionInfo.save();
        if (isCreated) {
            // The returned id replaces the old one, and both flags are cleared; the path set in
            // the constructor therefore causes only this insert, not a follow-up update.
            id = db.insertInstallationFile(this);
            isCreated = false;
            isChanged = false;
        } else if (isChanged) {
            db.saveInstallationFile(this);
            isChanged = false;
        }
    }

    @Override
    public void deleteFromDb() throws SQLException {
        db.deleteInstallationFile(this);
    }

    public List<MfInstallationFile> getAllChildrenForParent() {
        return db.getAllChildrenForParent(this, MfInstallationFile.class);
    }

    public static InstallationFile getByFile(String file) throws DisEntityNotFoundException {
        return db.getInstallationFileByPath(file);
    }

    public static List<InstallationFile> getAll() {
        return db.getAllInstallationFile();
    }

    @Override
    public String toString() {
        return "InstallationFile{" +
                "id=" + id +
                ", fullPath='" + fullPath + '\'' +
                ", versionInfo=" + versionInfo +
                ", isCreated=" + isCreated +
                ", isChanged=" + isChanged +
                '}';
    }
}
