/*
 * Keeps the DIS server's settings in one process-wide object. On the first getInstance call, a
 * private holder creates it; that loads server.ini and registers the inner settings bean with the
 * platform MBean server, so code and JMX read and change the same values. The outer methods only
 * forward to that inner bean. Some setters rewrite server.ini at once; the rest change memory and
 * reach the file only with the next rewrite, which writes every stored key from current values.
 * When no server.ini is found at startup, the code defaults stay in force and nothing is written
 * until a saving setter runs.
 */
package com.cyvivio.server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisServerMXBeanConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(DisServerMXBeanConfiguration.class);
	
	/**
	 * The single settings bean that every outer getter and setter goes through. It is also the
	 * instance registered with JMX, so a change made from either side is visible to the other.
	 */
	private final DisServerMXBeanImpl config;
	
	  /**
	   * The two format patterns take one string each, e.g. String.format(FORMAT_DIS_DB_BKP, "x")
	   * gives "x_disbackup.zip". DIS_BACKUP_INTERVAL, 7200, equals the bean's default backup
	   * interval of 2 * 3600 seconds, but the two are separate literals, so changing one does not
	   * change the other.
	   */
	  public static final int MAX_DIS_BAKUPS = 5;
	  public static final String FORMAT_DIS_DB_BKP_RESTORED = "%s_dis.restored";
	  public static final String FORMAT_DIS_DB_BKP = "%s_disbackup.zip";
	  public static final long DIS_BACKUP_INTERVAL = 7200;
		
	// setters
	public void setH2DbConnectionStringHost(String h2DbConnectionStringHost) {
		config.setH2DbConnectionStringHost(h2DbConnectionStringHost);
	}
	
	public void setMqDbStorage(String mqDbStorage) {
		config.setMqDbStorage(mqDbStorage);
	}

	public void setDisPrimaryServer(String disPrimaryServer) {
		config.setDisPrimaryServer(disPrimaryServer);
	}
	
	public void setDisSecondaryServer(String disSecondaryServer) {
		config.setDisSecondaryServer(disSecondaryServer);
	}

	public void setUseTorrent(boolean useTorrent) {
		config.setUseTorrent(useTorrent);
	}
	
	/**
	 * True when server.ini exists in the working directory or in its DisServer subfolder. The
	 * lookup also repoints the file that later saves write to.
	 */
	public boolean needConfigure(){
		return config.needConfigure();
	}
	
	/**
	 * Null when neither server.ini location exists; otherwise the file that was found.
	 */
	public File getConfigFile(){
		return config.getServerIniFile();
	}
	
	public int getRestPort(){
		return config.getRestPort();
	}

	/**
	 * Reads the field directly. ConfigMXBean has no getter for it, so this value is not visible
	 * over JMX: the default 7200, or DB_BACKUP_INTERVAL_SEC from server.ini.
	 */
	public int getDbBackupIntervalSec(){
		return config.dbBackupIntervalSec;
	}
	
	/**
	 * Changes memory only; the new port reaches server.ini with the next save triggered by another
	 * setter. The REST port has no JMX accessor.
	 */
	public void setRestPort(int restPort){
		config.setRestPort(restPort);
	}

    public boolean isCheckOs() {
        return config.isCheckOs();
    }

    /**
     * Memory only; ENABLE_OS_CHECK is written on the next save triggered by another setter.
     */
    public void setIsCheckOs(boolean value) {
        this.config.setIsCheckOs(value);
    }

	/**
	 * Management interface the inner bean is registered under; JMX exposes only these methods. JMX
	 * pairs accessors by name, so pairs whose names differ appear as a separate read-only
	 * attribute and write-only attribute. Examples are getH2DbConnectionString with
	 * setH2DbConnectionStringHost, and isCheckOs with setIsCheckOs.
	 */
	public interface ConfigMXBean{
		String getDisPrimaryServer();
		void setDisPrimaryServer(String disPrimaryServer);

		String getDisSecondaryServer();
		void setDisSecondaryServer(String disSecondaryServer);

		String getH2DbConnectionString();
		void setH2DbConnectionStringHost(String h2DbConnectionString);
		String getMqDbStorage();
		void setMqDbStorage(String mqDbStorage);
		
		int getScanVersionOperationStatusIntervalSec();
		void setScanVersionOperationStatusIntervalSec(int scanVersionOperationStatusIntervalSec);
		int getArtifactReportIntervalSec();
		void setArtifactReportIntervalSec(int artifactReportIntervalSec);
		int getServerOperationStatusIntervalSec();
		void setServerOperationStatusIntervalSec(int serverOperationStatusIntervalSec);

	    int getChekHostDeatilsIntervalSec();
	    void setChekHostDeatilsIntervalSec(int chekHostDeatilsIntervalSec);

	    int getScanUserLogSizeIntervalSec();
	    void setScanUserLogSizeIntervalSec(int intervalSec);
	    
	    int getMaxUserLogRecords();
	    void setMaxUserLogRecords(int records);
	    /**
	     * Derived from the record limit and has no setter.
	     */
	    int getMaxUserLogRecordsTreshold();

	    void setUseTorrent(boolean useTorrent);
	    boolean getUseTorrent();
	    
	    long getMaxTimeExecutionSec();
	    void setMaxTimeExecutionSec(long timeSec);

	    int getSummarizrPort();
	    void setSummarizrPort(int summarizrPort);

	    boolean isWriteHeartbeatIntoLog();
	    void setIsWriteHeartbeatIntoLog(boolean isWrite);
	    
	    long getSpoolClientNotificationsIntervalMillis();
	    void setSpoolClientNotificationsIntervalMillis(long millis);
	    
	    int getSilentActiveVersionUpdateOnHostIntervalSec();
	    void setSilentActiveVersionUpdateOnHostIntervalSec(int timeSec);
	    
	    String getH2Folder();
	    String getH2DbName();

	    String getH2BackupFolder();
	    void setH2BackupFolder(String h2BackupFolder);
	    
        boolean isCheckOs();
        void setIsCheckOs(boolean value);

	}
	
	/**
	 * Holds the values and writes them to server.ini. Only these keys are stored: the DIS servers,
	 * H2 connection string, MQ storage, backup folder, torrent flag, REST port, max operation
	 * time, Summarizr port, max user log records and the OS check flag. The interval settings and
	 * the heartbeat flag exist only in memory and return to their defaults on restart, or to the
	 * optional interval keys of server.ini, which are read but never written.
	 */
	private static class DisServerMXBeanImpl implements ConfigMXBean{
		private static final String SERVER_INI_FILE = "server.ini";
		private static final String CONFIGURATION = "CONFIGURATION";
		private static final String H2_DBCONNECTION_STRING = "H2_DBCONNECTION_STRING";
		private static final String MQ_DBSTORAGE_FIELD = "MQ_DBSTORAGE";
		private static final String DIS_PRIMARY_SERVER_FIELD = "DIS_PRIMARY_SERVER";
		private static final String DIS_SECONDARY_SERVER_FIELD = "DIS_SECONDARY_SERVER";
		private static final String USING_TORRENT = "USING_TORRENT";
		private static final String REST_PORT = "REST_PORT";
		private static final String MAX_OPERATION_TIME_SEC = "MAX_OPERATION_TIME_SEC";
		private static final String SUMMARIZR_PORT = "SUMMARIZR_PORT";
		private static final String MAX_USER_LOG_RECORDS = "MAX_USER_LOG_RECORDS";
		private static final String H2_BACKUP_STORAGE = "H2_BACKUP_STORAGE";
		
		/**
		 * Together these give threshold = 1000 + maxUserLogRecords * (1 + 1.0 / 100): the limit
		 * plus one percent plus 1000 records.
		 */
		private static final int USER_LOG_RECORDS_THRESHOLD_FIXED = 1000;
		private static final float USER_LOG_RECORDS_THRESHOLD_PERCENT = 1.0f;

                private static final String ENABLE_OS_CHECK = "ENABLE_OS_CHECK";
                
		
		/**
		 * True by default. Load overwrites it only when ENABLE_OS_CHECK is present; a missing key
		 * makes load rewrite the file.
		 */
		private boolean isCheckOs = true;
		
		private String disPrimaryServer;
		private String disSecondaryServer;
		
		/**
		 * Defaults are in seconds unless the name says Millis: 90 s, 5400 s, 1000 ms, 600 s, 3600
		 * s, 60 s, 240 s, and 7200 s for backups. Load may replace the scan-version,
		 * user-log-size, silent-update and backup intervals from optional keys.
		 */
		private int scanVersionOperationStatusIntervalSec = 90;
		private int serverOperationStatusIntervalSec = 90 * 60;
		private long spoolClientNotificationsIntervalMillis = 1000;
		private int chekHostDeatilsIntervalSec = 60 * 10;
		private int scanUserLogSizeIntervalSec = 60 * 60;
		private int silentActiveVersionUpdateOnHostIntervalSec = 60 * 1;
		private int artifactReportIntervalSec = 4 * 60;
		private int maxUserLogRecords = 200000;
		private int dbBackupIntervalSec = 2 * 3600;
		
		private String h2DbConnectionString;
		/**
		 * Set only by parseH2DbConnectionString from the connection string. Both stay null when no
		 * path separator follows jdbc:h2:.
		 */
		private String h2Folder;
		private String h2DbName;
		/**
		 * When null or empty, it is filled in as h2Folder followed by \backup whenever h2Folder is
		 * known.
		 */
		private String h2BackupFolder;
		
		private String mqDbStorage;
		private boolean useTorrent;
		
		/**
		 * Reassigned on every lookup. When neither location exists, it is left pointing at
		 * server.ini in the working directory, which is where saveToIni then creates the file.
		 */
		private File serverIniFile;
		
	
	    /**
	     * Defaults: 21600 s (six hours) of operation time, REST on 8407, Summarizr on 8409. Values
	     * in server.ini replace them at load.
	     */
	    private long maxTimeExecutionSec = 360 * 60;

	    private int restPort = 8407;
	    private int summarizrPort = 8409;
	    private boolean isWriteHeartbeatIntoLog = false;
		
	    /**
	     * Loading runs during construction, so the singleton holds the file's values before it is
	     * registered with JMX.
	     */
	    DisServerMXBeanImpl(){
	    	loadFromFromInitFile();
	    }

		/**
		 * @return the disPrimaryServer
		 */
		public String getDisPrimaryServer() {
			return disPrimaryServer;
		}
		/**
		 * @param disPrimaryServer the disPrimaryServer to set
		 */
		public void setDisPrimaryServer(String disPrimaryServer) {
			this.disPrimaryServer = disPrimaryServer;
			// Each save rewrites the whole file from current fields. Values set earlier in memory
			// only, such as the REST port, are therefore written here too.
			saveToIni();
		}
		/**
		 * @return the disSecondaryServer
		 */
		public String getDisSecondaryServer() {
			return disSecondaryServer;
		}
		/**
		 * @param disSecondaryServer the disSecondaryServer to set
		 */
		public void setDisSecondaryServer(String disSecondaryServer) {
			this.disSecondaryServer = disSecondaryServer;
			saveToIni();
		}
		/**
		 * @return the h2DbConnectionString
		 */
		public String getH2DbConnectionString() {
			return h2DbConnectionString;
		}
		/**
		 * @param h2DbConnectionString the h2DbConnectionString to set
		 */
		public void setH2DbConnectionStringHost(String h2DbConnectionString) {
			// Re-derives the folder and database name before saving. A backup folder that is
			// already set is kept, so it does not follow a new database location.
			this.h2DbConnectionString = h2DbConnectionString;
			parseH2DbConnectionString();
			saveToIni();
		}
		/**
		 * @return the mqDbStorage
		 */
		public String getMqDbStorage() {
			return mqDbStorage;
		}
		/**
		 * @param mqDbStorage the mqDbStorage to set
		 */
		public void setMqDbStorage(String mqDbStorage) {
			this.mqDbStorage = mqDbStorage;
			saveToIni();
		}
		
		   public int getSummarizrPort() {
		        return summarizrPort;
		    }
		    public void setSummarizrPort(int summarizrPort) {
		        this.summarizrPort = summarizrPort;
		        saveToIni();
		    }

		    public boolean isWriteHeartbeatIntoLog() {
				return isWriteHeartbeatIntoLog;
			}

			/**
			 * Memory only; the heartbeat flag has no INI key.
			 */
			public void setIsWriteHeartbeatIntoLog(boolean isWrite) {
				this.isWriteHeartbeatIntoLog = isWrite;
			}
			
		    public long getSpoolClientNotificationsIntervalMillis() {
				return spoolClientNotificationsIntervalMillis;
			}

		    public void setSpoolClientNotificationsIntervalMillis(long millis) {
				this.spoolClientNotificationsIntervalMillis = millis;
			}
		    
			public int getSilentActiveVersionUpdateOnHostIntervalSec() {
				return silentActiveVersionUpdateOnHostIntervalSec;
			}

			public void setSilentActiveVersionUpdateOnHostIntervalSec(int timeSec) {
				this.silentActiveVersionUpdateOnHostIntervalSec = timeSec;
			}
			
			public String getH2Folder() {
			    return h2Folder;
            }
			
			public String getH2DbName() {
			    return h2DbName;
            }
			
			public String getH2BackupFolder() {
			    return h2BackupFolder;
            }

            /**
             * Null or empty with a known h2Folder becomes h2Folder plus \backup, e.g. C:\data
             * gives C:\data\backup. With h2Folder unknown, the null or empty value is kept as
             * given. Nothing is saved here.
             */
            public void setH2BackupFolder(String h2BackupFolder) {
                if ((h2BackupFolder == null || h2BackupFolder.isEmpty())
                        && h2Folder != null && !h2Folder.isEmpty()) {
                    this.h2BackupFolder = String.format("%s\\backup", h2Folder);
                } else {
                    this.h2BackupFolder = h2BackupFolder;
                }
            }

            public boolean isCheckOs() {
                return isCheckOs;
            }

            public void setIsCheckOs(boolean value) {
                this.isCheckOs = value;
            }

			/**
			 * Errors, including a file that cannot be created, are logged and swallowed, so
			 * callers cannot tell whether the write happened.
			 */
			private void saveToIni(){
				try {
					// Called for its side effect: it points serverIniFile at the found file, or at
					// server.ini in the working directory when neither exists. The return value is
					// not needed.
					getServerIniFile();

					if (!this.serverIniFile.exists() 
							&& !this.serverIniFile.createNewFile()) {
						throw new IOException(String.format("Can not create INI file [%s]!", this.serverIniFile.getAbsolutePath()));
					}

					Wini ini = new Wini(this.serverIniFile);
					// clear() drops every section and key already loaded, so the file ends up
					// holding only the keys put below. Optional interval keys read at load are not
					// carried over.
					ini.clear();
					    
					ini.put(CONFIGURATION, DIS_PRIMARY_SERVER_FIELD, disPrimaryServer);
					ini.put(CONFIGURATION, DIS_SECONDARY_SERVER_FIELD, disSecondaryServer);
					ini.put(CONFIGURATION, H2_DBCONNECTION_STRING, h2DbConnectionString);
					ini.put(CONFIGURATION, MQ_DBSTORAGE_FIELD, mqDbStorage);
					ini.put(CONFIGURATION, H2_BACKUP_STORAGE, h2BackupFolder);
					ini.put(CONFIGURATION, USING_TORRENT, useTorrent);
					ini.put(CONFIGURATION, REST_PORT, restPort);
					ini.put(CONFIGURATION, MAX_OPERATION_TIME_SEC, maxTimeExecutionSec);
					ini.put(CONFIGURATION, SUMMARIZR_PORT, summarizrPort);
					ini.put(CONFIGURATION, MAX_USER_LOG_RECORDS, maxUserLogRecords);
					ini.put(CONFIGURATION, ENABLE_OS_CHECK, isCheckOs);

					ini.store();

				} catch (Exception e) {
					logger.error("Cant save server settings file: ", e);
				}

			}
			
			private File getServerIniFile(){
				if(!searchAndLinkServerIniFile()){
					return null;
				}
				return serverIniFile;
			}
			/**
			 * With no file, returns leaving code defaults and writes nothing. With a file, each
			 * required key that is absent keeps its default and sets needUpdateIni. The file is
			 * then rewritten once at the end with those defaults filled in.
			 */
			private void loadFromFromInitFile() {

				if (!searchAndLinkServerIniFile()) {
					return;
				}

				Wini ini;
				boolean needUpdateIni = false;
				try {
					ini = new Wini(serverIniFile);
					disPrimaryServer = ini.get(CONFIGURATION,
							DIS_PRIMARY_SERVER_FIELD, String.class);
					disSecondaryServer = ini.get(CONFIGURATION,
							DIS_SECONDARY_SERVER_FIELD, String.class);
					h2DbConnectionString = ini.get(CONFIGURATION,
							H2_DBCONNECTION_STRING, String.class);
					// Parsing before the backup key is read fills h2BackupFolder from the folder.
					// The next line then replaces that with the file's value, which may be null.
					parseH2DbConnectionString();
					
					h2BackupFolder = ini.get(CONFIGURATION, H2_BACKUP_STORAGE, String.class);
					// Only null, meaning a missing key, triggers the derived default and a
					// rewrite; an empty string is kept as is.
					if (h2BackupFolder == null && h2Folder != null) {
                        h2BackupFolder = String.format("%s\\backup", h2Folder);
                        needUpdateIni = true;
                    }
					mqDbStorage = ini.get(CONFIGURATION, MQ_DBSTORAGE_FIELD,
							String.class);
					// The Boolean wrapper tells a missing key (null) apart from false, so a
					// missing flag keeps its field default instead of becoming false.
					Boolean nullableUseTorrent = ini.get(CONFIGURATION, USING_TORRENT,
							Boolean.class);
					if (nullableUseTorrent == null) {
						needUpdateIni = true;
					} else {
						useTorrent = nullableUseTorrent;
					}

					Boolean nullableCheckOs = ini.get(CONFIGURATION, ENABLE_OS_CHECK, Boolean.class);
					if (nullableCheckOs == null) {
                        needUpdateIni = true;
                    }
					else {
					    isCheckOs = nullableCheckOs;
					}
					
					Long nullableMaxTimeExecutionSec = ini.get(CONFIGURATION, MAX_OPERATION_TIME_SEC, Long.class);
					if(nullableMaxTimeExecutionSec == null){
						needUpdateIni = true;
					}else{
						maxTimeExecutionSec = nullableMaxTimeExecutionSec;
					}
					
					Integer nullableRestPort = ini.get(CONFIGURATION, REST_PORT, Integer.class);
					if(nullableRestPort == null){
						needUpdateIni = true;
					}else{
						restPort = nullableRestPort;
					}
					
					Integer nullableSummarizrPort = ini.get(CONFIGURATION, SUMMARIZR_PORT, Integer.class);
					if(nullableSummarizrPort == null){
						needUpdateIni = true;
					}else{
						summarizrPort = nullableSummarizrPort;
					}
					
					Integer nullablemaxUserLogRecords = ini.get(CONFIGURATION, MAX_USER_LOG_RECORDS, Integer.class);
					if(nullablemaxUserLogRecords == null){
						needUpdateIni = true;
					}else{
						maxUserLogRecords = nullablemaxUserLogRecords;
					}

					// Optional keys: the watchdogs read these intervals once, when the server builds them.
					scanVersionOperationStatusIntervalSec = iniInt(ini, "SCAN_VERSION_OPERATION_STATUS_INTERVAL_SEC", scanVersionOperationStatusIntervalSec);
					scanUserLogSizeIntervalSec = iniInt(ini, "SCAN_USER_LOG_SIZE_INTERVAL_SEC", scanUserLogSizeIntervalSec);
					silentActiveVersionUpdateOnHostIntervalSec = iniInt(ini, "SILENT_ACTIVE_VERSION_UPDATE_ON_HOST_INTERVAL_SEC", silentActiveVersionUpdateOnHostIntervalSec);
					dbBackupIntervalSec = iniInt(ini, "DB_BACKUP_INTERVAL_SEC", dbBackupIntervalSec);
					
					// Runs only when at least one required key was missing; the single rewrite
					// fills all of them at once.
					if (needUpdateIni) {
						saveToIni();
					}

				} catch (Exception ex) {
					// Fields assigned before the failure keep their file values, the rest keep
					// defaults, and no rewrite happens.
					logger.error("Load config from ini file failed :", ex);
				}
			}

			/**
			 * Returns the file's integer for key, or the given current value when the key is
			 * absent. Unlike the required keys, absence here never causes a rewrite.
			 */
			private int iniInt(Wini ini, String key, int value) {
				Integer fromIni = ini.get(CONFIGURATION, key, Integer.class);
				return fromIni == null ? value : fromIni;
			}

            /**
             * Clears both derived fields first, so a string without jdbc:h2: or without a
             * separator leaves them null. Example: jdbc:h2:split:20:C:\data\dis;AUTO_SERVER=TRUE
             * is cut after the prefix and at the first semicolon. Removing split:20: then gives
             * C:\data\dis, and the last separator yields folder C:\data and name dis.
             */
            private void parseH2DbConnectionString() {
                h2Folder = null;
                h2DbName = null;
                
                if (h2DbConnectionString != null) {
                    String prefix = "jdbc:h2:";
                    String suffix = ";";
                    // The prefix is matched on a lowercased copy, so JDBC:H2: also matches; the
                    // substring is still taken from the original string.
                    int pos = h2DbConnectionString.toLowerCase().indexOf(prefix);
                    if (pos >= 0) {
                        String tmp = h2DbConnectionString.substring(pos + prefix.length()).split(suffix)[0].replaceFirst("^split:\\d+:", "");
                        pos = Math.max(tmp.lastIndexOf('\\'), tmp.lastIndexOf('/'));
                        if (pos >= 0) {
                            h2Folder = tmp.substring(0, pos);
                            h2DbName = tmp.substring(pos + 1);
                        }
                    }
                }
                
                // Fills the backup folder only when it is unset, so a folder already chosen is
                // never moved.
                if ((h2BackupFolder == null || h2BackupFolder.isEmpty())
                        && h2Folder != null && !h2Folder.isEmpty()) {
                    h2BackupFolder = String.format("%s\\backup", h2Folder);
                }
            }

            /**
             * Checks user.dir/server.ini first, then user.dir/DisServer/server.ini, and returns
             * false only when neither exists. The check repeats on every call, so a file created
             * later is picked up.
             */
            private boolean searchAndLinkServerIniFile() {
                serverIniFile = new File(System.getProperty("user.dir"),SERVER_INI_FILE);
                if (!serverIniFile.exists()) {
                    File tempServerIniFile = new File(System.getProperty("user.dir"), new File("DisServer", SERVER_INI_FILE).getPath());
                    if (!tempServerIniFile.exists()) {
                        return false;
                    } else {
                        serverIniFile = tempServerIniFile;
                    }
                }
                return true;
            }
			
			@Override
			public int getScanVersionOperationStatusIntervalSec() {
				return scanVersionOperationStatusIntervalSec;
			}
			@Override
			public void setScanVersionOperationStatusIntervalSec(
					int scanVersionOperationStatusIntervalSec) {
				this.scanVersionOperationStatusIntervalSec = scanVersionOperationStatusIntervalSec;
			}
			
			@Override
			public int getServerOperationStatusIntervalSec() {
				return serverOperationStatusIntervalSec;
			}
			
			
			public int getArtifactReportIntervalSec() {
				return artifactReportIntervalSec;
			}
			public void setArtifactReportIntervalSec(int artifactReportIntervalSec) {
				this.artifactReportIntervalSec = artifactReportIntervalSec;
			}
			
			@Override
			public void setServerOperationStatusIntervalSec(
					int serverOperationStatusIntervalSec) {
				this.serverOperationStatusIntervalSec = serverOperationStatusIntervalSec;
			}

            @Override
            public int getChekHostDeatilsIntervalSec() {
                return chekHostDeatilsIntervalSec;
            }

            @Override
            public void setChekHostDeatilsIntervalSec(int chekHostDeatilsIntervalSec) {
                this.chekHostDeatilsIntervalSec = chekHostDeatilsIntervalSec;
            }

            @Override
            public int getScanUserLogSizeIntervalSec() {
                return scanUserLogSizeIntervalSec;
            }

            @Override
            public void setScanUserLogSizeIntervalSec(int intervalSec) {
                scanUserLogSizeIntervalSec = intervalSec;
            }
            
            @Override
            public int getMaxUserLogRecords() {
                return maxUserLogRecords;
            }
            
            @Override
            public void setMaxUserLogRecords(int records) {
                maxUserLogRecords = records;
            }
            
            @Override
            public int getMaxUserLogRecordsTreshold() {
                // Example: 200000 gives 200000 * 1.01 = 202000, plus 1000 = 203000. When the
                // product exceeds Integer.MAX_VALUE, the cast clamps and adding 1000 wraps to a
                // negative number.
                return USER_LOG_RECORDS_THRESHOLD_FIXED + (int)(maxUserLogRecords * (1 + USER_LOG_RECORDS_THRESHOLD_PERCENT / 100.0));
            }
            
            @Override
            public void setUseTorrent(boolean useTorrent){
                // Saved at once, unlike setMaxTimeExecutionSec and setMaxUserLogRecords, which
                // wait for the next save.
                this.useTorrent  = useTorrent;
                saveToIni();
            }
            
            @Override
            public boolean getUseTorrent(){
                return useTorrent;
            }
            
            @Override
            public long getMaxTimeExecutionSec() {
                return maxTimeExecutionSec;
            }

            @Override
            public void setMaxTimeExecutionSec(long timeSec) {
                this.maxTimeExecutionSec = timeSec;
            }
            
		/**
		 * Package-private like the REST port accessors, so not part of the JMX interface. It also
		 * repoints serverIniFile as a side effect of the lookup.
		 */
		boolean needConfigure(){
			return searchAndLinkServerIniFile();
		}
		
		int getRestPort(){
			return restPort;
		}
		
		void setRestPort(int restPort){
			this.restPort = restPort;
		}
	}
	
	/**
	 * Registration failures, such as a name already registered, are only logged. The settings then
	 * stay usable from code but are absent from JMX.
	 */
	private DisServerMXBeanConfiguration(){
		config = new DisServerMXBeanImpl();

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		try {
			ObjectName disServerConfigName = new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration");
			mbs.registerMBean(config, disServerConfigName);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}
	
	/**
	 * Holder idiom: the nested class is initialized, building the single instance, on the first
	 * getInstance call. JVM class initialization makes that happen once, even across threads.
	 */
	private static class InstanceHolder{
		static final DisServerMXBeanConfiguration INSTANCE = new DisServerMXBeanConfiguration();
	}
	
	public static DisServerMXBeanConfiguration getInstance(){
		return InstanceHolder.INSTANCE;
	}
	

	public String getDisPrimaryServer(){
		return config.getDisPrimaryServer();
	}
	
	public String getDisSecondaryServer(){
		return config.getDisSecondaryServer();
	}
	
	public String getH2DbConnectionString(){
		return config.getH2DbConnectionString();
	}

	public String getMqDbStorage(){
		return config.getMqDbStorage();
	}
	
	public int getScanVersionOperationStatusIntervalSec() {
		return config.getScanVersionOperationStatusIntervalSec();
	}
	
	public int getServerOperationStatusIntervalSec(){
		return config.getServerOperationStatusIntervalSec();
	}
	
	public int getArtifactReportIntervalSec() {
		return config.getArtifactReportIntervalSec();
	}
	public void setArtifactReportIntervalSec(int artifactReportIntervalSec) {
		this.config.setArtifactReportIntervalSec(artifactReportIntervalSec);
	}
	
	public void setServerOperationStatusIntervalSec(
			int serverOperationStatusIntervalSec) {
		this.config.setServerOperationStatusIntervalSec(serverOperationStatusIntervalSec);
	}

	public int getSilentActiveVersionUpdateOnHostIntervalSec() {
		return config.getSilentActiveVersionUpdateOnHostIntervalSec();
	}

	public void setSilentActiveVersionUpdateOnHostIntervalSec(int silentActiveVersionUpdateOnHostIntervalSec) {
		this.config.setSilentActiveVersionUpdateOnHostIntervalSec(silentActiveVersionUpdateOnHostIntervalSec);
	}

	public long getSpoolClientNotificationsIntervalMillis() {
		return config.getSpoolClientNotificationsIntervalMillis();
	}

	public void setSpoolClientNotificationsIntervalMillis(long millis) {
		this.config.setSpoolClientNotificationsIntervalMillis(millis);
	}
	
	public void setScanVersionOperationStatusIntervalSec(
			int scanVersionOperationStatusIntervalSec) {
		this.config.setScanVersionOperationStatusIntervalSec(scanVersionOperationStatusIntervalSec);
	}
	
	public int getChekHostDeatilsIntervalSec() {
	    return config.getChekHostDeatilsIntervalSec();
	}
	
	public void setChekHostDeatilsIntervalSec(int chekHostDeatilsIntervalSec) {
	    this.config.setChekHostDeatilsIntervalSec(chekHostDeatilsIntervalSec);
	}

    public int getScanUserLogSizeIntervalSec() {
        return config.getScanUserLogSizeIntervalSec();
    }
    
    public void setScanUserLogSizeIntervalSec(int intervalSec) {
        config.setScanUserLogSizeIntervalSec(intervalSec);
    }
    
    public int getMaxUserLogRecords() {
        return config.maxUserLogRecords;
    }
    
    public int getMaxUserLogRecordsTreshold() {
        return config.getMaxUserLogRecordsTreshold();
    }
    
    public void setMaxUserLogRecords(int records) {
        config.setMaxUserLogRecords(records);
    }

    public boolean isWriteHeartbeatIntoLog() {
		return config.isWriteHeartbeatIntoLog();
	}

	public void setIsWriteHeartbeatIntoLog(boolean isWrite) {
		this.config.setIsWriteHeartbeatIntoLog(isWrite);
	}

    /**
     * Named without get, unlike the bean's getUseTorrent. Returns the in-memory flag, which stays
     * false until server.ini sets USING_TORRENT or a setter changes it.
     */
    public boolean useTorrent(){
        return config.getUseTorrent();
    }

    public long getMaxTimeExecutionSec() {
        return config.getMaxTimeExecutionSec();
    }

    public void setMaxTimeExecutionSec(long timeSec) {
        config.setMaxTimeExecutionSec(timeSec);
    }
    
    public int getSummarizrPort() {
        return config.getSummarizrPort();
    }
    public void setSummarizrPort(int summarizrPort) {
        config.setSummarizrPort(summarizrPort);
    }

    public String getH2Folder() {
        return config.getH2Folder();
    }
    
    public String getH2DbName() {
        // Reads the field directly; null when the connection string holds no path.
        return config.h2DbName;
    }
    
    public String getH2BackupFolder() {
        return config.getH2BackupFolder();
    }
    
    /**
     * Memory only; H2_BACKUP_STORAGE reaches server.ini with the next saving setter.
     */
    public void setH2BackupFolder(String h2BackupFolder) {
        config.setH2BackupFolder(h2BackupFolder);
    }
}
