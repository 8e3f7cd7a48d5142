/*
 * Keeps per-path overlay settings, namely whether the lower file is visible and an optional mode,
 * in a SQLite table with one row per path. The constructor opens the connection, creates the table
 * if it is absent, then prepares six statements that every later call reuses by rebinding their
 * parameters. Only setLowerVisible inserts rows, recording the file's SHA-256 hash and size the
 * first time a path is seen. setMode only updates existing rows. A path with no row reads as
 * visible and as having no mode.
 */
package net.torveno.ofs.config;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.torveno.ofs.FusePath;
import net.torveno.quack.util.HashUtils;

import org.jetbrains.annotations.Nullable;

public class SqliteConfig implements Config {

    private final Path dbFile;
    private final Connection db;

    private final PreparedStatement exists;
    private final PreparedStatement create;
    private final PreparedStatement isVisible;
    private final PreparedStatement setVisible;
    private final PreparedStatement getMode;
    private final PreparedStatement setMode;

    public SqliteConfig(Path dbFile) {
        this.dbFile = dbFile;
        try {
            db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to initialize SQLite", ex);
        }
        try {
            // The table has to exist before the statements below are prepared, because SQLite
            // resolves table names when a statement is prepared.
            updateDatabase();
        } catch (SQLException ex) {
            // The constructor throws here, so no caller ever receives an instance to close, and
            // the connection opened above is released now.
            close();
            throw new RuntimeException("Failed to update/prepare database.", ex);
        }
        try {
            exists = db.prepareStatement("SELECT id FROM files WHERE path = ?");
            create = db.prepareStatement("INSERT INTO files (path, hash, length) VALUES (?, ?, ?)");
            isVisible = db.prepareStatement("SELECT visible FROM files WHERE path = ?");
            setVisible = db.prepareStatement("UPDATE files set visible = ? WHERE path = ?");
            getMode = db.prepareStatement("SELECT mode FROM files WHERE path = ?");
            setMode = db.prepareStatement("UPDATE files set mode = ? WHERE path = ?");
        } catch (SQLException ex) {
            close();
            throw new RuntimeException("Failed to prepare statements.", ex);
        }
    }

    private void updateDatabase() throws SQLException {
        try (Statement statement = db.createStatement()) {
            // Path is UNIQUE, so each path has at most one row. Directories get a NULL hash and
            // length -1 from hash and len. A NULL mode means no mode was set, and visible starts
            // as 1.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS 'files' (
                        'id'      INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                        'path'    TEXT NOT NULL UNIQUE,
                        'hash'    TEXT,
                        'length'  INTEGER NOT NULL,
                        'visible' INTEGER NOT NULL DEFAULT 1,
                        'mode'    INTEGER DEFAULT NULL
                    )
                    """);
        }
    }

    private boolean exists(FusePath path) {
        try {
            exists.setString(1, path.toString());
            // Because path is unique, at most one row can match, and next() is true exactly when
            // the path already has a row.
            return exists.executeQuery().next();
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    private void createIfNotExists(FusePath path, Path file) {
        // Checking first avoids the UNIQUE constraint failure that inserting a known path a second
        // time would raise.
        if (exists(path)) return;
        try {
            create.setString(1, path.toString());
            create.setString(2, hash(file));
            create.setLong(3, len(file));
            // A successful single-row INSERT reports exactly one affected row.
            if (create.executeUpdate() != 1) {
                throw new RuntimeException("No rows were affected.");
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    @Override
    public boolean isLowerVisible(String path) {
        try {
            isVisible.setString(1, path);
            // getBoolean reads the stored INTEGER, so 0 gives false and any other value gives
            // true.
            ResultSet set = isVisible.executeQuery();
            // Paths without a row are visible by default.
            return !set.next() || set.getBoolean("visible");
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    @Override
    public void setLowerVisible(FusePath path, Path file, boolean state) {
        // The row must exist before the UPDATE, since updating an unknown path matches no rows and
        // the visibility would be lost.
        createIfNotExists(path, file);
        try {
            setVisible.setBoolean(1, state);
            setVisible.setString(2, path.toString());
            setVisible.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    @Override
    public @Nullable Integer getMode(FusePath path) {
        try {
            getMode.setString(1, path.toString());
            ResultSet set = getMode.executeQuery();
            if (!set.next()) return null;
            int mode = set.getInt("mode");
            // getInt returns 0 for a NULL column, so wasNull is what tells "no mode set" apart
            // from a stored mode of 0.
            if (set.wasNull()) return null;
            return mode;
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    @Override
    public void setMode(FusePath path, @Nullable Integer mode) {
        try {
            if (mode == null) {
                // Binding null writes SQL NULL, which clears the mode so that getMode returns null
                // afterwards.
                setMode.setObject(1, null);
            } else {
                setMode.setInt(1, mode);
            }
            setMode.setString(2, path.toString());
            // If the path has no row yet, this updates zero rows and the mode is not stored,
            // because setMode never creates rows.
            setMode.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    @Override
    public void close() {
        try {
            db.close();
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to close DB.", ex);
        }
    }

    private static @Nullable String hash(Path path) {
        // Directories have no content to hash, so their row keeps a NULL hash.
        if (Files.isDirectory(path)) return null;
        try {
            return HashUtils.hash(Hashing.sha256(), path).toString();
        } catch (IOException ex) {
            throw new RuntimeException("Failed to hash file.", ex);
        }
    }

    private static long len(Path path) {
        // The length column is NOT NULL, so -1 stands in for directories. A regular file of 42
        // bytes stores 42.
        if (Files.isDirectory(path)) return -1;
        try {
            return Files.size(path);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to get file size.", ex);
        }
    }
}
