/*
 * Checks bank-transfer cards for supplier invoices through MockMvc: when a card is created, how it
 * moves between OPEN, NO_IBAN, CANCELLED, DECLINED and PAID, and its version number. Most tests
 * save a PENDING invoice straight into the repository, then switch it to bank payment through the
 * document-details endpoint, which is what makes the card appear. The hand-off is checked end to
 * end: the EPC text, a PNG decoded back with ZXing, and version checks on stale cards. Phone
 * tokens come from the stub server's auth endpoint over real HTTP. Supplier data and audit events
 * live in the shared stub `Store`, which is always read and written inside `synchronized` blocks
 * on that store.
 */
package bg.market.purchase.payment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** Bank transfers to suppliers: the inbox, the hand-off to the phone and the answers. */
class BankPaymentTest extends IntegrationTest {

    /** Родопея-Милк ООД, whose IBAN partner-service knows. */
    private static final String WITH_IBAN = "40000000-0000-4000-8000-000000000001";
    /**
     * Sent as the invoice date and expected in the remittance text as dd.MM.yyyy; it is taken
     * once, in the Europe/Sofia zone, when the class loads.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    @Autowired
    private PurchaseInvoiceRepository invoices;

    /**
     * Tokens for a warehouse user and an administrator; the tests show only the administrator may
     * fetch the hand-off.
     */
    private final String warehouse = bearer("sklad", "WAREHOUSE");
    private final String admin = bearer("upravitel", "ADMIN");
    /**
     * A fresh eight-character suffix per test instance, so invoice numbers differ between tests.
     * The audit check can then find its single event by this number.
     */
    private final String number = "БП-" + UUID.randomUUID().toString().substring(0, 8);

    /** An open delivery of the supplier for the amount, switched to payment by bank as in Доставки. */
    private String bankDelivery(String supplierId, String amount) throws Exception {
        // Saved through the repository with status PENDING; the card is then created by the API
        // call in `paymentMethod`, not by this save.
        PurchaseInvoice invoice = invoices.save(PurchaseInvoice.builder()
                .supplierId(UUID.fromString(supplierId))
                .supplierName(supplierName(supplierId))
                .amount(new BigDecimal(amount))
                .status(PurchaseInvoiceStatus.PENDING)
                .createdBy("sklad")
                .build());
        paymentMethod(invoice.getId().toString(), "BANK");
        return invoice.getId().toString();
    }

