/*
 * STAND-IN, not product code. Loads the stand-in server's seed file (stubs/data/shop.json) into a
 * Store and generates the shop's sales history from the seed's compact plan: per article a daily
 * quantity with weekday factors, deterministic day-to-day variation from a hash, restocking on the
 * supplier's weekdays, one shift (Z report) per trading day, all ending yesterday (Europe/Sofia).
 */
package bg.market.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Seed loading and history generation. */
final class Seed {

    private Seed() {
    }

    static Store load(Path file) throws IOException {
        return load(file, Clock.systemUTC());
    }

    static Store load(Path file, Clock clock) throws IOException {
        JsonNode root = StubServer.JSON.readTree(Files.readString(file, StandardCharsets.UTF_8));
        Store store = new Store(clock);
        synchronized (store) {
            new Loader(store, root).run();
        }
        return store;
    }

    /** A number in [0, 1) that depends only on the text. */
    static double hash01(String text) {
        long h = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        h += 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        return (h >>> 11) * 0x1.0p-53;
    }

    private static final class Loader {
        final Store s;
        final JsonNode root;
        final LocalDate today;

        Loader(Store s, JsonNode root) {
            this.s = s;
            this.root = root;
            this.today = s.today();
        }

        void run() {
            company();
            locations();
            partners();
            groups();
            products();
            for (JsonNode m : root.path("settledMerges")) {
                Store.Merge merge = new Store.Merge();
                merge.id = uuid(m, "id");
                merge.targetArticleId = uuid(m, "targetArticleId");
                merge.mergedArticleId = uuid(m, "mergedArticleId");
                s.merges.put(merge.id, merge);
            }
            for (JsonNode n : root.path("supplierNames")) {
                Store.SupplierName sn = new Store.SupplierName();
                sn.articleId = uuid(n, "articleId");
                sn.supplierId = uuid(n, "supplierId");
                Store.Partner p = sn.supplierId == null ? null : s.partners.get(sn.supplierId);
                sn.supplierName = p == null ? null : p.name;
                sn.documentName = text(n, "documentName");
                sn.normalized = Store.normalize(sn.documentName);
                sn.timesSeen = n.path("timesSeen").asInt(1);
                sn.id = Store.uuid("supplier-name", String.valueOf(sn.articleId), String.valueOf(sn.supplierId), sn.normalized);
                s.supplierNames.add(sn);
            }
            stockSettings();
            registers();
            for (JsonNode w : root.path("workingWeeks")) {
                List<Store.WorkingDay> days = new ArrayList<>();
                for (JsonNode d : w.path("days")) {
                    days.add(new Store.WorkingDay(DayOfWeek.valueOf(text(d, "dayOfWeek")), text(d, "state"),
                            text(d, "opens"), text(d, "closes"), text(d, "text")));
                }
                s.workingWeeks.put(uuid(w, "locationId"), days);
            }
            explicitLots();
            history();
            openShift();
            wmsOrders();
            journal();
        }

        // ------------------------------------------------------------ plain records

        void company() {
            JsonNode c = root.path("company");
            Store.Company co = new Store.Company();
            co.name = text(c, "name");
            co.eik = text(c, "eik");
            co.vatNumber = text(c, "vatNumber");
            co.address = text(c, "address");
            co.city = text(c, "city");
            co.phone = text(c, "phone");
            co.email = text(c, "email");
            co.managerName = text(c, "managerName");
            co.foodAgencyNumber = text(c, "foodAgencyNumber");
            s.company = co;
        }

        void locations() {
            for (JsonNode l : root.path("locations")) {
                Store.Location loc = new Store.Location();
                loc.id = uuid(l, "id");
                loc.code = text(l, "code");
                loc.name = text(l, "name");
                loc.address = text(l, "address");
                if (text(l, "kind") != null) loc.kind = text(l, "kind");
                s.locations.put(loc.id, loc);
            }
            if (!s.locations.containsKey(Store.DEFAULT_LOCATION)) {
                Store.Location loc = new Store.Location();
                loc.id = Store.DEFAULT_LOCATION;
                loc.code = "MAIN";
                loc.name = "Основен обект";
                s.locations.put(loc.id, loc);
            }
        }

