/*
 * Helpers for the staff integration tests, which call the employee, work-regime and leave
 * endpoints through MockMvc as an admin and read back JSON or PDF answers. Every request is built
 * by send, which adds the token, the JSON content type and the serialized body, and json parses
 * each answer. The methods employee, weekdays and leave each check the expected status before they
 * return, so a test that uses them fails at the call that went wrong.
 */
package bg.market.purchase.staff;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Calls of the staff jobs shared by the staff tests: employees, regimes, leaves. */
abstract class StaffTestSupport extends IntegrationTest {

    /**
     * Authorization value for an ADMIN user, sent on every request these helpers make.
     */
    protected static final String ADMIN = bearer("Петя Иванова", "ADMIN");

    /** The shop's year: the tests that depend on "today" take their dates from it. */
    protected static final int YEAR = LocalDate.now(ZoneId.of("Europe/Sofia")).getYear();

    /** A name no other test uses, so that matching by name stays unambiguous. */
    protected static String unique(String name) {
        // Appends six hexadecimal characters of a random UUID, so "Clerk" becomes something like
        // "Clerk 3f9a1c".
        return name + " " + UUID.randomUUID().toString().substring(0, 6);
    }

    /** The user id the stand-in sign-in gives a user who gave none. */
    protected static UUID userIdOf(String username) {
        // Builds a name-based (MD5, type 3) UUID of "user:" plus the username, so the same
        // username always gives the same id and a test can work it out in advance.
        return UUID.nameUUIDFromBytes(("user:" + username).getBytes(StandardCharsets.UTF_8));
    }

    protected UUID employee(String fullName, UUID userId) throws Exception {
        // A LinkedHashMap rather than Map.of, because Map.of rejects null values and userId may be
        // null.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fullName", fullName);
        body.put("monthlySalary", 1500);
        body.put("userId", userId);
        // Expects 201 Created, then takes the new employee's id from the "id" field of the answer.
        return UUID.fromString(json(mvc.perform(send(post("/api/employees"), ADMIN, body))
                .andExpect(status().isCreated())).get("id").asText());
    }

    /** Monday to Friday, 08:00-16:30, official holidays off. */
    protected void weekdays(UUID employeeId) throws Exception {
        // The weekday numbers 1 to 5 go as one comma-separated string, and the call must answer
        // 200.
        mvc.perform(send(put("/api/staff/regimes/" + employeeId), ADMIN,
                        Map.of("kind", "WEEKDAYS", "weekdays", "1,2,3,4,5", "shiftStart", "08:00", "shiftEnd", "16:30")))
                .andExpect(status().isOk());
    }

    protected JsonNode leave(UUID employeeId, String kind, LocalDate from, LocalDate to) throws Exception {
        return json(mvc.perform(send(post("/api/staff/leaves"), ADMIN,
                        Map.of("employeeId", employeeId, "kind", kind, "from", from.toString(), "to", to.toString())))
                .andExpect(status().isCreated()));
    }

    protected JsonNode read(String url, String token) throws Exception {
        return json(mvc.perform(get(url).header("Authorization", token)).andExpect(status().isOk()));
    }

    protected static MockHttpServletRequestBuilder send(MockHttpServletRequestBuilder request, String token,
                                                        Object body) throws Exception {
        // The shared JSON mapper serializes the body, so a Map is sent as a JSON object.
        return request.header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(body));
    }

    protected static JsonNode json(ResultActions result) throws Exception {
        // Decodes the answer as UTF-8 so that Cyrillic text in it comes through intact.
        return JSON.readTree(result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The text of every page of a PDF answer. */
    protected static String pdfText(ResultActions result) throws Exception {
        // Reads the raw bytes of the answer and passes them to the byte-array overload.
        return pdfText(result.andReturn().getResponse().getContentAsByteArray());
    }
}
