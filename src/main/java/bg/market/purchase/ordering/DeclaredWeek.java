package bg.market.purchase.ordering;

import bg.market.purchase.client.SalesServiceClient;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The shop's declared working week: which days are rest days, whether the week
 * was filled in, and a display text of the schedule.
 */
public record DeclaredWeek(boolean[] rest, boolean filled, String text) {

    private static final String[] DAYS = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};

    /** The week for a view, or {@code null} when the view or its days are missing. */
    public static DeclaredWeek of(SalesServiceClient.WorkingWeekView view) {
        if (view == null || view.days() == null) return null;
        boolean[] rest = new boolean[7];
        String[] word = new String[7];
        // Days the view does not list are shown as not filled in.
        Arrays.fill(word, "непопълнено");
        for (SalesServiceClient.WorkingDayView day : view.days()) {
            if (day == null || day.dayOfWeek() == null) continue;
            // getValue() is 1 for Monday, so index 0 lines up with DAYS.
            int i = day.dayOfWeek().getValue() - 1;
            // Only "REST" marks a rest day; any other or missing state leaves the day working in
            // the mask.
            rest[i] = "REST".equals(day.state());
            word[i] = rest[i] ? "почивен"
                    : !"OPEN".equals(day.state()) ? "непопълнено"
                    : day.opens() != null && day.closes() != null
                    ? day.opens() + "-" + day.closes()
                    : day.text() != null && !day.text().isBlank() ? day.text().trim() : "работен";
        }
        // filled is taken from the view as given, not derived from the day states.
        return new DeclaredWeek(rest, view.filled(), text(word));
    }

    /** A copy of the rest mask - callers must not be able to write through it. */
    public boolean[] closed() {
        return rest.clone();
    }

    public boolean restOn(DayOfWeek day) {
        // The day must not be null.
        return rest[day.getValue() - 1];
    }

    public String restDays() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 7; i++) if (rest[i]) out.add(DAYS[i]);
        return String.join(", ", out);
    }

    /** Collapse runs of consecutive days with the same word into day ranges. */
    static String text(String[] word) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // i == 7 flushes the last run before word[i] is read, so index 7 is never touched; five
        // equal weekdays and two rest days give two parts.
        for (int i = 1; i <= 7; i++) {
            if (i == 7 || !word[i].equals(word[start])) {
                String span = i - 1 == start ? DAYS[start] : DAYS[start] + "-" + DAYS[i - 1];
                parts.add(span + " " + word[start]);
                start = i;
            }
        }
        return String.join(", ", parts);
    }

    /**
     * The arrays are compared by content; the record's generated equals would compare array
     * references.
     */
    @Override public boolean equals(Object o) {
        return o instanceof DeclaredWeek that
                && Arrays.equals(rest, that.rest) && filled == that.filled && Objects.equals(text, that.text);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(rest) * 31 + Objects.hash(filled, text);
    }

    @Override public String toString() {
        return text;
    }
}
