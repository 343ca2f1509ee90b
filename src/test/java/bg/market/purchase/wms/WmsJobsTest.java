/*
 * Tests the WMS jobs: the licence refusal over HTTP, the collection of shop orders into supplier
 * drafts, and box (SSCC) numbers on delivery lines, set one at a time or by CSV import. Only the
 * first test goes through MockMvc. The others call the controllers and the receipt service
 * directly inside behindTheFilter, which puts an ADMIN authentication into the security context
 * and clears it afterwards. Deliver books deliveries through the purchase-invoice endpoints, while
 * shop orders are added straight into the shared store. Random dates, invoice numbers and SSCCs
 * keep each test's data apart from the others'.
 */
package bg.market.purchase.wms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.purchase.domain.PurchaseOrderStatus;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * The WMS layer. No licence is set, so over HTTP every WMS path gets the licence filter's refusal; the jobs
 * themselves are called on their controllers, as the filter hands a licensed request on.
 */
class WmsJobsTest extends IntegrationTest {

    static final String DAIRY = "40000000-0000-4000-8000-000000000001";
    static final String DRINKS = "40000000-0000-4000-8000-000000000003";
    static final UUID SHOP = UUID.fromString("10000000-0000-4000-8000-000000000001");
    static final UUID OTHER_SHOP = UUID.fromString("10000000-0000-4000-8000-000000000003");
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /**
     * admin is the Authorization value for HTTP calls; petya is the user passed to controller
     * methods and placed in the security context.
     */
    final String admin = bearer("petya", "ADMIN");
    final AuthenticatedUser petya = new AuthenticatedUser(UUID.randomUUID(), "petya", "Петя Иванова", UserRole.ADMIN);

    @Autowired
    WmsCollectionController collection;
    @Autowired
    WmsReceiptController receipts;
    @Autowired
    WmsReceiptService receiptService;
    @Autowired
    Validator validator;
    @Autowired
    @Qualifier("handlerExceptionResolver")
    HandlerExceptionResolver errors;

