/*
 * Exercises the expense endpoints and the monthly result through MockMvc as the administrator.
 * Expenses are created by POST and read back from the month list or from PUT replies, and their
 * VAT is checked as a share of VAT-inclusive amounts. Expenses that come from cash withdrawals are
 * made through the cash endpoint and then found in the month list by their cashWithdrawalId. For
 * the monthly result the test reads the figures before and after adding a cash sale at the stub
 * till, a purchase invoice saved through the repository, an expense, a deposit and a withdrawal,
 * and it asserts only on the differences.
 */
package bg.market.purchase.expense;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Manual expenses of a month and the month's result (P&L), as JSON and as PDF. */
class ExpenseTest extends IntegrationTest {

    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));
    /**
     * One-cent tolerance used with within() for outputVat and vatDue.
     */
    private static final BigDecimal CENT = new BigDecimal("0.01");

    @Autowired
    private PurchaseInvoiceRepository invoices;

    private final String admin = bearer("upravitel", "ADMIN");
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    private ResultActions send(MockHttpServletRequestBuilder request, Map<String, ?> body) throws Exception {
        return mvc.perform(request.header("Authorization", admin)
                .contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    private JsonNode json(ResultActions result) throws Exception {
        return JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private String create(Map<String, ?> body) throws Exception {
        return json(send(post("/api/expenses"), body).andExpect(status().isCreated())).get("id").asText();
    }

    /**
     * Lists one month's expenses, given in the yyyy-MM form that YearMonth prints; fails unless
     * the status is 200.
     */
    private JsonNode month(YearMonth month) throws Exception {
        return json(mvc.perform(get("/api/expenses?month=" + month).header("Authorization", admin))
                .andExpect(status().isOk()));
    }

    /**
     * Returns the first node whose field text equals value, or null; every node scanned must carry
     * that field.
     */
    private static JsonNode find(JsonNode list, String field, String value) {
        return StreamSupport.stream(list.spliterator(), false)
                .filter(n -> value.equals(n.get(field).asText())).findFirst().orElse(null);
    }

    /**
     * The monthly result of the current month; one test reads it twice to compare its figures.
     */
    private JsonNode result() throws Exception {
        return json(mvc.perform(get("/api/expenses/monthly-result?month=" + YearMonth.from(TODAY))
                .header("Authorization", admin)).andExpect(status().isOk()));
    }

    /**
     * Returns after minus before for one numeric field, so an assertion holds however much the
     * month already contained.
     */
    private static BigDecimal grew(JsonNode before, JsonNode after, String field) {
        return after.get(field).decimalValue().subtract(before.get(field).decimalValue());
    }

    @Test
    void expensesOfAMonthAreCreatedListedAndDeleted() throws Exception {
        // Amounts include VAT: 1200 at 20 % splits into 1200 × 20 / 120 = 200 VAT and 1000 without
        // VAT.
        String rent = create(Map.of("spentOn", TODAY.toString(), "category", "RENT",
                "description", "Наем " + tag, "amount", "1200", "vatPercent", "20"));
        String water = create(Map.of("spentOn", TODAY.toString(), "category", "WATER",
                "description", "Вода " + tag, "amount", "48.30"));

        JsonNode listed = find(month(YearMonth.from(TODAY)), "id", rent);
        assertThat(listed.get("vatAmount").decimalValue()).isEqualByComparingTo("200");
        assertThat(listed.get("amountExclVat").decimalValue()).isEqualByComparingTo("1000");
        assertThat(listed.get("source").asText()).isEqualTo("MANUAL");
        // With no vatPercent the expense carries zero VAT.
        assertThat(find(month(YearMonth.from(TODAY)), "id", water).get("vatAmount").decimalValue())
                .isEqualByComparingTo("0");

        // The first delete returns 204, and a second delete of the same id gets 404.
        mvc.perform(delete("/api/expenses/" + water).header("Authorization", admin)).andExpect(status().isNoContent());
        assertThat(find(month(YearMonth.from(TODAY)), "id", water)).isNull();
        mvc.perform(delete("/api/expenses/" + water).header("Authorization", admin)).andExpect(status().isNotFound());
        // A cashier may not list expenses.
        mvc.perform(get("/api/expenses").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden());
    }

    @Test
    void updateChangesOnlyTheFieldsSentAndANewDateMovesTheMonth() throws Exception {
        String id = create(Map.of("spentOn", TODAY.toString(), "category", "ELECTRICITY",
                "description", "ЕВН " + tag, "amount", "348.60", "vatPercent", "20"));

        // Only amount is sent, so category and description stay as they were, and VAT is worked
        // out again from the new amount: 362.40 × 20 / 120 = 60.40.
        send(put("/api/expenses/" + id), Map.of("amount", "362.40"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.amount").value(362.4))
                .andExpect(jsonPath("$.vatAmount").value(60.4))
                .andExpect(jsonPath("$.category").value("ELECTRICITY"))
                .andExpect(jsonPath("$.description").value("ЕВН " + tag));

        // Day 28 exists in every month, February included, so this date is valid whatever the
        // current month.
        LocalDate earlier = TODAY.minusMonths(1).withDayOfMonth(28);
        // The reported month is the first day of the spentOn month, and the expense moves from the
        // current month's list to the earlier month's list with its amount unchanged.
        send(put("/api/expenses/" + id), Map.of("spentOn", earlier.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.month").value(earlier.withDayOfMonth(1).toString()));
        assertThat(find(month(YearMonth.from(TODAY)), "id", id)).isNull();
        assertThat(find(month(YearMonth.from(earlier)), "id", id).get("amount").decimalValue())
                .isEqualByComparingTo("362.40");
    }

    @Test
    void salaryOrBonusExpenseNeedsAnEmployee() throws Exception {
        // A SALARY expense without employeeId is refused, and so is changing an existing expense
        // that has no employee to BONUS.
        send(post("/api/expenses"), Map.of("spentOn", TODAY.toString(), "category", "SALARY", "amount", "100"))
                .andExpect(status().isBadRequest());
        String id = create(Map.of("spentOn", TODAY.toString(), "category", "OTHER",
                "description", "Подарък " + tag, "amount", "30"));
        send(put("/api/expenses/" + id), Map.of("category", "BONUS")).andExpect(status().isBadRequest());
    }

    @Test
    void expenseFromACashWithdrawalKeepsItsAmountAndDateAndStays() throws Exception {
        // A cash withdrawal creates an expense of its own, and the test learns that expense's id
        // only from the month list, through the withdrawal's id.
        String withdrawal = json(send(post("/api/cash-withdrawals"), Map.of("amount", "35.90", "category", "OTHER",
                "reason", "Препарати " + tag)).andExpect(status().isCreated())).get("id").asText();
        String id = find(month(YearMonth.from(TODAY)), "cashWithdrawalId", withdrawal).get("id").asText();

        // The amount and date of such an expense can't be changed and the expense can't be
        // deleted; each attempt gets 400.
        send(put("/api/expenses/" + id), Map.of("amount", "40")).andExpect(status().isBadRequest());
        send(put("/api/expenses/" + id), Map.of("spentOn", TODAY.minusDays(1).toString()))
                .andExpect(status().isBadRequest());
        mvc.perform(delete("/api/expenses/" + id).header("Authorization", admin)).andExpect(status().isBadRequest());
        // Category and VAT can still change: 35.90 at 20 % gives 35.90 / 6 = 5.983, shown as 5.98,
        // and the source stays CASH_WITHDRAWAL.
        send(put("/api/expenses/" + id), Map.of("category", "CONSUMABLES", "vatPercent", "20"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.amount").value(35.9))
                .andExpect(jsonPath("$.vatAmount").value(5.98))
                .andExpect(jsonPath("$.source").value("CASH_WITHDRAWAL"));
    }

    @Test
    void monthlyResultAddsTheMonthsSalesDeliveriesExpensesAndCash() throws Exception {
        // The month's figures before anything is added; every later check is on the growth from
        // here.
        JsonNode before = result();

        // A sale of 6.98 at 20 % VAT; 6.98 / 6 = 1.163 gives the 1.16 of outputVat.
        sellForCash(new BigDecimal("6.98"));
        // The invoice is saved as RESOLVED through the repository. Its amount field says 36.61,
        // yet the month's delivery figures are expected from its lines: 10 × 2.45 = 24.50 with
        // 4.90 VAT, and 5 × 1.35 = 6.75 with 0.6075 VAT. That gives 5.5075 VAT, rounded to 5.51,
        // and 36.76 in total.
        PurchaseInvoice delivery = PurchaseInvoice.builder().supplierId(UUID.randomUUID())
                .supplierName("Доставчик " + tag).amount(new BigDecimal("36.61"))
                .status(PurchaseInvoiceStatus.RESOLVED).resolvedAt(Instant.now()).invoiceNumber(tag).build();
        // Each line points back at the invoice and is also added to the invoice's list, so both
        // sides of the link are set before saving.
        delivery.getLines().add(line(delivery, "10", "2.45", "20"));
        delivery.getLines().add(line(delivery, "5", "1.35", "9"));
        invoices.save(delivery);
        // Rent of 120 at 20 % adds 20 VAT; with the 10 withdrawn below it makes the 130 of
        // expensesInclVat, while expensesVat grows by 20 alone because the withdrawal has no VAT.
        create(Map.of("spentOn", TODAY.toString(), "category", "RENT", "description", "Наем " + tag,
                "amount", "120", "vatPercent", "20"));
        // 30 goes into the cash and 10 comes out under OTHER.
        send(post("/api/cash-deposits"), Map.of("amount", "30", "reason", "Захранване " + tag))
                .andExpect(status().isCreated());
        send(post("/api/cash-withdrawals"), Map.of("amount", "10", "category", "OTHER", "reason", "Кафе " + tag))
                .andExpect(status().isCreated());

        JsonNode after = result();
        assertThat(after.get("salesAvailable").asBoolean()).isTrue();
        // bills and deliveries are counts, so they are compared as int differences.
        assertThat(after.get("bills").asInt() - before.get("bills").asInt()).isEqualTo(1);
        assertThat(grew(before, after, "revenue")).isEqualByComparingTo("6.98");
        // The month's VAT is rounded on its totals per rate: one more bill moves it by its own VAT, give or take a cent.
        assertThat(grew(before, after, "outputVat")).isCloseTo(new BigDecimal("1.16"), within(CENT));
        assertThat(grew(before, after, "cashSales")).isEqualByComparingTo("6.98");
        assertThat(after.get("deliveries").asInt() - before.get("deliveries").asInt()).isEqualTo(1);
        assertThat(grew(before, after, "deliveriesVat")).isEqualByComparingTo("5.51");
        assertThat(grew(before, after, "deliveriesInclVat")).isEqualByComparingTo("36.76");
        assertThat(grew(before, after, "expensesInclVat")).isEqualByComparingTo("130");
        assertThat(grew(before, after, "expensesVat")).isEqualByComparingTo("20");
        // Input VAT is deliveries plus expenses, 5.51 + 20 = 25.51, and VAT due is output minus
        // input, 1.16 - 25.51 = -24.35.
        assertThat(grew(before, after, "inputVat")).isEqualByComparingTo("25.51");
        assertThat(grew(before, after, "vatDue")).isCloseTo(new BigDecimal("-24.35"), within(CENT));
        assertThat(grew(before, after, "deposits")).isEqualByComparingTo("30");
        assertThat(grew(before, after, "cashOutOther")).isEqualByComparingTo("10");
        // Cash grows by the cash sale plus the deposit minus the withdrawal, 6.98 + 30 - 10 =
        // 26.98; the rent does not enter it.
        assertThat(grew(before, after, "cashBalance")).isEqualByComparingTo("26.98");
        // The supplier breakdown shows the invoice at 36.76 worked out from its lines, not at the
        // 36.61 in its amount field.
        assertThat(find(after.get("bySupplier"), "supplierName", "Доставчик " + tag).get("amount").decimalValue())
                .isEqualByComparingTo("36.76");
    }

    /** One bill of two bottles of oil (20 % VAT) at a till and place of this test alone. */
    private static void sellForCash(BigDecimal expected) {
        Store store = STUBS.store();
        Store.Register register = new Store.Register();
        register.id = UUID.randomUUID();
        register.name = "Каса на теста";
        register.locationId = UUID.randomUUID();
        // The device serial is "EX" followed by the first six characters of the register id.
        register.deviceSerial = "EX" + register.id.toString().substring(0, 6);
        synchronized (store) {
            store.registers.put(register.id, register);
        }
        Instant now = Instant.now();
        // The shift opens a minute back with zero float and closes now, and the sale is half a
        // minute back, so the sale falls inside the shift.
        Store.Shift shift = store.openShift(null, register.id, now.minusSeconds(60), BigDecimal.ZERO, "kasa");
        Store.Sale sale = store.recordSale(null, register.id, now.minusSeconds(30), "CASH", "kasa",
                List.of(new Store.LineIn(UUID.fromString("50000000-0000-4000-8000-000000000009"),
                        new BigDecimal("2"), null)));
        store.closeShift(shift.id, now, null, "kasa");
        // Guards the sale total on which the revenue, VAT and cash assertions depend.
        assertThat(sale.total()).isEqualByComparingTo(expected);
    }

    private static PurchaseInvoiceLine line(PurchaseInvoice invoice, String quantity, String price, String vat) {
        // Uses the same article id and name as the sale; quantity, net unit price and VAT percent
        // arrive as strings and are turned into BigDecimal.
        return PurchaseInvoiceLine.builder().purchaseInvoice(invoice)
                .articleId(UUID.fromString("50000000-0000-4000-8000-000000000009")).articleName("Олио")
                .quantity(new BigDecimal(quantity)).unitPriceExclVat(new BigDecimal(price))
                .vatPercent(new BigDecimal(vat)).addedAt(Instant.now()).build();
    }

    @Test
    void monthlyResultPdfCarriesTheMonthInCyrillic() throws Exception {
        // An expense created by this test, so its tagged description has to appear in the PDF.
        create(Map.of("spentOn", TODAY.toString(), "category", "INTERNET", "description", "Интернет " + tag,
                "amount", "24"));

        byte[] pdf = mvc.perform(get("/api/expenses/monthly-result/pdf?month=" + YearMonth.from(TODAY))
                        .header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/pdf"))
                .andReturn().getResponse().getContentAsByteArray();

        // The text extracted from the PDF must contain the Cyrillic title, the company name and
        // the tagged description, which shows that Cyrillic survives the rendering.
        assertThat(pdfText(pdf)).contains("РАЗХОДИ И ПЕЧАЛБА", "Пролет Маркет ЕООД", "Интернет " + tag);
    }
}
