SELECT Id, Alias, Description, Host FROM HostAlias