    /**
     * Posts the invoice number, today's date and the payment method. Switching to BANK opens a
     * card and switching away cancels it, as the lifecycle tests show.
     */
    private void paymentMethod(String invoiceId, String method) throws Exception {
        mvc.perform(post("/api/purchase-invoices/" + invoiceId + "/document-details")
                        .header("Authorization", warehouse).contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.writeValueAsString(Map.of("invoiceNumber", number,
                                "invoiceDate", TODAY.toString(), "paymentMethod", method))))
                .andExpect(status().isOk());
    }

    /**
     * Reads the partner name under the store lock; an unknown id makes `get` return null and this
     * throws a NullPointerException.
     */
    private static String supplierName(String id) {
        synchronized (STUBS.store()) {
            return STUBS.store().partners.get(UUID.fromString(id)).name;
        }
    }

    /** A supplier of this test alone, without a bank account on its card. */
    private static Store.Partner supplierWithoutIban() {
        // Random id and a name built from the id, so each call registers a new supplier.
        // `bankAccount` is left unset, which is what makes its card start as NO_IBAN.
        Store.Partner partner = new Store.Partner();
        partner.id = UUID.randomUUID();
        partner.name = "Без Сметка " + partner.id.toString().substring(0, 6) + " ООД";
        partner.supplier = true;
        partner.eik = "100000000";
        synchronized (STUBS.store()) {
            STUBS.store().partners.put(partner.id, partner);
        }
        return partner;
    }

    /**
     * Parses the raw response body, whatever the status, into a JSON tree.
     */
    private JsonNode json(ResultActions result) throws Exception {
        return JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private JsonNode card(String id) throws Exception {
        return json(mvc.perform(get("/api/bank-payments/by-invoice/" + id).header("Authorization", warehouse))
                .andExpect(status().isOk()));
    }

    /**
     * Returns the ids of the inbox filtered by `status`; the first test shows an OPEN card is
     * listed under both OPEN and WAITING.
     */
    private List<String> inbox(String status) throws Exception {
        return json(mvc.perform(get("/api/bank-payments?status=" + status).header("Authorization", warehouse))
                .andExpect(status().isOk())).findValuesAsText("id");
    }

    /**
     * Posts an action such as paid, decline or reopen, with query text allowed inside `what`. No
     * status is asserted here; callers check the result.
     */
    private ResultActions answer(String id, String what, String token) throws Exception {
        return mvc.perform(post("/api/bank-payments/" + id + "/" + what).header("Authorization", token));
    }

    @Test
    void deliveryPaidByBankGetsAnOpenCardInTheInbox() throws Exception {
        String id = bankDelivery(WITH_IBAN, "70.68");

        JsonNode card = card(id);
        assertThat(card.get("status").asText()).isEqualTo("OPEN");
        assertThat(card.get("amount").decimalValue()).isEqualByComparingTo("70.68");
        // The creditor IBAN is shown in groups of four characters separated by spaces.
        assertThat(card.get("ibanGrouped").asText()).isEqualTo("BG95 UNCR 7000 1523 4567 89");
        assertThat(card.get("remittance").asText())
                .isEqualTo("Фактура № " + number + " от " + TODAY.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        assertThat(inbox("OPEN")).contains(id);
        assertThat(inbox("WAITING")).contains(id);
        // Cashiers are refused the inbox, and an invoice id with no card gives 404.
        mvc.perform(get("/api/bank-payments").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden());
        mvc.perform(get("/api/bank-payments/by-invoice/" + UUID.randomUUID()).header("Authorization", warehouse))
                .andExpect(status().isNotFound());
    }

    @Test
    void freeDeliveryMarkedForBankGetsItsCardWhenCompletionGivesItItsAmount() throws Exception {
        // The two lines are 6 × 1.05 = 6.30 and 5 × 1.90 = 9.50, so 15.80 without VAT. The card
        // amount of 18.96 equals 15.80 × 1.2.
        String byBank = completedFreeDelivery("BANK");
        JsonNode card = card(byBank);
        assertThat(card.get("status").asText()).isEqualTo("OPEN");
        assertThat(card.get("amount").decimalValue()).isEqualByComparingTo("18.96");
        assertThat(card.get("creditorIban").asText()).isEqualTo("BG59STSA93000024681357");
        assertThat(inbox("OPEN")).contains(byBank);

        // The same delivery paid in cash never gets a card, so the lookup returns 404.
        mvc.perform(get("/api/bank-payments/by-invoice/" + completedFreeDelivery("CASH")).header("Authorization", warehouse))
                .andExpect(status().isNotFound());
    }

    /** A delivery of Био Плод ЕООД opened by hand, two lines (6 × 1.05 and 5 × 1.90 without VAT), then completed. */
    private String completedFreeDelivery(String method) throws Exception {
        // Opens a hand-made invoice for a fixed supplier id and reads its id from the response.
        String id = json(mvc.perform(post("/api/purchase-invoices/free").header("Authorization", warehouse)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"supplierId\":\"40000000-0000-4000-8000-000000000004\"}"))).get("id").asText();
        // Adds the method to the invoice number, so the BANK and CASH deliveries of one test get
        // different numbers; no invoice date is sent here.
        mvc.perform(post("/api/purchase-invoices/" + id + "/document-details").header("Authorization", warehouse)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.writeValueAsString(Map.of("invoiceNumber", number + method, "paymentMethod", method))))
                .andExpect(status().isOk());
        // Each string is the rest of a JSON object whose opening `{"articleId":` is added below.
        for (String line : List.of("\"50000000-0000-4000-8000-000000000002\",\"quantity\":6,\"unitPriceExclVat\":1.05",
                "\"50000000-0000-4000-8000-000000000008\",\"quantity\":5,\"unitPriceExclVat\":1.90")) {
            mvc.perform(post("/api/purchase-invoices/" + id + "/lines").header("Authorization", warehouse)
                    .contentType(MediaType.APPLICATION_JSON).content("{\"articleId\":" + line + "}"))
                    .andExpect(status().isOk());
        }
        // Completion must report RESOLVED; per the test name, this is the point where the bank
        // card gets its amount.
        mvc.perform(post("/api/purchase-invoices/" + id + "/complete").header("Authorization", warehouse))
                .andExpect(status().isOk()).andExpect(jsonPath("$.status").value("RESOLVED"));
        return id;
    }

    @Test
    void leavingBankCancelsTheCardAndComingBackStartsItAgain() throws Exception {
        String id = bankDelivery(WITH_IBAN, "33.10");

        // Switching to cash cancels the card; it is still found, with status CANCELLED, and leaves
        // the OPEN inbox.
        paymentMethod(id, "CASH");
        assertThat(card(id).get("status").asText()).isEqualTo("CANCELLED");
        assertThat(inbox("CANCELLED")).contains(id);
        assertThat(inbox("OPEN")).doesNotContain(id);

        // Switching back reopens the same card with version 1, so stale phone or QR requests
        // holding version 0 can be rejected.
        paymentMethod(id, "BANK");
        JsonNode again = card(id);
        assertThat(again.get("status").asText()).isEqualTo("OPEN");
        assertThat(again.get("version").asInt()).isEqualTo(1);
    }

    @Test
    void cardWithoutIbanOpensOnceTheSupplierHasAValidOne() throws Exception {
        // The card starts as NO_IBAN, and marking it paid is refused with 400.
        Store.Partner supplier = supplierWithoutIban();
        String id = bankDelivery(supplier.id.toString(), "48.00");

        assertThat(card(id).get("status").asText()).isEqualTo("NO_IBAN");
        assertThat(inbox("NO_IBAN")).contains(id);
        assertThat(inbox("OPEN")).doesNotContain(id);
        answer(id, "paid", warehouse).andExpect(status().isBadRequest());

        // The partner object belongs to the shared store, so it is changed under the same lock the
        // other readers use.
        synchronized (STUBS.store()) {
            supplier.bankAccount = "BG18RZBB91550123456788";
        }
        // This account value does not let the card open.
        assertThat(inbox("OPEN")).doesNotContain(id);

        synchronized (STUBS.store()) {
            // The same account written in lower case with spaces does open the card; it is stored
            // upper case with the spaces removed, and the version moves to 1.
            supplier.bankAccount = "bg18 rzbb 9155 0123 4567 89";
        }
        assertThat(inbox("OPEN")).contains(id);
        JsonNode card = card(id);
        assertThat(card.get("creditorIban").asText()).isEqualTo("BG18RZBB91550123456789");
        assertThat(card.get("version").asInt()).isEqualTo(1);
    }

    @Test
    void handoffGivesTheEpcPayloadAndAQrImageThatDecodesToIt() throws Exception {
        String id = bankDelivery(WITH_IBAN, "125.40");

        // The hand-off needs the administrator role; it returns the EPC text, the separate fields
        // and a QR path tied to the card version.
        JsonNode handoff = json(mvc.perform(get("/api/bank-payments/" + id + "/handoff").header("Authorization", admin))
                .andExpect(status().isOk()));
        String epc = handoff.get("epc").asText();
        // The payload begins with fixed header lines, then the creditor name, the IBAN without
        // spaces and `EUR` followed by the amount. It ends with the remittance text.
        assertThat(epc).startsWith("BCD\n002\n1\nSCT\n\nРодопея-Милк ООД\nBG95UNCR70001523456789\nEUR125.40\n")
                .endsWith("Фактура № " + number + " от " + TODAY.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        assertThat(handoff.get("fields").get("amount").asText()).isEqualTo("125.40");
        assertThat(handoff.get("qrPath").asText()).isEqualTo("/api/bank-payments/" + id + "/qr.png?v=0");

        // The PNG must have the image content type and `no-store`, and must decode to exactly the
        // EPC text returned above.
        byte[] png = mvc.perform(get(handoff.get("qrPath").asText()).header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "image/png"))
                .andExpect(header().string("Cache-Control", "no-store"))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(decode(png)).isEqualTo(epc);

        // Asking for a version the card does not have, 7 against 0, answers 409 with `staleCard`
        // set.
        mvc.perform(get("/api/bank-payments/" + id + "/qr.png?v=7").header("Authorization", admin))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.staleCard").value(true));
        mvc.perform(get("/api/bank-payments/" + id + "/handoff").header("Authorization", warehouse))
                .andExpect(status().isForbidden());
    }

    /**
     * Reads the PNG into an ARGB pixel array, turns it into a binary bitmap with `HybridBinarizer`
     * and decodes the QR code. The UTF-8 hint is there so Cyrillic text in the payload decodes
     * intact.
     */
    private static String decode(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Map.of(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
    }

    @Test
    void markingPaidFromThePhoneFilesTheControlLogOnceAndIsFinal() throws Exception {
        String id = bankDelivery(WITH_IBAN, "64.20");
        // Issued with a full name of the form "Телефон: <device>"; the card later reports the
        // device part as `paidFromDevice`.
        String phone = phoneToken();

        // Version 3 is stale against a fresh card at 0, so it gets 409; version 0 then succeeds.
        answer(id, "paid?version=3&via=phone", phone)
                .andExpect(status().isConflict()).andExpect(jsonPath("$.staleCard").value(true));
        answer(id, "paid?version=0&via=phone", phone)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("PAID"))
                .andExpect(jsonPath("$.paidFromDevice").value("Pixel 7"));
        // Marking an already paid card again still answers 200 with PAID, and the audit check
        // below shows it adds no second event.
        answer(id, "paid", warehouse).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("PAID"));

        synchronized (STUBS.store()) {
            // Filters the shared audit log by this test's invoice number and demands exactly one
            // event, which also names the device, the amount and the supplier.
            assertThat(STUBS.store().auditEvents)
                    .filteredOn(e -> e.details() != null && e.details().contains(number))
                    .singleElement()
                    .satisfies(e -> {
                        assertThat(e.type()).isEqualTo("BANK_PAYMENT_MARKED");
                        assertThat(e.details()).contains("от телефон: Pixel 7", "64.20 € на Родопея-Милк ООД");
                    });
        }
        // PAID is final: decline and reopen are refused with 400, and the card stays in the PAID
        // inbox.
        answer(id, "decline", warehouse).andExpect(status().isBadRequest());
        answer(id, "reopen", warehouse).andExpect(status().isBadRequest());
        assertThat(inbox("PAID")).contains(id);
    }

    /** A phone signs in with the full name "Телефон: <device>". */
    private static String phoneToken() throws Exception {
        // Calls the stub server directly with `HttpClient` rather than MockMvc, since the token
        // comes from there. The JSON answer's `token` becomes a Bearer header.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + STUBS.port() + "/api/auth/token"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of(
                        "username", "phone-1", "fullName", "Телефон: Pixel 7", "role", "WAREHOUSE"))))
                .build(), HttpResponse.BodyHandlers.ofString());
        return "Bearer " + JSON.readTree(answer.body()).get("token").asText();
    }

    @Test
    void declinedCardReopensAsANewVersionOfTheCard() throws Exception {
        String id = bankDelivery(WITH_IBAN, "19.99");

        // Declining records the user name from the warehouse token as `droppedBy`.
        answer(id, "decline", warehouse)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("DECLINED"))
                .andExpect(jsonPath("$.droppedBy").value("sklad"));
        // A declined card can neither be marked paid nor handed off.
        answer(id, "paid", warehouse).andExpect(status().isBadRequest());
        mvc.perform(get("/api/bank-payments/" + id + "/handoff").header("Authorization", admin))
                .andExpect(status().isBadRequest());
        assertThat(inbox("DECLINED")).contains(id);

        // Reopening makes it OPEN again as version 1.
        answer(id, "reopen", warehouse)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("OPEN"))
                .andExpect(jsonPath("$.version").value(1));
        // A request for version 0 is now stale and conflicts, while version 1 is accepted.
        answer(id, "paid?version=0", warehouse).andExpect(status().isConflict());
        answer(id, "paid?version=1", warehouse).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("PAID"));
    }
}
