package bg.market.purchase.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;

/**
 * The format of a protocol number: the day as yyMMdd plus a four-digit suffix
 * (0000–9999). The suffix is derived from the UUID of the first write-off, so
 * the number is computed rather than issued by a counter.
 */
public final class ProtocolNumbers {

    /** yyMMdd + NNNN. */
    public static final int LENGTH = 10;

    private static final int SUFFIXES = 10_000;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");

    private ProtocolNumbers() {
    }

    /** The day's number with the suffix derived from the first write-off's id. */
    public static String of(LocalDate day, UUID firstWriteOff) {
        String prefix = DAY.format(day);
        // remainderUnsigned keeps the suffix in 0–9999 even when the high bits are negative, where
        // % could go below zero.
        long suffix = Long.remainderUnsigned(firstWriteOff.getMostSignificantBits(), SUFFIXES);
        return prefix + String.format("%04d", suffix);
    }

    /**
     * The first number of the day not in taken, starting at the derived suffix and
     * moving up, wrapping around after 9999.
     */
    public static String free(LocalDate day, UUID firstWriteOff, Set<String> taken) {
        String prefix = DAY.format(day);
        int suffix = (int) Long.remainderUnsigned(firstWriteOff.getMostSignificantBits(), SUFFIXES);
        // At most 10,000 tries. The modulo wraps past 9999 back to 0000, so every suffix of the
        // day is tried once.
        for (int tried = 0; tried < SUFFIXES; tried++) {
            String number = prefix + String.format("%04d", (suffix + tried) % SUFFIXES);
            if (taken == null || !taken.contains(number)) {
                return number;
            }
        }
        // Reached only when all 10,000 numbers of the day are in taken.
        throw new IllegalStateException("Номерата на протоколите за " + day + " са изчерпани.");
    }

    /** Shape of a protocol number: exactly {@link #LENGTH} decimal digits. */
    public static boolean valid(String number) {
        // Only ASCII digits count; other Unicode digits fail.
        return number != null && number.length() == LENGTH
                && number.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /** The day encoded in the number's first six digits.
     *  Null for a number of the wrong shape. */
    public static LocalDate dayOf(String number) {
        // "yy" resolves to 2000–2099. Ten digits that don't form a real day (month 13, for
        // example) make parse throw rather than return null.
        return valid(number) ? LocalDate.parse(number.substring(0, 6), DAY) : null;
    }
}
