/*
 * Exercises the purchase service's cash endpoints against the stubbed store. Each test gets a
 * fresh register whose shift opens with 300, and after its requests it reads the shift's expected
 * cash straight from the stub to see what the server booked. Requests go out as JSON posts with a
 * cashier, admin or warehouse bearer token. The tests cover deposits, the withdrawal categories
 * with their limits and approvals, the pre-check before paying a supplier, retries carrying the
 * same request id, and cancelling a supplier payment. The shift is closed after each test whatever
 * its outcome.
 */
package bg.market.purchase.cash;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** The cash drawer: deposits, withdrawals and cancelled supplier payments, each landing on the till's shift. */
class CashDrawerTest extends IntegrationTest {

    /**
     * Fixed location and supplier ids sent with supplier payments; the answers are expected to
     * carry that supplier's name.
     */
    private static final String SHOP = "10000000-0000-4000-8000-000000000001";
    private static final String SUPPLIER = "40000000-0000-4000-8000-000000000001";
    /**
     * Today's date in the Sofia zone, used for every date filter.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /**
     * Tokens for the two roles most tests act as; their user names come back as performedBy,
     * approvedBy and cancelledBy.
     */
    private final String cashier = bearer("kasa", "CASHIER");
    private final String admin = bearer("upravitel", "ADMIN");

    /** A till of this test alone (at a place of its own), with an open shift holding 300 €. */
    private Store.Shift shift;

    @BeforeEach
    void ownTill() {
        Store.Register register = register("Тестова каса");
        shift = STUBS.store().openShift(null, register.id, Instant.now(), new BigDecimal("300"), "kasa");
    }

    @AfterEach
    void closeTill() {
        // Runs even when the test fails, so no shift is left open on this register.
        STUBS.store().closeShift(shift.id, Instant.now(), null, "kasa");
    }

    /**
     * Puts a register at a random location straight into the stub's map while holding the store's
     * lock; it has no shift until one is opened, which the refused-deposit test depends on.
     */
    private static Store.Register register(String name) {
        Store.Register register = new Store.Register();
        register.id = UUID.randomUUID();
        register.name = name;
        register.locationId = UUID.randomUUID();
        synchronized (STUBS.store()) {
            STUBS.store().registers.put(register.id, register);
        }
        return register;
    }

    private String till() {
        return shift.register.id.toString();
    }

    /**
     * Reads the shift's expected cash under the store's lock, the same lock these tests hold
     * whenever they change the store's data directly.
     */
    private BigDecimal drawer() {
        synchronized (STUBS.store()) {
            return shift.expectedCash();
        }
    }

