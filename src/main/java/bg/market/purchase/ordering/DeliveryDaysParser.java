/*
 * Turns a free-text Bulgarian delivery note into a weekday bit mask plus a cadence in days. tokens
 * lowercases the text and splits it into letter runs, with a "-" token for any dash. parse then
 * walks those tokens left to right: day words resolve through day, a day after a dash or "до"
 * becomes a range through span, and keywords add whole groups of days. After an exclusion word,
 * later days go into a separate exclude mask. If nothing was included by then, all days are
 * included first, so "всеки ден без неделя" and "без неделя" both leave six days.
 */
package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reads "доставка понеделник, сряда и петък или след заявка" into weekdays. */
public final class DeliveryDaysParser {

    private DeliveryDaysParser() {}

    /**
     * cadenceDays is 0, 2 or 14. understood is false only for NOTHING, and onDemand is true only
     * when no weekday survived.
     */
    public record Parsed(int weekdays, int cadenceDays, boolean understood, boolean onDemand) {
        static final Parsed NOTHING = new Parsed(0, 0, false, false);

        public boolean hasDays() {
            // An on-demand or empty result reports no days even when understood.
            return understood && !onDemand && weekdays != 0;
        }
    }

    public static Parsed parse(String text) {
        if (text == null || text.isBlank()) return Parsed.NOTHING;
        List<String> tokens = tokens(text);
        int include = 0, exclude = 0, cadence = 0;
        boolean onDemand = false, excluding = false;
        DayOfWeek last = null;
        boolean rangePending = false;

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // At the last token next is "", so every startsWith check on it fails.
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            DayOfWeek day = day(token);
            if (day != null) {
                // For "пон-сря", "пон" sets last to Monday, "-" sets rangePending, and "сря" then
                // adds span(Monday, Wednesday), which is Monday to Wednesday.
                int mask = (rangePending && last != null) ? span(last, day) : Weekdays.bit(day);
                if (excluding) exclude |= mask; else include |= mask;
                last = day;
                rangePending = false;
                continue;
            }
            switch (token) {
                // A dash before any day is ignored because last is still null.
                case "-", "до" -> rangePending = last != null;
                case "без", "освен", "изключение" -> {
                    // Clearing last stops a range from crossing the exclusion word, so in "пон без
                    // - сря" only Wednesday is excluded.
                    if (include == 0) include = Weekdays.ALL;
                    excluding = true;
                    last = null;
                    rangePending = false;
                }
                // Only "всеки ден", "всички дни" and similar count; a lone "всеки" adds nothing.
                case "всеки", "всички" -> { if (next.startsWith("ден") || next.startsWith("дни")) {
                    include |= Weekdays.ALL;
                } }
                case "ежедневно", "всекидневно", "денонощно" -> {
                    include |= Weekdays.ALL;
                }
                case "делник", "делници", "делнично", "делнични" -> {
                    include |= Weekdays.WORKDAYS;
                }
                case "работни" -> { if (next.startsWith("дни") || next.startsWith("ден")) {
                    include |= Weekdays.WORKDAYS;
                } }
                case "уикенд", "уикенда", "уикендите" -> {
                    include |= Weekdays.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
                }
                // "през ден" means every other day over all weekdays. "през седмица" only sets the
                // fortnight cadence and leaves the days to other tokens.
                case "през" -> { if (next.startsWith("ден")) {
                    cadence = 2;
                    include |= Weekdays.ALL;
                } else if (next.startsWith("седмиц")) {
                    cadence = 14;
                } }
                case "втора", "две" -> { if (next.startsWith("седмиц")) {
                    cadence = 14;
                } }
                case "заявка", "поръчка", "нужда", "поискване", "обаждане", "телефон" -> {
                    String before = i > 0 ? tokens.get(i - 1) : "";
                    // The request word counts only after "по", "при" or "след", so "след заявка"
                    // sets onDemand but a bare "заявка" does not.
                    if (before.equals("по") || before.equals("при") || before.equals("след")) {
                        onDemand = true;
                    }
                }
                default -> { /* filler word such as "и", "или", "с", "във", "на" */ }
            }
        }

        // Exclusions win over inclusions, and bits outside ALL are dropped.
        int weekdays = include & ~exclude & Weekdays.ALL;
        // onDemand is reported only when no day remains, so "понеделник или след заявка" yields
        // Monday with onDemand false.
        if (onDemand && weekdays == 0) return new Parsed(0, 0, true, true);
        if (weekdays == 0) return Parsed.NOTHING;
        return new Parsed(weekdays, cadence, true, false);
    }

    /** Every weekday from {@code from} to {@code to}, so "пон-сря" keeps "сря". */
    static int span(DayOfWeek from, DayOfWeek to) {
        int mask = 0;
        DayOfWeek d = from;
        // DayOfWeek.plus wraps past Sunday, so "пет-пон" gives Friday to Monday. The guard stops
        // the loop after seven days.
        for (int guard = 0; guard < 7; guard++) {
            mask |= Weekdays.bit(d);
            if (d == to) break;
            d = d.plus(1);
        }
        return mask;
    }

    /**
     * Exact abbreviations are checked first, then prefixes, which also match inflected forms such
     * as "петъците". Any other token returns null.
     */
    static DayOfWeek day(String token) {
        switch (token) {
            case "пн", "пон" -> { return DayOfWeek.MONDAY; }
            case "вт", "вто" -> { return DayOfWeek.TUESDAY; }
            case "ср", "сря" -> { return DayOfWeek.WEDNESDAY; }
            case "чт", "чет", "четв" -> { return DayOfWeek.THURSDAY; }
            case "пт", "пет" -> { return DayOfWeek.FRIDAY; }
            case "сб", "съб" -> { return DayOfWeek.SATURDAY; }
            case "нд", "нед" -> { return DayOfWeek.SUNDAY; }
            default -> { }
        }
        if (token.startsWith("понед")) return DayOfWeek.MONDAY;
        if (token.startsWith("вторн")) return DayOfWeek.TUESDAY;
        if (token.startsWith("сряд")) return DayOfWeek.WEDNESDAY;
        if (token.startsWith("четвърт")) return DayOfWeek.THURSDAY;
        if (token.startsWith("петък") || token.startsWith("петъц")) return DayOfWeek.FRIDAY;
        if (token.startsWith("събот")) return DayOfWeek.SATURDAY;
        if (token.startsWith("недел")) return DayOfWeek.SUNDAY;
        return null;
    }

    /** Lowercase words and the dashes that join them into ranges. */
    static List<String> tokens(String text) {
        // The accented "ѝ" is folded to plain "и" so it matches the keyword cases.
        String lower = text.toLowerCase(Locale.ROOT).replace('ѝ', 'и');
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only letters build words; digits and punctuation end a word and are dropped.
            if (Character.isLetter(c)) {
                word.append(c);
            } else {
                if (!word.isEmpty()) {
                    out.add(word.toString());
                    word.setLength(0);
                }
                // Hyphen, en dash, em dash and minus sign all become the same "-" token.
                if (c == '-' || c == '–' || c == '—' || c == '−') out.add("-");
            }
        }
        // Flushes a word that runs to the end of the text.
        if (!word.isEmpty()) out.add(word.toString());
        return out;
    }
}
