package bg.market.purchase.ai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

/**
 * RELAY настройки: стойностите от файла с настройки имат предимство, а
 * стойностите от {@link AiProperties.Relay} са резервни. Файлът се чете
 * наново, когато времето на промяната му се смени.
 */
public class RelaySettings {

    private final AiProperties.Relay fallback;
    private final Path file;
    /** Последният прочитан mtime — подменяме таблицата само когато файлът е сменен. */
    private volatile FileTime loadedAt;
    private volatile Properties values = new Properties();

    public RelaySettings(AiProperties.Relay fallback) {
        this.fallback = fallback;
        String path = fallback.getSettingsFile();
        // A null or blank path means no file is read, and every value comes from the fallback.
        this.file = path == null || path.isBlank() ? null : Path.of(path.trim());
    }

    /**
     * All trailing slashes are stripped, so a value ending in "//" ends with none.
     */
    public String url()            { return pick("server",         fallback.getUrl()).replaceAll("/+$", ""); }
    public String licenseKey()     { return pick("licenseKey",     fallback.getLicenseKey()); }
    public String installationId() { return pick("installationId", fallback.getInstallationId()); }

    /** Има адрес и лицензен ключ — достатъчно за извикване. */
    public boolean configured()  { return !url().isBlank() && !licenseKey().isBlank(); }
    /** Има адрес и installationId. */
    public boolean serverKnown() { return !url().isBlank() && !installationId().isBlank(); }
    /** Настройките се четат от файл. */
    public boolean fromAgent()   { return file != null; }

    /**
     * A file value wins only when it is non-blank. Both sources are trimmed, and an absent value
     * becomes "" rather than null.
     */
    private String pick(String key, String fallbackValue) {
        String fromFile = current().getProperty(key);
        if (fromFile != null && !fromFile.isBlank()) return fromFile.trim();
        return fallbackValue == null ? "" : fallbackValue.trim();
    }

    /**
     * Each accessor checks the file's modification time. configured() calls two accessors, so it
     * may see two different file states.
     */
    private Properties current() {
        if (file == null) return values;
        try {
            FileTime on = Files.exists(file) ? Files.getLastModifiedTime(file) : null;
            if (on == null) {
                // Файла го няма — изчистваме прочетените стойности.
                values = new Properties();
                loadedAt = null;
            } else if (!on.equals(loadedAt)) {
                // The file is loaded into a fresh table and then swapped in, so readers never see
                // a half-loaded table.
                Properties fresh = new Properties();
                try (InputStream in = Files.newInputStream(file)) { fresh.load(in); }
                values = fresh;
                // The file is reread only when the modification time differs from the one last
                // loaded. An edit that keeps the same time is not picked up.
                loadedAt = on;
            }
        } catch (IOException ignored) {
            // При грешка при четене остават последно прочетените стойности.
        }
        return values;
    }
}
