/*
 * Persists per-path overrides for a layered filesystem in one SQLite table: whether the lower file
 * stays visible, and a replacement permission mode. The constructor opens one connection, creates
 * the table if it is missing, and prepares every statement once, so all later methods rebind
 * parameters on shared statements. The setters work in three steps: first make sure a row exists,
 * recording the lower file's hash and length; then update the row; then delete it again if it no
 * longer overrides anything. Readers fall back to defaults when no row exists: visible, and no
 * stored mode. SQL and I/O failures surface as RuntimeException.
 */
package net.torveno.ofs.config;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.torveno.ofs.FusePath;
import net.torveno.ofs.libc.Errno;
import net.torveno.ofs.libc.NativeFiles;
import net.torveno.ofs.libc.Stat;
import net.torveno.quack.util.HashUtils;

import org.jetbrains.annotations.Nullable;

public class Config implements AutoCloseable {

    private final Path dbFile;
    /**
     * Single connection that owns every prepared statement below; close() closes it.
     */
    private final Connection db;

    /**
     * Prepared once in the constructor and reused by every call, which overwrites their bound
     * parameters each time.
     */
    private final PreparedStatement listAll;
    private final PreparedStatement getEntry;
    private final PreparedStatement delete;

    private final PreparedStatement exists;
    private final PreparedStatement create;
    private final PreparedStatement isVisible;
    private final PreparedStatement setVisible;

    private final PreparedStatement getMode;
    private final PreparedStatement setMode;

