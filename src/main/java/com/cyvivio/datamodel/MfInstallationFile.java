/*
 * Stores a manual-fix installation file: its upper-cased absolute path linked to the ManualFix
 * parsed from its name. It is built from a row (loading the fix by id), from a File (parsing the
 * name against the server's setup prefixes), or as an id-only probe for load(). save() saves the
 * fix first, then inserts or updates the file row according to the isCreated and isChanged flags.
 * The path lookups and the full listing go through the shared manager.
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

public class MfInstallationFile implements InstallationFileIfc, DisEntity {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_ID = "ID";
    private static final String FIELD_MF_ID = "MF_ID";
    private static final String FIELD_PATH = "PATH";

    private long id;
    private String fullPath;
    private ManualFix manualFix;
    private boolean isCreated = false;
    private boolean isChanged = false;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Public id-only probe used by load(); the path and the fix stay null.
     */
    public MfInstallationFile(long id) {
        this.id = id;
    }

    public MfInstallationFile(ResultSet rs) throws SQLException {
        this.id = rs.getLong(FIELD_ID);
        // Each row triggers its own ManualFix load by id.
        this.manualFix = ManualFix.load(rs.getInt(FIELD_MF_ID));
        this.fullPath = rs.getString(FIELD_PATH);
    }

    public MfInstallationFile(File setupFile) throws ParseException {
        setFullPath(setupFile);
        this.isCreated = true;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(File path) throws ParseException {
        // Upper-casing matches InstallationFile; e.g. c:\mf\x_MF_4.zip is stored as
        // C:\MF\X_MF_4.ZIP.
        this.fullPath = path.getAbsolutePath().toUpperCase();
        // The parsed fix may already be stored or may be new and unsaved; save() handles both
        // cases.
        manualFix = ManualFix.parseSetupFileName(path, DisServerImpl.getSetupPrefixes());
        this.isChanged = true;
    }

    public ManualFix getManualFix() {
        return manualFix;
    }

    public void save() throws SQLException {
        // A new fix is inserted here and gets its id before the file row referencing it is
        // written; for a fix that is already stored, ManualFix.save() does nothing.
        manualFix.save();
        if (isCreated) {
            // The returned id replaces the old one, and both flags are cleared, so the path set in
            // the constructor causes only this insert.
            id = db.insertMfInstallationFile(this);
            isCreated = false;
            isChanged = false;
        } else if (isChanged) {
            db.saveMfInstallationFile(this);
            isChanged = false;
        }
    }

    @Override
    public void deleteFromDb() throws SQLException {
        db.deleteMfInstallationFile(this);
    }

    public static MfInstallationFile load(long id) {
        return db.getById(new MfInstallationFile(id));
    }

    public static MfInstallationFile getByFile(String file) throws DisEntityNotFoundException {
        return db.getMfInstallationFileByPath(file);
    }

    public static List<MfInstallationFile> getAll() {
        return db.getAllMfInstallationFile();
    }

    @Override
    public String toString() {
        return "InstallationFile{" +
                "id=" + id +
                ", fullPath='" + fullPath + '\'' +
                ", manualFix=" + manualFix +
                ", isCreated=" + isCreated +
                ", isChanged=" + isChanged +
                '}';
    }

}
