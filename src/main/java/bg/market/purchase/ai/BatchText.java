package bg.market.purchase.ai;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разделя клетката с партидата на номер на партида и срок на годност.
 */
public final class BatchText {

    /** Номер на партида: латинско L или кирилско Л, последвано от 4–12 цифри. */
    private static final Pattern LOT =
            Pattern.compile("(?iu)(?<![\\p{L}\\p{Nd}])(?:lot|партида|парт\\.?|серия)?\\s*([L\u041B]\\s*[-/]?\\s*\\d{4,12})");

    /** Дата след партидата: {@code 25.03.28} · {@code 25.03.2028} · {@code 25/03/28}. */
    private static final Pattern AFTER = Pattern.compile(
            "[/\\\\|\\s]+(\\d{2})[.\\-/]?(\\d{2})[.\\-/]?(\\d{2,4})\\s*$");

    private BatchText() {
    }

    /** Номерът на партидата без интервали; ако няма такъв — нормализираният текст на клетката. */
    public static String batchOf(String cell) {
        // Null stays null. A blank cell is returned unchanged, not trimmed.
        if (cell == null || cell.isBlank()) return cell;
        // Whitespace is collapsed before matching. The lookbehind in LOT rejects an L inside a
        // word, so "AL1234" has no batch number and the whole text is returned. Example: "Партида
        // L 1234567" gives "L1234567".
        String t = cell.trim().replaceAll("\\s+", " ");
        Matcher lot = LOT.matcher(t);
        return lot.find() ? lot.group(1).replaceAll("\\s+", "") : t;
    }

    /** Срокът на годност след номера на партидата или {@code null}, ако няма валидна дата. */
    public static LocalDate expiryOf(String cell) {
        if (cell == null || cell.isBlank()) return null;
        String t = cell.trim().replaceAll("\\s+", " ");
        Matcher lot = LOT.matcher(t);
        if (!lot.find()) return null;
        // Only the text after the first batch match is searched. AFTER is anchored at the end, so
        // the date must close the cell and be set off by a space, /, \ or |. Example: "Л-12345 /
        // 25.03.28" gives 2028-03-25.
        String rest = t.substring(lot.end());
        Matcher after = AFTER.matcher(rest);
        if (!after.find()) return null;
        return date(after.group(1), after.group(2), after.group(3));
    }

    private static LocalDate date(String d, String m, String y) {
        try {
            int year = Integer.parseInt(y);
            // Two-digit years are read as 20xx. An impossible date such as 31.02.28 throws
            // DateTimeException and yields null.
            if (y.length() == 2) year += 2000;
            return LocalDate.of(year, Integer.parseInt(m), Integer.parseInt(d));
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }
}
