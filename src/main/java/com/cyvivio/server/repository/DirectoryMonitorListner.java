/*
 * Receives a watched entry's full path on delete, create or modify.
 */
package com.cyvivio.server.repository;

import java.nio.file.Path;

public interface DirectoryMonitorListner  {
    void processOnDelete(Path p) ;
    void processOnCreate(Path p) ;
    void processOnModify( Path p);
}