    /**
     * Posts the map as a JSON body with the given token and leaves the status checks to the
     * caller.
     */
    private ResultActions send(String token, String url, Map<String, ?> body) throws Exception {
        return mvc.perform(post(url).header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    private JsonNode read(ResultActions result) throws Exception {
        return JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private JsonNode getJson(String token, String url) throws Exception {
        return read(mvc.perform(get(url).header("Authorization", token)).andExpect(status().isOk()));
    }

    private String employee(String name, String salary) throws Exception {
        return read(send(admin, "/api/employees", Map.of("fullName", name, "monthlySalary", salary))
                .andExpect(status().isCreated())).get("id").asText();
    }

    /**
     * True if any element of the list has the id; every element must have an id field, or the
     * lambda fails on a null node.
     */
    private static boolean listed(JsonNode list, String id) {
        return StreamSupport.stream(list.spliterator(), false).anyMatch(n -> n.get("id").asText().equals(id));
    }

    @Test
    void depositLandsOnTheTillsShiftAndIsListedForToday() throws Exception {
        // The reason is sent with spaces around it and must come back trimmed, and performedBy is
        // the cashier token's user name.
        String id = read(send(cashier, "/api/cash-deposits",
                Map.of("amount", "120.50", "reason", "  Захранване с монети ", "registerId", till()))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.reason").value("Захранване с монети"))
                .andExpect(jsonPath("$.performedBy").value("kasa"))).get("id").asText();

        // 300 opening + 120.50 = 420.50, and the shift records the deposit as an IN movement whose
        // source id is the deposit's id.
        assertThat(drawer()).isEqualByComparingTo("420.50");
        assertThat(shift.movements).anySatisfy(m -> {
            assertThat(m.sourceId).isEqualTo(UUID.fromString(id));
            assertThat(m.kind).isEqualTo("IN");
        });
        // The single deposit reads back with its amount as the JSON number 120.5.
        mvc.perform(get("/api/cash-deposits/" + id).header("Authorization", cashier))
                .andExpect(status().isOk()).andExpect(jsonPath("$.amount").value(120.5));
        assertThat(listed(getJson(cashier, "/api/cash-deposits?date=" + TODAY), id)).isTrue();
    }

    @Test
    void cashierSeesOnlyTodaysMovementsWhileTheWarehouseSeesAnyPeriod() throws Exception {
        String yesterday = TODAY.minusDays(1).toString();
        // A cashier may list only today: another date or any from/to range answers 403, while the
        // warehouse role may read a range; a list with no date at all is 400 even for the admin.
        mvc.perform(get("/api/cash-deposits?date=" + yesterday).header("Authorization", cashier))
                .andExpect(status().isForbidden());
        mvc.perform(get("/api/cash-withdrawals?from=" + yesterday + "&to=" + TODAY).header("Authorization", cashier))
                .andExpect(status().isForbidden());
        mvc.perform(get("/api/cash-withdrawals?from=" + yesterday + "&to=" + TODAY)
                        .header("Authorization", bearer("sklad", "WAREHOUSE")))
                .andExpect(status().isOk());
        mvc.perform(get("/api/cash-deposits").header("Authorization", admin))
                .andExpect(status().isBadRequest());
    }

    @Test
    void depositTheTillRefusesIsNotKept() throws Exception {
        // A register with no open shift, and a reason made unique so the test can search for it
        // afterwards.
        Store.Register closed = register("Каса без смяна");
        String reason = "Без смяна " + UUID.randomUUID();

        // The deposit is refused with 400 and must leave no record among today's deposits.
        send(cashier, "/api/cash-deposits", Map.of("amount", "15", "reason", reason, "registerId", closed.id))
                .andExpect(status().isBadRequest());

        JsonNode today = getJson(cashier, "/api/cash-deposits?date=" + TODAY);
        assertThat(today.findValuesAsText("reason")).doesNotContain(reason);
    }

    @Test
    void supplierPaymentOpensAPendingDeliveryAndARetryIsNotPaidTwice() throws Exception {
        // The same clientRequestId sent twice must return the same withdrawal and take the cash
        // only once: 300 − 96.37 = 203.63.
        UUID request = UUID.randomUUID();
        Map<String, Object> body = Map.of("amount", "96.37", "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER,
                "registerId", till(), "locationId", SHOP, "clientRequestId", request);

        JsonNode paid = read(send(cashier, "/api/cash-withdrawals", body).andExpect(status().isCreated()));
        JsonNode retried = read(send(cashier, "/api/cash-withdrawals", body).andExpect(status().isCreated()));

        assertThat(retried.get("id")).isEqualTo(paid.get("id"));
        assertThat(paid.get("supplierName").asText()).isEqualTo("Родопея-Милк ООД");
        assertThat(drawer()).isEqualByComparingTo("203.63");
        // The payment creates a purchase invoice in PENDING status for the amount paid.
        JsonNode delivery = getJson(admin, "/api/purchase-invoices/" + paid.get("purchaseInvoiceId").asText());
        assertThat(delivery.get("status").asText()).isEqualTo("PENDING");
        assertThat(delivery.get("amount").decimalValue()).isEqualByComparingTo("96.37");
        assertThat(listed(getJson(cashier, "/api/cash-withdrawals?date=" + TODAY + "&category=INVOICE_PAYMENT"),
                paid.get("id").asText())).isTrue();
    }

    @Test
    void preCheckRefusesMoreThanTheDrawerHoldsAnUnreadableDrawerAndASecondSamePayment() throws Exception {
        String check = "/api/cash-withdrawals/check";
        // 300.01 is one cent above the 300 in the drawer, so the check answers NOT_ENOUGH_CASH.
        send(cashier, check, Map.of("amount", "300.01", "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER,
                "registerId", till()))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_ENOUGH_CASH"));
        // 41.17 fits, and the check answers 204 without booking anything.
        send(cashier, check, Map.of("amount", "41.17", "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER,
                "registerId", till()))
                .andExpect(status().isNoContent());
        // This OTHER request, sent without a register, is refused with 400.
        send(cashier, check, Map.of("amount", "5", "category", "OTHER", "reason", "Кафе"))
                .andExpect(status().isBadRequest());

        // Once 41.17 has been paid to the same supplier, checking the same amount again reports
        // DUPLICATE_DELIVERY, even with no register in the body.
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "41.17", "category", "INVOICE_PAYMENT",
                "supplierId", SUPPLIER, "registerId", till()))
                .andExpect(status().isCreated());
        send(cashier, check, Map.of("amount", "41.17", "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE_DELIVERY"));

        // The till's shift report fails in sales-service: the drawer cannot be read.
        Store.CashMovement broken = new Store.CashMovement();
        // A movement with only its kind set is added to the shift; while it is there, the check
        // must answer CASH_UNKNOWN.
        broken.kind = "IN";
        synchronized (STUBS.store()) {
            shift.movements.add(broken);
        }
        try {
            send(cashier, check, Map.of("amount", "1", "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER,
                    "registerId", till()))
                    .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("CASH_UNKNOWN"));
        } finally {
            // Removing it in finally keeps it from outliving this check even if the assertion
            // fails.
            synchronized (STUBS.store()) {
                shift.movements.remove(broken);
            }
        }
    }

