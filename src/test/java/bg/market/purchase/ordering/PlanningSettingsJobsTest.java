/*
 * Covers three admin endpoints of order planning. Partial settings updates are checked against
 * their range and role rules. Geocoding of the weather town is tested with known and unknown
 * names. The statistics-sharing switch is turned on and off, and its background withdrawal is
 * polled until it reports an error. Changed settings are restored in a finally block because the
 * application context outlives this class.
 */
package bg.market.purchase.ordering;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Planning settings, the weather town and the shared statistics choice. */
class PlanningSettingsJobsTest extends PlanningTest {

    @Test
    void settingsChangeOnlyTheSentFieldsAndPlanHereClaimsThisTill() throws Exception {
        JsonNode before = get(BASE + "/settings", CASHIER);
        try {
            // Only the service level is sent; compareTo-based comparison accepts 0.900 whatever
            // the decimal scale.
            JsonNode saved = ok(HttpMethod.PUT, BASE + "/settings", WAREHOUSE, Map.of("serviceLevel", 0.9));
            assertThat(saved.get("serviceLevel").decimalValue()).isEqualByComparingTo("0.900");
            // Fields left out of the body keep their stored values.
            assertThat(saved.get("prepareHour").asInt()).isEqualTo(before.get("prepareHour").asInt());
            assertThat(saved.get("refreshHour").asInt()).isEqualTo(before.get("refreshHour").asInt());

            // Sends the planHere claim and a new refresh hour together; the next checks show the
            // earlier service level survives this second partial update.
            saved = ok(HttpMethod.PUT, BASE + "/settings", WAREHOUSE, Map.of("planHere", true, "refreshHour", 13));
            assertThat(saved.get("thisTillPlans").asBoolean()).isTrue();
            // The response names the node that now plans.
            assertThat(saved.get("plannerNodeId").asText()).isEqualTo("till-1");
            assertThat(saved.get("serviceLevel").decimalValue()).isEqualByComparingTo("0.900");
            // Reading back as a cashier shows the refresh hour was stored, not just echoed.
            assertThat(get(BASE + "/settings", CASHIER).get("refreshHour").asInt()).isEqualTo(13);
        } finally {
            // Puts back both values this test changed, even when an assertion above failed.
            ok(HttpMethod.PUT, BASE + "/settings", ADMIN, Map.of("serviceLevel", before.get("serviceLevel").decimalValue(),
                    "refreshHour", before.get("refreshHour").asInt()));
        }
    }

    @Test
    void settingsOutOfRangeAreRefused() throws Exception {
        // 1.2 is above the upper bound of 99% named in the refusal message.
        Answer level = call(HttpMethod.PUT, BASE + "/settings", ADMIN, Map.of("serviceLevel", 1.2));
        assertThat(level.status()).isEqualTo(400);
        assertThat(level.message()).isEqualTo("Сигурността трябва да е между 50% и 99%.");
        // Hours run from 0 to 23, so 24 is refused.
        assertThat(call(HttpMethod.PUT, BASE + "/settings", ADMIN, Map.of("prepareHour", 24)).status()).isEqualTo(400);
        // A valid hour from the cashier role still gets 403, so the role check does not depend on
        // the value.
        assertThat(call(HttpMethod.PUT, BASE + "/settings", CASHIER, Map.of("prepareHour", 7)).status()).isEqualTo(403);
    }

    @Test
    void enteredTownIsGeocodedAndAnUnknownOneIsRefused() throws Exception {
        // The saved record keeps the town as typed and adds a geocoded place whose text begins
        // with the town and its region.
        JsonNode saved = ok(HttpMethod.PUT, BASE + "/weather", ADMIN, Map.of("town", "Асеновград"));
        assertThat(saved.get("town").asText()).isEqualTo("Асеновград");
        assertThat(saved.get("place").asText()).startsWith("Асеновград, Пловдив");
        assertThat(saved.get("latitude").asDouble()).isEqualTo(42.0167);
        // The default town is reported alongside the chosen one.
        assertThat(saved.get("defaultTown").asText()).isEqualTo("Пловдив");

        // An unknown town answers 400 with the name quoted in the message.
        Answer unknown = call(HttpMethod.PUT, BASE + "/weather", ADMIN, Map.of("town", "Атлантида"));
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.message()).isEqualTo("Градът „Атлантида“ не е намерен - провери името.");
        // The failed lookup leaves the previously stored town in place.
        assertThat(get(BASE + "/weather", CASHIER).get("town").asText()).isEqualTo("Асеновград");
        // The warehouse role may not change the town.
        assertThat(call(HttpMethod.PUT, BASE + "/weather", WAREHOUSE, Map.of("town", "Варна")).status()).isEqualTo(403);
    }

    @Test
    void sharingStoresTheChoiceAndSaysTheRelayIsNotLicensed() throws Exception {
        // The relay licence is reported missing before any change.
        assertThat(get(BASE + "/sharing", CASHIER).get("licensed").asBoolean()).isFalse();
        JsonNode on = ok(HttpMethod.PUT, BASE + "/sharing", ADMIN, Map.of("enabled", true));
        assertThat(on.get("enabled").asBoolean()).isTrue();
        // changedBy carries the display name from the admin token.
        assertThat(on.get("changedBy").asText()).isEqualTo("Петя Иванова");

        // An erase request is accepted while sharing is on, and the requester is recorded.
        assertThat(ok(HttpMethod.POST, BASE + "/sharing/erase", ADMIN, null).get("eraseRequestedBy").asText())
                .isEqualTo("Петя Иванова");
        // Switching off starts the withdrawal in the background, so its outcome has to be polled.
        JsonNode off = ok(HttpMethod.PUT, BASE + "/sharing", ADMIN, Map.of("enabled", false));
        assertThat(off.get("enabled").asBoolean()).isFalse();
        // the withdrawal runs in the background and finds no relay licence
        String error = null;
        // Up to 50 polls 100 ms apart, about five seconds, stopping at the first non-null
        // lastError.
        for (int i = 0; i < 50 && error == null; i++) {
            Thread.sleep(100);
            JsonNode status = get(BASE + "/sharing", CASHIER);
            error = status.get("lastError").isNull() ? null : status.get("lastError").asText();
        }
        assertThat(error).startsWith("Няма лиценз");
        // Only the message is checked here, not the status; after the withdrawal the server is
        // said to hold no data for this shop.
        assertThat(call(HttpMethod.POST, BASE + "/sharing/erase", ADMIN, null).message())
                .isEqualTo("Магазинът не участва в общата статистика - на сървъра няма негови данни.");
        // An empty body is refused with a message asking whether the shop takes part.
        assertThat(call(HttpMethod.PUT, BASE + "/sharing", ADMIN, Map.of()).message()).isEqualTo("Посочи дали участваш.");
    }
}