        void partners() {
            for (JsonNode n : root.path("partners")) {
                Store.Partner p = new Store.Partner();
                p.id = uuid(n, "id");
                p.name = text(n, "name");
                p.supplier = n.path("supplier").asBoolean(false);
                p.eik = text(n, "eik");
                p.vatNumber = text(n, "vatNumber");
                p.address = text(n, "address");
                p.city = text(n, "city");
                p.phone = text(n, "phone");
                p.email = text(n, "email");
                p.bankAccount = text(n, "bankAccount");
                p.phoneSecond = text(n, "phoneSecond");
                p.foodAgencyNumber = text(n, "foodAgencyNumber");
                p.mol = text(n, "mol");
                p.registeredAddress = text(n, "registeredAddress");
                p.deliveryDays = text(n, "deliveryDays");
                p.contactPerson = text(n, "contactPerson");
                p.bankName = text(n, "bankName");
                p.bic = text(n, "bic");
                p.website = text(n, "website");
                if (n.has("registryCheckedDaysAgo")) {
                    p.registryCheckedAt = Store.at(today.minusDays(n.path("registryCheckedDaysAgo").asLong()), LocalTime.of(11, 0));
                }
                for (JsonNode d : n.path("documentNames")) p.documentNames.put(Store.normalize(d.asText()), "seed");
                s.partners.put(p.id, p);
            }
        }

        void groups() {
            for (JsonNode n : root.path("groups")) {
                Store.Group g = new Store.Group();
                g.id = uuid(n, "id");
                g.name = text(n, "name");
                g.parentId = uuid(n, "parentId");
                g.sortOrder = n.hasNonNull("sortOrder") ? n.path("sortOrder").asInt() : null;
                s.groups.put(g.id, g);
            }
        }

        void products() {
            for (JsonNode n : root.path("products")) {
                Store.Product p = new Store.Product();
                p.id = uuid(n, "id");
                p.name = text(n, "name");
                p.purchasePrice = decimal(n, "purchasePrice");
                p.salePrice = decimal(n, "salePrice");
                p.vatPercent = decimal(n, "vatPercent");
                p.pluCode = n.hasNonNull("pluCode") ? n.path("pluCode").asInt() : null;
                for (JsonNode b : n.path("barcodes")) p.barcodes.add(b.asText());
                p.weighted = n.path("weighted").asBoolean(false);
                p.unitOfMeasure = text(n, "unitOfMeasure");
                p.brand = text(n, "brand");
                p.weight = decimal(n, "weight");
                p.weightUnit = text(n, "weightUnit");
                p.percent = decimal(n, "percent");
                p.specification = text(n, "specification");
                for (JsonNode g : n.path("groupNames")) p.groupNames.add(g.asText());
                p.composite = n.path("composite").asBoolean(false);
                p.active = n.path("active").asBoolean(true);
                p.manufacturerName = text(n, "manufacturerName");
                p.countryOfOrigin = text(n, "countryOfOrigin");
                for (JsonNode b : n.path("bundles")) {
                    Store.Bundle bundle = new Store.Bundle();
                    bundle.id = uuid(b, "id");
                    bundle.parentArticleId = p.id;
                    bundle.unitOfMeasure = text(b, "unitOfMeasure");
                    bundle.quantityPerBundle = b.hasNonNull("quantityPerBundle") ? b.path("quantityPerBundle").asInt() : null;
                    bundle.active = b.path("active").asBoolean(true);
                    p.bundles.add(bundle);
                }
                s.products.put(p.id, p);
            }
        }

        void stockSettings() {
            for (JsonNode n : root.path("stockSettings")) {
                Store.StockSetting st = s.setting(uuid(n, "articleId"));
                st.manualMin = decimal(n, "manualMin");
                st.manualMax = decimal(n, "manualMax");
                st.minChangedAt = daysAgo(n, "minChangedDaysAgo", LocalTime.of(9, 30));
                st.minChangedBy = text(n, "minChangedBy");
                st.manualOverAutoAt = daysAgo(n, "manualOverAutoDaysAgo", LocalTime.of(9, 30));
                st.shadowMin = decimal(n, "shadowMin");
                st.shadowMax = decimal(n, "shadowMax");
                st.weeksOfData = n.path("weeksOfData").asInt(0);
                st.eligible = n.path("eligible").asBoolean(false);
                st.active = n.path("active").asBoolean(false);
                st.switchedAt = daysAgo(n, "switchedDaysAgo", LocalTime.of(3, 10));
                st.appliedMin = decimal(n, "appliedMin");
                st.appliedMax = decimal(n, "appliedMax");
                st.model = text(n, "model");
                st.reason = text(n, "reason");
                st.computedOn = n.hasNonNull("computedDaysAgo") ? today.minusDays(n.path("computedDaysAgo").asLong()) : null;
            }
            for (JsonNode n : root.path("minChanges")) {
                s.minChanges.add(new Store.MinChange(daysAgo(n, "daysAgo", LocalTime.of(9, 30)), text(n, "kind"),
                        decimal(n, "oldMin"), decimal(n, "oldMax"), decimal(n, "newMin"), decimal(n, "newMax"),
                        text(n, "changedBy"), text(n, "note"), uuid(n, "articleId")));
            }
        }

