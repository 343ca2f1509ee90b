package bg.market.purchase.deliveries;

import bg.market.purchase.IntegrationTest;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Deliveries, purchase orders and supplier returns: each test works with a supplier and articles of its own,
 * added to the stand-in, so what it asserts is what it made.
 */
abstract class PurchasingTest extends IntegrationTest {

    /**
     * Every helper request carries this administrator token. Tests that check who confirmed a
     * return expect the user named in it.
     */
    protected final String admin = bearer("petya", "ADMIN");

    /** A supplier of this test alone. */
    protected static Store.Partner supplier(String name) {
        Store.Partner p = new Store.Partner();
        p.id = UUID.randomUUID();
        p.name = name;
        p.supplier = true;
        // A random nine-digit EIK from 100000000 to 899999999, so suppliers of different tests are
        // unlikely to share one.
        p.eik = String.valueOf(100_000_000 + (int) (Math.random() * 800_000_000));
        // The store is shared by every test, so each change to it and each read of it is made
        // under its lock.
        synchronized (STUBS.store()) {
            STUBS.store().partners.put(p.id, p);
        }
        return p;
    }

    /** An article of this test alone, with its purchase price (without VAT) and a VAT of 20%. */
    protected static Store.Product article(String name, String purchasePrice) {
        Store.Product p = new Store.Product();
        p.id = UUID.randomUUID();
        p.name = name;
        p.purchasePrice = new BigDecimal(purchasePrice);
        p.vatPercent = new BigDecimal("20");
        p.unitOfMeasure = "PIECE";
        // A 13-character barcode: "380" followed by a ten-digit number from 1000000000 to
        // 8999999999.
        p.barcodes.add("380" + (1_000_000_000L + (long) (Math.random() * 8_000_000_000L)));
        p.manufacturerName = "Тестов производител ООД";
        p.countryOfOrigin = "България";
        synchronized (STUBS.store()) {
            STUBS.store().products.put(p.id, p);
        }
        return p;
    }

    /** The article's stock in the stand-in warehouse, over all its lots. */
    protected static BigDecimal stock(Store.Product article) {
        synchronized (STUBS.store()) {
            // Sums the remaining quantity of every lot of the article. An article with no lots
            // gives zero.
            return STUBS.store().lots.values().stream().filter(l -> l.articleId.equals(article.id))
                    .map(l -> l.remainingQuantity).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    protected ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", admin));
    }

    protected ResultActions post(String url, Object body) throws Exception {
        return call(withBody(MockMvcRequestBuilders.post(url), body));
    }

    protected ResultActions post(String url) throws Exception {
        return call(MockMvcRequestBuilders.post(url));
    }

    protected ResultActions put(String url, Object body) throws Exception {
        return call(withBody(MockMvcRequestBuilders.put(url), body));
    }

    protected ResultActions patch(String url, Object body) throws Exception {
        return call(withBody(MockMvcRequestBuilders.patch(url), body));
    }

    protected ResultActions delete(String url) throws Exception {
        return call(MockMvcRequestBuilders.delete(url));
    }

    protected ResultActions get(String url) throws Exception {
        return call(MockMvcRequestBuilders.get(url));
    }

    private static MockHttpServletRequestBuilder withBody(MockHttpServletRequestBuilder request, Object body)
            throws Exception {
        // The body always goes as JSON written by the shared mapper.
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    protected static JsonNode json(ResultActions result) throws Exception {
        return JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** A line of a delivery at the given price without VAT. */
    protected static Map<String, Object> line(Store.Product article, String quantity, String priceExclVat) {
        return Map.of("articleId", article.id, "quantity", new BigDecimal(quantity),
                "unitPriceExclVat", new BigDecimal(priceExclVat));
    }

    /** Opens a free delivery of the supplier and adds the lines; answers the delivery. */
    protected JsonNode freeDelivery(Store.Partner supplier, Map<?, ?>... lines) throws Exception {
        // The delivery is read back after opening, so a call with no lines still answers the
        // delivery.
        String id = json(post("/api/purchase-invoices/free", Map.of("supplierId", supplier.id))).get("id").asText();
        JsonNode delivery = json(get("/api/purchase-invoices/" + id));
        for (Map<?, ?> line : lines) {
            // Each added line answers the whole delivery, so the last answer holds every line.
            delivery = json(post("/api/purchase-invoices/" + id + "/lines", line));
        }
        return delivery;
    }
}
