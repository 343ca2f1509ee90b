package bg.market.purchase.service;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Четими кодове на документи: префикс, ден и първите шестнайсетични
 * цифри от идентификатора.
 */
public final class DocumentCodes {

    public static final ZoneId SHOP_ZONE = ZoneId.of("Europe/Sofia");

    /** Най-много цифри от идентификатора в кода. */
    static final int MAX_DIGITS = 8;

    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("yyyyMMdd").withZone(SHOP_ZONE);

    private DocumentCodes() {}

    /** Код с 4 цифри от идентификатора. */
    public static String of(String prefix, UUID id, Instant at) {
        return code(prefix, id, at, 4);
    }

    /**
     * Първият незаeт код с 4 или 6 цифри; иначе кодът с {@link #MAX_DIGITS} цифри.
     */
    public static String free(String prefix, UUID id, Instant at, Predicate<String> taken) {
        // Only lengths 4 and 6 are checked against taken; the 8-digit code below is returned as
        // is.
        for (int length = 4; length < MAX_DIGITS; length += 2) {
            String candidate = code(prefix, id, at, length);
            if (!taken.test(candidate)) {
                return candidate;
            }
        }
        // Без проверка дали е зает.
        return code(prefix, id, at, MAX_DIGITS);
    }

    private static String code(String prefix, UUID id, Instant at, int length) {
        // Dashes are removed first; the first 8 hex digits all come before the first dash anyway.
        String tail = id.toString().replace("-", "").substring(0, length).toUpperCase(Locale.ROOT);
        // The day is formatted in the shop zone, so an instant late in the UTC evening can fall on
        // the next shop day. The code has the form PREFIX-yyyyMMdd-3F2A.
        return prefix + "-" + DAY.format(at) + "-" + tail;
    }
}