        void registers() {
            for (JsonNode n : root.path("registers")) {
                Store.Register r = new Store.Register();
                r.id = uuid(n, "id");
                r.name = text(n, "name");
                r.locationId = n.hasNonNull("locationId") ? uuid(n, "locationId") : Store.DEFAULT_LOCATION;
                r.deviceSerial = text(n, "deviceSerial");
                r.tillCode = n.path("tillCode").asInt(s.registers.size() + 1);
                r.receiptSeq = n.path("receiptStart").asInt(1);
                r.fiscalSeq = n.path("fiscalStart").asInt(1);
                r.zSeq = n.path("zStart").asInt(1);
                s.registers.put(r.id, r);
            }
        }

        void explicitLots() {
            for (JsonNode n : root.path("lots")) {
                LocalDate day = today.minusDays(n.path("deliveredDaysAgo").asLong(1));
                UUID article = uuid(n, "articleId");
                Store.Product p = s.product(article);
                LocalDate expiry = n.hasNonNull("expiryInDays") ? today.plusDays(n.path("expiryInDays").asLong()) : null;
                Store.Lot lot = s.receive(new Store.DeliveryIn(article, text(n, "batchNumber"), uuid(n, "supplierId"), null,
                        p.manufacturerName, null, p.countryOfOrigin,
                        n.hasNonNull("purchasePrice") ? decimal(n, "purchasePrice") : p.purchasePrice,
                        decimal(n, "quantity"), Store.at(day, LocalTime.of(7, 30)), expiry,
                        n.hasNonNull("locationId") ? uuid(n, "locationId") : Store.DEFAULT_LOCATION,
                        null, text(n, "sourceDocumentNumber"), null), "Склад");
                lot.createdAt = lot.deliveryDate;
            }
        }

        // ------------------------------------------------------------ generated history

        record Plan(UUID articleId, Store.Product product, double daily, double[] weekday, double portion) {}

        record Restock(UUID articleId, UUID supplierId, List<Integer> weekdays, double cover, Integer shelfLife) {}

