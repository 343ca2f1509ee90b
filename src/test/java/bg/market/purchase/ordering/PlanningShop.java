package bg.market.purchase.ordering;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A shop of its own for the order-planning tests: a new location with a till in the stand-in
 * server, suppliers with card delivery days, articles with a steady daily sale and deliveries on
 * their supplier's days, and the delivery documents of those days in this service (through its
 * own HTTP endpoints), so every test class plans on data no other class touches.
 */
final class PlanningShop {

    private final Store store;
    private final MockMvc mvc;
    private final String warehouse;
    private final ObjectMapper json;
    final UUID location = UUID.randomUUID();
    private final UUID register = UUID.randomUUID();
    private final List<Sold> sold = new ArrayList<>();
    private int documents;

    private record Sold(UUID article, UUID supplier, double perDay, Set<DayOfWeek> deliveries) {}

    PlanningShop(Store store, MockMvc mvc, String warehouseToken, ObjectMapper json) {
        this.store = store;
        this.mvc = mvc;
        this.warehouse = warehouseToken;
        this.json = json;
        // Every access to the store's maps in this class locks on the store itself.
        synchronized (store) {
            Store.Location where = new Store.Location();
            where.id = location;
            where.code = "T-" + location.toString().substring(0, 4);
            where.name = "Тестов магазин " + where.code;
            store.locations.put(where.id, where);
            Store.Register till = new Store.Register();
            till.id = register;
            till.name = "Каса " + where.code;
            till.locationId = location;
            till.deviceSerial = "TS" + where.code;
            till.tillCode = 9;
            store.registers.put(till.id, till);
        }
    }

    /** A supplier whose card says {@code deliveryDays} (null = nothing written). */
    UUID supplier(String name, String deliveryDays) {
        Store.Partner p = new Store.Partner();
        p.id = UUID.randomUUID();
        p.name = name;
        p.supplier = true;
        // The remainder lies within ±799999999, so abs never overflows. The sum lies in
        // 100000000..899999999 and always has nine digits.
        p.eik = String.valueOf(100000000 + Math.abs(p.id.hashCode() % 800000000));
        p.deliveryDays = deliveryDays;
        synchronized (store) {
            store.partners.put(p.id, p);
        }
        return p.id;
    }

    /** An article by the piece; {@code carton} > 1 adds a carton bundle of that size. */
    UUID article(String name, String price, Integer carton) {
        Store.Product p = new Store.Product();
        p.id = UUID.randomUUID();
        p.name = name;
        p.purchasePrice = new BigDecimal(price);
        // The sale price is 1.4 × purchase, e.g. 0.90 gives 1.260.
        p.salePrice = p.purchasePrice.multiply(new BigDecimal("1.4"));
        p.vatPercent = new BigDecimal("20");
        p.unitOfMeasure = "PIECE";
        p.groupNames.add("Тестови стоки");
        // Any non-null carton adds a CARTON bundle of exactly that size.
        if (carton != null) {
            Store.Bundle b = new Store.Bundle();
            b.id = UUID.randomUUID();
            b.parentArticleId = p.id;
            b.unitOfMeasure = "CARTON";
            b.quantityPerBundle = carton;
            p.bundles.add(b);
        }
        synchronized (store) {
            store.products.put(p.id, p);
        }
        return p.id;
    }

    /** The article sells {@code perDay} every day and comes from {@code supplier} on its days. */
    PlanningShop sells(UUID article, UUID supplier, double perDay, DayOfWeek... deliveries) {
        // EnumSet.copyOf throws on an empty list, so at least one delivery day is required.
        sold.add(new Sold(article, supplier, perDay, EnumSet.copyOf(List.of(deliveries))));
        return this;
    }

    /**
     * Writes {@code days} days of history ending yesterday: stock for the first days, a
     * delivery on each supplier day covering the sales until the next one, and one bill a
     * day with every article's daily quantity.
     */
    PlanningShop history(int days) {
        // The history runs from days before today up to yesterday. Today itself gets no delivery
        // and no sale.
        LocalDate today = store.today();
        LocalDate first = today.minusDays(days);
        for (Sold s : sold) {
            // Opening stock is a week's sale, delivered the day before the history starts, e.g. 10
            // a day gives 70.
            deliver(s, first.minusDays(1), 7);
        }
        for (LocalDate day = first; day.isBefore(today); day = day.plusDays(1)) {
            List<Store.LineIn> lines = new ArrayList<>();
            for (Sold s : sold) {
                if (s.deliveries.contains(day.getDayOfWeek())) {
                    // Deliveries come at 07:00, before the 08:00 shift and the 12:00 sale, so that
                    // day's sale finds the goods.
                    deliver(s, day, gap(s, day));
                }
                // Every article is sold every day whether or not stock covers it.
                lines.add(new Store.LineIn(s.article, BigDecimal.valueOf(s.perDay), null));
            }
            Store.Shift shift = store.openShift(null, register, at(day, 8), BigDecimal.ZERO, "Касиер");
            store.recordSale(null, register, at(day, 12), "CASH", "Касиер", lines);
            store.closeShift(shift.id, at(day, 20), null, "Касиер");
        }
        return this;
    }

