SELECT Id AS id, AppServerId AS appserverid, PathType AS path_type, Identifier AS identifier, Str0 AS old_str0, Str1 AS old_str1, Str2 AS str2, Num0 AS old_num0 FROM AppServerPathSettings