        void history() {
            JsonNode sp = root.path("sales");
            if (sp.isMissingNode()) return;
            UUID registerId = uuid(sp, "registerId");
            Store.Register register = s.register(registerId);
            UUID location = register.locationId;
            int days = sp.path("days").asInt(90);
            double[] dayFactor = factors(sp.path("weekday"), null);
            double[] billFactor = factors(sp.path("weekdayBills"), null);
            double billsPerDay = sp.path("billsPerDay").asDouble(30);
            BigDecimal startingCash = decimal(sp, "startingCash");
            List<String> cashiers = new ArrayList<>();
            for (JsonNode c : sp.path("cashiers")) cashiers.add(c.asText());
            if (cashiers.isEmpty()) cashiers.add("Касиер");
            List<String> methods = new ArrayList<>();
            List<Double> shares = new ArrayList<>();
            for (JsonNode p : sp.path("payments")) {
                methods.add(text(p, "method"));
                shares.add(p.path("share").asDouble());
            }
            if (methods.isEmpty()) {
                methods.add("CASH");
                shares.add(1.0);
            }
            List<Plan> plans = new ArrayList<>();
            for (JsonNode a : sp.path("articles")) {
                UUID id = uuid(a, "articleId");
                Store.Product p = s.product(id);
                plans.add(new Plan(id, p, a.path("daily").asDouble(), factors(a.path("weekday"), dayFactor),
                        a.path("portion").asDouble(0.5)));
            }
            JsonNode stock = root.path("stock");
            UUID stockLocation = stock.hasNonNull("locationId") ? uuid(stock, "locationId") : location;
            LocalTime deliveryTime = stock.hasNonNull("deliveryTime") ? LocalTime.parse(text(stock, "deliveryTime")) : LocalTime.of(7, 30);
            List<Restock> restocks = new ArrayList<>();
            for (JsonNode a : stock.path("articles")) {
                List<Integer> wd = new ArrayList<>();
                for (JsonNode d : a.path("weekdays")) wd.add(d.asInt());
                restocks.add(new Restock(uuid(a, "articleId"), uuid(a, "supplierId"), wd, a.path("cover").asDouble(1.2),
                        a.hasNonNull("shelfLifeDays") ? a.path("shelfLifeDays").asInt() : null));
            }
            Map<UUID, Plan> planOf = new LinkedHashMap<>();
            for (Plan p : plans) planOf.put(p.articleId(), p);

            Map<Long, List<JsonNode>> invoicesByDay = byDaysAgo(root.path("invoices"));
            Map<Long, List<JsonNode>> returnsByDay = byDaysAgo(root.path("returns"));
            Map<Long, List<JsonNode>> cashByDay = byDaysAgo(root.path("cashMovements"));
            UUID lastShiftId = uuid(sp, "lastShiftId");
            LocalDate first = today.minusDays(days);
            int docSeq = 4100;

            // Opening stock, delivered the day before the history starts.
            LocalDate eve = first.minusDays(1);
            for (Restock r : restocks) {
                deliver(r, planOf.get(r.articleId()), stockLocation, eve, deliveryTime, docSeq++, true);
            }
            for (int i = days; i >= 1; i--) {
                LocalDate day = today.minusDays(i);
                int dow = day.getDayOfWeek().getValue();
                for (Restock r : restocks) {
                    if (r.weekdays().contains(dow)) deliver(r, planOf.get(r.articleId()), stockLocation, day, deliveryTime, docSeq++, false);
                }
                LocalTime[] hours = hours(location, day);
                if (hours == null) continue;
                String cashier = cashiers.get((int) (day.toEpochDay() % cashiers.size()));
                UUID shiftId = i == 1 && lastShiftId != null ? lastShiftId : Store.uuid("shift", registerId.toString(), day.toString());
                Store.Shift shift = s.openShift(shiftId, registerId, Store.at(day, hours[0].minusMinutes(15)), startingCash, cashier);

                List<Store.Sale> todays = daySales(day, plans, register, location, hours, billsPerDay * billFactor[dow - 1],
                        methods, shares, cashier);
                for (JsonNode c : cashByDay.getOrDefault((long) i, List.of())) {
                    UUID reg = c.hasNonNull("registerId") ? uuid(c, "registerId") : registerId;
                    if (!reg.equals(registerId)) continue;
                    s.cashMovement(reg, text(c, "kind"), decimal(c, "amount"), uuid(c, "sourceId"), text(c, "reason"),
                            Store.at(day, LocalTime.parse(c.path("time").asText("12:00"))));
                }
                for (JsonNode inv : invoicesByDay.getOrDefault((long) i, List.of())) {
                    Store.Sale sale = pick(todays, inv.path("bill"));
                    if (sale == null) continue;
                    s.issueInvoice(sale.id, text(inv, "kind"), text(inv, "number"), uuid(inv, "buyerPartnerId"), null,
                            sale.completedAt.plusSeconds(180), text(inv, "issuedBy"));
                }
                for (JsonNode ret : returnsByDay.getOrDefault((long) i, List.of())) {
                    Store.Sale sale = pick(todays, ret.path("bill"));
                    if (sale == null || !"COMPLETED".equals(sale.status)) continue;
                    Instant at = sale.completedAt.plusSeconds(60L * ret.path("afterMinutes").asInt(30));
                    Instant close = Store.at(day, hours[1]);
                    s.returnSale(sale.id, at.isBefore(close) ? at : close.minusSeconds(60), text(ret, "by"), text(ret, "reason"));
                }
                BigDecimal expected = shift.expectedCash();
                double h = hash01("count|" + day);
                BigDecimal counted = h < 0.12 ? expected.subtract(new BigDecimal("0.50")) : expected;
                s.closeShift(shift.id, Store.at(day, hours[1].plusMinutes(15)), counted, cashier);
            }
        }

