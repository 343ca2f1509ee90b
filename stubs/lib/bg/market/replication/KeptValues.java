/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Comma-separated code lists that keep the codes a newer version stored and this one does not know. */
public final class KeptValues {

    private KeptValues() {
    }

    /** The codes sent, plus the stored ones not in {@code known}, comma-joined; null when there are none. */
    public static String codes(String stored, String sent, Collection<String> known) {
        Set<String> codes = new LinkedHashSet<>(split(sent));
        codes.addAll(unknown(stored, known));
        return codes.isEmpty() ? null : String.join(",", codes);
    }

    /** The codes in {@code codes} that are not in {@code known}. */
    public static List<String> unknown(String codes, Collection<String> known) {
        List<String> unknown = new ArrayList<>();
        for (String code : split(codes)) {
            if (!known.contains(code)) unknown.add(code);
        }
        return unknown;
    }

    /** The non-blank, trimmed parts of a comma-separated list. */
    public static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        if (text == null) return parts;
        for (String part : text.split(",")) {
            if (!part.isBlank()) parts.add(part.trim());
        }
        return parts;
    }
}
