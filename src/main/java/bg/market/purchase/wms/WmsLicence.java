package bg.market.purchase.wms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The WMS decision, read from a JSON file outside the application
 * ({@code wms.file}) with a {@code wmsAllowed} flag; {@code "dev": true}
 * also allows it. No file means refusal.
 */
@Component
public class WmsLicence {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Empty: no licence file is configured. */
    private final String file;

    /**
     * Defaults to empty when wms.file is not set.
     */
    public WmsLicence(@Value("${wms.file:}") String file) {
        this.file = file;
    }

    /** Whether this installation may use the WMS layer. */
    public boolean allowed() {
        // Blank path: refused without touching the disk.
        if (file == null || file.isBlank()) {
            return false;
        }
        try {
            // The file is read on every call, so edits take effect without a restart.
            JsonNode decision = JSON.readTree(Files.readString(Path.of(file), StandardCharsets.UTF_8));
            // Only a JSON boolean true counts: the string "true" or 1 do not. Either flag is
            // enough.
            return (decision.path("wmsAllowed").isBoolean() && decision.path("wmsAllowed").asBoolean())
                    || (decision.path("dev").isBoolean() && decision.path("dev").asBoolean());
        } catch (IOException | RuntimeException e) {
            // Absent, unreadable, malformed: refusal is the default, not an error.
            return false;
        }
    }
}