        /** Restocks up to {@code cover} times the expected sales until the next delivery. */
        void deliver(Restock r, Plan plan, UUID location, LocalDate day, LocalTime time, int docNo, boolean opening) {
            Store.Product p = s.product(r.articleId());
            if (plan == null || r.weekdays().isEmpty()) return;
            int gap = 1;
            while (gap < 8 && !r.weekdays().contains(day.plusDays(gap).getDayOfWeek().getValue())) gap++;
            double expected = 0;
            for (int k = 0; k < gap; k++) {
                expected += plan.daily() * plan.weekday()[day.plusDays(k).getDayOfWeek().getValue() - 1];
            }
            double want = r.cover() * expected - s.onHand(r.articleId(), location).doubleValue();
            if (want <= 0) return;
            BigDecimal q = p.weighted ? BigDecimal.valueOf(Math.ceil(want * 2) / 2.0) : BigDecimal.valueOf((long) Math.ceil(want));
            Store.Partner supplier = r.supplierId() == null ? null : s.partners.get(r.supplierId());
            String batch = (opening ? "O" : "B") + day.toString().replace("-", "").substring(2) + "-" + String.format("%02d", docNo % 100);
            Store.Lot lot = s.receive(new Store.DeliveryIn(r.articleId(), batch, r.supplierId(),
                    supplier == null ? null : "SL-" + (docNo * 7 % 10000), p.manufacturerName, null, p.countryOfOrigin,
                    p.purchasePrice, q, Store.at(day, time),
                    r.shelfLife() == null ? null : day.plusDays(r.shelfLife()), location, null,
                    String.format("%010d", 20000 + docNo), null), "Склад");
            lot.createdAt = lot.deliveryDate;
        }

        /** One trading day's bills, recorded in time order; units missing from the shelf are not sold. */
        List<Store.Sale> daySales(LocalDate day, List<Plan> plans, Store.Register register, UUID location,
                                  LocalTime[] hours, double meanBills, List<String> methods, List<Double> shares,
                                  String cashier) {
            int n = Math.max(3, (int) Math.round(meanBills * (0.9 + 0.2 * hash01("bills|" + day))));
            List<Map<UUID, BigDecimal>> bills = new ArrayList<>();
            for (int k = 0; k < n; k++) bills.add(new LinkedHashMap<>());
            int dow = day.getDayOfWeek().getValue();
            for (Plan plan : plans) {
                String key = plan.articleId() + "|" + day;
                double expected = plan.daily() * plan.weekday()[dow - 1] * (0.75 + 0.5 * hash01("qty|" + key));
                if (plan.product().weighted) {
                    double left = expected;
                    int u = 0;
                    while (left > 0.05) {
                        double portion = Math.min(left, plan.portion() * (0.6 + 0.8 * hash01("portion|" + key + "|" + u)));
                        BigDecimal q = BigDecimal.valueOf(Math.round(portion * 200) / 200.0);
                        if (q.signum() > 0) bills.get(bucket(key, u, n)).merge(plan.articleId(), q, BigDecimal::add);
                        left -= portion;
                        u++;
                    }
                } else {
                    int units = (int) Math.floor(expected + hash01("round|" + key));
                    for (int u = 0; u < units; u++) {
                        bills.get(bucket(key, u, n)).merge(plan.articleId(), BigDecimal.ONE, BigDecimal::add);
                    }
                }
            }
            long open = hours[0].toSecondOfDay();
            long span = hours[1].toSecondOfDay() - open - 300;
            List<Store.Sale> out = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                double jitter = 0.8 * hash01("time|" + day + "|" + k) - 0.4;
                long second = open + 120 + (long) (span * (k + 0.5 + jitter) / n);
                Instant at = Store.at(day, LocalTime.ofSecondOfDay(second));
                List<Store.LineIn> lines = new ArrayList<>();
                for (Map.Entry<UUID, BigDecimal> e : bills.get(k).entrySet()) {
                    BigDecimal have = s.onHand(e.getKey(), location);
                    Store.Product p = s.products.get(e.getKey());
                    BigDecimal q = e.getValue().min(p.weighted ? have.setScale(3, RoundingMode.DOWN) : have.setScale(0, RoundingMode.DOWN));
                    if (q.signum() > 0) lines.add(new Store.LineIn(e.getKey(), q, null));
                }
                if (lines.isEmpty()) continue;
                String method = method(methods, shares, hash01("pay|" + day + "|" + k));
                out.add(s.recordSale(Store.uuid("sale", register.id.toString(), day.toString(), String.valueOf(k)),
                        register.id, at, method, cashier, lines));
            }
            return out;
        }

        static int bucket(String key, int unit, int n) {
            return (int) Math.floor(hash01("bill|" + key + "|" + unit) * n);
        }

        static String method(List<String> methods, List<Double> shares, double x) {
            double acc = 0;
            for (int i = 0; i < methods.size(); i++) {
                acc += shares.get(i);
                if (x < acc) return methods.get(i);
            }
            return methods.get(methods.size() - 1);
        }

