SELECT Id AS id, Type AS type, Name AS name, Params AS old_params FROM TransferSessions
