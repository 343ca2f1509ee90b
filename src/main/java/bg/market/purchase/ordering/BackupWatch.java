package bg.market.purchase.ordering;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Tells whether a logical backup (or a restore) is running. A live {@code pg_dump} / {@code pg_restore}
 * backend is found by its {@code application_name}; the check answers {@code false} on a database error.
 */
@Component
public class BackupWatch {

    private final JdbcTemplate jdbc;

    public BackupWatch(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Whether a logical-backup backend is currently connected. */
    public boolean running() {
        try {
            // A null query result also reads as false.
            return Boolean.TRUE.equals(jdbc.queryForObject(
                    "SELECT EXISTS (SELECT 1 FROM pg_stat_activity"
                            + " WHERE application_name IN ('pg_dump', 'pg_restore'))",
                    Boolean.class));
        } catch (DataAccessException e) {
            // A failed check reads as no backup running, so callers cannot tell an error from an
            // idle database.
            return false;
        }
    }
}
