SELECT SERVERPROPERTY('InstanceDefaultDataPath') AS [DefaultFile], SERVERPROPERTY('InstanceDefaultLogPath') AS [DefaultLog]
