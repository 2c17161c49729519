SELECT Id AS id, StorageType AS storage_type, Name AS name, Path AS path, Content AS content FROM StorageUnits WHERE LEFT(Path, 2) = '\\'
