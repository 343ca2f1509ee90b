/*
 * Checks that the application's security works against tokens issued by the stub sign-in. Requests
 * to /api/employees without a token, or with a tampered token, get 403, while a valid ADMIN token
 * gets a JSON array read from the database. A CASHIER token is refused on /api/employees/salaries,
 * and the refusal carries a readable message.
 */
package bg.market.purchase;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class SignInTest extends IntegrationTest {

    @Test
    void requestWithoutTokenIsRefused() throws Exception {
        // A missing token is answered with 403, not 401.
        mvc.perform(get("/api/employees")).andExpect(status().isForbidden());
    }

    @Test
    void requestWithForgedTokenIsRefused() throws Exception {
        String token = bearer("admin", "ADMIN");
        // The last four characters are replaced, so the header looks like a token but no longer
        // matches the one the server issued.
        mvc.perform(get("/api/employees").header("Authorization", token.substring(0, token.length() - 4) + "AAAA"))
                .andExpect(status().isForbidden());
    }

    @Test
    void signedInUserReadsFromTheDatabase() throws Exception {
        mvc.perform(get("/api/employees").header("Authorization", bearer("admin", "ADMIN")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$").isArray());
    }

    @Test
    void roleLeftOutByTheRuleIsForbidden() throws Exception {
        // The status alone would also be 403 for a bad token, so the message check shows the
        // refusal comes from the role rule.
        mvc.perform(get("/api/employees/salaries").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Нямаш права за това действие."));
    }
}
