UPDATE Credentials SET UserName = NULL, Password = NULL
