/*
 * Exercises the invoice-scan API end to end with the demo reader answering, checking responses,
 * the database and the stub store. The cases cover the status and barcode search, matching on a
 * scan, recognizing the same paper twice, refused uploads, a pest-control protocol filed in the
 * journal, the queue and stored pictures, and draft edits with stale copies refused. They also
 * cover attaching to cash-paid deliveries, re-matching, rereading with usage billing, and
 * rejection. Two tests swap a real recognizer or finder into the services by reflection to produce
 * failures, and restore the demo one afterwards, because the context is shared.
 */
package bg.market.purchase.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.ai.AnthropicBarcodeFinder;
import bg.market.ai.AnthropicInvoiceRecognizer;
import bg.market.ai.BarcodeFinder;
import bg.market.ai.InvoiceRecognizer;
import bg.market.purchase.repository.AiBarcodeSearchRepository;
import bg.market.purchase.service.AiBarcodeSearchService;
import bg.market.purchase.service.AiInvoiceService;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** Reading a picture, the review queue, the draft, attaching, re-matching, rejecting, status and usage. */
class AiInvoiceScanTest extends AiTestSupport {

    /**
     * Injected so the failure tests can reach the service's recognizer field. The bean may be a
     * proxy, so it is unwrapped before use.
     */
    @Autowired
    AiInvoiceService aiInvoiceService;

    @Autowired
    AiBarcodeSearchService barcodeSearchService;

    /**
     * Lets a test read the stored barcode searches, including failed ones, straight from the
     * database.
     */
    @Autowired
    AiBarcodeSearchRepository barcodeSearches;

