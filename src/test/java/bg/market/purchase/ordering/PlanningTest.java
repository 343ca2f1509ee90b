/*
 * Shared HTTP helpers for the order-planning tests, built on the MockMvc and JSON mapper inherited
 * from the integration test base. Three bearer tokens, one per role, drive the calls. call sends a
 * request and returns the status with the body parsed as JSON, ok turns any status other than 200
 * into a test failure, and get is ok for GET. find and today support assertions on the returned
 * JSON.
 */
package bg.market.purchase.ordering;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import bg.market.purchase.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The order-planning tests' HTTP calls; the context is {@link IntegrationTest}'s, unchanged. */
abstract class PlanningTest extends IntegrationTest {

    /**
     * Root of every order-planning endpoint the tests call.
     */
    static final String BASE = "/api/order-planning";

    /**
     * The name in each token is what the service reports back in fields such as changedBy and
     * openedBy.
     */
    static final String ADMIN = bearer("Петя Иванова", "ADMIN");
    static final String WAREHOUSE = bearer("Георги Склад", "WAREHOUSE");
    static final String CASHIER = bearer("Мария Касиер", "CASHIER");

    /** An answer: its status and its body read as JSON (null when empty). */
    record Answer(int status, JsonNode body) {
        /**
         * Null when the body is empty or has no message field, so tests can compare messages
         * without null checks.
         */
        String message() {
            return body == null || body.get("message") == null ? null : body.get("message").asText();
        }
    }

    Answer call(HttpMethod method, String path, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder builder = request(method, path).header("Authorization", token);
        if (body != null) {
            // A String body is sent unchanged, letting a test post raw JSON; any other object is
            // serialized with the shared mapper.
            builder.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String text ? text : JSON.writeValueAsString(body));
        }
        MockHttpServletResponse response = mvc.perform(builder).andReturn().getResponse();
        String text = response.getContentAsString(StandardCharsets.UTF_8);
        // A blank response body becomes a null body instead of a parse error.
        return new Answer(response.getStatus(), text.isBlank() ? null : JSON.readTree(text));
    }

    /** A call that must answer 200; its body. */
    JsonNode ok(HttpMethod method, String path, String token, Object body) throws Exception {
        Answer answer = call(method, path, token, body);
        // Throws AssertionError so the test fails with the method, path, status and body in its
        // message.
        if (answer.status() != 200) {
            throw new AssertionError(method + " " + path + " answered " + answer.status() + ": " + answer.body());
        }
        return answer.body();
    }

    JsonNode get(String path, String token) throws Exception {
        return ok(HttpMethod.GET, path, token, null);
    }

    /** Prepares the supplier's proposal for the day at the location, as the warehouse does. */
    JsonNode prepare(UUID supplier, LocalDate delivery, UUID location) throws Exception {
        return ok(HttpMethod.POST, BASE + "/proposals/prepare", WAREHOUSE, java.util.Map.of(
                "supplierId", supplier, "deliveryDate", delivery.toString(), "locationId", location));
    }

    /** The element of an array whose field has the value, or null. */
    static JsonNode find(JsonNode array, String field, Object value) {
        // Compares as text, so a UUID or number matches its string form; path() yields a missing
        // node for an absent field, whose text never equals a real value.
        for (JsonNode item : array) {
            if (item.path(field).asText().equals(String.valueOf(value))) {
                // Returns the first match only.
                return item;
            }
        }
        return null;
    }

    static LocalDate today() {
        // Uses the JVM's default clock and time zone.
        return LocalDate.now();
    }
}
