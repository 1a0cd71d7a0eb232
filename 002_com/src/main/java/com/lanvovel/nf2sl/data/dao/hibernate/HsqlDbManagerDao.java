/*
 * Manages the lifecycle of an embedded HSQLDB schema and its maintenance commands. `initDB` hashes
 * the base script and compares the hash with the one stored under `DB_VERSION`. It then either
 * does nothing, applies the update scripts not yet listed in `DBUpdateHistoryDto`, or drops and
 * recreates the schema. The setters for the script, the update scripts and the updater must run
 * before `initDB`. The data source is needed only by the fallback path of `deleteUnusedLobs`.
 * Other methods issue HSQLDB `BACKUP`, `SCRIPT` and `CHECKPOINT` commands, or run a SQL file split
 * by the local statement splitter.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDBControlDataSource;
import com.lanvovel.nf2sl.data.dao.IDBUpdater;
import com.lanvovel.nf2sl.data.dao.IDatabaseManagerDao;
import com.lanvovel.nf2sl.data.dto.DBUpdateHistoryDto;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.exception.SQLGrammarException;
import org.hsqldb.Database;
import org.hsqldb.DatabaseManager;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataIntegrityViolationException;

public class HsqlDbManagerDao extends HibernateCommonDao implements IDatabaseManagerDao {
    /**
     * Property key under which the hash of the applied base script is stored.
     */
    private static final String DB_VERSION = "DB_VERSION";
    /**
     * Prefix of per-file property keys. For a file named `fields.xml` the key is
     * `FLD_DEF_VER/fields.xml`.
     */
    private static final String FLD_DEF_VERSION = "FLD_DEF_VER/"; //FIELDS_DEFINITION_VERSION
    private Resource script;
    /**
     * Applied in list order. Each script's file name is its key in the update history.
     */
    private List<Resource> updateScripts;

    private IDBUpdater dbUpdater;
    private IDBControlDataSource dbControlDataSource;

    @Override
    public void setScript(Resource script) {
        this.script = script;
    }

    @Override
    public void setUpdateScripts(List<Resource> updateScripts) {
        this.updateScripts = updateScripts;
    }

    @Override
    public void setDbUpdater(IDBUpdater dbUpdater) {
        this.dbUpdater = dbUpdater;
    }

    /**
     * Used only when `deleteUnusedLobs` falls back to a checkpoint.
     */
    public void setDbControlDataSource(IDBControlDataSource dbControlDataSource) {
        this.dbControlDataSource = dbControlDataSource;
    }

    @Override
    public synchronized DatabaseInitResult initDB() throws IOException {
        logger.info("Reading sql script...");

        String script = dbUpdater.readSqlScript(this.script);

        String hash;
        try {
            // `getBytes()` without a charset uses the platform default, so the hash of a non-ASCII
            // script depends on that default.
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] digest = md.digest(script.getBytes());
            hash = ByteUtils.byteArrayToString(digest);

            // A schema that exists but has no data is dropped, and control falls out of the `try`
            // into full creation below. A missing schema goes straight there.
            if (isDatabaseInitialized()) {
                if (hasData()) {
                    logger.info("Database has been already initialized");
                    if (isDbUpToDate(hash)) {
                        logger.info("Initialization not needed");
                        return new DatabaseInitResult(false, false);
                    } else {
                        logger.info("Database isn't up to date, update it");
                        applyAllDBUpdates(hash);
                        return new DatabaseInitResult(true, false);
                    }
                } else {
                    logger.warn("Database has been initialized but there are no data");
                    dropDatabase();
                }
            } else {
                logger.info("Database hasn't been initialized.");
            }
        } catch (Exception e) {
            // This also catches failures thrown from applyAllDBUpdates or dropDatabase. They are
            // logged and propagated to the caller.
            logger.warn("DB version is unknown", e);
            // Any failure in the checks, the updates or the drop ends initialization, wrapped in
            // `NfiException`.
            throw new NfiException("Database initialization failed", e);
        }

        logger.info("Initialize database schema...");
        // The full script runs before the hash is saved, so if it fails no version is recorded.
        getHibernateTemplate().executeWithNativeSession(session -> dbUpdater.executeScript(session, script));
        logger.info("DB has been initialized, hash=" + hash);
        saveDbVersion(hash);
        return new DatabaseInitResult(true, true);
    }

    private boolean hasData() {
        // Data counts as present only when both tables have at least one row. Either table being
        // empty leads `initDB` to drop the schema.
        return getHibernateTemplate().executeWithNativeSession(session -> {
            boolean noTmplFields = session.createQuery("select 1 from TmplFieldTypeDto")
                .setMaxResults(1).uniqueResult() != null;

            boolean noUsers = session.createQuery("select 1 from SimpleUserDto")
                .setMaxResults(1).uniqueResult() != null;

            return noTmplFields && noUsers;
        });
    }

    private void applyAllDBUpdates(String hash) {
        logger.info("Update database schema...");
        // The history table must exist before the `get` lookups below query it.
        testDBUpdateHistTable();

        boolean updatedFlag = false;
        for (Resource res : updateScripts) {
            // Null resources and resources without a file name are skipped, since the name is the
            // history key.
            if (res != null && res.getFilename() != null) {
                DBUpdateHistoryDto hist = getHibernateTemplate().get(DBUpdateHistoryDto.class, res.getFilename());

                if (hist == null) {
                    try {
                        dbUpdater.applyDBUpdate(res);
                    } catch (DataIntegrityViolationException e) {
                        // Integrity violations are only logged. The script still gets a history
                        // row below.
                        logger.warn(res.getFilename() + ": update failed", e);
                    } catch (Exception e) {
                        // Tricky part: hsqldb doesn't support 'if not exists' clause at alter table statements
                        // Everything is ok if these errors appear, it means that the update script has been already applied
                        if (e.getCause() != null &&
                                e.getCause() instanceof  SQLGrammarException &&
                                e.getCause().getCause() != null &&
                                e.getCause().getCause().getMessage().contains("object name already exists")
                        ) {
                            logger.warn(res.getFilename() + ": already applied", e);
                        } else {
                            // Any other error stops the loop. This script gets no history row and
                            // `DB_VERSION` is left unchanged.
                            throw new NfiException(res.getFilename() + ": error during update", e);
                        }
                    }

                    // Even if update failed we mark it as applied so we don't try it next time
                    getHibernateTemplate().save(new DBUpdateHistoryDto(res.getFilename(), new Date()));

                    updatedFlag = true;
                } else {
                    logger.info(res.getFilename() + " script already applied on " + hist.getDate());
                }
            }
        }

        // The hash is saved only when at least one script ran. If every script is already in the
        // history, the old hash stays, and each start repeats this check and logs the error.
        if (updatedFlag) {
            saveDbVersion(hash);
        } else {
            logger.error("DataBase schema hasn't been updated, update scripts haven't been applied!");
        }
    }

    private void testDBUpdateHistTable() {
        // Create the DBUpdateHistoryDto table now if it doesn't exist
        getHibernateTemplate().executeWithNativeSession(session -> {
            // Named queries defined in the Hibernate mapping test for the history table and create
            // it. The flush applies the creation before the caller's lookups.
            if (session.getNamedQuery("testDBUpdateHistTableExistence").uniqueResult() == null) {
                session.getNamedQuery("createDBUpdateHistTable").executeUpdate();
                session.flush();
            }
            return null;
        });
    }

    private boolean isDatabaseInitialized() {
        // Native SQL on HSQLDB's `information_schema`. Any table in schema `NF2SL` counts as
        // initialized.
        return getHibernateTemplate().executeWithNativeSession(session ->
            session.createSQLQuery("select 1 from  information_schema.tables where table_schema = 'NF2SL'")
            .setMaxResults(1).uniqueResult() != null
        );
    }

    @Override
    public synchronized void dropDatabase() {
        logger.info("Dropping database");
        getHibernateTemplate().executeWithNativeSession(session -> {
            // Cascade removes every object in the schema along with its data.
            session.createSQLQuery("drop schema NF2SL cascade").executeUpdate();
            return null;
        });
    }

    @Override
    public String getDbVersion() {
        return getProperty(DB_VERSION);
    }

    @Override
    public String getFieldsDefinitionVersion(String fileName) {
        return getProperty(FLD_DEF_VERSION + fileName);
    }

    @Override
    public void saveFieldsDefinitionVersion(String fileName, String version) {
        saveProperty(FLD_DEF_VERSION + fileName, version);
    }

    @Override
    public void backupDatabase(String filePath) {
        // Doubling single quotes keeps the path inside the SQL string literal. For example, `o'b`
        // becomes `o''b`.
        String escaped = StringUtils.replace(filePath, "'", "''");
        getHibernateTemplate().execute(session -> {
            // HSQLDB writes a compressed backup archive and blocks other database activity while
            // it runs.
            session.createSQLQuery("backup database to '" + escaped +"' compressed blocking").executeUpdate();
            return null;
        });
    }

    @Override
    public void scriptDatabase(String filePath) {
        String escaped = filePath.replace("'", "''");
        getHibernateTemplate().execute(session -> {
            // HSQLDB writes the schema and data as a SQL script to the given file.
            session.createSQLQuery("SCRIPT '" + escaped + "'").executeUpdate();
            return null;
        });
    }

    @Override
    public void runScript(String filePath) {
        getHibernateTemplate().execute(session -> {
            // `doWork` hands over the session's JDBC connection. Checked exceptions are wrapped
            // because the callback cannot throw `IOException`.
            session.doWork(connection -> {
                try {
                    executeSqlScriptFile(connection, Path.of(filePath));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return null;
        });
    }

    /**
     * Reads the file as UTF-8 and runs its statements in order on one `Statement`. Blank pieces
     * are skipped, and the first failing statement throws with its text in the message.
     */
    private void executeSqlScriptFile(Connection connection, Path path) throws IOException, SQLException {
        String sql = Files.readString(path, StandardCharsets.UTF_8);
        List<String> statements = splitSqlStatements(sql);

        try (Statement st = connection.createStatement()) {
            for (String s : statements) {
                String stmt = s.trim();
                if (stmt.isEmpty()) continue;

                try {
                    st.execute(stmt);
                } catch (SQLException e) {
                    throw new RuntimeException("Failed SQL statement: " + stmt, e);
                }
            }
        }
    }

    private List<String> splitSqlStatements(String sql) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder(sql.length());

        boolean inSingleQuote = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Lookahead character, set to `'\0'` past the end so the two-character checks never
            // read out of bounds.
            char n = (i + 1 < sql.length()) ? sql.charAt(i + 1) : '\0';

            // Kommentare erkennen und überspringen
            if (inLineComment) {
                if (c == '\n' || c == '\r') {
                    inLineComment = false;
                    sb.append(c); // keep line breaks
                }
                continue;
            }
            if (inBlockComment) {
                if (c == '*' && n == '/') {
                    inBlockComment = false;
                    i++; // zweites Zeichen überspringen
                }
                continue;
            }

            // Kommentar starten (nur außerhalb von Strings)
            if (!inSingleQuote) {
                if (c == '-' && n == '-') {
                    inLineComment = true;
                    i++;
                    continue;
                }
                if (c == '/' && n == '/') {
                    inLineComment = true; // als Line-Comment behandeln
                    i++;
                    continue;
                }
                if (c == '/' && n == '*') {
                    inBlockComment = true;
                    i++;
                    continue;
                }
            }

            // Quotes "escapen"
            if (c == '\'') {
                sb.append(c);
                if (inSingleQuote) {
                    // '' innerhalb eines Strings -> literales Quote
                    if (n == '\'') {
                        sb.append(n);
                        i++;
                    } else {
                        inSingleQuote = false;
                    }
                } else {
                    inSingleQuote = true;
                }
                continue;
            }

            // Statement Ende
            if (c == ';' && !inSingleQuote) {
                // Statement ist fertig, aber ';' NICHT speichern
                result.add(sb.toString());
                sb.setLength(0);
                continue;
            }

            sb.append(c);
        }

        // letztes Statement ohne ';' am Dateiende
        if (!sb.isEmpty()) {
            result.add(sb.toString());
        }

        return result;
    }

    @Override
    public void copyDatabase(String destDir) {
        String escaped = StringUtils.replace(destDir, "'", "''");
        getHibernateTemplate().execute(session -> {
            // `as files` copies the database files unpacked into the directory instead of writing
            // an archive.
            session.createSQLQuery("backup database to '" + escaped +"' blocking as files").executeUpdate();
            return null;
        });
    }

    @Override
    public void checkpoint() {
        getHibernateTemplate().execute(session -> {
            session.createSQLQuery("CHECKPOINT").executeUpdate();
            return null;
        });
    }

    @Override
    public void deleteUnusedLobs() {
        // Looks up the in-process HSQLDB database with internal id 0. It is null when no such
        // database runs in this JVM.
        Database db = DatabaseManager.getDatabase(0);
        if (db != null) {
            db.lobManager.deleteUnusedLobs();
            logger.debug("Unused lobs deletion executed");
        } else {
            logger.trace("Database not found, trying checkpoint statement");
            // A CHECKPOINT waits for open transactions and holds back every new one, so one that then
            // needs a second connection (a REQUIRES_NEW log write) would never end: it runs only while
            // no other connection is borrowed, else it is left for later.
            if (!dbControlDataSource.runAlone(this::checkpoint)) {
                logger.debug("Connections in use, checkpoint postponed");
            }
        }
    }

    private void saveDbVersion(String version) {
        saveProperty(DB_VERSION, version);
    }

    private boolean isDbUpToDate(String scriptVersion) {
        try {
            // Any failure while reading the stored hash counts as out of date, so `initDB` goes on
            // to apply updates. A missing stored hash never equals a computed one.
            String oldDigest = getDbVersion();
            logger.debug("db_hash=" + oldDigest + " script_hash=" + scriptVersion);
            return StringUtils.equals(oldDigest, scriptVersion);
        } catch (Exception e) {
            logger.warn("DB version get failed", e);
            return false;
        }
    }

}
