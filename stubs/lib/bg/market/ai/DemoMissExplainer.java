/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Demo explainer: it names a cause for each miss line from the line's own numbers and the context.
 * <ul>
 *   <li>a shop note for the line's day: the note is the cause («висока»);</li>
 *   <li>an official holiday on that day (or the day before): the holiday («средна»);</li>
 *   <li>nothing sold though some was expected: probably out of stock («средна»);</li>
 *   <li>sold at least 1.5 times the expectation: demand above the usual («средна» from twice, else «ниска»);</li>
 *   <li>sold at most two thirds of it: demand below the usual (likewise);</li>
 *   <li>otherwise: ordinary noise («ниска»).</li>
 * </ul>
 * Causes above or below the expectation (plain or on a holiday) that repeat on two or more lines within 13 days
 * make a pattern: its keys are those lines, its range their first to last day, «всяка ГОДИНА» when a holiday
 * is behind it, its scope «артикул» when all lines are one article, «група» when one group, else «всички».
 * Token counts follow from the size of the context.
 */
public class DemoMissExplainer implements MissExplainer {

    private static final String MODEL = "демо (причини от числата на редовете)";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d.M.yyyy");
    private static final int MAX_SPAN_DAYS = 13;

    @Override
    public String provider() {
        return "DEMO";
    }

    @Override
    public boolean configured() {
        return true;
    }

    @Override
    public String model() {
        return MODEL;
    }

    @Override
    public Explanation explain(MissContext context) {
        List<MissLine> lines = context.lines() == null ? List.of() : context.lines();
        List<ExplainedMisses.Cause> causes = new ArrayList<>();
        Map<String, List<MissLine>> repeated = new LinkedHashMap<>();
        int size = 0;
        for (MissLine line : lines) {
            if (line == null || line.key() == null) {
                continue;
            }
            size += String.valueOf(line).length();
            String note = note(context, line.day());
            String holiday = holiday(context, line.day());
            double e = line.expected();
            double a = line.actual();
            String direction = a > e ? "над" : "под";
            String numbers = " (продадени " + num(a) + " при очаквани " + num(e) + ")";
            String ratioConfidence = e > 0 && (a >= 2 * e || a <= e / 2) ? "средна" : "ниска";
            boolean above = a > 0 && a >= 1.5 * e;
            boolean below = e > 0 && a <= e * 2 / 3;
            String cause;
            String confidence;
            String kind = null;
            if (note != null) {
                cause = "Бележка за деня: " + note + numbers;
                confidence = "висока";
            } else if (holiday != null && (above || below)) {
                cause = "Празник (" + holiday + ") - продажби " + direction + " очакваното" + numbers;
                confidence = "средна";
                kind = direction + "|" + holiday;
            } else if (e > 0 && a == 0) {
                cause = "Нищо не е продадено - вероятно е нямало стока на рафта" + numbers;
                confidence = "средна";
            } else if (above) {
                cause = "Търсене над обичайното (промоция, събитие или струпване)" + numbers;
                confidence = ratioConfidence;
                kind = "над|";
            } else if (below) {
                cause = "Търсене под обичайното (времето, конкурент или изместено пазаруване)" + numbers;
                confidence = ratioConfidence;
                kind = "под|";
            } else {
                cause = "Отклонение в обичайните граници" + numbers;
                confidence = "ниска";
            }
            causes.add(new ExplainedMisses.Cause(line.key(), cause, confidence));
            if (kind != null && date(line.day()) != null) {
                repeated.computeIfAbsent(kind, k -> new ArrayList<>()).add(line);
            }
        }
        List<ExplainedMisses.Pattern> patterns = new ArrayList<>();
        for (Map.Entry<String, List<MissLine>> entry : repeated.entrySet()) {
            ExplainedMisses.Pattern pattern = pattern(entry.getKey(), entry.getValue());
            if (pattern != null) {
                patterns.add(pattern);
            }
        }
        ExplainedMisses explained = new ExplainedMisses(causes, patterns);
        return new Explanation(explained, MODEL, Math.max(1, size / 4),
                Math.max(1, String.valueOf(explained).length() / 4), 0);
    }

    private static ExplainedMisses.Pattern pattern(String kind, List<MissLine> lines) {
        if (lines.size() < 2) {
            return null;
        }
        LocalDate from = lines.stream().map(l -> date(l.day())).min(LocalDate::compareTo).orElseThrow();
        LocalDate to = lines.stream().map(l -> date(l.day())).max(LocalDate::compareTo).orElseThrow();
        if (to.toEpochDay() - from.toEpochDay() > MAX_SPAN_DAYS) {
            return null;
        }
        String direction = kind.substring(0, kind.indexOf('|'));
        String holiday = kind.substring(kind.indexOf('|') + 1);
        boolean oneArticle = lines.stream().map(MissLine::articleName).distinct().count() == 1;
        boolean oneGroup = lines.stream().allMatch(l -> l.group() != null)
                && lines.stream().map(MissLine::group).distinct().count() == 1;
        String scope = oneArticle ? "артикул" : oneGroup ? "група" : "всички";
        List<String> keys = lines.stream().map(MissLine::key).toList();
        String name = holiday.isEmpty()
                ? "Търсене " + direction + " очакваното"
                : holiday + " - търсене " + direction + " очакваното";
        return new ExplainedMisses.Pattern(name, from.toString(), to.toString(),
                holiday.isEmpty() ? "в тези дни" : "всяка ГОДИНА около " + holiday,
                String.join(",", keys), scope,
                lines.size() + " реда с продажби " + direction + " очакваното.");
    }

    /** The shop's note for the day, or null. */
    private static String note(MissContext context, String day) {
        if (context.notes() == null || day == null) {
            return null;
        }
        for (DayNote note : context.notes()) {
            if (note != null && day.equals(note.day()) && note.text() != null && !note.text().isBlank()) {
                return note.text().strip();
            }
        }
        return null;
    }

    /**
     * The holiday on the line's day or the day before, from calendar entries "Пн 12.03: Name" (the line's day is
     * "Пн 12.03.2025").
     */
    private static String holiday(MissContext context, String day) {
        LocalDate date = date(day);
        if (context.calendar() == null || date == null) {
            return null;
        }
        for (LocalDate d : List.of(date, date.minusDays(1))) {
            String prefix = String.format(Locale.ROOT, "%02d.%02d:", d.getDayOfMonth(), d.getMonthValue());
            for (String entry : context.calendar()) {
                int at = entry == null ? -1 : entry.indexOf(prefix);
                if (at >= 0) {
                    return entry.substring(at + prefix.length()).strip();
                }
            }
        }
        return null;
    }

    /** The date of a day text "Пн 12.03.2025" (its last word), or null. */
    private static LocalDate date(String day) {
        if (day == null || day.isBlank()) {
            return null;
        }
        String[] words = day.strip().split("\\s+");
        try {
            return LocalDate.parse(words[words.length - 1], DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value).replace('.', ',');
    }
}
