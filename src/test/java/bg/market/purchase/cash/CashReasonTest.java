/*
 * Tests the cash-reason HTTP API through MockMvc. An admin token creates, renames, deactivates and
 * deletes reasons, and a cashier token reads the lists and is refused when it tries to create one.
 * Each instance appends a random tag to every text, so texts made by one test do not collide with
 * those of another under the rule that refuses a repeated text in a direction. The helpers send
 * JSON with an Authorization header, return the id of a created reason, and collect the texts that
 * a list returns.
 */
package bg.market.purchase.cash;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The drop-down lists of reasons for cash put into or taken out of the till. */
class CashReasonTest extends IntegrationTest {

    /**
     * Built once per instance from a user and role and reused for every call that needs admin
     * rights.
     */
    private final String admin = bearer("upravitel", "ADMIN");
    /**
     * Eight characters cut from a random UUID, so each test's texts differ from texts written by
     * any other test.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Serializes the body with the shared JSON mapper and returns the ResultActions, so each
     * caller adds its own expectations.
     */
    private ResultActions send(MockHttpServletRequestBuilder request, String token, Map<String, ?> body)
            throws Exception {
        return mvc.perform(request.header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    /**
     * Fails unless the server answers 201 Created, then reads the "id" field of the returned
     * reason.
     */
    private String create(String text, String direction) throws Exception {
        return JSON.readTree(send(post("/api/cash-reasons"), admin, Map.of("text", text, "direction", direction))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
    }

    /**
     * Reads with a cashier token, which shows that listing is open to cashiers. findValuesAsText
     * gathers every "text" field in the returned tree.
     */
    private List<String> texts(String direction, boolean includeInactive) throws Exception {
        return JSON.readTree(mvc.perform(get("/api/cash-reasons?direction=" + direction
                        + "&includeInactive=" + includeInactive).header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).findValuesAsText("text");
    }

    @Test
    void reasonsAreKeptInOneListPerDirection() throws Exception {
        // The runs of spaces are collapsed by the server, as the list check below expects a single
        // space.
        create("Захранване  с   монети " + tag, "IN");
        create("Инкасо " + tag, "OUT");

        assertThat(texts("IN", false)).contains("Захранване с монети " + tag).doesNotContain("Инкасо " + tag);
        assertThat(texts("OUT", false)).contains("Инкасо " + tag);
        // Creating is an admin action: the same request with a cashier token gets 403.
        send(post("/api/cash-reasons"), bearer("kasa", "CASHIER"), Map.of("text", "Кафе " + tag, "direction", "OUT"))
                .andExpect(status().isForbidden());
    }

    @Test
    void sameTextInOneDirectionOrEmptyTextIsRefused() throws Exception {
        create("Препарати " + tag, "OUT");

        // Leading and doubled spaces plus an upper-cased tag still match the existing "Препарати"
        // reason, so the duplicate check compares normalised, case-insensitive text.
        send(post("/api/cash-reasons"), admin, Map.of("text", " препарати   " + tag.toUpperCase(), "direction", "OUT"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("вече съществува")));
        // Text made only of spaces is refused as empty.
        send(post("/api/cash-reasons"), admin, Map.of("text", "   ", "direction", "OUT"))
                .andExpect(status().isBadRequest());
        // The same text is accepted in the other direction, because uniqueness holds per
        // direction.
        create("Препарати " + tag, "IN");
    }

    @Test
    void renameLeavesActiveAloneUnlessSentAndDeleteRemovesTheReason() throws Exception {
        String id = create("Наем " + tag, "OUT");
        String other = create("Ток " + tag, "OUT");

        // Sending "active": false deactivates the reason.
        send(put("/api/cash-reasons/" + id), admin, Map.of("text", "Наем " + tag, "active", false))
                .andExpect(status().isOk()).andExpect(jsonPath("$.active").value(false));
        // No "active" is sent here, and the reason stays inactive. Direction is kept, and the new
        // text comes back with its double space collapsed.
        send(put("/api/cash-reasons/" + id), admin, Map.of("text", "Наем  на склад " + tag))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.text").value("Наем на склад " + tag))
                .andExpect(jsonPath("$.active").value(false))
                .andExpect(jsonPath("$.direction").value("OUT"));
        // A rename to a text that another reason in the same direction already has, ignoring case,
        // is refused.
        send(put("/api/cash-reasons/" + other), admin, Map.of("text", "наем на склад " + tag))
                .andExpect(status().isBadRequest());
        // An inactive reason still takes part in the duplicate check, and the message says that it
        // is stopped.
        send(post("/api/cash-reasons"), admin, Map.of("text", "Наем на склад " + tag, "direction", "OUT"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("спряно")));

        // Without includeInactive the deactivated reason is hidden, and the active one is still
        // listed.
        assertThat(texts("OUT", false)).doesNotContain("Наем на склад " + tag).contains("Ток " + tag);
        assertThat(texts("OUT", true)).contains("Наем на склад " + tag);

        // The first delete answers 204. A second delete of the same id answers 404, and the reason
        // is gone even from the full list.
        mvc.perform(delete("/api/cash-reasons/" + id).header("Authorization", admin)).andExpect(status().isNoContent());
        mvc.perform(delete("/api/cash-reasons/" + id).header("Authorization", admin)).andExpect(status().isNotFound());
        assertThat(texts("OUT", true)).doesNotContain("Наем на склад " + tag);
    }
}