    @Test
    void salaryCannotExceedWhatRemainsOfTheMonth() throws Exception {
        // Monthly salary of 1000; the name is made unique so this employee cannot clash with
        // another test's.
        String id = employee("Стоян Колев " + UUID.randomUUID(), "1000");

        // 600 paid from the till leaves 400 of the month.
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "600", "category", "SALARY", "employeeId", id,
                "registerId", till()))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.reason").value(org.hamcrest.Matchers.startsWith("Заплата Стоян Колев")));
        // 400.01 is one cent above what remains: the cashier's error does not state the amount,
        // while the admin's states the remaining 400,00.
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "400.01", "category", "SALARY", "employeeId", id,
                "registerId", till()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("Колко остава, вижда управителят")));
        send(admin, "/api/cash-withdrawals", Map.of("amount", "400.01", "category", "SALARY", "employeeId", id))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("остават 400,00 €")));

        // 300 − 600 = −300: the drawer may go negative, and the two refused requests took nothing.
        assertThat(drawer()).isEqualByComparingTo("-300");
        JsonNode status = getJson(admin, "/api/employees/" + id + "/salary-status");
        assertThat(status.get("paid").decimalValue()).isEqualByComparingTo("600");
        assertThat(status.get("remaining").decimalValue()).isEqualByComparingTo("400");
        // Filtering by employee returns only the one salary withdrawal, so the refused ones were
        // not kept.
        JsonNode mine = getJson(admin, "/api/cash-withdrawals?date=" + TODAY + "&employeeId=" + id);
        assertThat(mine.findValuesAsText("category")).containsExactly("SALARY");
    }

    @Test
    void bonusAndOtherAboveTheThresholdNeedTheManager() throws Exception {
        String id = employee("Гергана Димова " + UUID.randomUUID(), "900");

        // A cashier may not pay a bonus, may not take more than 50 for OTHER and must give a
        // non-blank reason; exactly 50 with a register is accepted.
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "20", "category", "BONUS", "employeeId", id))
                .andExpect(status().isBadRequest());
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "50.01", "category", "OTHER", "reason", "Препарати"))
                .andExpect(status().isBadRequest());
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "5", "category", "OTHER", "reason", " "))
                .andExpect(status().isBadRequest());
        send(cashier, "/api/cash-withdrawals", Map.of("amount", "50", "category", "OTHER", "reason", "Препарати",
                "registerId", till()))
                .andExpect(status().isCreated());
        // The admin can pay a bonus for someone else: performedBy is the requestedBy name and
        // approvedBy is the admin's user name.
        send(admin, "/api/cash-withdrawals", Map.of("amount", "20", "category", "BONUS", "employeeId", id,
                "requestedBy", "Мария Петрова", "registerId", till()))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.performedBy").value("Мария Петрова"))
                .andExpect(jsonPath("$.approvedBy").value("upravitel"));
        send(admin, "/api/cash-withdrawals", Map.of("amount", "80", "category", "OTHER", "reason", "Инкасо",
                "registerId", till()))
                .andExpect(status().isCreated());

        // 300 − 50 − 20 − 80 = 150, and the bonus of 20 shows in the employee's salary status as
        // bonuses.
        assertThat(drawer()).isEqualByComparingTo("150");
        assertThat(getJson(admin, "/api/employees/" + id + "/salary-status").get("bonuses").decimalValue())
                .isEqualByComparingTo("20");
    }

    @Test
    void cancellingASupplierPaymentReturnsTheCashAndResetsTheDelivery() throws Exception {
        // Paying 57.83 leaves 300 − 57.83 = 242.17.
        JsonNode paid = read(send(cashier, "/api/cash-withdrawals", Map.of("amount", "57.83",
                "category", "INVOICE_PAYMENT", "supplierId", SUPPLIER, "registerId", till()))
                .andExpect(status().isCreated()));
        String cancel = "/api/cash-withdrawals/" + paid.get("id").asText() + "/cancel";

        // Leaving out check makes the call a trial run: 200 with no cancelledAt, and the drawer is
        // unchanged.
        send(cashier, cancel, Map.of("registerId", till()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.cancelledAt").isEmpty());
        // Cancelling from a register other than the one that paid is refused as NOT_CANCELLABLE.
        send(cashier, cancel, Map.of("registerId", UUID.randomUUID(), "check", false))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_CANCELLABLE"));
        assertThat(drawer()).isEqualByComparingTo("242.17");

        // The real cancel returns the cash (242.17 + 57.83 = 300), sets the delivery's amount to 0
        // and lists a deposit for today carrying the cancellation reason.
        send(cashier, cancel, Map.of("registerId", till(), "check", false))
                .andExpect(status().isOk()).andExpect(jsonPath("$.cancelledBy").value("kasa"));

        assertThat(drawer()).isEqualByComparingTo("300");
        JsonNode delivery = getJson(admin, "/api/purchase-invoices/" + paid.get("purchaseInvoiceId").asText());
        assertThat(delivery.get("amount").decimalValue()).isEqualByComparingTo("0");
        assertThat(getJson(cashier, "/api/cash-deposits?date=" + TODAY).findValuesAsText("reason"))
                .contains("Отмяна на плащане към Родопея-Милк ООД");
        // A second cancel of the same payment is NOT_CANCELLABLE.
        send(cashier, cancel, Map.of("registerId", till()))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_CANCELLABLE"));

        // An OTHER withdrawal of 12 cannot be cancelled the same way, so the drawer stays at 300 −
        // 12 = 288.
        String other = read(send(cashier, "/api/cash-withdrawals", Map.of("amount", "12", "category", "OTHER",
                "reason", "Кафе", "registerId", till())).andExpect(status().isCreated())).get("id").asText();
        send(cashier, "/api/cash-withdrawals/" + other + "/cancel", Map.of("registerId", till(), "check", false))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_CANCELLABLE"));
        assertThat(drawer()).isEqualByComparingTo("288");
    }
}
