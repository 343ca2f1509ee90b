/*
 * Drives the staff leave ledger through MockMvc as an administrator: counting leave days,
 * creating, editing and cancelling leave, printing the request and order PDFs, yearly balance
 * pools and carrying leftover days into the next year. Each test makes its own employee through
 * the inherited `employee` helper with a `unique` name, so ledgers, balances and audit searches by
 * name do not mix between tests. `MONDAY` is the first Monday of February two years after `YEAR`,
 * so a week from it contains no official holiday. Most counting tests first give the employee a
 * weekday regime through `weekdays`. `audit` reads the shared stub store's control log under its
 * lock.
 */
package bg.market.purchase.staff;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The leave ledger, its papers, the balances and the leave years. */
class StaffLeaveTest extends StaffTestSupport {

    /** A Monday of a week without an official holiday (February has none). */
    private static final LocalDate MONDAY = YearMonth.of(YEAR + 2, 2).atDay(1)
            .with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));

    @Test
    void leaveIsCountedRecordedEditedAndCancelled() throws Exception {
        // Every test in this class uses the same four helpers: `employee` creates the person,
        // `weekdays` sets the regime, `leave` saves a leave and `read` parses a GET.
        UUID id = employee(unique("Мария Петрова"), null);
        weekdays(id);
        LocalDate friday = MONDAY.plusDays(4);

        // Monday to Friday under a weekday regime, in a week without holidays, counts 5 days.
        mvc.perform(get("/api/staff/leaves/count").param("employeeId", id.toString())
                        .param("from", MONDAY.toString()).param("to", friday.toString()).header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.days").value(5))
                .andExpect(jsonPath("$.rule").value("работните дни по графика, без официалните празници"));

        // A fresh employee without overlapping leave gets no warnings.
        JsonNode saved = leave(id, "PAID", MONDAY, friday);
        assertThat(saved.at("/leave/countedDays").asInt()).isEqualTo(5);
        assertThat(saved.get("warnings")).isEmpty();
        String leaveId = saved.at("/leave/id").asText();

        // Extending the leave to the following Monday adds one working day, 5 + 1 = 6.
        mvc.perform(send(put("/api/staff/leaves/" + leaveId), ADMIN, Map.of("employeeId", id, "kind", "PAID",
                        "from", MONDAY.toString(), "to", MONDAY.plusDays(7).toString())))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.leave.countedDays").value(6));

        // Cancelling keeps the leave, marks it cancelled and records who cancelled it.
        mvc.perform(post("/api/staff/leaves/" + leaveId + "/cancel").header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.cancelled").value(true))
                .andExpect(jsonPath("$.cancelledBy").value("Петя Иванова"));

        // The cancelled leave is still listed for its year, and the next year's list is empty
        // because the whole leave lies in February.
        JsonNode list = read("/api/staff/leaves?employeeId=" + id + "&year=" + MONDAY.getYear(), ADMIN);
        assertThat(list).hasSize(1);
        assertThat(list.get(0).get("cancelled").asBoolean()).isTrue();
        assertThat(read("/api/staff/leaves?employeeId=" + id + "&year=" + (MONDAY.getYear() + 1), ADMIN)).isEmpty();
    }

    @Test
    void countSkipsHolidaysOnWeekdaysButNotOnACycleAndFallsBackToTheCalendar() throws Exception {
        // Monday 22 to Friday 26 December 2031: 24-26 are official holidays.
        UUID weekdays = employee(unique("Иван Георгиев"), null);
        // A weekday regime skips the three holidays among the five days, leaving 2.
        weekdays(weekdays);
        UUID cycle = employee(unique("Стоян Колев"), null);
        // A cycle of one work day and no rest days makes every day a working day. Holidays are not
        // skipped on a cycle, so all 5 days count.
        mvc.perform(send(put("/api/staff/regimes/" + cycle), ADMIN,
                Map.of("kind", "CYCLE", "workDays", 1, "restDays", 0, "cycleStart", "2031-12-01"))).andExpect(status().isOk());
        UUID none = employee(unique("Петър Петров"), null);

        String range = "&from=2031-12-22&to=2031-12-26";
        // These three counts run over the same range: the weekday regime, the cycle and the
        // employee with no regime.
        assertThat(read("/api/staff/leaves/count?employeeId=" + weekdays + range, ADMIN).get("days").asInt()).isEqualTo(2);
        assertThat(read("/api/staff/leaves/count?employeeId=" + cycle + range, ADMIN).get("days").asInt()).isEqualTo(5);
        // With no regime the count falls back to the calendar, giving the same 2 days, and lists
        // all 5 days as unplanned.
        JsonNode calendar = read("/api/staff/leaves/count?employeeId=" + none + range, ADMIN);
        assertThat(calendar.get("days").asInt()).isEqualTo(2);
        assertThat(calendar.get("rule").asText()).isEqualTo("работните дни по календара");
        assertThat(calendar.get("unplannedDays")).hasSize(5);
    }

    @Test
    void editKeepsAHandCountUnlessOneIsSentAndRefusesACancelledLeave() throws Exception {
        UUID id = employee(unique("Иван Георгиев"), null);
        weekdays(id);
        // A hand count of 3 is stored next to the automatic count of 5.
        JsonNode saved = json(mvc.perform(send(post("/api/staff/leaves"), ADMIN, Map.of("employeeId", id, "kind", "UNPAID",
                "from", MONDAY.toString(), "to", MONDAY.plusDays(4).toString(), "countedDays", 3))).andExpect(status().isCreated()));
        assertThat(saved.at("/leave/countedAuto").asInt()).isEqualTo(5);
        String url = "/api/staff/leaves/" + saved.at("/leave/id").asText();

        // A `HashMap` copy is used because `Map.of` rejects null values, and the second edit has
        // to send `countedDays` as null.
        Map<String, Object> longer = new HashMap<>(Map.of("employeeId", id, "kind", "UNPAID",
                "from", MONDAY.toString(), "to", MONDAY.plusDays(7).toString()));
        // Leaving out `countedDays` keeps the hand count of 3, while the automatic count follows
        // the longer range to 6.
        mvc.perform(send(put(url), ADMIN, longer)).andExpect(status().isOk())
                .andExpect(jsonPath("$.leave.countedDays").value(3))
                .andExpect(jsonPath("$.leave.countedAuto").value(6));
        // Sending an explicit null clears the hand count, so the counted days become the automatic
        // 6.
        longer.put("countedDays", null);
        mvc.perform(send(put(url), ADMIN, longer)).andExpect(status().isOk())
                .andExpect(jsonPath("$.leave.countedDays").value(6));

        // A sick day inside the unpaid leave is still saved, but with an overlap warning.
        JsonNode overlapping = leave(id, "SICK", MONDAY.plusDays(2), MONDAY.plusDays(2));
        assertThat(overlapping.get("warnings").get(0).asText()).contains("друг отпуск");

        mvc.perform(post(url + "/cancel").header("Authorization", ADMIN)).andExpect(status().isOk());
        // Once cancelled, the leave refuses edits with 400 and a message about the cancellation.
        mvc.perform(send(put(url), ADMIN, longer)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString("отменен")));
    }

    @Test
    void leavePapersPrintTheRequestAndTheOrderInCyrillic() throws Exception {
        String name = unique("Мария Петрова");
        UUID id = employee(name, null);
        weekdays(id);
        // `orderNo` is printed on the order PDF below.
        JsonNode saved = json(mvc.perform(send(post("/api/staff/leaves"), ADMIN, Map.of("employeeId", id, "kind", "PAID",
                "from", MONDAY.toString(), "to", MONDAY.plusDays(4).toString(), "orderNo", "17/" + MONDAY.getYear())))
                .andExpect(status().isCreated()));
        String url = "/api/staff/leaves/" + saved.at("/leave/id").asText();

        // `pdfText` extracts the text of each PDF. The request must carry the spaced heading, the
        // employee's name between slashes and the kind of leave; the order must carry the order
        // number and the legal article.
        String request = pdfText(mvc.perform(get(url + "/request.pdf").header("Authorization", ADMIN))
                .andExpect(status().isOk()).andExpect(content().contentType(MediaType.APPLICATION_PDF)));
        assertThat(request).contains("М О Л Б А", "Пролет Маркет ЕООД", "/" + name + "/", "платен годишен отпуск");

        String order = pdfText(mvc.perform(get(url + "/order.pdf").header("Authorization", ADMIN))
                .andExpect(status().isOk()).andExpect(content().contentType(MediaType.APPLICATION_PDF)));
        assertThat(order).contains("З А П О В Е Д", "№ 17/" + MONDAY.getYear(), "чл. 155 от Кодекса на труда", "/" + name + "/");
    }

    @Test
    void leavePapersAreRefusedForSickAndParentalLeave() throws Exception {
        UUID id = employee(unique("Стоян Колев"), null);
        // No regime is set here, since only the refusal of papers for these kinds is checked.
        String sick = leave(id, "SICK", MONDAY, MONDAY).at("/leave/id").asText();
        String parental = leave(id, "PARENTAL", MONDAY.plusDays(1), MONDAY.plusDays(60)).at("/leave/id").asText();

        // The request for sick leave and the order for parental leave are both refused with 400.
        mvc.perform(get("/api/staff/leaves/" + sick + "/request.pdf").header("Authorization", ADMIN))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.startsWith("За болничен")));
        mvc.perform(get("/api/staff/leaves/" + parental + "/order.pdf").header("Authorization", ADMIN))
                .andExpect(status().isBadRequest());
    }

    @Test
    void balancesShowTheYearlyPoolsAndPaidLeaveDrawsFromTheOldest() throws Exception {
        UUID id = employee(unique("Иван Георгиев"), null);
        // The previous year's pool gets 10 days, with a note, and the current year gets 20.
        mvc.perform(send(put("/api/staff/balances/" + id + "/" + (YEAR - 1)), ADMIN,
                Map.of("entitledDays", 10, "carriedInDays", 0, "note", "от старата програма"))).andExpect(status().isOk());
        mvc.perform(send(put("/api/staff/balances/" + id + "/" + YEAR), ADMIN, Map.of("entitledDays", 20)))
                .andExpect(status().isOk());
        // 12 counted days take all 10 from the older pool first, then 2 from the current one.
        JsonNode saved = json(mvc.perform(send(post("/api/staff/leaves"), ADMIN, Map.of("employeeId", id, "kind", "PAID",
                "from", YEAR + "-01-12", "to", YEAR + "-01-30", "countedDays", 12))).andExpect(status().isCreated()));
        assertThat(saved.at("/leave/takenByYear/" + (YEAR - 1)).asInt()).isEqualTo(10);
        assertThat(saved.at("/leave/takenByYear/" + YEAR).asInt()).isEqualTo(2);

        JsonNode balance = read("/api/staff/balances/" + id, ADMIN);
        // 18 is 20 - 2, since the older pool is now at zero; `pools` lists the oldest year first.
        assertThat(balance.get("available").asInt()).isEqualTo(18);
        JsonNode old = balance.get("pools").get(0);
        assertThat(old.get("year").asInt()).isEqualTo(YEAR - 1);
        assertThat(old.get("remaining").asInt()).isZero();
        assertThat(old.get("note").asText()).isEqualTo("от старата програма");
        assertThat(read("/api/staff/balances", ADMIN).findValues("employeeId").stream().map(JsonNode::asText))
                .contains(id.toString());

        // Setting a balance two years ahead is refused with 400.
        mvc.perform(send(put("/api/staff/balances/" + id + "/" + (YEAR + 2)), ADMIN, Map.of("entitledDays", 20)))
                .andExpect(status().isBadRequest());
    }

    @Test
    void paidLeaveBeyondTheBalanceWarnsAndAPoolPastItsSecondYearExpires() throws Exception {
        UUID id = employee(unique("Стоян Колев"), null);
        // This 5-day pool has expired; the employee's later pools are not set here, so they hold
        // their default of 20 days each.
        mvc.perform(send(put("/api/staff/balances/" + id + "/" + (YEAR - 3)), ADMIN, Map.of("entitledDays", 5)))
                .andExpect(status().isOk());
        // Pools of YEAR-2, YEAR-1 and YEAR hold 20 each; the one of YEAR-3 has expired.
        JsonNode saved = json(mvc.perform(send(post("/api/staff/leaves"), ADMIN, Map.of("employeeId", id, "kind", "PAID",
                "from", YEAR + "-02-02", "to", YEAR + "-04-30", "countedDays", 63))).andExpect(status().isCreated()));
        // 63 counted days against 60 available gives an over-balance of 3, reported both as a
        // field and as a warning.
        assertThat(saved.at("/leave/overBalance").asInt()).isEqualTo(3);
        assertThat(saved.get("warnings").get(0).asText()).contains("надвишава остатъка с 3 дни");

        JsonNode balance = read("/api/staff/balances/" + id, ADMIN);
        // The expired pool's 5 days are shown on their own, and nothing is left available.
        assertThat(balance.get("expired").asInt()).isEqualTo(5);
        assertThat(balance.get("available").asInt()).isZero();
        assertThat(balance.get("overBalance").asInt()).isEqualTo(3);
    }

    @Test
    void leftoverLeaveIsCarriedIntoNextYearAndTheCarryIsCancelled() throws Exception {
        String name = unique("Мария Петрова");
        UUID id = employee(name, null);
        // Ten days in the previous year, all unused, are the leftover the transfer moves.
        mvc.perform(send(put("/api/staff/balances/" + id + "/" + (YEAR - 1)), ADMIN, Map.of("entitledDays", 10)))
                .andExpect(status().isOk());
        Map<String, Object> body = Map.of("year", YEAR - 1, "employeeId", id);

        // The transfer answers with a list of employee rows, and this one's first row shows 10
        // days moved out of the previous year. It also allows the transfer to be cancelled and
        // writes one `LEAVE_TRANSFERRED` audit event naming both years.
        JsonNode moved = json(mvc.perform(send(post("/api/staff/leave-years/transfer"), ADMIN, body)).andExpect(status().isOk()));
        assertThat(moved.get(0).at("/transferredOut/0/originYear").asInt()).isEqualTo(YEAR - 1);
        assertThat(moved.get(0).at("/transferredOut/0/days").asInt()).isEqualTo(10);
        assertThat(moved.get(0).get("canCancelTransfer").asBoolean()).isTrue();
        assertThat(audit(name)).hasSize(1).allMatch(e -> e.type().equals("LEAVE_TRANSFERRED")
                && e.details().contains("10 дни от " + (YEAR - 1) + " в " + YEAR));

        // The receiving year shows the same 10 days as transferred in for this employee.
        JsonNode next = read("/api/staff/leave-years?year=" + YEAR, ADMIN);
        assertThat(next.findParents("employeeId").stream().filter(r -> r.get("employeeId").asText().equals(id.toString()))
                .findFirst().orElseThrow().at("/transferredIn/0/days").asInt()).isEqualTo(10);

        // Cancelling empties `transferredOut`, makes the transfer possible again and adds a second
        // audit event.
        mvc.perform(send(post("/api/staff/leave-years/transfer/cancel"), ADMIN, body)).andExpect(status().isOk())
                .andExpect(jsonPath("$.transferredOut").isEmpty())
                .andExpect(jsonPath("$.canTransfer").value(true));
        assertThat(audit(name)).hasSize(2).last().matches(e -> e.details().startsWith("Отменено прехвърляне"));
    }

    @Test
    void transferWaitsForDecemberAndItsCancelIsRefusedOnceCarriedDaysAreUsed() throws Exception {
        UUID id = employee(unique("Иван Георгиев"), null);
        // A year's leftover can be transferred only from 1 December of that year, so the following
        // year is refused with that message.
        mvc.perform(send(post("/api/staff/leave-years/transfer"), ADMIN, Map.of("year", YEAR + 1, "employeeId", id)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Остатъкът от " + (YEAR + 1) + " се прехвърля от 1 декември " + (YEAR + 1) + "."));

        mvc.perform(send(put("/api/staff/balances/" + id + "/" + (YEAR - 1)), ADMIN, Map.of("entitledDays", 3)))
                .andExpect(status().isOk());
        Map<String, Object> body = Map.of("year", YEAR - 1, "employeeId", id);
        // Cancelling before any transfer exists answers 404.
        mvc.perform(send(post("/api/staff/leave-years/transfer/cancel"), ADMIN, body)).andExpect(status().isNotFound());
        mvc.perform(send(post("/api/staff/leave-years/transfer"), ADMIN, body)).andExpect(status().isOk());
        // Two days of paid leave in the following year use up the carried days.
        mvc.perform(send(post("/api/staff/leaves"), ADMIN, Map.of("employeeId", id, "kind", "PAID",
                "from", (YEAR + 1) + "-02-02", "to", (YEAR + 1) + "-02-03", "countedDays", 2))).andExpect(status().isCreated());

        // Now cancelling is refused, naming the 2 days already used.
        mvc.perform(send(post("/api/staff/leave-years/transfer/cancel"), ADMIN, body))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString("вече са ползвани 2 дни")));
        // A body without `employeeId` is refused with 400.
        mvc.perform(send(post("/api/staff/leave-years/transfer/cancel"), ADMIN, Map.of("year", YEAR - 1)))
                .andExpect(status().isBadRequest());
    }

    /** The control-log events of the stand-in sales-service that name the employee. */
    private static List<Store.AuditEvent> audit(String name) {
        // Filters the shared store's events under its lock, skipping events without details, and
        // returns them as a list.
        Store store = STUBS.store();
        synchronized (store) {
            return store.auditEvents.stream().filter(e -> e.details() != null && e.details().contains(name)).toList();
        }
    }
}
