package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface IDatabaseManagerDao {

    /**
     * Script to run on db start.
     */
    @Required
    void setScript(Resource script);

    /**
     * Script(s) to run on db start when update is required.
     */
    @Required
    void setUpdateScripts(List<Resource> updateScripts);

    /**
     * DBUpdater for this DAO.
     */
    @Required
    void setDbUpdater(IDBUpdater dbUpdater);

    /**
     * Initialize database.
     */
    DatabaseInitResult initDB() throws IOException;

    /**
     * Drop all tables in database.
     */
    void dropDatabase();

    /**
     * Get database version from DB.
     */
    String getDbVersion();

    /**
     * Versions are keyed by definition bean ID, so read and save with the same ID.
     */
    String getFieldsDefinitionVersion(String definitionBeanId);

    void saveFieldsDefinitionVersion(String definitionBeanId, String version);

    /**
     * Backup database to Path.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void backupDatabase(String path);

    /**
     * Copy database to Path.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void copyDatabase(String path);

    /**
     * Script database to Path.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void scriptDatabase(String path);

    /**
     * Execute custom SQL script.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void runScript(String script);

    void checkpoint();

    /**
     * Delete unused LOBs from DB
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void deleteUnusedLobs();
}
