/*
 * Exercises the supplier delivery timetable through the HTTP API: learning weekdays from delivery
 * documents, saving one field at a time, refusing values outside the allowed ranges, and holiday
 * answers that move an open proposal's next delivery. The first `@BeforeEach` builds one
 * `PlanningShop` with three suppliers and keeps it in static fields, so every test in the class
 * works on the same supplier rows. Saves made by one test therefore stay visible to any test that
 * runs after it. `nextHoliday` and `holidays` read the official calendar from the same API, so
 * holiday dates come from the service rather than from the test.
 */
package bg.market.purchase.ordering;

import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.THURSDAY;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The supplier delivery timetable - detection, partial saving, holiday answers. */
class ScheduleJobsTest extends PlanningTest {

    /**
     * Static so that it outlives JUnit's per-test instances; while it is null, `shop()` has not
     * yet built the suppliers.
     */
    static PlanningShop shop;
    /**
     * The supplier whose weekdays come only from its delivery documents, with null passed for the
     * second `supplier` argument.
     */
    static UUID documented;
    /**
     * Saved field by field in two tests, so its stored timetable depends on which of those tests
     * ran first.
     */
    static UUID edited;
    static UUID daily;

    /**
     * Runs before every test, but the null check below makes the setup happen only once per class.
     */
    @BeforeEach
    void shop() throws Exception {
        if (shop != null) {
            return;
        }
        shop = new PlanningShop(STUBS.store(), mvc, WAREHOUSE, JSON);
        documented = shop.supplier("Доставки по документи ООД", null);
        UUID article = shop.article("Брашно тип 500 1 кг", "1.10", null);
        // Six documents for one article on Mondays and Thursdays; the detection test expects 12
        // deliveries, which is 6 × 2 weekdays.
        shop.documents(documented, 6, List.of(article), MONDAY, THURSDAY);
        edited = shop.supplier("Сряда ЕООД", "сряда");
        daily = shop.supplier("Всеки ден АД", "всеки ден");
    }

    /**
     * Reads the whole timetable as a cashier and picks the supplier's row. The not-null assertion
     * makes a missing supplier fail here with a clear label instead of a NullPointerException
     * later.
     */
    private JsonNode row(UUID supplier) throws Exception {
        JsonNode row = find(get(BASE + "/schedule", CASHIER), "supplierId", supplier);
        assertThat(row).as("supplier in the timetable").isNotNull();
        return row;
    }

    @Test
    void detectionLearnsTheWeekdaysOfTheDeliveryDocuments() throws Exception {
        // Detection must report at least one changed row, which holds at least on the first run
        // because the documented supplier's weekdays are still unlearned.
        assertThat(ok(HttpMethod.POST, BASE + "/schedule/detect", WAREHOUSE, null).get("changed").asInt())
                .isPositive();

        JsonNode row = row(documented);
        // The mask 0b0001001 has bits 0 and 3 set, which matches Monday and Thursday when bit 0
        // stands for Monday.
        assertThat(row.get("detectedWeekdays").asInt()).isEqualTo(0b0001001);
        assertThat(row.get("detectedDeliveries").asInt()).isEqualTo(12);
        assertThat(row.get("source").asText()).isEqualTo("DELIVERIES");
        // Only the weekday is checked, so the result does not depend on the day the test runs.
        assertThat(LocalDate.parse(row.get("nextDelivery").asText()).getDayOfWeek()).isIn(MONDAY, THURSDAY);
    }

    @Test
    void savingOneFieldKeepsTheOthersAndTheOneDayOrderOffset() throws Exception {
        String path = BASE + "/schedule/" + edited;
        // Sends only `coverDays`; `orderOffsetDays` comes back as 1 without being sent, and the
        // source stays `CARD`.
        JsonNode saved = ok(HttpMethod.PUT, path, WAREHOUSE, Map.of("coverDays", 3));
        assertThat(saved.get("coverDays").asInt()).isEqualTo(3);
        assertThat(saved.get("orderOffsetDays").asInt()).isEqualTo(1);
        assertThat(saved.get("source").asText()).isEqualTo("CARD");

        // Setting manual weekdays (bits 1 and 4, Tuesday and Friday under the same bit order)
        // switches the source to `MANUAL` and keeps `coverDays` 3 from the previous call.
        saved = ok(HttpMethod.PUT, path, WAREHOUSE, Map.of("manualWeekdays", 0b0010010));
        assertThat(saved.get("source").asText()).isEqualTo("MANUAL");
        assertThat(saved.get("weekdays").asInt()).isEqualTo(0b0010010);
        assertThat(saved.get("coverDays").asInt()).isEqualTo(3);

        // The offset change keeps the manual weekdays, and the order day is always the next
        // delivery minus the offset, here 2 days.
        saved = ok(HttpMethod.PUT, path, WAREHOUSE, Map.of("orderOffsetDays", 2));
        assertThat(saved.get("manualWeekdays").asInt()).isEqualTo(0b0010010);
        assertThat(LocalDate.parse(saved.get("nextOrderDay").asText()))
                .isEqualTo(LocalDate.parse(saved.get("nextDelivery").asText()).minusDays(2));
    }

