/*
 * Drives the leave-request flow over HTTP with MockMvc. An employee, found from their bearer
 * token, reads their own month panel, counts days, and files and withdraws requests. A manager
 * token lists, counts, approves and rejects those requests, and approving one turns it into a
 * leave. Each test creates its own employee under a name from unique, so rows from different tests
 * stay apart. The shared pending count is therefore read as a baseline rather than assumed to be
 * zero. Requests go through ask, which expects 201 and returns the body, or through refused, which
 * expects 400 and a message fragment.
 */
package bg.market.purchase.staff;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

/** The employee's own panel and the manager's inbox of leave requests. */
class StaffRequestTest extends StaffTestSupport {

    /** A Monday of next year's February, a week without an official holiday. */
    private static final LocalDate MONDAY = YearMonth.of(YEAR + 1, 2).atDay(1)
            .with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));

    /**
     * The employee row is linked to the user's id, so /me finds it by that link. The panel holds
     * exactly one row, and it belongs to this employee.
     */
    @Test
    void employeeSeesTheirOwnMonthAndFilesAndWithdrawsARequest() throws Exception {
        String user = unique("maria");
        String name = unique("Мария Петрова");
        UUID id = employee(name, userIdOf(user));
        weekdays(id);
        String token = bearer(user, "CASHIER");

        JsonNode me = read("/api/staff/me?month=" + YearMonth.from(MONDAY), token);
        assertThat(me.get("employeeId").asText()).isEqualTo(id.toString());
        assertThat(me.at("/month/rows")).hasSize(1);
        assertThat(me.at("/month/rows/0/employeeId").asText()).isEqualTo(id.toString());
        assertThat(me.get("available").asInt()).isEqualTo(20);

        // The range is inclusive at both ends. MONDAY to MONDAY+4 is Monday through Friday, which
        // gives 5 in a week the field comment marks as holiday-free.
        mvc.perform(get("/api/staff/me/count").param("from", MONDAY.toString()).param("to", MONDAY.plusDays(4).toString())
                        .header("Authorization", token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.days").value(5));

        JsonNode filed = ask(token, "PAID", MONDAY, MONDAY.plusDays(4));
        assertThat(filed.get("status").asText()).isEqualTo("PENDING");
        assertThat(filed.get("countedDays").asInt()).isEqualTo(5);
        // This fresh employee has only the one request, so it must sit at index 0 of the panel's
        // requests.
        assertThat(read("/api/staff/me?month=" + YearMonth.from(MONDAY), token).at("/requests/0/id").asText())
                .isEqualTo(filed.get("id").asText());

        // After the withdrawal the balance is still the 20 read before filing.
        mvc.perform(post("/api/staff/requests/" + filed.get("id").asText() + "/withdraw").header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("WITHDRAWN"))
                .andExpect(jsonPath("$.employeeName").value(name))
                .andExpect(jsonPath("$.available").value(20));
    }

    /**
     * The leave is created directly over MONDAY..MONDAY+4, so the refusals below are checked
     * against an active leave and then against a pending request.
     */
    @Test
    void requestIsRefusedOverAnActiveLeaveOrAPendingRequestForSickLeaveAndForThePast() throws Exception {
        String user = unique("ivan");
        UUID id = employee(unique("Иван Георгиев"), userIdOf(user));
        String token = bearer(user, "CASHIER");
        String leaveId = leave(id, "PAID", MONDAY, MONDAY.plusDays(4)).at("/leave/id").asText();
        LocalDate next = MONDAY.plusDays(7);
        // Today is taken in the Europe/Sofia zone, so "yesterday" below does not depend on the
        // JVM's default zone.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Sofia"));

        // The range Thursday..next Tuesday overlaps the leave on Thursday and Friday.
        refused(token, "UNPAID", MONDAY.plusDays(3), MONDAY.plusDays(8), "вече имате отпуск");
        ask(token, "UNPAID", next, next.plusDays(2));
        refused(token, "PAID", next.plusDays(2), next.plusDays(4), "вече чака ваша заявка");
        // These sick-leave dates overlap nothing, so the refusal comes from the SICK kind alone.
        refused(token, "SICK", next.plusDays(7), next.plusDays(8), "болничният");
        refused(token, "PAID", today.minusDays(1), today.plusDays(1), "от днес нататък");

        // A cancelled leave no longer stands in the way.
        mvc.perform(post("/api/staff/leaves/" + leaveId + "/cancel").header("Authorization", ADMIN)).andExpect(status().isOk());
        // Only the cancelled leave covered this week, and the pending UNPAID request lies in the
        // next week, so the same range now passes.
        ask(token, "PAID", MONDAY, MONDAY.plusDays(4));
    }

    @Test
    void withdrawIsOnlyForTheRequesterWhileTheRequestIsPending() throws Exception {
        String user = unique("stoyan");
        employee(unique("Стоян Колев"), userIdOf(user));
        // The request is a single-day OTHER request. Only its withdraw URL is kept, so the same
        // endpoint can be hit by different users.
        String url = "/api/staff/requests/" + ask(bearer(user, "CASHIER"), "OTHER", MONDAY, MONDAY).get("id").asText() + "/withdraw";

        // Another user is refused with 400 and a message, not 403, because both tokens carry the
        // same role.
        mvc.perform(post(url).header("Authorization", bearer(unique("someone"), "CASHIER")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString("само този")));
        mvc.perform(post(url).header("Authorization", bearer(user, "CASHIER"))).andExpect(status().isOk());
        // A second withdrawal by the requester fails once the status is no longer PENDING.
        mvc.perform(post(url).header("Authorization", bearer(user, "CASHIER")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Заявката вече е оттеглена."));
    }

    /**
     * The employee has no user link, so /me has to match it by name.
     */
    @Test
    void unlinkedUserIsMatchedOnlyByAnUnambiguousActiveName() throws Exception {
        String name = unique("Иван Георгиев");
        UUID id = employee(name, null);
        // The name is lowercased, each space becomes three spaces, and it gets outer padding. The
        // match below shows that case and runs of whitespace are ignored.
        String sameNameOtherSpelling = "  " + name.toLowerCase().replace(" ", "   ") + " ";
        // The token's user is the name itself. The SHELF_STOCKER role can also reach /me.
        assertThat(read("/api/staff/me?month=" + YearMonth.from(MONDAY), bearer(sameNameOtherSpelling, "SHELF_STOCKER"))
                .get("employeeId").asText()).isEqualTo(id.toString());

        String twice = unique("Стоян Колев");
        employee(twice, null);
        employee(twice, null);
        // Two active rows with the same name make the match ambiguous. /me still answers, but with
        // a null employeeId, and filing is refused.
        assertThat(read("/api/staff/me?month=" + YearMonth.from(MONDAY), bearer(twice, "CASHIER"))
                .get("employeeId").isNull()).isTrue();
        refused(bearer(twice, "CASHIER"), "PAID", MONDAY, MONDAY, "не ви знае като служител");

        // A row linked to another account is not taken by its name.
        String linked = unique("Мария Петрова");
        employee(linked, userIdOf(unique("maria")));
        // The name is unique here, but its row is linked to a different account, so the match
        // still fails.
        refused(bearer(linked, "CASHIER"), "PAID", MONDAY, MONDAY, "не ви знае като служител");
    }

    @Test
    void managerApprovesARequestIntoALeaveAndRejectsAnother() throws Exception {
        String user = unique("petar");
        UUID id = employee(unique("Петър Петров"), userIdOf(user));
        weekdays(id);
        String token = bearer(user, "CASHIER");
        // Other tests may leave pending requests behind, so the count is checked as a difference
        // from this baseline.
        long pending = read("/api/staff/requests/pending-count", ADMIN).get("count").asLong();
        String paid = ask(token, "PAID", MONDAY, MONDAY.plusDays(4)).get("id").asText();
        String unpaid = ask(token, "UNPAID", MONDAY.plusDays(14), MONDAY.plusDays(15)).get("id").asText();

        assertThat(read("/api/staff/requests/pending-count", ADMIN).get("count").asLong()).isEqualTo(pending + 2);
        // findValuesAsText gathers every "id" field at any depth of the list.
        assertThat(read("/api/staff/requests", ADMIN).findValuesAsText("id")).contains(paid, unpaid);

        // The body sets countedDays to 4, overriding the 5 weekdays, and adds an order number and
        // a note. The response nests the request under "request".
        JsonNode approved = json(mvc.perform(send(post("/api/staff/requests/" + paid + "/approve"), ADMIN,
                Map.of("countedDays", 4, "orderNo", "5/" + (YEAR + 1), "note", "одобрено"))).andExpect(status().isOk()));
        assertThat(approved.at("/request/status").asText()).isEqualTo("APPROVED");
        // decidedBy holds the display name of the ADMIN token's user.
        assertThat(approved.at("/request/decidedBy").asText()).isEqualTo("Петя Иванова");
        JsonNode leaves = read("/api/staff/leaves?employeeId=" + id, ADMIN);
        assertThat(leaves).hasSize(1);
        assertThat(leaves.get(0).get("id").asText()).isEqualTo(approved.at("/request/leaveId").asText());
        assertThat(leaves.get(0).get("countedDays").asInt()).isEqualTo(4);
        assertThat(leaves.get(0).get("orderNo").asText()).isEqualTo("5/" + (YEAR + 1));

        // The rejection note goes as a query parameter, not in a JSON body, and no leave is
        // created.
        mvc.perform(post("/api/staff/requests/" + unpaid + "/reject").param("note", "инвентаризация").header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.request.status").value("REJECTED"))
                .andExpect(jsonPath("$.request.decisionNote").value("инвентаризация"))
                .andExpect(jsonPath("$.leave").isEmpty());
        // Rejecting after approval fails, and the message reports the earlier decision.
        mvc.perform(post("/api/staff/requests/" + paid + "/reject").header("Authorization", ADMIN))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Заявката вече е одобрена."));
        // Both requests are now decided, so the count is back at the baseline.
        assertThat(read("/api/staff/requests/pending-count", ADMIN).get("count").asLong()).isEqualTo(pending);
    }

    /**
     * When approve is sent with no body, the days are counted again under the regime at decision
     * time, and the request's note is copied to the leave.
     */
    @Test
    void approvalWithoutADecisionRecountsTheDaysAndKeepsTheRequestNote() throws Exception {
        String user = unique("georgi");
        UUID id = employee(unique("Георги Иванов"), userIdOf(user));
        JsonNode filed = json(mvc.perform(send(post("/api/staff/requests"), bearer(user, "CASHIER"), Map.of("kind", "PAID",
                "from", MONDAY.toString(), "to", MONDAY.plusDays(4).toString(), "note", "семейно пътуване")))
                .andExpect(status().isCreated()));
        assertThat(filed.get("countedDays").asInt()).isEqualTo(5);
        // The employee has no schedule for those days yet, so filing still succeeds but returns a
        // warning about it.
        assertThat(filed.get("warnings").toString()).contains("Графикът за тези дни още не е направен");

        // The regime set before the decision counts: Mondays and Wednesdays only.
        mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN, Map.of("kind", "WEEKDAYS", "weekdays", "1,3")))
                .andExpect(status().isOk());
        // The recount of Monday..Friday under days 1 and 3 leaves only Monday and Wednesday, which
        // gives 2. The leave sits under leave.leave in the response.
        mvc.perform(post("/api/staff/requests/" + filed.get("id").asText() + "/approve").header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.leave.leave.countedDays").value(2))
                .andExpect(jsonPath("$.leave.leave.note").value("семейно пътуване"));
    }

    /**
     * The approve call uses a random id and still gets 403, so the role check runs before the
     * request is looked up.
     */
    @Test
    void inboxIsForTheManagerOnly() throws Exception {
        String cashier = bearer(unique("kasa"), "CASHIER");
        mvc.perform(get("/api/staff/requests").header("Authorization", cashier)).andExpect(status().isForbidden());
        mvc.perform(post("/api/staff/requests/" + UUID.randomUUID() + "/approve").header("Authorization", cashier))
                .andExpect(status().isForbidden());
    }

    /**
     * Posts kind, from and to with the given token, expects 201 Created, and returns the parsed
     * request body.
     */
    private JsonNode ask(String token, String kind, LocalDate from, LocalDate to) throws Exception {
        return json(mvc.perform(send(post("/api/staff/requests"), token,
                Map.of("kind", kind, "from", from.toString(), "to", to.toString()))).andExpect(status().isCreated()));
    }

    /**
     * Posts the same body as ask, but expects 400 and a message containing the fragment why.
     */
    private void refused(String token, String kind, LocalDate from, LocalDate to, String why) throws Exception {
        mvc.perform(send(post("/api/staff/requests"), token, Map.of("kind", kind, "from", from.toString(), "to", to.toString())))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString(why)));
    }
}
