package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.HostDetails;
import com.cyvivio.datamodel.VersionInfo;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final AtomikosDataSourceBean dbPool;

    @Override
    public boolean isHostWithNameServerTagAbsent(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {

            String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM HOST_ON_SITE "
                    + "WHERE SITE_ID = %s AND HOST_ON_SITE_STATUS = 'DELETED') = (SELECT COUNT(*) FROM HOST_ON_SITE WHERE SITE_ID = %s), "
                    + "1,"
                    + "SELECT COUNT(*) FROM HOST_ON_SITE hos LEFT JOIN TAG_ON_HOST toh ON toh.HOST_ID = hos.HOST_ID LEFT JOIN TAG t "
                    + "ON t.ID = toh.TAG_ID AND t.TEXT = 'NameServer' WHERE hos.SITE_ID = %s AND t.TEXT IS NOT NULL AND hos.HOST_ON_SITE_STATUS <> 'DELETED')",
                    siteId, siteId, siteId);

            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1) == 0;
                }
            }

            return true;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return true;
    }

    @Override
    public String getInitialOperationName(long siteId, VersionInfo vi) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql=String.format("SELECT INITIAL_OPERATION_NAME FROM VERSION_ON_SITE "
                    + "WHERE SITE_ID = %s AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = '%s' AND HOTFIX = %s AND REVISION = '%s')",
                    siteId, vi.getVersion(), vi.getHotfix() == null ? "''":String.format("'%s'", vi.getHotfix()), vi.getRevision());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "UNKNOWN";
    }

    @Override
    public void updateHardwareKey(String host, String hostHardwareKey) {

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql=String.format("MERGE INTO LICENSE_INFO (HOST, HOST_HARDWARE_KEY, LAST_MODIFIED_DATETIME, IS_VALID_KEYS) "
                    + "KEY(HOST) VALUES('%s', '%s', '%s', "
                    + "SELECT CASEWHEN((SELECT COUNT(*) FROM LICENSE_INFO WHERE HOST = '%s' AND HOST_HARDWARE_KEY = '%s') = 0, FALSE, "
                    + "SELECT IS_VALID_KEYS FROM LICENSE_INFO WHERE HOST = '%s'))"
                    , host, hostHardwareKey, dateFormatter.format(new Date()), host, hostHardwareKey, host);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void saveHostLicenseKeys(String hostName, String hwKey, String serverLicenseKey, String oneCutLicenseKey,
                                    String webServiceLicenseKey, String dispatchLicenseKey, String clientLicenseKey, boolean isValid) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("MERGE INTO LICENSE_INFO "
                            + "(HOST, HOST_HARDWARE_KEY, SERVER_LICENSE_KEY, ONECUT_LICENSE_KEY, WEBSERVICE_LICENSE_KEY, DISPATCH_LICENSE_KEY, CLIENT_LICENSE_KEY, LAST_MODIFIED_DATETIME, IS_VALID_KEYS) "
                            + "KEY(HOST) VALUES('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s)"
                    , hostName, hwKey, serverLicenseKey, oneCutLicenseKey, webServiceLicenseKey, dispatchLicenseKey, clientLicenseKey, dateFormatter.format(new Date()), isValid);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void setCounterForLicensingHosts(String siteName, int hostQty) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("DELETE FROM LICENSING_HOST_COUNTER WHERE SITE_NAME = '%s';INSERT INTO LICENSING_HOST_COUNTER (SITE_NAME, HOST_COUNTER) VALUES ('%s', %s)", siteName, siteName, hostQty);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public int decreaseLicensingHostCounter(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE LICENSING_HOST_COUNTER SET HOST_COUNTER = HOST_COUNTER-1 WHERE SITE_NAME = '%s'",siteName);
            s.execute(sql);
            sql = String.format("SELECT HOST_COUNTER FROM LICENSING_HOST_COUNTER WHERE SITE_NAME = '%s' LIMIT 1",siteName);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt("HOST_COUNTER");
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public void setRefreshLicenseInProgress(String siteName, boolean isProgress) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE SET REFRESH_LICENSE_IN_PROGRESS = %s, REFRESH_LICENSE_LAST_DATETIME = '%s' WHERE NAME = '%s'",
                    isProgress, dateFormatter.format(new Date()), siteName);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean getRefreshLicenseInProgress(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT REFRESH_LICENSE_IN_PROGRESS FROM SITE WHERE NAME = '%s'", siteName);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public long getRefreshLicenseLastModified(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT REFRESH_LICENSE_LAST_DATETIME FROM SITE WHERE NAME = '%s'", siteName);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    Timestamp res = rs.getTimestamp(1);
                    return res == null?0:res.getTime();
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public String getCreator(long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT USER FROM SITE_USER WHERE SITE_NAME = "
                    + "(SELECT name FROM SITE WHERE ID = "
                    + "(SELECT SITE_ID FROM HOST_ON_SITE WHERE HOST_ID = %s))", hostId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    @Override
    public String getOwner(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT USER FROM SITE_USER WHERE "
            + "SITE_NAME = (SELECT name FROM SITE WHERE ID = %s)", siteId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    @Override
    public boolean isSiteRunning(long id) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT COUNT(*) FROM VERSION_ON_SITE "
                    + "WHERE VERSION_STATUS = 'RUNNING' AND SITE_ID = %s", id);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getLong(1) > 0;
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void updateCyvivioServiceStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET DALETSERVICE_STATUS = '%s', DALETSERVICE_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateNameServiceStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET NAMESERVICE_STATUS = '%s', NAMESERVICE_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateCredentialStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET CREDENTIAL_STATUS = '%s', CREDENTIAL_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateOsStatus(long siteId, long hostId, String os, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET %s OS_STATUS = '%s', OS_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    (os != null && !os.isEmpty()) ? String.format("OS = '%s',", os):"",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateDiskStatus(long siteId, long hostId, Long freeSpace, Long diskSize, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET %s %s DISK_STATUS = '%s', DISK_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    (freeSpace == null) ? "":String.format("FREE_SPACE = %s,", freeSpace),
                    (diskSize == null) ? "":String.format("DISK_SIZE = %s,", diskSize),
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public HostDetails getHostDetails(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql =String.format("SELECT * FROM HOST_SERVICES WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new HostDetails(rs);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void setCheckingStatuses(long siteId, long hostId, boolean credentials, boolean os, boolean diskSize, boolean cyvivioService, boolean nameService) {
        String date = dateFormatter.format(new Date());
        String updateExpression = (
                (credentials ? String.format("CREDENTIAL_STATUS = '%s', CREDENTIAL_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date):("")) +
                (os          ? String.format("OS_STATUS = '%s', OS_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (diskSize    ? String.format("DISK_STATUS = '%s', DISK_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (cyvivioService? String.format("DALETSERVICE_STATUS = '%s', DALETSERVICE_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (nameService ? String.format("NAMESERVICE_STATUS = '%s', NAMESERVICE_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "")).trim();

        if (!updateExpression.isEmpty()) {
            // drop the trailing comma
            updateExpression = updateExpression.substring(0, updateExpression.length() - 1);
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                    String sql = String.format("UPDATE HOST_SERVICES SET %s "
                            + "WHERE SITE_ID = %s AND HOST_ID = %s",
                            updateExpression,
                            siteId, hostId);
                    s.execute(sql);
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void createHostCyvivioServicesStatusRecord(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String date = dateFormatter.format(new Date());
            String sql = String.format("INSERT INTO HOST_SERVICES (SITE_ID, HOST_ID, "
                            + "CREDENTIAL_STATUS, CREDENTIAL_STATUS_LAST_MODIFIED, "
                            + "DALETSERVICE_STATUS, DALETSERVICE_STATUS_LAST_MODIFIED, "
                            + "NAMESERVICE_STATUS, NAMESERVICE_STATUS_LAST_MODIFIED, "
                            + "OS, OS_STATUS, OS_STATUS_LAST_MODIFIED, "
                            + "DISK_SIZE, FREE_SPACE, DISK_STATUS, DISK_STATUS_LAST_MODIFIED) "
                            + "VALUES(%s, %s, "
                            + "'%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s, %s, '%s', '%s')",
                                siteId, hostId,
                                "", date, "", date, "", date, "", "", date, 0, 0, "", date);
            s.execute(sql);
        }catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateHostOperationsAndLogs(String oldSiteName, String newSiteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET SITE = '%s' WHERE SITE = '%s';UPDATE USERLOG SET TARGET_SITE = '%s' WHERE TARGET_SITE = '%s'",
                    newSiteName, oldSiteName, newSiteName, oldSiteName);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
