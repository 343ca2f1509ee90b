/*
 * STAND-IN, not product code. Answers like the Open-Meteo forecast, archive and geocoding API under
 * /open-meteo/forecast, /open-meteo/archive and /open-meteo/geocoding. Nothing is canned: each day's
 * weather is computed from place and date (a seasonal temperature curve by day of year, latitude and
 * height, a deterministic day-to-day wiggle from a hash, rain by season and hash, daylight from the
 * sun's declination); geocoding resolves Bulgarian towns from a small table in this file.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.ApiException;
import bg.market.stubs.StubServer.Req;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WeatherApi {

    /** One town: Bulgarian and Latin names, province, coordinates, height and population. */
    record Town(long id, String bg, String en, List<String> aliases, String admin1Bg, String admin1En,
                double latitude, double longitude, double elevation, long population) {}

    static final List<Town> TOWNS = List.of(
            new Town(727011, "София", "Sofia", List.of("sofiya", "sofija"), "София-град", "Sofia-Capital", 42.69751, 23.32415, 550, 1152556),
            new Town(728193, "Пловдив", "Plovdiv", List.of(), "Пловдив", "Plovdiv", 42.15, 24.75, 164, 340494),
            new Town(726050, "Варна", "Varna", List.of(), "Варна", "Varna", 43.21667, 27.91667, 80, 312770),
            new Town(732770, "Бургас", "Burgas", List.of("bourgas"), "Бургас", "Burgas", 42.50606, 27.46781, 30, 195966),
            new Town(727523, "Русе", "Ruse", List.of("rousse", "russe"), "Русе", "Ruse", 43.85639, 25.97083, 45, 156238),
            new Town(726848, "Стара Загора", "Stara Zagora", List.of(), "Стара Загора", "Stara Zagora", 42.43278, 25.64194, 196, 138272),
            new Town(728203, "Плевен", "Pleven", List.of(), "Плевен", "Pleven", 43.41667, 24.61667, 116, 106954),
            new Town(727221, "Сливен", "Sliven", List.of(), "Сливен", "Sliven", 42.68583, 26.32917, 250, 91620),
            new Town(726418, "Добрич", "Dobrich", List.of(), "Добрич", "Dobrich", 43.56667, 27.83333, 220, 91030),
            new Town(727233, "Шумен", "Shumen", List.of(), "Шумен", "Shumen", 43.27064, 26.92286, 210, 80855),
            new Town(728330, "Перник", "Pernik", List.of(), "Перник", "Pernik", 42.6, 23.03333, 750, 82467),
            new Town(730435, "Хасково", "Haskovo", List.of(), "Хасково", "Haskovo", 41.93415, 25.55557, 200, 76397),
            new Town(725712, "Велико Търново", "Veliko Tarnovo", List.of("veliko turnovo"), "Велико Търново", "Veliko Tarnovo", 43.08124, 25.62904, 220, 68783),
            new Town(733191, "Благоевград", "Blagoevgrad", List.of(), "Благоевград", "Blagoevgrad", 42.01667, 23.1, 360, 71000),
            new Town(734880, "Асеновград", "Asenovgrad", List.of(), "Пловдив", "Plovdiv", 42.01667, 24.86667, 200, 50000),
            new Town(727696, "Смолян", "Smolyan", List.of(), "Смолян", "Smolyan", 41.5744, 24.7128, 1000, 28000),
            new Town(726174, "Габрово", "Gabrovo", List.of(), "Габрово", "Gabrovo", 42.87472, 25.33417, 390, 55000),
            new Town(729559, "Казанлък", "Kazanlak", List.of("kazanlik"), "Стара Загора", "Stara Zagora", 42.61944, 25.39306, 370, 44000));

    static final Set<String> DAILY_VARIABLES = Set.of("temperature_2m_mean", "temperature_2m_min", "temperature_2m_max",
            "precipitation_sum", "sunshine_duration", "daylight_duration");

    static final Map<String, String> UNITS = Map.of("temperature_2m_mean", "°C", "temperature_2m_min", "°C",
            "temperature_2m_max", "°C", "precipitation_sum", "mm", "sunshine_duration", "s", "daylight_duration", "s");

    /** Days the archive lags behind today; later days come back as null. */
    static final int ARCHIVE_LAG_DAYS = 2;

    void register(StubServer server) {
        server.route("GET", "/open-meteo/forecast", this::forecast);
        server.route("GET", "/open-meteo/archive", this::archive);
        server.route("GET", "/open-meteo/geocoding", this::geocoding);
    }

    // ------------------------------------------------------------------ forecast and archive

    private Object forecast(Req req) {
        double lat = coordinate(req, "latitude", 90);
        double lon = coordinate(req, "longitude", 180);
        List<String> daily = daily(req);
        ZoneId zone = zone(req);
        int past = count(req, "past_days", 0, 92);
        int ahead = count(req, "forecast_days", 7, 16);
        LocalDate today = LocalDate.now(zone);
        LocalDate from = today.minusDays(past);
        LocalDate to = today.plusDays(ahead - 1L);
        if (to.isBefore(from)) throw error("forecast_days must be at least 1 when past_days is 0");
        return answer(lat, lon, zone, daily, from, to, null);
    }

    private Object archive(Req req) {
        double lat = coordinate(req, "latitude", 90);
        double lon = coordinate(req, "longitude", 180);
        List<String> daily = daily(req);
        ZoneId zone = zone(req);
        String start = req.param("start_date");
        String end = req.param("end_date");
        if (start == null || end == null) throw error("Parameter 'start_date' and 'end_date' are required");
        LocalDate from, to;
        try {
            from = LocalDate.parse(start);
            to = LocalDate.parse(end);
        } catch (RuntimeException e) {
            throw error("Invalid date format, expected yyyy-MM-dd");
        }
        if (to.isBefore(from)) throw error("End-date must be larger or equals than start-date");
        if (from.isBefore(LocalDate.of(1940, 1, 1))) throw error("Parameter 'start_date' is out of allowed range from 1940-01-01");
        if (ChronoUnit.DAYS.between(from, to) > 366L * 30) throw error("The requested time range is too long");
        LocalDate lastMeasured = LocalDate.now(zone).minusDays(ARCHIVE_LAG_DAYS);
        return answer(lat, lon, zone, daily, from, to, lastMeasured);
    }

    private Map<String, Object> answer(double lat, double lon, ZoneId zone, List<String> daily, LocalDate from,
                                       LocalDate to, LocalDate lastKnown) {
        double elevation = elevation(lat, lon);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("latitude", round(lat, 4));
        body.put("longitude", round(lon, 4));
        // The generation time is a fixed 0.2 ms in this stub, while Open-Meteo reports how long it
        // actually took to build the answer.
        body.put("generationtime_ms", 0.2);
        body.put("utc_offset_seconds", zone.getRules().getOffset(java.time.Instant.now()).getTotalSeconds());
        body.put("timezone", zone.getId());
        // Europe/Sofia always gets EET here, even in summer, and every other zone gets GMT,
        // whereas Open-Meteo gives the zone's own abbreviation for the current offset.
        body.put("timezone_abbreviation", zone.getId().equals("Europe/Sofia") ? "EET" : "GMT");
        body.put("elevation", elevation);
        Map<String, Object> units = new LinkedHashMap<>();
        units.put("time", "iso8601");
        for (String v : daily) units.put(v, UNITS.get(v));
        body.put("daily_units", units);
        Map<String, List<Object>> values = new LinkedHashMap<>();
        values.put("time", new ArrayList<>());
        for (String v : daily) values.put(v, new ArrayList<>());
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            values.get("time").add(d.toString());
            Day day = lastKnown != null && d.isAfter(lastKnown) ? null : day(lat, lon, elevation, d);
            for (String v : daily) values.get(v).add(day == null ? null : day.value(v));
        }
        body.put("daily", values);
        return body;
    }

    /** One computed day. */
    record Day(double mean, double min, double max, double rain, double sunshine, double daylight) {
        Object value(String variable) {
            return switch (variable) {
                case "temperature_2m_mean" -> mean;
                case "temperature_2m_min" -> min;
                case "temperature_2m_max" -> max;
                case "precipitation_sum" -> rain;
                case "sunshine_duration" -> sunshine;
                case "daylight_duration" -> daylight;
                default -> null;
            };
        }
    }

    static Day day(double lat, double lon, double elevation, LocalDate d) {
        String place = String.format(Locale.ROOT, "%.1f,%.1f", lat, lon);
        int doy = d.getDayOfYear();
        double phase = 2 * Math.PI * (doy - 110) / 365.25;
        double annual = 13.5 - 0.6 * (lat - 42.0) - 0.0065 * elevation;
        double amplitude = lon > 27.3 ? 10.0 : 11.5;
        double wiggle = 6.0 * (0.5 * noise(place, d) + 0.3 * noise(place, d.minusDays(1)) + 0.2 * noise(place, d.minusDays(2)));
        double mean = annual + amplitude * Math.sin(phase) + wiggle;

        double wet = 0.28 + 0.08 * Math.cos(2 * Math.PI * (doy - 150) / 365.25);
        double u = Seed.hash01("rain|" + place + "|" + d);
        double rain = u < wet ? round(-Math.log(1 - Seed.hash01("mm|" + place + "|" + d)) * 5.0, 1) : 0.0;

        double spread = (8.0 + 3.0 * Math.sin(phase) + 2.0 * noise("spread|" + place, d)) * (rain > 0 ? 0.6 : 1.0);
        double daylight = daylightSeconds(lat, doy);
        double cloud = Seed.hash01("sun|" + place + "|" + d);
        double sunshine = daylight * (rain > 0 ? 0.05 + 0.3 * cloud : 0.55 + 0.35 * cloud);
        return new Day(round(mean, 1), round(mean - spread / 2, 1), round(mean + spread / 2, 1), rain,
                round(sunshine, 2), round(daylight, 2));
    }

    private static double noise(String place, LocalDate d) {
        return 2 * Seed.hash01("t|" + place + "|" + d) - 1;
    }

    static double daylightSeconds(double latitude, int dayOfYear) {
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365.0);
        double x = -Math.tan(Math.toRadians(latitude)) * Math.tan(decl);
        double omega = Math.acos(Math.max(-1, Math.min(1, x)));
        return 2 * Math.toDegrees(omega) / 15.0 * 3600.0;
    }

    /** Height of the nearest known town within about 30 km, else 300 m. */
    static double elevation(double lat, double lon) {
        Town best = null;
        double bestDist = Double.MAX_VALUE;
        for (Town t : TOWNS) {
            double dist = Math.hypot(t.latitude() - lat, (t.longitude() - lon) * Math.cos(Math.toRadians(lat)));
            if (dist < bestDist) {
                bestDist = dist;
                best = t;
            }
        }
        // Elevation is taken from the nearest town in the table, or 300 m if none is within 0.3
        // degrees, whereas Open-Meteo reads it from a terrain elevation model.
        return best != null && bestDist < 0.3 ? best.elevation() : 300.0;
    }

    // ------------------------------------------------------------------ geocoding

    private Object geocoding(Req req) {
        String name = req.param("name");
        if (name == null) throw error("Parameter 'name' is required");
        int count = count(req, "count", 10, 100);
        boolean bg = "bg".equalsIgnoreCase(req.param("language"));
        String country = req.param("countryCode");
        Map<String, Object> body = new LinkedHashMap<>();
        String q = name.toLowerCase(Locale.ROOT).trim().replaceAll("^(гр\\.|град|с\\.|село)\\s*", "").trim();
        List<Town> found = new ArrayList<>();
        // Only towns in the table can be found, and only when countryCode is absent or BG; a
        // prefix match already applies at two characters. Open-Meteo searches the whole world,
        // needs an exact match at two characters and matches loosely from three.
        if (q.length() >= 2 && (country == null || "BG".equalsIgnoreCase(country))) {
            for (Town t : TOWNS) {
                if (names(t).stream().anyMatch(n -> n.startsWith(q))) found.add(t);
            }
            found.sort(Comparator.comparing((Town t) -> !names(t).contains(q))
                    .thenComparing(Comparator.comparingLong(Town::population).reversed()));
        }
        if (!found.isEmpty()) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Town t : found.subList(0, Math.min(count, found.size()))) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", t.id());
                r.put("name", bg ? t.bg() : t.en());
                r.put("latitude", t.latitude());
                r.put("longitude", t.longitude());
                r.put("elevation", t.elevation());
                // The feature code depends only on population, so Sofia gets PPLA, while
                // Open-Meteo gives a capital PPLC.
                r.put("feature_code", t.population() > 300000 ? "PPLA" : "PPL");
                r.put("country_code", "BG");
                r.put("timezone", "Europe/Sofia");
                r.put("population", t.population());
                r.put("country_id", 732800);
                r.put("country", bg ? "България" : "Bulgaria");
                r.put("admin1", bg ? t.admin1Bg() : t.admin1En());
                results.add(r);
            }
            body.put("results", results);
        }
        // This generation time is also fixed, at 0.1 ms.
        body.put("generationtime_ms", 0.1);
        return body;
    }

    private static List<String> names(Town t) {
        List<String> out = new ArrayList<>();
        out.add(t.bg().toLowerCase(Locale.ROOT));
        out.add(t.en().toLowerCase(Locale.ROOT));
        out.addAll(t.aliases());
        return out;
    }

    // ------------------------------------------------------------------ parameters

    private static double coordinate(Req req, String name, double limit) {
        String v = req.param(name);
        if (v == null) throw error("Parameter '" + name + "' is required");
        double x;
        try {
            x = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw error("Parameter '" + name + "' is not a number: " + v);
        }
        if (Math.abs(x) > limit) throw error("Parameter '" + name + "' must be between -" + (int) limit + " and " + (int) limit);
        return x;
    }

    private static List<String> daily(Req req) {
        List<String> out = new ArrayList<>();
        for (String p : req.params("daily")) {
            for (String v : p.split(",")) {
                String t = v.trim();
                if (t.isEmpty()) continue;
                // Only six daily variables are accepted, and any other name fails with a 400 even
                // where Open-Meteo supports it.
                if (!DAILY_VARIABLES.contains(t)) {
                    throw error("Cannot initialize ForecastVariableDaily from invalid String value " + t);
                }
                if (!out.contains(t)) out.add(t);
            }
        }
        // A request without daily variables is an error here, while Open-Meteo accepts one with no
        // daily or hourly list and returns only the location and time zone fields.
        if (out.isEmpty()) throw error("Parameter 'daily' is required");
        return out;
    }

    private static ZoneId zone(Req req) {
        String z = req.param("timezone");
        if (z == null || z.equalsIgnoreCase("GMT") || z.equalsIgnoreCase("UTC")) return ZoneId.of("GMT");
        // With auto, this stub returns Store.ZONE whatever the coordinates, whereas Open-Meteo
        // picks the time zone from the requested location.
        if (z.equalsIgnoreCase("auto")) return Store.ZONE;
        try {
            return ZoneId.of(z);
        } catch (RuntimeException e) {
            throw error("Invalid timezone " + z);
        }
    }

    private static int count(Req req, String name, int fallback, int max) {
        String v = req.param(name);
        if (v == null) return fallback;
        int n;
        try {
            n = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw error("Parameter '" + name + "' is not an integer: " + v);
        }
        if (n < 0 || n > max) throw error("Parameter '" + name + "' must be between 0 and " + max);
        return n;
    }

    /** Open-Meteo answers errors as {"error": true, "reason": ...}; the stand-in adds timestamp and message. */
    private static ApiException error(String reason) {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("error", true);
        extra.put("reason", reason);
        return new ApiException(400, reason, extra);
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
