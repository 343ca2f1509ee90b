/*
 * Drives the employee endpoints through MockMvc as different roles and reads the JSON replies with
 * Jackson. Each test creates its own employees, with names that carry a random tag. A single
 * lookup finds them both in the employee list, keyed by id, and in salary rows, keyed by
 * employeeId. Salary payments are posted as ordinary expenses that carry an employee id, so the
 * salary-status and monthly salary endpoints are checked against what those expenses add up to per
 * calendar month.
 */
package bg.market.purchase.expense;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The employee list (Заплати) and what is paid and what remains of the month's salaries. */
class EmployeeTest extends IntegrationTest {

    /**
     * The current day in the Sofia zone rather than the JVM default zone, so payments dated today
     * fall in the local calendar month.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    private final String admin = bearer("upravitel", "ADMIN");
    /**
     * The first eight characters of a random UUID, added to the names so that each run creates
     * names it has not used before.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Sends every request as JSON with the given bearer token; an empty map still sends "{}" as
     * the body.
     */
    private ResultActions send(MockHttpServletRequestBuilder request, String token, Map<String, ?> body)
            throws Exception {
        return mvc.perform(request.header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    private JsonNode json(ResultActions result) throws Exception {
        return JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /**
     * Creates an employee as the administrator, requires 201 Created and returns the new id as
     * text.
     */
    private String employee(Map<String, ?> body) throws Exception {
        return json(send(post("/api/employees"), admin, body).andExpect(status().isCreated())).get("id").asText();
    }

    /**
     * Salary rows name the employee in employeeId and employee rows in id, so the field is chosen
     * per node; returns null when no row matches, which the tests use to check that something is
     * absent.
     */
    private static JsonNode find(JsonNode list, String id) {
        return StreamSupport.stream(list.spliterator(), false)
                .filter(n -> n.get(n.has("employeeId") ? "employeeId" : "id").asText().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * Records a payment as an expense of the given category on the given day, tied to the
     * employee.
     */
    private void pay(String employeeId, String category, String amount, LocalDate day) throws Exception {
        send(post("/api/expenses"), admin, Map.of("spentOn", day.toString(), "category", category,
                "amount", amount, "employeeId", employeeId)).andExpect(status().isCreated());
    }

    @Test
    void employeeListHidesSalaryAndNoteFromAllButTheManager() throws Exception {
        // The name is sent with surrounding spaces and the salary as "1200.5"; the list must
        // return the trimmed name and a salary equal in value to 1200.50.
        String id = employee(Map.of("fullName", "  Стоян Колев " + tag + " ", "monthlySalary", "1200.5",
                "note", "нощни смени"));

        JsonNode mine = find(json(mvc.perform(get("/api/employees").header("Authorization", admin))), id);
        assertThat(mine.get("fullName").asText()).isEqualTo("Стоян Колев " + tag);
        assertThat(mine.get("monthlySalary").decimalValue()).isEqualByComparingTo("1200.50");
        assertThat(mine.get("note").asText()).isEqualTo("нощни смени");

        // A cashier token still sees the name but gets salary and note as JSON null.
        JsonNode seen = find(json(mvc.perform(get("/api/employees")
                .header("Authorization", bearer("kasa", "CASHIER")))), id);
        assertThat(seen.get("fullName").asText()).isEqualTo("Стоян Колев " + tag);
        assertThat(seen.get("monthlySalary").isNull()).isTrue();
        assertThat(seen.get("note").isNull()).isTrue();

        // Creating an employee as a cashier gets 403, and a blank name gets 400 even for the
        // administrator.
        send(post("/api/employees"), bearer("kasa", "CASHIER"), Map.of("fullName", "Х", "monthlySalary", "1"))
                .andExpect(status().isForbidden());
        send(post("/api/employees"), admin, Map.of("fullName", " ", "monthlySalary", "1"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void updateTouchesUserIdAndNoteOnlyWhenSentAndDeactivationLeavesTheActiveList() throws Exception {
        String user = UUID.randomUUID().toString();
        String id = employee(Map.of("fullName", "Гергана Димова " + tag, "monthlySalary", "900",
                "userId", user, "note", "на половин ден"));

        // This PUT leaves out userId and note, and both keep their values, so an absent field is
        // left unchanged.
        send(put("/api/employees/" + id), admin, Map.of("fullName", "Гергана Петрова " + tag, "monthlySalary", "950"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userId").value(user))
                .andExpect(jsonPath("$.note").value("на половин ден"))
                .andExpect(jsonPath("$.monthlySalary").value(950.0));
        // Map.of rejects null values, so a HashMap carries the explicit nulls that clear userId
        // and note.
        Map<String, Object> clearing = new HashMap<>(Map.of("fullName", "Гергана Петрова " + tag,
                "monthlySalary", "950"));
        clearing.put("note", null);
        clearing.put("userId", null);
        send(put("/api/employees/" + id), admin, clearing)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userId").isEmpty())
                .andExpect(jsonPath("$.note").isEmpty())
                .andExpect(jsonPath("$.active").value(true));

        // After deactivation the employee is missing from activeOnly=true but still present in the
        // unfiltered list.
        send(post("/api/employees/" + id + "/deactivate"), admin, Map.of())
                .andExpect(status().isOk()).andExpect(jsonPath("$.active").value(false));
        assertThat(find(json(mvc.perform(get("/api/employees?activeOnly=true").header("Authorization", admin))), id))
                .isNull();
        assertThat(find(json(mvc.perform(get("/api/employees").header("Authorization", admin))), id)).isNotNull();
    }

    @Test
    void salaryStatusCountsOnlyTheMonthsSalaryPayments() throws Exception {
        String id = employee(Map.of("fullName", "Пенка Стоянова " + tag, "monthlySalary", "1000"));
        // Day 15 exists in every month, so the previous month's payment always has a valid date.
        LocalDate lastMonth = TODAY.minusMonths(1).withDayOfMonth(15);
        pay(id, "SALARY", "300", TODAY);
        pay(id, "SALARY", "200", lastMonth);
        pay(id, "BONUS", "50", TODAY);

        // A warehouse token may read one employee's salary status. A salary of 1000 with 300 of
        // SALARY paid this month leaves 700 remaining. Last month's 200 and the 50 BONUS are not
        // counted as paid, and the bonus is reported on its own.
        JsonNode now = json(mvc.perform(get("/api/employees/" + id + "/salary-status")
                .header("Authorization", bearer("sklad", "WAREHOUSE"))).andExpect(status().isOk()));
        assertThat(now.get("paid").decimalValue()).isEqualByComparingTo("300");
        assertThat(now.get("remaining").decimalValue()).isEqualByComparingTo("700");
        assertThat(now.get("bonuses").decimalValue()).isEqualByComparingTo("50");
        // The previous month is requested in the yyyy-MM form that YearMonth prints, and its row
        // shows only the 200 paid then, with no bonuses.
        JsonNode before = find(json(mvc.perform(get("/api/employees/salaries?month=" + YearMonth.from(lastMonth))
                .header("Authorization", admin)).andExpect(status().isOk())), id);
        assertThat(before.get("paid").decimalValue()).isEqualByComparingTo("200");
        assertThat(before.get("bonuses").decimalValue()).isEqualByComparingTo("0");

        // 300 plus 900 makes 1200 against a salary of 1000, and the list with no month parameter
        // must report remaining as 0, not -200.
        pay(id, "SALARY", "900", TODAY);
        assertThat(find(json(mvc.perform(get("/api/employees/salaries").header("Authorization", admin))), id)
                .get("remaining").decimalValue()).isEqualByComparingTo("0");
        mvc.perform(get("/api/employees/" + id + "/salary-status").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden());
        // A month written as month.year is refused with 400.
        mvc.perform(get("/api/employees/salaries?month=12.2026").header("Authorization", admin))
                .andExpect(status().isBadRequest());
    }

    @Test
    void inactiveEmployeeIsListedForAMonthOnlyWhenPaidInIt() throws Exception {
        // Two employees with the same salary, only one of them paid this month, and then both are
        // deactivated.
        String paid = employee(Map.of("fullName", "Напуснал с плащане " + tag, "monthlySalary", "800"));
        String unpaid = employee(Map.of("fullName", "Напуснал без плащане " + tag, "monthlySalary", "800"));
        pay(paid, "SALARY", "120", TODAY);
        send(post("/api/employees/" + paid + "/deactivate"), admin, Map.of()).andExpect(status().isOk());
        send(post("/api/employees/" + unpaid + "/deactivate"), admin, Map.of()).andExpect(status().isOk());

        // In the current month's salaries the paid employee is listed, marked inactive, with its
        // 120; the unpaid one is left out.
        JsonNode month = json(mvc.perform(get("/api/employees/salaries").header("Authorization", admin)));
        assertThat(find(month, paid).get("active").asBoolean()).isFalse();
        assertThat(find(month, paid).get("paid").decimalValue()).isEqualByComparingTo("120");
        assertThat(find(month, unpaid)).isNull();
    }
}
