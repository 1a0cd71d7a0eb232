/*
 * Checks two database behaviours against the program that Launcher.get() returns, which must
 * already have been started. A second initDB call reports neither initialization nor a first start
 * and leaves the admin user in place. deleteUnusedLobs returns within a time bound while another
 * connection holds an open transaction.
 */
package com.lanvovel.nf2sl.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanvovel.nf2sl.data.dao.IDatabaseManagerDao;
import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IDatabaseManager;

import java.sql.Connection;
import java.time.Duration;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The launcher's start created the database on a fresh home; a later start finds it and keeps it. */
class DatabaseInitTest {

    @Test
    void laterStartKeepsTheDatabase() throws Exception {
        Launcher launcher = Launcher.get();
        // The assertions hold only because the database already exists when initDB runs again.
        DatabaseInitResult again = launcher.spring().getBean(IDatabaseManager.class).initDB();
        assertFalse(again.isInitialized());
        assertFalse(again.isFirstStart());
        assertNotNull(launcher.spring().getBean(IUserDao.class).getUser("admin"));
    }

    @Test
    void lobCleanupLeavesTheCheckpointWhileATransactionIsOpen() throws Exception {
        Launcher launcher = Launcher.get();
        try (Connection open = launcher.spring().getBean(DataSource.class).getConnection()) {
            // With auto-commit off, the read below opens a transaction on this connection that
            // stays open until the rollback.
            open.setAutoCommit(false);
            open.createStatement().executeQuery("SELECT COUNT(*) FROM NF2SL.APP_LOG").close();
            try {
                // a CHECKPOINT would wait for this transaction
                assertTimeoutPreemptively(Duration.ofSeconds(20),
                        () -> launcher.spring().getBean(IDatabaseManagerDao.class).deleteUnusedLobs());
            } finally {
                // The rollback ends the transaction even when the timeout assertion fails.
                open.rollback();
            }
        }
    }
}