    /** One more sale yesterday, beyond the stock when {@code quantity} says so. */
    void sellYesterday(UUID article, String quantity) {
        LocalDate day = store.today().minusDays(1);
        // The shift opens at 20:30, after the regular shift closed at 20:00, so yesterday's two
        // shifts do not overlap on the one till.
        Store.Shift shift = store.openShift(null, register, at(day, 20).plusSeconds(1800), BigDecimal.ZERO, "Касиер");
        store.recordSale(null, register, at(day, 21), "CASH", "Касиер",
                List.of(new Store.LineIn(article, new BigDecimal(quantity), null)));
        store.closeShift(shift.id, at(day, 22), null, "Касиер");
    }

    /** Stock now at this shop. */
    BigDecimal onHand(UUID article) {
        return store.onHand(article, location);
    }

    /**
     * The supplier's delivery documents of the last {@code weeks} weeks on its {@code days},
     * each with every article, entered as a warehouse worker enters them.
     */
    void documents(UUID supplier, int weeks, List<UUID> articles, DayOfWeek... days) throws Exception {
        Set<DayOfWeek> on = EnumSet.copyOf(List.of(days));
        LocalDate today = store.today();
        // The range runs from today minus the weeks up to yesterday. 42 days hold each weekday
        // exactly six times, so 6 weeks of Tuesday and Friday give 12 documents.
        for (LocalDate day = today.minusWeeks(weeks); day.isBefore(today); day = day.plusDays(1)) {
            if (on.contains(day.getDayOfWeek())) {
                document(supplier, day, articles);
            }
        }
    }

    /** One delivery document of the supplier for the day at this shop. */
    UUID document(UUID supplier, LocalDate day, List<UUID> articles) throws Exception {
        // The steps go in order: the free invoice first, then one line of 10 pieces per article at
        // its purchase price, and the number and delivery date last.
        JsonNode created = call("/api/purchase-invoices/free",
                Map.of("supplierId", supplier, "locationId", location));
        String id = created.get("id").asText();
        for (UUID article : articles) {
            BigDecimal price;
            synchronized (store) {
                price = store.products.get(article).purchasePrice;
            }
            call("/api/purchase-invoices/" + id + "/lines",
                    Map.of("articleId", article, "quantity", 10, "unitPriceExclVat", price));
        }
        Map<String, Object> details = new LinkedHashMap<>();
        // The counter is per PlanningShop and zero-padded to ten digits. The first document gets
        // 0000700001.
        details.put("invoiceNumber", String.format("%010d", 700000 + ++documents));
        details.put("deliveryDate", day.toString());
        call("/api/purchase-invoices/" + id + "/document-details", details);
        return UUID.fromString(id);
    }

    /**
     * The HTTP status is not checked. Any answer with a message field counts as a failure and is
     * thrown, so a broken setup step stops the setup.
     */
    private JsonNode call(String path, Object body) throws Exception {
        String answer = mvc.perform(post(path).header("Authorization", warehouse)
                        .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JsonNode node = json.readTree(answer);
        if (node.has("message")) {
            throw new IllegalStateException(path + ": " + node.get("message").asText());
        }
        return node;
    }

    private void deliver(Sold s, LocalDate day, int days) {
        // The quantity is rounded up to whole pieces, e.g. 2.5 a day over 3 days gives 8.
        BigDecimal quantity = BigDecimal.valueOf(Math.ceil(s.perDay * days));
        BigDecimal price;
        synchronized (store) {
            price = store.products.get(s.article).purchasePrice;
        }
        store.receive(new Store.DeliveryIn(s.article, null, s.supplier, null, null, null, null, price, quantity,
                at(day, 7), null, location, null, null, null), "Склад");
    }

    /** Days from this delivery to the supplier's next one. */
    private static int gap(Sold s, LocalDate day) {
        // Counting stops at 7. With one delivery weekday the gap is always 7. With Tuesday and
        // Friday it is 3 from Tuesday and 4 from Friday.
        int gap = 1;
        while (gap < 7 && !s.deliveries.contains(day.plusDays(gap).getDayOfWeek())) {
            gap++;
        }
        return gap;
    }

    private static java.time.Instant at(LocalDate day, int hour) {
        // Hours are taken in Store.ZONE, so the instants fall on the store's own calendar days.
        return day.atTime(LocalTime.of(hour, 0)).atZone(Store.ZONE).toInstant();
    }
}
