/*
 * Checks per-employee regimes (PUT and GET), the month schedule grid, shifts written for single
 * days, month approval and reopening, how leaves show in the grid, and the PDF print. Everything
 * goes through MockMvc with ADMIN or role tokens. The regime repository is injected so one test
 * can store a kind that the API would refuse. Each grid test uses its own month of YEAR+2, so
 * approvals and written shifts stay apart. row and cell find a schedule row by employee and a cell
 * by date, and fail the test when either is missing.
 */
package bg.market.purchase.staff;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.repository.StaffRegimeRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** The working regime, the month's schedule and its print. */
class StaffScheduleTest extends StaffTestSupport {

    /**
     * The repository is used only to store a regime kind that the PUT endpoint rejects for a fresh
     * regime.
     */
    @Autowired
    StaffRegimeRepository regimes;

    @Test
    void regimeIsSavedAndReadBack() throws Exception {
        UUID id = employee(unique("Иван Георгиев"), null);
        // A new employee has no regime yet, so GET answers 204.
        mvc.perform(get("/api/staff/regimes/" + id).header("Authorization", ADMIN)).andExpect(status().isNoContent());

        // The lowercase "cycle" is stored as CYCLE. holidaysOff was not sent but reads back true.
        // The text joins work/rest days, the hours and the summed flag.
        mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN, Map.of("kind", "cycle", "workDays", 2, "restDays", 2,
                        "cycleStart", "2031-12-01", "shiftStart", "07:00", "shiftEnd", "19:00", "summed", true,
                        "leaveDaysPerYear", 22)))
                .andExpect(status().isOk());

        mvc.perform(get("/api/staff/regimes/" + id).header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.kind").value("CYCLE"))
                .andExpect(jsonPath("$.cycleStart").value("2031-12-01"))
                .andExpect(jsonPath("$.holidaysOff").value(true))
                .andExpect(jsonPath("$.leaveDaysPerYear").value(22))
                .andExpect(jsonPath("$.text").value("2/2, 07:00-19:00, сумирано"));
    }

    @Test
    void weekdayCodesAndAKindOfANewerVersionSurviveAnEdit() throws Exception {
        UUID id = employee(unique("Мария Петрова"), null);
        mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN,
                        Map.of("kind", "WEEKDAYS", "weekdays", "1,2,9", "shiftStart", "08:00", "shiftEnd", "16:00")))
                .andExpect(status().isOk());

        // The "9" is a code of a newer version; the hours were not sent, so they stay.
        mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN, Map.of("kind", "WEEKDAYS", "weekdays", "3")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.weekdays").value("3,9"))
                .andExpect(jsonPath("$.text").value("ср, 08:00-16:00"));

        // A kind written by a newer version is kept as it is.
        var regime = regimes.findByEmployeeId(id).orElseThrow();
        regime.setKind("NIGHTS");
        regimes.save(regime);
        // The stored kind is sent back in lowercase and accepted. The other fields are kept, and
        // only leaveDaysPerYear changes.
        mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN, Map.of("kind", "nights", "leaveDaysPerYear", 25)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.kind").value("NIGHTS"))
                .andExpect(jsonPath("$.weekdays").value("3,9"))
                .andExpect(jsonPath("$.leaveDaysPerYear").value(25));
    }

    @Test
    void regimeRefusesACycleWithoutItsDaysAWeekWithoutADayAndAnUnknownKind() throws Exception {
        UUID id = employee(unique("Стоян Колев"), null);
        // The three invalid bodies are a cycle without restDays, an empty weekday list, and an
        // unknown kind.
        for (Map<String, Object> wrong : java.util.List.<Map<String, Object>>of(
                Map.of("kind", "CYCLE", "workDays", 2),
                Map.of("kind", "WEEKDAYS", "weekdays", ""),
                Map.of("kind", "NIGHTS"))) {
            mvc.perform(send(put("/api/staff/regimes/" + id), ADMIN, wrong)).andExpect(status().isBadRequest());
        }
        // Still 204, so none of the rejected PUTs saved a regime.
        mvc.perform(get("/api/staff/regimes/" + id).header("Authorization", ADMIN)).andExpect(status().isNoContent());
    }

    @Test
    void approvedMonthRefusesEditsUntilItIsReopened() throws Exception {
        YearMonth month = YearMonth.of(YEAR + 2, 3);
        UUID id = employee(unique("Иван Георгиев"), null);
        weekdays(id);
        String day = "/api/staff/schedule/" + id + "/" + month.atDay(10);
        mvc.perform(send(put(day), ADMIN, Map.of("kind", "WORK", "starts", "09:00", "ends", "13:00")))
                .andExpect(status().isNoContent());

        // Approving the month returns the grid together with the approval flag and who approved
        // it.
        JsonNode approved = json(mvc.perform(post("/api/staff/schedule/" + month + "/approve").header("Authorization", ADMIN))
                .andExpect(status().isOk()));
        assertThat(approved.get("approved").asBoolean()).isTrue();
        assertThat(approved.get("approvedBy").asText()).isEqualTo("Петя Иванова");
        // The pattern is written as shifts of the employee.
        assertThat(row(approved, id).get("cells").findValues("written")).allMatch(JsonNode::asBoolean);

        // Both editing and deleting a day fail while the month is approved.
        mvc.perform(send(put(day), ADMIN, Map.of("kind", "REST"))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString("утвърден")));
        mvc.perform(delete(day).header("Authorization", ADMIN)).andExpect(status().isBadRequest());

        JsonNode reopened = json(mvc.perform(post("/api/staff/schedule/" + month + "/reopen").header("Authorization", ADMIN))
                .andExpect(status().isOk()));
        assertThat(reopened.get("approved").asBoolean()).isFalse();
        // Reopening clears the flag but keeps the written cells. After that, editing works again.
        assertThat(row(reopened, id).get("cells").findValues("written")).allMatch(JsonNode::asBoolean);
        mvc.perform(send(put(day), ADMIN, Map.of("kind", "REST"))).andExpect(status().isNoContent());
    }

    @Test
    void writtenShiftBeatsTheRegimeAndKeepsTheHoursThatWereNotSent() throws Exception {
        YearMonth month = YearMonth.of(YEAR + 2, 4);
        UUID id = employee(unique("Мария Петрова"), null);
        weekdays(id);
        LocalDate saturday = month.atDay(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SATURDAY));
        LocalDate tuesday = month.atDay(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.TUESDAY));
        String base = "/api/staff/schedule/" + id + "/";

        mvc.perform(send(put(base + saturday), ADMIN, Map.of("kind", "WORK", "starts", "09:00", "ends", "13:00")))
                .andExpect(status().isNoContent());
        // This PUT sends only a note. The 09:00-13:00 hours from the previous PUT stay, as the
        // assertions below confirm.
        mvc.perform(send(put(base + saturday), ADMIN, Map.of("kind", "WORK", "note", "опис")))
                .andExpect(status().isNoContent());
        mvc.perform(send(put(base + tuesday), ADMIN, Map.of("kind", "REST"))).andExpect(status().isNoContent());

        JsonNode row = row(read("/api/staff/schedule?month=" + month, ADMIN), id);
        JsonNode sat = cell(row, saturday);
        assertThat(sat.get("kind").asText()).isEqualTo("WORK");
        // Times come back with seconds, in HH:mm:ss form.
        assertThat(sat.get("starts").asText()).isEqualTo("09:00:00");
        assertThat(sat.get("ends").asText()).isEqualTo("13:00:00");
        assertThat(sat.get("note").asText()).isEqualTo("опис");
        assertThat(cell(row, tuesday).get("kind").asText()).isEqualTo("REST");
        assertThat(cell(row, tuesday).get("starts").isNull()).isTrue();

        // Deleting the written Tuesday makes the cell fall back to the regime: WORK from 08:00, no
        // longer written.
        mvc.perform(delete(base + tuesday).header("Authorization", ADMIN)).andExpect(status().isNoContent());
        JsonNode back = cell(row(read("/api/staff/schedule?month=" + month, ADMIN), id), tuesday);
        assertThat(back.get("kind").asText()).isEqualTo("WORK");
        assertThat(back.get("starts").asText()).isEqualTo("08:00:00");
        assertThat(back.get("written").asBoolean()).isFalse();
    }

    @Test
    void gridShowsTheNewestOverlappingLeaveAndHidesItsKindFromOthers() throws Exception {
        YearMonth month = YearMonth.of(YEAR + 2, 5);
        UUID id = employee(unique("Стоян Колев"), null);
        weekdays(id);
        // The PAID leave covers days 11 to 15. The later SICK leave covers only day 13.
        leave(id, "PAID", month.atDay(11), month.atDay(15));
        leave(id, "SICK", month.atDay(13), month.atDay(13));

        JsonNode row = row(read("/api/staff/schedule?month=" + month, ADMIN), id);
        // Day 12 has only PAID, day 13 shows the newer SICK leave, and day 16 is past both, so it
        // is null.
        assertThat(cell(row, month.atDay(12)).get("leave").asText()).isEqualTo("PAID");
        assertThat(cell(row, month.atDay(13)).get("leave").asText()).isEqualTo("SICK");
        assertThat(cell(row, month.atDay(16)).get("leave").isNull()).isTrue();

        // A cashier sees the same grid, but any leave kind is masked as ABSENT.
        JsonNode seen = row(read("/api/staff/schedule?month=" + month, bearer("kasa", "CASHIER")), id);
        assertThat(cell(seen, month.atDay(13)).get("leave").asText()).isEqualTo("ABSENT");
    }

    @Test
    void schedulePdfPrintsTheMonthInCyrillic() throws Exception {
        YearMonth month = YearMonth.of(YEAR + 2, 6);
        String name = unique("Стоян Колев");
        weekdays(employee(name, null));

        // pdfText extracts the PDF's text. The check looks for the title, the month's name, the
        // firm, the signer between slashes, and the employee's name.
        String text = pdfText(mvc.perform(get("/api/staff/schedule/" + month + "/pdf").header("Authorization", ADMIN))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF)));
        assertThat(text).contains("ГРАФИК ЗА РАБОТАТА", "юни", "Пролет Маркет ЕООД", "/Петя Иванова/", name);
    }

    /**
     * Scans the rows linearly for a matching employeeId text and throws AssertionError so a
     * missing row fails the test.
     */
    private static JsonNode row(JsonNode schedule, UUID employeeId) {
        for (JsonNode row : schedule.get("rows")) {
            if (row.get("employeeId").asText().equals(employeeId.toString())) return row;
        }
        throw new AssertionError("no row for " + employeeId);
    }

    /**
     * Matches each cell's "day" text against LocalDate.toString, which is yyyy-MM-dd. It throws
     * AssertionError when no cell has that date.
     */
    private static JsonNode cell(JsonNode row, LocalDate day) {
        for (JsonNode cell : row.get("cells")) {
            if (cell.get("day").asText().equals(day.toString())) return cell;
        }
        throw new AssertionError("no cell for " + day);
    }
}