        /** The day's sale at that index, or its largest one for {@code "largest"}. */
        static Store.Sale pick(List<Store.Sale> sales, JsonNode bill) {
            if (sales.isEmpty()) return null;
            if ("largest".equals(bill.asText())) {
                Store.Sale best = sales.get(0);
                for (Store.Sale s : sales) if (s.total().compareTo(best.total()) > 0) best = s;
                return best;
            }
            return sales.get(Math.max(0, Math.min(bill.asInt(0), sales.size() - 1)));
        }

        /** Opening and closing time of the location on that day, or null on a rest day. */
        LocalTime[] hours(UUID location, LocalDate day) {
            List<Store.WorkingDay> week = s.workingWeeks.get(location);
            if (week != null) {
                for (Store.WorkingDay d : week) {
                    if (d.dayOfWeek() == day.getDayOfWeek()) {
                        if ("REST".equals(d.state())) return null;
                        if (d.opens() != null && d.closes() != null) {
                            return new LocalTime[]{LocalTime.parse(d.opens()), LocalTime.parse(d.closes())};
                        }
                    }
                }
            }
            return new LocalTime[]{LocalTime.of(8, 0), LocalTime.of(20, 0)};
        }

        void openShift() {
            JsonNode o = root.path("openShift");
            if (o.isMissingNode()) return;
            Instant planned = Store.at(today, LocalTime.parse(o.path("openedAt").asText("07:45")));
            Instant now = s.now();
            Instant at = planned.isAfter(now) ? now.minusSeconds(60) : planned;
            s.openShift(uuid(o, "id"), uuid(o, "registerId"), at, decimal(o, "startingCash"), text(o, "openedBy"));
            for (JsonNode c : root.path("cashMovements")) {
                if (c.path("daysAgo").asLong() == 0) {
                    s.cashMovement(uuid(c, "registerId"), text(c, "kind"), decimal(c, "amount"), uuid(c, "sourceId"),
                            text(c, "reason"), at.plusSeconds(600));
                }
            }
        }

        void wmsOrders() {
            for (JsonNode o : root.path("wmsOrders")) {
                Map<UUID, BigDecimal> lines = new LinkedHashMap<>();
                for (JsonNode l : o.path("lines")) lines.merge(uuid(l, "articleId"), decimal(l, "requested"), BigDecimal::add);
                s.addWmsOrder(uuid(o, "storeId"), today.plusDays(o.path("deliveryInDays").asLong(1)), lines);
            }
        }

        void journal() {
            for (JsonNode j : root.path("journal")) {
                Store.JournalEntry e = new Store.JournalEntry();
                e.id = Store.uuid("journal", String.valueOf(s.journal.size()), j.toString());
                e.kind = text(j, "kind");
                e.entryDate = today.minusDays(j.path("daysAgo").asLong(0));
                e.completedBy = text(j, "completedBy");
                for (Map.Entry<String, JsonNode> f : j.path("values").properties()) e.values.put(f.getKey(), f.getValue().asText());
                s.journal.add(e);
            }
        }

        // ------------------------------------------------------------ helpers

        Map<Long, List<JsonNode>> byDaysAgo(JsonNode list) {
            Map<Long, List<JsonNode>> out = new TreeMap<>();
            for (JsonNode n : list) out.computeIfAbsent(n.path("daysAgo").asLong(), k -> new ArrayList<>()).add(n);
            return out;
        }

        static double[] factors(JsonNode node, double[] fallback) {
            if (node == null || !node.isArray() || node.size() != 7) {
                return fallback != null ? fallback : new double[]{1, 1, 1, 1, 1, 1, 1};
            }
            double[] f = new double[7];
            for (int i = 0; i < 7; i++) f[i] = node.get(i).asDouble(1);
            return f;
        }

        Instant daysAgo(JsonNode n, String field, LocalTime time) {
            return n.hasNonNull(field) ? Store.at(today.minusDays(n.path(field).asLong()), time) : null;
        }

        static String text(JsonNode n, String field) {
            JsonNode v = n.path(field);
            return v.isMissingNode() || v.isNull() ? null : v.asText();
        }

        static UUID uuid(JsonNode n, String field) {
            String t = text(n, field);
            return t == null ? null : UUID.fromString(t);
        }

        static BigDecimal decimal(JsonNode n, String field) {
            JsonNode v = n.path(field);
            if (v.isMissingNode() || v.isNull()) return null;
            return v.isNumber() ? v.decimalValue() : new BigDecimal(v.asText());
        }
    }
}
