package com.lanvovel.nf2sl.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IDatabaseManager;

import org.junit.jupiter.api.Test;

/** The launcher's start created the database on a fresh home; a later start finds it and keeps it. */
class DatabaseInitTest {

    @Test
    void laterStartKeepsTheDatabase() throws Exception {
        Launcher launcher = Launcher.get();
        DatabaseInitResult again = launcher.spring().getBean(IDatabaseManager.class).initDB();
        assertFalse(again.isInitialized());
        assertFalse(again.isFirstStart());
        assertNotNull(launcher.spring().getBean(IUserDao.class).getUser("admin"));
    }
}