    @Test
    void everyWmsPathAnswers403WithTheLicenceWordsWhileNoLicenceIsSet() throws Exception {
        UUID id = UUID.randomUUID();
        // One request per WMS path: collection, setting a line's box, the receipt, box lookup and
        // CSV import. The ids are random because the refusal is expected whatever they are.
        for (MockHttpServletRequestBuilder request : List.of(
                post("/api/purchase-orders/wms-collection?date=" + TODAY),
                put("/api/purchase-invoices/" + id + "/lines/" + id + "/wms").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sscc\":\"138000000000000017\"}"),
                get("/api/purchase-invoices/" + id + "/wms"),
                get("/api/purchase-invoices/wms/sscc/138000000000000017?date=" + TODAY),
                multipart("/api/purchase-invoices/" + id + "/wms-import")
                        .file(new MockMultipartFile("file", "boxes.csv", "text/csv", new byte[0])))) {
            // Each request must answer 403 with the licence message.
            mvc.perform(request.header("Authorization", admin))
                    .andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.message").value("Тази част е само за складова инсталация с лиценз WMS."));
        }
    }

    @Test
    void collectionMakesOneDraftPerLastSupplierAndListsArticlesWithoutOne() throws Exception {
        UUID milk = newArticle("Айрян WMS");
        UUID beer = newArticle("Бира WMS");
        UUID unknown = newArticle("Чипс WMS");
        // milk's last supplier is DAIRY and beer's is DRINKS; unknown is never delivered, so it
        // has no supplier.
        deliver(DAIRY, milk);
        deliver(DRINKS, beer);
        LocalDate date = freeDate();
        STUBS.store().addWmsOrder(SHOP, date, Map.of(milk, new BigDecimal("10"), beer, new BigDecimal("6")));
        // Two shops order for the same date: milk 10 + 5, beer 6 and unknown 4.
        STUBS.store().addWmsOrder(OTHER_SHOP, date, Map.of(milk, new BigDecimal("5"), unknown, new BigDecimal("4")));

        WmsCollectionDtos.Result result = behindTheFilter(() -> collection.collect(date, petya));

        assertThat(result.orders()).extracting(o -> o.supplierId().toString()).containsExactlyInAnyOrder(DAIRY, DRINKS);
        assertThat(result.orders()).allSatisfy(o -> assertThat(o.status()).isEqualTo(PurchaseOrderStatus.DRAFT));
        // Both shops' milk is added up on the dairy draft: 10 + 5 = 15.
        assertThat(lineOf(result, DAIRY).orderedQuantity()).isEqualByComparingTo("15");
        assertThat(lineOf(result, DRINKS).articleId()).isEqualTo(beer);
        // The article without a supplier is listed separately with the 4 needed instead of going
        // onto a draft.
        assertThat(result.withoutSupplier()).singleElement().satisfies(u -> {
            assertThat(u.articleId()).isEqualTo(unknown);
            assertThat(u.needed()).isEqualByComparingTo("4");
        });
    }

    @Test
    void collectionRefusesTheWholeRunOnceOneOfItsOrdersWasSent() throws Exception {
        UUID milk = newArticle("Кефир WMS");
        UUID beer = newArticle("Тъмна бира WMS");
        deliver(DAIRY, milk);
        deliver(DRINKS, beer);
        LocalDate date = freeDate();
        STUBS.store().addWmsOrder(SHOP, date, Map.of(milk, new BigDecimal("10"), beer, new BigDecimal("6")));
        // The first run makes one DAIRY draft and one DRINKS draft for the date.
        WmsCollectionDtos.Result first = behindTheFilter(() -> collection.collect(date, petya));
        // Sends the DRINKS draft over HTTP, so the next run for this date meets an order that has
        // already been sent.
        call(post("/api/purchase-orders/" + orderOf(first, DRINKS).id() + "/send"));
        // Adds an order of 7 milk for the same date, which a second run would add to the dairy
        // draft.
        STUBS.store().addWmsOrder(OTHER_SHOP, date, Map.of(milk, new BigDecimal("7")));

        assertThatThrownBy(() -> behindTheFilter(() -> collection.collect(date, petya)))
                .isInstanceOf(WmsCollectionConflictException.class)
                .hasMessageContaining("вече е изпратена");
        JsonNode dairyDraft = call(get("/api/purchase-orders/" + orderOf(first, DAIRY).id()));
        // The dairy draft still holds 10, not 17, so the refused run changed none of its orders.
        assertThat(dairyDraft.at("/lines/0/orderedQuantity").decimalValue()).isEqualByComparingTo("10");
    }

    @Test
    void receiptLayerKeepsEachLinesBoxAndFindsTheBoxOnItsDeliveryDay() throws Exception {
        JsonNode delivery = deliver(DAIRY, newArticle("Масло WMS"), newArticle("Извара WMS"));
        UUID id = UUID.fromString(delivery.get("id").asText());
        UUID butter = UUID.fromString(delivery.at("/lines/0/id").asText());
        UUID curd = UUID.fromString(delivery.at("/lines/1/id").asText());
        String box = sscc();
        String otherBox = sscc();

        // Sets the butter line's box directly, one line at a time.
        behindTheFilter(() -> receipts.setLine(id, butter, new WmsReceiptDtos.LineRequest(box)));
        // Both CSV rows name the curd line; the second row, with otherBox, is the value the
        // receipt is expected to keep.
        WmsCsvImport.Result imported = behindTheFilter(() -> receipts.importCsv(id,
                csv("lineId;sscc\n" + curd + ";" + sscc() + "\n" + curd + ";" + otherBox + "\n"), petya));

        assertThat(imported).isEqualTo(new WmsCsvImport.Result(1, 1));
        WmsReceiptDtos.ReceiptView receipt = behindTheFilter(() -> receipts.receipt(id));
        assertThat(receipt.invoiceNumber()).isEqualTo(delivery.get("invoiceNumber").asText());
        // The lines keep their order: butter with box, then curd with otherBox.
        assertThat(receipt.lines()).extracting(WmsReceiptDtos.LineView::sscc).containsExactly(box, otherBox);
        // Looking up the box on its delivery day finds only the butter line of this invoice.
        List<WmsReceiptDtos.BoxLine> content = behindTheFilter(() -> receipts.box(box, receipt.deliveryDate()));
        assertThat(content).singleElement().satisfies(line -> {
            assertThat(line.invoiceId()).isEqualTo(id);
            assertThat(line.line().articleName()).isEqualTo("Масло WMS");
        });
        // The same box looked up one day earlier finds nothing, because the lookup uses both box
        // and day.
        assertThat(behindTheFilter(() -> receipts.box(box, receipt.deliveryDate().minusDays(1)))).isEmpty();
    }

    @Test
    void lineUpdateChangesOnlyTheSentFieldsAndASentNullTakesTheLineOutOfItsBox() throws Exception {
        JsonNode delivery = deliver(DAIRY, newArticle("Сметана WMS"));
        UUID id = UUID.fromString(delivery.get("id").asText());
        UUID line = UUID.fromString(delivery.at("/lines/0/id").asText());
        String box = sscc();
        // The set names the fields the request carried; sscc is listed here, so the box is set.
        behindTheFilter(() -> receiptService.setLine(id, line, new WmsReceiptDtos.LineRequest(box), Set.of("sscc")));

        // sscc is null but not listed as sent, so the field is left alone and the box stays.
        assertThat(behindTheFilter(() -> receiptService.setLine(id, line, new WmsReceiptDtos.LineRequest(null), Set.of()))
                .sscc()).isEqualTo(box);
        // sscc is null and listed as sent, so the box is cleared.
        assertThat(behindTheFilter(() -> receiptService.setLine(id, line, new WmsReceiptDtos.LineRequest(null), Set.of("sscc")))
                .sscc()).isNull();
        LocalDate day = behindTheFilter(() -> receipts.receipt(id)).deliveryDate();
        // Once cleared, the line is no longer found under its old box.
        assertThat(behindTheFilter(() -> receipts.box(box, day))).isEmpty();
    }

    @Test
    void aShortSsccOrACsvRowNamingAnotherDocumentsLineIsRefusedAndNothingIsImported() throws Exception {
        JsonNode mine = deliver(DAIRY, newArticle("Йогурт WMS"));
        JsonNode other = deliver(DAIRY, newArticle("Мътеница WMS"));
        UUID id = UUID.fromString(mine.get("id").asText());
        String line = mine.at("/lines/0/id").asText();
        String foreign = other.at("/lines/0/id").asText();

        Set<ConstraintViolation<WmsReceiptDtos.LineRequest>> wrong =
                validator.validate(new WmsReceiptDtos.LineRequest("13800000000017"));
        assertThat(wrong).extracting(ConstraintViolation::getMessage).containsExactly("SSCC е 18 цифри.");
        // Row 1 is valid, but row 2 names a line of another invoice, so the import fails and
        // reports row 2.
        assertThatThrownBy(() -> behindTheFilter(() -> receipts.importCsv(id,
                csv(line + ";" + sscc() + "\n" + foreign + ";" + sscc() + "\n"), petya)))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Ред 2: документът няма ред „" + foreign + "“.");
        // The valid first row was not applied either, so the line still has no box.
        assertThat(behindTheFilter(() -> receipts.receipt(id)).lines().get(0).sscc()).isNull();
    }

    @Test
    void csvOverTheSizeLimitAnswers400WithItsOwnMessage() throws Exception {
        UUID id = UUID.randomUUID();
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, which is one byte over 5120 KB.
        MockMultipartFile big = new MockMultipartFile("file", "boxes.csv", "text/csv", new byte[5 * 1024 * 1024 + 1]);
        Exception refused = null;
        // The exception is caught here so it can be passed to the resolver below.
        try {
            behindTheFilter(() -> receipts.importCsv(id, big, petya));
        } catch (WmsFileTooLargeException e) {
            refused = e;
        }
        assertThat(refused).isNotNull();

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The exception is resolved as if importCsv had thrown it, so the app's error handling
        // maps it to 400 with its own message.
        errors.resolveException(new MockHttpServletRequest("POST", "/api/purchase-invoices/" + id + "/wms-import"),
                response, new HandlerMethod(receipts, WmsReceiptController.class.getMethod("importCsv",
                        UUID.class, MultipartFile.class, AuthenticatedUser.class)), refused);
        assertThat(response.getStatus()).isEqualTo(400);
        assertThat(JSON.readTree(response.getContentAsString(StandardCharsets.UTF_8)).get("message").asText())
                .isEqualTo("Файлът е 5120 KB - за внос на редове се приема до 5120 KB. Раздели го на по-малки.");
    }

    // ---- helpers

    /** Runs a job as the licence filter hands a signed-in request on. */
    <T> T behindTheFilter(Callable<T> job) throws Exception {
        // Puts petya into the context as principal with the ADMIN role, as a signed-in request
        // would carry.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(petya, null,
                List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
        try {
            return job.call();
        } finally {
            // Clears the context in finally, even when the job throws, so no later call on this
            // thread keeps the authentication.
            SecurityContextHolder.clearContext();
        }
    }

    /** An article of this test only (kept out of the active catalogue, so planning does not see it). */
    static UUID newArticle(String name) {
        Store.Product p = new Store.Product();
        p.id = UUID.randomUUID();
        p.name = name;
        p.purchasePrice = new BigDecimal("2.00");
        p.vatPercent = new BigDecimal("20");
        p.unitOfMeasure = "PIECE";
        p.active = false;
        // Locks the shared store while adding to its product map.
        synchronized (STUBS.store()) {
            STUBS.store().products.put(p.id, p);
        }
        return p.id;
    }

    /** A completed delivery from the supplier, one line of 12 per article. */
    JsonNode deliver(String supplier, UUID... articles) throws Exception {
        // Opens a free invoice, gives it a random number, adds one line of 12 at 2.00 for each
        // article in the order given, and completes it.
        String id = call(post("/api/purchase-invoices/free").content("{\"supplierId\":\"" + supplier + "\"}")).get("id").asText();
        call(post("/api/purchase-invoices/" + id + "/invoice-number")
                .content("{\"invoiceNumber\":\"" + ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L) + "\"}"));
        for (UUID article : articles) {
            call(post("/api/purchase-invoices/" + id + "/lines").content(JSON.writeValueAsString(Map.of(
                    "articleId", article, "quantity", 12, "unitPriceExclVat", "2.00"))));
        }
        // Returns the completed invoice; the tests read /lines/0, /lines/1 as the articles in the
        // order they were passed in.
        return call(post("/api/purchase-invoices/" + id + "/complete"));
    }

    JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // Every request goes out as the admin with a JSON content type and must answer with some
        // 2xx status; the body is then read as UTF-8 and parsed.
        String body = mvc.perform(request.header("Authorization", admin).contentType(MediaType.APPLICATION_JSON))
                .andExpect(status().is2xxSuccessful())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.readTree(body);
    }

    /** A day no other test collects for. */
    static LocalDate freeDate() {
        // A random day 400 to 20,399 days after today, so two collection runs are unlikely to
        // share a date.
        return TODAY.plusDays(400 + ThreadLocalRandom.current().nextInt(20_000));
    }

    static String sscc() {
        // Fifteen random digits after the three-digit prefix give 18 digits, the length the
        // validator accepts; the lower bound keeps the random part at fifteen digits.
        return "138" + ThreadLocalRandom.current().nextLong(100_000_000_000_000L, 999_999_999_999_999L);
    }

    static MockMultipartFile csv(String text) {
        // The part is named "file", the same name the multipart request in the licence test uses.
        return new MockMultipartFile("file", "boxes.csv", "text/csv", text.getBytes(StandardCharsets.UTF_8));
    }

    static PurchaseOrderDtos.Response orderOf(WmsCollectionDtos.Result result, String supplier) {
        // Returns the first order for the supplier and throws NoSuchElementException when the run
        // made none.
        return result.orders().stream().filter(o -> o.supplierId().toString().equals(supplier)).findFirst().orElseThrow();
    }

    static PurchaseOrderDtos.LineResponse lineOf(WmsCollectionDtos.Result result, String supplier) {
        // Each draft these tests check holds one article, so its first line is the one to inspect.
        return orderOf(result, supplier).lines().get(0);
    }
}