    @Test
    void statusTellsAnyRoleThatTheDemoReaderAnswers() throws Exception {
        // A CASHIER token is enough, which shows the status endpoint is open to any signed-in
        // role.
        mvc.perform(get("/api/ai/status").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.mode").value("demo"))
                .andExpect(jsonPath("$.configured").value(true))
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("ДЕМО режим")));
    }

    @Test
    void barcodeSearchAnswersCheckDigitValidCodesAndCountsOnTheMeter() throws Exception {
        // The counter is shared with every other test in the database, so the test compares
        // against the value read before the search, not against a fixed number.
        long before = call(get("/api/ai/status"), 200).path("scansThisMonth").asLong();
        JsonNode found = call(get("/api/ai/barcode-search").param("q", "Айрян 500 г").param("brand", "Родопея"), 200);

        assertThat(found.path("candidates")).isNotEmpty();
        for (JsonNode candidate : found.path("candidates")) {
            String code = candidate.path("code").asText();
            assertThat(code).matches("\\d{13}");
            // The EAN-13 check takes the first 12 digits with weights 1,3,1,3,… and expects the
            // last digit to be (10 − sum mod 10) mod 10. A sum of 87 gives (10 − 7) mod 10 = 3,
            // and a sum of 90 gives (10 − 0) mod 10 = 0.
            int sum = 0;
            for (int i = 0; i < 12; i++) {
                sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            }
            assertThat(code.charAt(12) - '0').isEqualTo((10 - sum % 10) % 10);
        }
        // A single search adds exactly one to the month's count, both in the search answer and in
        // the status read afterwards.
        assertThat(found.path("scansThisMonth").asLong()).isEqualTo(before + 1);
        assertThat(call(get("/api/ai/status"), 200).path("scansThisMonth").asLong()).isEqualTo(before + 1);

        // A query of only spaces is answered with 502.
        call(get("/api/ai/barcode-search").param("q", "  "), 502);
    }

    @Test
    void scanningMatchesSupplierByEikAndLinesByBarcodeOrNameAndReadsLevaAmounts() throws Exception {
        String number = paperNumber();
        // The amounts are written as on paper: a decimal comma, a space as thousands separator and
        // a "лв." suffix. The assertions below show they are read as 1234.56, 12.50 and 12.5.
        JsonNode scan = scan(invoice("Био Плод ЕООД", "121628931", number, "1 234,56 лв.", List.of(
                line("Олио слънчогледово 1 л", "3800999001005", "6", "12,50 лв."),
                line("Банани", null, "12,5", "1,90 лв."))));

        assertThat(scan.path("status").asText()).isEqualTo("RECOGNIZED");
        JsonNode draft = scan.path("draft");
        assertThat(draft.path("supplierId").asText()).isEqualTo(BIO_PLOD);
        // The supplier is found by its EIK and the oil by its barcode, both EXACT. The bananas
        // have no barcode and still reach their article by name.
        assertThat(draft.path("supplierMatch").asText()).isEqualTo("EXACT");
        assertThat(draft.path("invoiceNumber").asText()).isEqualTo(number);
        assertThat(draft.path("totalInclVat").decimalValue()).isEqualByComparingTo("1234.56");
        JsonNode oil = draft.path("lines").get(0);
        assertThat(oil.path("articleId").asText()).isEqualTo(OIL);
        assertThat(oil.path("match").asText()).isEqualTo("EXACT");
        assertThat(oil.path("unitPriceExclVat").decimalValue()).isEqualByComparingTo("12.50");
        JsonNode bananas = draft.path("lines").get(1);
        assertThat(bananas.path("articleId").asText()).isEqualTo("50000000-0000-4000-8000-000000000008");
        assertThat(bananas.path("quantity").decimalValue()).isEqualByComparingTo("12.5");
        assertThat(bananas.path("unitPriceExclVat").decimalValue()).isEqualByComparingTo("1.90");
    }

    @Test
    void theSamePaperScannedAgainAnswersWithTheReadingThatStartedIt() throws Exception {
        Map<String, Object> read = invoice("Био Плод ЕООД", "121628931", paperNumber(), "22,80",
                List.of(line("Банани", null, "10", "1,90")));
        // Both pictures come from the same reading but with a different second argument to
        // picture(), so the second upload has different bytes for the same paper.
        byte[] photo = picture(read, 420);
        JsonNode first = scan(photo);

        // Identical bytes bring back the existing scan's id.
        JsonNode samePhoto = scan(photo);
        assertThat(samePhoto.path("id").asText()).isEqualTo(first.path("id").asText());

        JsonNode otherPhoto = scan(picture(read, 460));
        // Different bytes for the same paper also return the first scan. alreadyStarted.certain
        // and alreadyStarted.scanId point at that scan.
        assertThat(otherPhoto.path("id").asText()).isEqualTo(first.path("id").asText());
        assertThat(otherPhoto.path("alreadyStarted").path("certain").asBoolean()).isTrue();
        assertThat(otherPhoto.path("alreadyStarted").path("scanId").asText()).isEqualTo(first.path("id").asText());
    }

    @Test
    void picturesTheReaderCannotTakeAreRefused() throws Exception {
        // 12_582_912 is 12 × 1024 × 1024, so this upload is one byte over the 12 MB limit named in
        // the message.
        JsonNode tooLarge = call(upload(tooBig(12_582_912 + 1)), 400);
        assertThat(tooLarge.path("message").asText()).contains("над 12 MB");

        // Plain text bytes are refused as unreadable as an image, with 400 rather than a reader
        // failure.
        JsonNode notAPicture = call(upload("това не е снимка".getBytes()), 400);
        assertThat(notAPicture.path("message").asText()).contains("не може да се прочете като изображение");
    }

    @Test
    void aPestControlProtocolIsFiledInTheJournalAndCannotBeRejected() throws Exception {
        String protocol = "Д-" + paperNumber();
        // With no lines, no number and a classification map, the reading is a pest-control
        // protocol. paperNumber() makes the protocol number unique, so the journal check below
        // finds this entry.
        Map<String, Object> read = invoice("Дезинфекционна станция ЕООД", "115123456", null, null, List.of());
        read.put("classification", Map.of("contractorName", "Дезинфекционна станция ЕООД", "contractorEik", "115123456",
                "date", "05.12.2026", "treatmentType", "дератизация", "protocolNumber", protocol,
                "treatedAreas", "склад", "preparations", "Брометрин", "nextVisitDate", "05.01.2027"));
        JsonNode scan = scan(read);

        // The protocol is filed as a journal entry and no purchase invoice is created.
        assertThat(scan.path("filed").path("entryId").isTextual()).isTrue();
        assertThat(scan.path("purchaseInvoiceId").isNull()).isTrue();
        // The journal is read under the store lock because the server appends to it.
        synchronized (STUBS.store()) {
            assertThat(STUBS.store().journal).anySatisfy(entry -> {
                assertThat(entry.kind).isEqualTo("PEST_CONTROL");
                assertThat(entry.values).containsEntry("protocolNumber", protocol);
            });
        }
        // A filed protocol cannot be rejected, so the call answers 400.
        call(post("/api/ai/invoice-scans/{id}/reject", scan.path("id").asText()), 400);
    }

    @Test
    void theQueueShowsANewReadingWithItsPicture() throws Exception {
        byte[] photo = picture(invoice("Напитки Дистрибуция ЕООД", "205719232", paperNumber(), "44,64",
                List.of(line("Минерална вода", "3800555010014", "60", "0,62"))), 420);
        // The PHONE source is stored with the scan, and the upload answers 201.
        String id = call(upload(photo).param("source", "PHONE"), 201).path("id").asText();

        JsonNode queue = call(get("/api/ai/invoice-scans"), 200);
        assertThat(any(queue, "id", id)).isTrue();
        // The new scan appears both in the default queue and when all=true is asked for.
        assertThat(any(call(get("/api/ai/invoice-scans").param("all", "true"), 200), "id", id)).isTrue();
        JsonNode one = call(get("/api/ai/invoice-scans/{id}", id), 200);
        assertThat(one.path("source").asText()).isEqualTo("PHONE");
        assertThat(one.path("draft").path("supplierId").asText()).isEqualTo(NAPITKI);
        // The stored picture comes back byte for byte as PNG.
        mvc.perform(get("/api/ai/invoice-scans/{id}/image", id).header("Authorization", admin()))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andExpect(content().bytes(photo));
    }

    @Test
    void aCorrectedDraftIsKeptAndAStaleCopyIsRefused() throws Exception {
        JsonNode scan = scan(invoice("Био Плод ЕООД", "121628931", paperNumber(), "22,80",
                List.of(line("Банани", null, "10", "1,90"))));
        String id = scan.path("id").asText();
        ObjectNode draft = (ObjectNode) scan.path("draft");
        ((ObjectNode) draft.path("lines").get(0)).put("quantity", 9.5);

        JsonNode saved = call(put("/api/ai/invoice-scans/{id}/draft", id).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(Map.of("draft", draft, "documentFile", "bioplod.pdf", "pages", 1))), 200);
        // edited turns true and the document file name is stored next to the draft, and a fresh
        // read shows the 9.5 kept.
        assertThat(saved.path("edited").asBoolean()).isTrue();
        assertThat(saved.path("documentFile").asText()).isEqualTo("bioplod.pdf");
        assertThat(call(get("/api/ai/invoice-scans/{id}", id), 200).path("draft").path("lines").get(0)
                .path("quantity").decimalValue()).isEqualByComparingTo("9.5");

        // The same copy sent a second time, after the save above, is refused with 409 and
        // staleDraft, so a client holding an old draft cannot overwrite the newer one.
        JsonNode stale = call(put("/api/ai/invoice-scans/{id}/draft", id).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(Map.of("draft", draft, "pages", 2))), 409);
        assertThat(stale.path("staleDraft").asBoolean()).isTrue();
    }

    @Test
    void aDraftAttachedToACashPaymentCarriesItAndCanBeDetached() throws Exception {
        String pending = cashPaid(NAPITKI, "31.17");
        String id = scan(invoice("Напитки Дистрибуция ЕООД", "205719232", paperNumber(), "31,17",
                List.of(line("Бира светла", "3800777000152", "24", "1,08")))).path("id").asText();

        // Attaching links the draft to the pending delivery, and the hint names the paid amount
        // 31.17.
        JsonNode attached = call(post("/api/ai/invoice-scans/{id}/attach", id).param("pendingInvoiceId", pending), 200);
        assertThat(attached.path("draft").path("pendingInvoiceId").asText()).isEqualTo(pending);
        assertThat(attached.path("draft").path("pendingInvoiceHint").asText()).contains("31.17");

        // Attaching without pendingInvoiceId detaches the draft again.
        JsonNode detached = call(post("/api/ai/invoice-scans/{id}/attach", id), 200);
        assertThat(detached.path("draft").path("pendingInvoiceId").isNull()).isTrue();

        // An id that is not a pending delivery is refused with 400.
        call(post("/api/ai/invoice-scans/{id}/attach", id).param("pendingInvoiceId", UUID.randomUUID().toString()), 400);
    }

    /** A cash withdrawal paying a supplier's invoice: a pending delivery without lines waits for its document. */
    String cashPaid(String supplierId, String amount) throws Exception {
        // The 201 answer carries the id of the waiting purchase invoice, which the tests attach
        // drafts to.
        return call(post("/api/cash-withdrawals").contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(
                Map.of("amount", new BigDecimal(amount), "category", "INVOICE_PAYMENT", "supplierId", supplierId))), 201)
                .path("purchaseInvoiceId").asText();
    }

    @Test
    void rematchFindsAnArticleRegisteredSinceAndKeepsTheChosenSupplier() throws Exception {
        // "29" plus ten characters of a fresh number plus "7" gives a 13-character barcode no
        // product has yet, so the first scan leaves the line without an article.
        String barcode = "29" + paperNumber().substring(0, 10) + "7";
        JsonNode scan = scan(invoice("Непознат търговец ООД", null, paperNumber(), "12,00",
                List.of(line("Чай мента 20 пак.", barcode, "5", "2,00"))));
        String id = scan.path("id").asText();
        assertThat(scan.path("draft").path("lines").get(0).path("articleId").isNull()).isTrue();
        ObjectNode draft = (ObjectNode) scan.path("draft");
        // The supplier is set by hand and saved, so the rematch below must keep this choice rather
        // than match the supplier again.
        draft.put("supplierId", NAPITKI);
        call(put("/api/ai/invoice-scans/{id}/draft", id).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(Map.of("draft", draft, "pages", 1))), 200);

        Store.Product tea = new Store.Product();
        tea.id = UUID.randomUUID();
        tea.name = "Чай мента";
        tea.purchasePrice = new BigDecimal("2.00");
        tea.vatPercent = new BigDecimal("20");
        tea.unitOfMeasure = "PIECE";
        tea.barcodes.add(barcode);
        // The product is added only after scanning, under the store lock, so only a rematch can
        // find it.
        synchronized (STUBS.store()) {
            STUBS.store().products.put(tea.id, tea);
        }

        // Rematching finds the tea by its barcode as EXACT and keeps NAPITKI as the supplier.
        JsonNode rematched = call(post("/api/ai/invoice-scans/{id}/rematch", id), 200).path("draft");
        assertThat(rematched.path("supplierId").asText()).isEqualTo(NAPITKI);
        assertThat(rematched.path("lines").get(0).path("articleId").asText()).isEqualTo(tea.id.toString());
        assertThat(rematched.path("lines").get(0).path("match").asText()).isEqualTo("EXACT");
    }

    @Test
    void rereadingIsASecondPaidReadingOfTheSameScan() throws Exception {
        JsonNode scan = scan(invoice("Напитки Дистрибуция ЕООД", "205719232", paperNumber(), "44,64",
                List.of(line("Минерална вода", "3800555010014", "60", "0,62"))));
        String id = scan.path("id").asText();

        // Rereading keeps the scan's id. The usage line then counts two readings, and its input
        // tokens are twice those of the first reading.
        JsonNode reread = call(post("/api/ai/invoice-scans/{id}/reread", id), 200);
        assertThat(reread.path("id").asText()).isEqualTo(id);
        assertThat(reread.path("draft").path("lines").get(0).path("articleId").asText()).isEqualTo(WATER);
        JsonNode usage = usageLine(id);
        assertThat(usage.path("readings").asInt()).isEqualTo(2);
        assertThat(usage.path("inputTokens").asInt()).isEqualTo(2 * scan.path("inputTokens").asInt());
    }

    @Test
    void usagePricesEachReadingOfTheMonth() throws Exception {
        JsonNode scan = scan(invoice("Био Плод ЕООД", "121628931", paperNumber(), "22,80",
                List.of(line("Банани", null, "10", "1,90"))));
        // YearMonth.toString gives the yyyy-MM form that the report echoes. The month is taken in
        // the Europe/Sofia zone.
        String month = YearMonth.now(ZoneId.of("Europe/Sofia")).toString();

        JsonNode report = call(get("/api/ai/usage").param("month", month), 200);
        assertThat(report.path("month").asText()).isEqualTo(month);
        assertThat(report.path("months").toString()).contains(month);
        JsonNode line = usageLine(scan.path("id").asText());
        assertThat(line.path("readings").asInt()).isEqualTo(1);
        assertThat(line.path("inputTokens").asInt()).isEqualTo(scan.path("inputTokens").asInt());
        // Each reading has a positive cost in the month's report.
        assertThat(line.path("costUsd").decimalValue()).isPositive();
    }

    /**
     * Finds the usage line of one scan in the current report. An AssertionError fails the test
     * when none exists.
     */
    JsonNode usageLine(String scanId) throws Exception {
        for (JsonNode line : call(get("/api/ai/usage"), 200).path("lines")) {
            if (line.path("scanId").asText().equals(scanId)) {
                return line;
            }
        }
        throw new AssertionError("no usage line for " + scanId);
    }

    @Test
    void rejectingDropsThePictureAndKeepsTheReadingForBilling() throws Exception {
        // The picture is made from a null reading, so the draft is empty.
        String id = scan(picture(null, 300)).path("id").asText();

        // The reason sent is kept in the scan's note.
        JsonNode rejected = call(post("/api/ai/invoice-scans/{id}/reject", id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"reason\":\"празна снимка\"}"), 200);
        assertThat(rejected.path("status").asText()).isEqualTo("REJECTED");
        assertThat(rejected.path("note").asText()).contains("празна снимка");
        // The picture is deleted (404), and the scan leaves the queue. The usage line stays,
        // marked REJECTED, so the reading is still billed.
        call(get("/api/ai/invoice-scans/{id}/image", id), 404);
        assertThat(any(call(get("/api/ai/invoice-scans"), 200), "id", id)).isFalse();
        assertThat(usageLine(id).path("status").asText()).isEqualTo("REJECTED");
    }

    @Test
    void aFailedReadingStaysInTheQueueWithItsPictureAndCanBeAttached() throws Exception {
        // The service is unwrapped from any Spring proxy so that setField changes the field of the
        // real bean.
        Object target = AopTestUtils.getUltimateTargetObject(aiInvoiceService);
        InvoiceRecognizer demo = (InvoiceRecognizer) ReflectionTestUtils.getField(target, "recognizer");
        // A recognizer built with the key "key" fails when called. The finally block below
        // restores the demo recognizer, so the other tests sharing this context are not affected.
        ReflectionTestUtils.setField(target, "recognizer", new AnthropicInvoiceRecognizer("key", "claude-sonnet", 1));
        JsonNode refused;
        try {
            // A reader failure answers 502, and the message names the provider.
            refused = call(upload(picture(invoice("Био Плод ЕООД", "121628931", paperNumber(), "9,00", List.of()), 400)), 502);
        } finally {
            ReflectionTestUtils.setField(target, "recognizer", demo);
        }
        assertThat(refused.path("message").asText()).contains("Anthropic");

        JsonNode failed = null;
        // The loop does not stop at the first match, so the last failed scan with the provider in
        // its error and this model name is the one used.
        for (JsonNode scan : call(get("/api/ai/invoice-scans"), 200)) {
            if ("FAILED".equals(scan.path("status").asText()) && scan.path("error").asText().contains("Anthropic")
                    && scan.path("model").asText().equals("claude-sonnet")) {
                failed = scan;
            }
        }
        assertThat(failed).as("the failed reading is in the queue").isNotNull();
        String id = failed.path("id").asText();
        // A failed reading keeps its picture.
        call(get("/api/ai/invoice-scans/{id}/image", id), 200);

        String pending = cashPaid(BIO_PLOD, "9.13");
        // Attaching a failed scan to a pending payment turns it into RECOGNIZED. The supplier and
        // the total 9.13 come from the payment, not from the 9,00 on the unread paper.
        JsonNode attached = call(post("/api/ai/invoice-scans/{id}/attach", id).param("pendingInvoiceId", pending), 200);
        assertThat(attached.path("status").asText()).isEqualTo("RECOGNIZED");
        assertThat(attached.path("draft").path("supplierId").asText()).isEqualTo(BIO_PLOD);
        assertThat(attached.path("draft").path("totalInclVat").decimalValue()).isEqualByComparingTo("9.13");
    }

    @Test
    void aFailedBarcodeSearchIsKeptWithItsError() throws Exception {
        Object target = AopTestUtils.getUltimateTargetObject(barcodeSearchService);
        BarcodeFinder demo = (BarcodeFinder) ReflectionTestUtils.getField(target, "finder");
        String query = "Лютеница " + paperNumber();
        // The finder is swapped and restored in the same way as the recognizer above. A fresh
        // query makes the stored search easy to find.
        ReflectionTestUtils.setField(target, "finder", new AnthropicBarcodeFinder("key", "claude-sonnet", 1));
        try {
            call(get("/api/ai/barcode-search").param("q", query), 502);
        } finally {
            ReflectionTestUtils.setField(target, "finder", demo);
        }
        // The failed search is still saved, with its query and an error naming the provider.
        assertThat(barcodeSearches.findAll()).anySatisfy(search -> {
            assertThat(search.getQuery()).isEqualTo(query);
            assertThat(search.getError()).contains("Anthropic");
        });
    }

    @Test
    void thePhoneScanningPageOpensWithoutSignInAndPostsPhoneScans() throws Exception {
        // No Authorization header is sent, so the page is served without sign-in. The body is
        // decoded as UTF-8 so the Cyrillic heading can be matched.
        String page = mvc.perform(get("/api/ai/mobile"))
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_HTML))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        // The page must post to the scan endpoint with the PHONE source and a Bearer header, and
        // must have a file input.
        assertThat(page).contains("Снимай фактура", "/api/ai/invoice-scans", "'PHONE'", "Bearer ", "type=\"file\"");
    }
}
