/*
 * Checks the calendar, day-note and change-log endpoints through the PlanningTest helpers, sending
 * each call with a role's token. Moved days and rules are set in a year four years ahead and
 * removed by the tests that set them. Day notes use a random location, so each test reads back
 * only what it wrote. The year's calendar is read as a cashier and searched by day, and a day is
 * absent from it once nothing is set on it.
 */
package bg.market.purchase.ordering;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The shop calendar (moved days in a year four years ahead, rules scoped to an
 * article nobody sells), day notes at a location of their own, and the change log.
 */
class CalendarJobsTest extends PlanningTest {

    /**
     * Four years after the current year in the JVM default zone.
     */
    static final int YEAR = LocalDate.now().getYear() + 4;
    /**
     * The first Saturday of October falls between the 1st and the 7th, so WEDNESDAY, four days
     * later, falls between the 5th and the 11th and stays in October.
     */
    static final LocalDate SATURDAY = LocalDate.of(YEAR, 10, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SATURDAY));
    static final LocalDate WEDNESDAY = SATURDAY.plusDays(4);

    /**
     * Returns one day's entry from the year's calendar, or null when the year holds nothing for
     * that day.
     */
    private JsonNode day(LocalDate day) throws Exception {
        return find(get(BASE + "/calendar?year=" + day.getYear(), CASHIER).get("days"), "day", day);
    }

    @Test
    void movedDaysAndRulesShowInTheYearUntilDeleted() throws Exception {
        // WORK set on a Saturday makes it a working day, and REST set on a Wednesday makes it
        // non-working.
        ok(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN,
                Map.of("day", SATURDAY.toString(), "kind", "WORK", "note", "Отработване", "source", "РМС 1/" + YEAR));
        ok(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN, Map.of("day", WEDNESDAY.toString(), "kind", "REST"));
        assertThat(day(SATURDAY).get("moved").asText()).isEqualTo("WORK");
        assertThat(day(SATURDAY).get("nonWorking").asBoolean()).isFalse();
        assertThat(day(WEDNESDAY).get("nonWorking").asBoolean()).isTrue();
        // the note is kept when a later save leaves it out
        assertThat(ok(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN,
                Map.of("day", SATURDAY.toString(), "kind", "WORK")).get("note").asText()).isEqualTo("Отработване");

        // A yearly rule on the day after WEDNESDAY, at the latest the 12th and so still in
        // October, scoped to a random article id.
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("kind", "OWN");
        rule.put("name", "Панаир " + YEAR);
        rule.put("whenType", "YEARLY");
        rule.put("dayOfMonth", WEDNESDAY.getDayOfMonth() + 1);
        rule.put("month", WEDNESDAY.getMonthValue());
        rule.put("scope", "ARTICLE");
        rule.put("scopeKey", UUID.randomUUID().toString());
        // Sent without an effect, the rule is saved with LEARN and as active.
        JsonNode saved = ok(HttpMethod.PUT, BASE + "/calendar/rules", ADMIN, rule);
        String id = saved.get("id").asText();
        assertThat(saved.get("effect").asText()).isEqualTo("LEARN");
        assertThat(saved.get("active").asBoolean()).isTrue();
        JsonNode year = get(BASE + "/calendar?year=" + YEAR, CASHIER);
        assertThat(find(year.get("ruleDays"), "day", WEDNESDAY.plusDays(1)).get("names").get(0).asText())
                .isEqualTo("Панаир " + YEAR);

        // The edit sends only id, effect and factor, and the name is kept from the saved rule.
        JsonNode edited = ok(HttpMethod.PUT, BASE + "/calendar/rules", ADMIN, Map.of("id", id, "effect", "FIXED", "factor", 1.5));
        assertThat(edited.get("name").asText()).isEqualTo("Панаир " + YEAR);
        assertThat(edited.get("factor").decimalValue()).isEqualByComparingTo("1.5");

        // Each delete answers 204, and once both moved days are gone neither day appears in the
        // year any more.
        assertThat(call(HttpMethod.DELETE, BASE + "/calendar/rules/" + id, ADMIN, null).status()).isEqualTo(204);
        assertThat(find(get(BASE + "/calendar/rules", CASHIER), "id", id)).isNull();
        assertThat(call(HttpMethod.DELETE, BASE + "/calendar/moved-days/" + SATURDAY, ADMIN, null).status()).isEqualTo(204);
        assertThat(call(HttpMethod.DELETE, BASE + "/calendar/moved-days/" + WEDNESDAY, ADMIN, null).status()).isEqualTo(204);
        assertThat(day(WEDNESDAY)).isNull();
        assertThat(day(SATURDAY)).isNull();
    }

    @Test
    void movedDayOfTheWrongKindForItsWeekdayIsRefused() throws Exception {
        // WORK is accepted only on a weekend day, and the refusal gives the date as dd.MM.yyyy.
        // REST on the Sunday after SATURDAY is refused too, and a warehouse token gets 403.
        Answer work = call(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN,
                Map.of("day", WEDNESDAY.toString(), "kind", "WORK"));
        assertThat(work.status()).isEqualTo(400);
        assertThat(work.message()).isEqualTo(WEDNESDAY.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                + " е делничен ден - отработва се в събота или неделя.");
        assertThat(call(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN,
                Map.of("day", SATURDAY.plusDays(1).toString(), "kind", "REST")).status()).isEqualTo(400);
        assertThat(call(HttpMethod.PUT, BASE + "/calendar/moved-days", WAREHOUSE,
                Map.of("day", SATURDAY.toString(), "kind", "WORK")).status()).isEqualTo(403);
    }

    @Test
    void ruleWithoutWhatItsEffectOrScopeNeedsIsRefused() throws Exception {
        // The same map is sent again after each fix, so each refusal is the next check in line:
        // FIXED without a factor, then factor 12 outside 0 to 10, then an ARTICLE scope whose key
        // is not a UUID.
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("name", "Непълно правило");
        rule.put("whenType", "MONTH_DAY");
        rule.put("dayOfMonth", 10);
        rule.put("effect", "FIXED");
        assertThat(call(HttpMethod.PUT, BASE + "/calendar/rules", ADMIN, rule).message()).isEqualTo("Посочи множителя.");
        rule.put("factor", 12);
        assertThat(call(HttpMethod.PUT, BASE + "/calendar/rules", ADMIN, rule).message()).isEqualTo("Множителят е между 0 и 10.");
        rule.put("factor", 1.2);
        rule.put("scope", "ARTICLE");
        rule.put("scopeKey", "кайма");
        assertThat(call(HttpMethod.PUT, BASE + "/calendar/rules", ADMIN, rule).message()).isEqualTo("Посочи артикула.");
    }

    @Test
    void cashierWritesOnlyTodaysNoteAndEmptyTextDeletesANote() throws Exception {
        // A random location keeps these notes apart from any others.
        UUID location = UUID.randomUUID();
        String path = BASE + "/day-notes/%s?locationId=" + location;
        JsonNode todays = ok(HttpMethod.PUT, path.formatted(today()), CASHIER, Map.of("text", "Сватба в читалището"));
        assertThat(todays.get("writtenBy").asText()).isEqualTo("Мария Касиер");
        // A cashier may write only today's note, a warehouse token may write a note three days
        // back, and 1001 characters is over the limit even for the administrator.
        assertThat(call(HttpMethod.PUT, path.formatted(today().minusDays(1)), CASHIER, Map.of("text", "вчера")).message())
                .isEqualTo("Касиерът пише бележка само за днешния ден.");
        ok(HttpMethod.PUT, path.formatted(today().minusDays(3)), WAREHOUSE, Map.of("text", "Спря токът"));
        assertThat(call(HttpMethod.PUT, path.formatted(today().minusDays(2)), ADMIN, Map.of("text", "а".repeat(1001))).status())
                .isEqualTo(400);

        String list = BASE + "/day-notes?locationId=" + location + "&from=" + today().minusDays(7) + "&to=" + today();
        // The week's list comes back newest first: today's note, then the note from three days
        // back.
        assertThat(get(list, CASHIER).findValuesAsText("text")).containsExactly("Сватба в читалището", "Спря токът");
        // Sending empty text removes the note and answers 204.
        assertThat(call(HttpMethod.PUT, path.formatted(today().minusDays(3)), ADMIN, Map.of("text", "")).status())
                .isEqualTo(204);
        assertThat(get(list, CASHIER).findValuesAsText("text")).containsExactly("Сватба в читалището");
    }

    @Test
    void changeLogNamesTheCalendarChangeAndWhoMadeIt() throws Exception {
        LocalDate day = SATURDAY.plusWeeks(2);
        ok(HttpMethod.PUT, BASE + "/calendar/moved-days", ADMIN, Map.of("day", day.toString(), "kind", "WORK"));
        // The finally block removes the moved day even when an assertion fails, so it does not
        // stay in the year.
        try {
            // The change just made is expected at index 0. Its text gives the date as dd.MM.yyyy,
            // and changedBy is the administrator's display name.
            JsonNode first = get(BASE + "/forecast/changes", CASHIER).get(0);
            assertThat(first.get("kind").asText()).isEqualTo("MOVED_DAY");
            assertThat(first.get("text").asText()).isEqualTo("Решение на МС: "
                    + day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " е работен ден (отработване).");
            assertThat(first.get("changedBy").asText()).isEqualTo("Петя Иванова");
        } finally {
            call(HttpMethod.DELETE, BASE + "/calendar/moved-days/" + day, ADMIN, null);
        }
    }
}