    /**
     * The order matters: connect, create the table, then prepare, because SQLite rejects a
     * statement that names a table that does not exist yet.
     */
    public Config(Path dbFile) {
        this.dbFile = dbFile;

        try {
            db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to initialize SQLite", ex);
        }

        try {
            setupDatabase();
        } catch (SQLException ex) {
            // Closes the already open connection before rethrowing, so a failed constructor does
            // not leave it open.
            close();
            throw new RuntimeException("Failed to update/prepare database.", ex);
        }

        try {
            listAll = db.prepareStatement("SELECT * FROM files");

            getEntry = db.prepareStatement("SELECT * FROM files where path = ?");
            delete = db.prepareStatement("DELETE FROM files where path = ?");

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

    private void setupDatabase() throws SQLException {
        try (Statement statement = db.createStatement()) {
            // The UNIQUE path allows at most one row per path. A NULL mode means there is no mode
            // override, and a visible value of 1 is the default. Directories are stored with a
            // NULL hash and a length of -1.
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

    public List<ConfigEntry> getAllEntries() {
        try {
            List<ConfigEntry> entries = new ArrayList<>();
            try (ResultSet set = listAll.executeQuery()) {
                while (set.next()) {
                    // getInt returns 0 for SQL NULL, so wasNull is what separates "no override"
                    // from a real mode of 0.
                    Integer mode = set.getInt("mode");
                    if (set.wasNull()) mode = null;

                    entries.add(new ConfigEntry(
                            set.getLong("id"),
                            set.getString("path"),
                            set.getString("hash"),
                            set.getLong("length"),
                            set.getInt("visible") == 1,
                            mode
                    ));
                }
            }
            return entries;
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * A path with no row counts as visible, so only rows that were explicitly hidden return false.
     */
    public boolean isLowerVisible(FusePath path) {
        try {
            isVisible.setString(1, path.path());

            try (ResultSet set = isVisible.executeQuery()) {
                // set will be open, so next will go to row, or return false.
                return !set.next() || set.getBoolean("visible");
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * The row is created first because the UPDATE only changes existing rows. Afterwards the
     * cleanup deletes the row if it is visible and has no mode. For example, hiding and then
     * unhiding a path that has no mode leaves no row behind.
     */
    public void setLowerVisible(FusePath path, Path file, boolean state) {
        createIfNotExists(path, file);

        try {
            setVisible.setBoolean(1, state);
            setVisible.setString(2, path.path());
            setVisible.executeUpdate();

            cleanupRedundantEntry(path);
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Returns null both when the path has no row and when its mode column is NULL.
     */
    public @Nullable Integer getMode(FusePath path) {
        try {
            getMode.setString(1, path.path());

            try (ResultSet set = getMode.executeQuery()) {
                if (!set.next()) return null;

                int mode = set.getInt("mode");
                if (set.wasNull()) return null;

                return mode;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Changes only an existing row; with no row, the UPDATE affects nothing and the call has no
     * effect. Passing null clears the override, after which the cleanup may delete the row.
     */
    public void setMode(FusePath path, @Nullable Integer mode) {
        try {
            if (mode == null) {
                setMode.setObject(1, null);
            } else {
                setMode.setInt(1, mode);
            }
            setMode.setString(2, path.path());

            setMode.executeUpdate();

            cleanupRedundantEntry(path);
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Overwrites st_mode only when an override is stored; otherwise the stat keeps the lower
     * file's mode.
     */
    public void restoreToStat(FusePath path, Stat stat) {
        Integer mode = getMode(path);
        if (mode != null) {
            stat.st_mode(mode);
        }
    }

    /**
     * Compares the caller's stat with a fresh native stat of the lower file, read into memory that
     * lives only for this arena. A mode is stored only when the two differ. Example: lower
     * 0100644, new 0100600 stores 0100600. If both are 0100644, null is stored and the row can be
     * removed.
     */
    public void copyFromStat(FusePath path, Path lowerFile, Stat stat) {
        try (Arena arena = Arena.ofConfined()) {
            Stat lowerStat = new Stat(arena);
            int ret = NativeFiles.stat(lowerFile, lowerStat.address());
            // A return of -1 means the stat failed; the message includes the error text for errno.
            if (ret == -1) throw new RuntimeException("Failed to stat lower. " + Errno.strerror(Errno.ERRNO.get()));

            // setMode changes only an existing row.
            createIfNotExists(path, lowerFile);
            setMode(path, stat.st_mode() != lowerStat.st_mode() ? stat.st_mode() : null);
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

    private boolean exists(FusePath path) {
        try {
            exists.setString(1, path.path());
            try (ResultSet set = exists.executeQuery()) {
                return set.next();
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Checks, then inserts. The hash and length are captured only when the row is first created
     * and are never refreshed afterwards. An insert that does not affect exactly one row is
     * treated as a failure.
     */
    private void createIfNotExists(FusePath path, Path file) {
        if (exists(path)) return;

        try {
            create.setString(1, path.path());
            create.setString(2, hash(file));
            create.setLong(3, len(file));
            if (create.executeUpdate() != 1) throw new RuntimeException("No rows were affected.");
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Deletes the row once it carries no override, meaning it is visible and has a NULL mode. This
     * keeps the table limited to paths that differ from the lower layer. A missing row returns
     * early.
     */
    private void cleanupRedundantEntry(FusePath path) {
        try {
            getEntry.setString(1, path.toString());
            try (ResultSet set = getEntry.executeQuery()) {
                if (!set.next()) return;

                boolean visible = set.getBoolean("visible");
                Integer mode = set.getInt("mode");
                if (set.wasNull()) mode = null;

                if (!visible || mode != null) {
                    return;
                }
            }

            delete.setString(1, path.toString());
            delete.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to execute statement.", ex);
        }
    }

    /**
     * Produces a SHA-256 digest of the file's contents as text; directories have no content to
     * hash and get null.
     */
    private static @Nullable String hash(Path path) {
        if (Files.isDirectory(path)) return null;
        try {
            return HashUtils.hash(Hashing.sha256(), path).toString();
        } catch (IOException ex) {
            throw new RuntimeException("Failed to hash file.", ex);
        }
    }

    /**
     * Directories get -1 instead of a size, because Files.size is not meaningful for them.
     */
    private static long len(Path path) {
        if (Files.isDirectory(path)) return -1;
        try {
            return Files.size(path);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to get file size.", ex);
        }
    }

    /**
     * One row of the files table; visible is true only when the stored integer equals 1.
     */
    public record ConfigEntry(long id,
                              String path,
                              @Nullable String hash,
                              long length,
                              boolean visible,
                              @Nullable Integer mode) {
    }
}