    @Test
    void timetableValuesOutsideTheChoicesAreRefused() throws Exception {
        String path = BASE + "/schedule/" + edited;
        // An offset of 9 is outside the 0 to 7 range named in the message.
        assertThat(call(HttpMethod.PUT, path, WAREHOUSE, Map.of("orderOffsetDays", 9)).message())
                .isEqualTo("Заявката се дава от 0 до 7 дни преди доставката.");
        // A cadence of 5 and cover of 10 days are refused as values outside the offered choices.
        assertThat(call(HttpMethod.PUT, path, WAREHOUSE, Map.of("manualCadenceDays", 5)).status()).isEqualTo(400);
        assertThat(call(HttpMethod.PUT, path, WAREHOUSE, Map.of("coverDays", 10)).status()).isEqualTo(400);
        // Checks the role rather than the value: the same valid body sent as a cashier is refused
        // with 403.
        assertThat(call(HttpMethod.PUT, path, CASHIER, Map.of("coverDays", 2)).status()).isEqualTo(403);
    }

    @Test
    void holidayAnswerMovesTheNextDeliveryOfTheOpenProposal() throws Exception {
        // At least three days ahead, and with a working-day eve, so a proposal prepared for the
        // eve is still open and for a daily supplier lands on the holiday.
        LocalDate holiday = nextHoliday(today().plusDays(3));
        JsonNode proposal = prepare(daily, holiday.minusDays(1), shop.location);
        String id = proposal.get("id").asText();
        assertThat(proposal.get("nextDeliveryDate").asText()).isEqualTo(holiday.toString());
        assertThat(proposal.at("/holidayQuestion/day").asText()).isEqualTo(holiday.toString());

        String answer = BASE + "/schedule/" + daily + "/holidays/" + holiday;
        // Answering "no delivery, next one after 2 days" must set that answer's next delivery to
        // holiday + 2. It must also move the open proposal to that date with a higher revision.
        JsonNode saved = ok(HttpMethod.PUT, answer, WAREHOUSE, Map.of("delivers", false, "days", 2));
        assertThat(find(saved.get("holidayAnswers"), "day", holiday).get("nextDelivery").asText())
                .isEqualTo(holiday.plusDays(2).toString());
        JsonNode moved = get(BASE + "/proposals/" + id, WAREHOUSE);
        assertThat(moved.get("nextDeliveryDate").asText()).isEqualTo(holiday.plusDays(2).toString());
        assertThat(moved.get("revision").asInt()).isGreaterThan(proposal.get("revision").asInt());

        // Deleting the answer empties the list and puts the proposal's next delivery back on the
        // holiday itself.
        assertThat(ok(HttpMethod.DELETE, answer, WAREHOUSE, null).get("holidayAnswers")).isEmpty();
        assertThat(get(BASE + "/proposals/" + id, WAREHOUSE).get("nextDeliveryDate").asText())
                .isEqualTo(holiday.toString());
    }

    @Test
    void holidayAnswersAreTakenOnlyForOfficialHolidaysAndAllowedGaps() throws Exception {
        LocalDate holiday = nextHoliday(today().plusDays(3));
        LocalDate workday = holiday.minusDays(1);
        String path = BASE + "/schedule/" + daily + "/holidays/";
        // The working-day eve is refused because the question is only for official holidays.
        assertThat(call(HttpMethod.PUT, path + workday, WAREHOUSE, Map.of("delivers", false, "days", 2)).message())
                .endsWith("не е официален почивен ден - въпросът е само за тях.");
        // A gap of 10 days is refused, and a body without `delivers` is refused as well.
        assertThat(call(HttpMethod.PUT, path + holiday, WAREHOUSE, Map.of("delivers", false, "days", 10)).status())
                .isEqualTo(400);
        assertThat(call(HttpMethod.PUT, path + holiday, WAREHOUSE, Map.of("days", 2)).status()).isEqualTo(400);
    }

    /** The first official holiday on or after {@code from} whose eve is a working day. */
    private LocalDate nextHoliday(LocalDate from) throws Exception {
        // Loads both the starting year and the next, because the one-year scan below crosses the
        // year end.
        java.util.Set<LocalDate> holidays = holidays(from.getYear());
        // Walks day by day for one year and returns the first holiday whose previous day is not a
        // holiday. This skips the second and later days of a run of holidays; if nothing matches,
        // the test fails with an `AssertionError`.
        for (LocalDate d = from; d.isBefore(from.plusYears(1)); d = d.plusDays(1)) {
            if (holidays.contains(d) && !holidays.contains(d.minusDays(1))) {
                return d;
            }
        }
        throw new AssertionError("no holiday within a year of " + from);
    }

    /**
     * Builds the set from the calendar endpoint for `year` and `year + 1`.
     */
    private java.util.Set<LocalDate> holidays(int year) throws Exception {
        java.util.Set<LocalDate> out = new java.util.HashSet<>();
        for (int y = year; y <= year + 1; y++) {
            for (JsonNode day : get(BASE + "/calendar?year=" + y, CASHIER).get("days")) {
                // Keeps only `HOLIDAY` days whose `moved` field is JSON null, so holidays marked
                // as moved are left out.
                if ("HOLIDAY".equals(day.get("kind").asText()) && day.get("moved").isNull()) {
                    out.add(LocalDate.parse(day.get("day").asText()));
                }
            }
        }
        return out;
    }
}
