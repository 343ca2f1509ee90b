package bg.market.purchase.ordering;

import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.domain.SupplierDeliveryDetection;
import bg.market.purchase.domain.SupplierDeliverySchedule;
import bg.market.purchase.domain.SupplierHolidayAnswer;
import bg.market.purchase.dto.OrderPlanningDtos;
import bg.market.purchase.repository.SupplierDeliveryDetectionRepository;
import bg.market.purchase.repository.SupplierDeliveryScheduleRepository;
import bg.market.purchase.repository.SupplierHolidayAnswerRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The supplier delivery-days timetable: the manager's manual days, the days
 * written on the supplier's card and the days detected from delivery
 * documents, together with the manager's answers about official holidays.
 * {@link #effective(String, SupplierDeliverySchedule, SupplierDeliveryDetection)}
 * decides which rhythm a supplier is ordered by.
 */
@Service
public class SupplierScheduleService {

    /** Who set the rhythm the effective one comes from. */
    public static final String MANUAL = "MANUAL";
    public static final String CARD = "CARD";
    public static final String DELIVERIES = "DELIVERIES";
    public static final String ON_DEMAND = "ON_DEMAND";
    public static final String NONE = "NONE";
    /** The gap used when nothing else says how often the supplier comes. */
    static final int DEFAULT_CYCLE_DAYS = 7;

    /** How close an invoice date and the booking day must be for the invoice
     * date to count as the delivery day. */
    static final int INVOICE_DATE_TRUST_DAYS = 2;

    /** The day counts an order may cover; also the allowed gaps to the next
     * delivery after a holiday the supplier does not deliver on. */
    public static final List<Integer> COVER_DAYS = List.of(1, 2, 3, 4, 5, 6, 7, 14);

    /** No fixed cover: the order covers by the rhythm. */
    public static final int AUTO = 0;

    /** Question kind: does the supplier deliver on this holiday. */
    public static final String DELIVERY = "DELIVERY";

    /** Question kind: the next delivery after this one falls on an unanswered holiday. */
    public static final String NEXT = "NEXT";

    /** How many chained holiday answers a walk follows at most. */
    static final int MAX_HOLIDAY_STEPS = 3;

    /** How far back holiday answers are loaded. */
    static final int ANSWERS_BACK_DAYS = 30;

    /** How far back holiday answers are listed. */
    static final int ANSWERS_LISTED_BACK_DAYS = 14;


    private final SupplierDeliveryScheduleRepository repository;
    private final SupplierDeliveryDetectionRepository detections;
    private final PartnerServiceClient partners;

    /** Optional: without it no answers are known and none can be saved. */
    private SupplierHolidayAnswerRepository holidayAnswers;

    /** Optional: without it the law-only calendar is used. */
    private CalendarService calendars;

    /** Optional: holiday answers are noted in it when present. */
    private ForecastChangeLog changeLog;

    public SupplierScheduleService(SupplierDeliveryScheduleRepository repository,
                                   SupplierDeliveryDetectionRepository detections,
                                   PartnerServiceClient partners) {
        this.repository = repository;
        this.detections = detections;
        this.partners = partners;
    }

    @Autowired(required = false)
    public void setHolidayAnswers(SupplierHolidayAnswerRepository holidayAnswers) {
        this.holidayAnswers = holidayAnswers;
    }

    @Autowired(required = false)
    public void setCalendars(CalendarService calendars) {
        this.calendars = calendars;
    }

    @Autowired(required = false)
    public void setChangeLog(ForecastChangeLog changeLog) {
        this.changeLog = changeLog;
    }

    private Clock clock = Clock.systemDefaultZone();

    /** Test seam. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    BulgarianCalendar calendar() {
        // A missing calendar service, a null calendar or a runtime failure all fall back to the
        // law-only calendar, so planning never fails on the calendar.
        if (calendars == null) return BulgarianCalendar.LAW_ONLY;
        try {
            BulgarianCalendar calendar = calendars.calendar();
            return calendar == null ? BulgarianCalendar.LAW_ONLY : calendar;
        } catch (RuntimeException unavailable) {
            return BulgarianCalendar.LAW_ONLY;
        }
    }

    private Map<UUID, Map<LocalDate, Answer>> answers() {
        Map<UUID, Map<LocalDate, Answer>> all = new HashMap<>();
        if (holidayAnswers == null) return all;
        for (SupplierHolidayAnswer row
                : holidayAnswers.findByHolidayGreaterThanEqualOrderByHolidayAsc(
                        LocalDate.now(clock).minusDays(ANSWERS_BACK_DAYS))) {
            // Only answers from the last ANSWERS_BACK_DAYS are loaded. Two rows for the same
            // supplier and day leave the later one in the map.
            all.computeIfAbsent(row.getSupplierId(), key -> new HashMap<>())
               .put(row.getHoliday(), answer(row));
        }
        return all;
    }

    private Map<LocalDate, Answer> answersOf(UUID supplierId) {
        Map<LocalDate, Answer> one = new HashMap<>();
        if (holidayAnswers == null) return one;
        for (SupplierHolidayAnswer row
                : holidayAnswers.findBySupplierIdAndHolidayGreaterThanEqualOrderByHolidayAsc(
                        supplierId, LocalDate.now(clock).minusDays(ANSWERS_BACK_DAYS))) {
            one.put(row.getHoliday(), answer(row));
        }
        return one;
    }

    static Answer answer(SupplierHolidayAnswer row) {
        return new Answer(row.getHoliday(), row.isDelivers(), row.getNextDelivery(),
                row.getAnsweredBy(), row.getAnsweredAt());
    }

    /** What the manager said about one holiday: whether the supplier delivers
     * and, when it does not, the day of the next delivery. */
    public record Answer(LocalDate holiday, boolean delivers, LocalDate nextDelivery,
                         String answeredBy, Instant answeredAt) {
        public Answer(LocalDate holiday, boolean delivers, LocalDate nextDelivery) {
            this(holiday, delivers, nextDelivery, null, null);
        }

        LocalDate next() {
            // A stored next delivery counts only when it is strictly after the holiday. A missing
            // one, or one on or before the holiday, falls back to the day after, so the stretch
            // always covers at least the holiday itself.
            return nextDelivery != null && nextDelivery.isAfter(holiday)
                    ? nextDelivery : holiday.plusDays(1);
        }

        /** Would this answer carry {@code day}: the supplier said not-today
         * and the day is inside the stretch until the next delivery. */
        boolean keepsAway(LocalDate day) {
            // The stretch is half-open: for holiday H with next delivery H+3, the days H, H+1 and
            // H+2 are kept away, and H+3 itself is not. A supplier that delivers keeps nothing
            // away, and a null day is never kept away.
            return !delivers && day != null && !day.isBefore(holiday) && day.isBefore(next());
        }
    }

    /** The delivery days once every remembered holiday answer is applied on
     * top of the effective rhythm. */
    public record Timetable(Effective effective,
                            Map<LocalDate, Answer> answers,
                            BulgarianCalendar calendar) {
        public Timetable {
            // Null answers or a null calendar become the empty map and the law-only calendar, so
            // the methods below need no null checks.
            answers = answers == null ? Map.of() : answers;
            calendar = calendar == null ? BulgarianCalendar.LAW_ONLY : calendar;
        }

        /** The bare rhythm, with no holiday answers and the law-only calendar. */
        public static Timetable of(Effective effective) {
            return new Timetable(effective, Map.of(), BulgarianCalendar.LAW_ONLY);
        }

        /** Whether the day is an official holiday in the calendar. */
        public boolean restDay(LocalDate day) {
            return day != null && calendar.isHoliday(day);
        }

        /** The answer that keeps deliveries away from the day, or null; when
         * several do, the one for the latest holiday. */
        public Answer keptAwayBy(LocalDate day) {
            // Answers can overlap when one holiday falls inside another's stretch. In that case
            // the answer for the later holiday wins, so its next delivery decides where a walk
            // continues.
            Answer found = null;
            for (Answer answer : answers.values()) {
                if (answer.keepsAway(day)
                        && (found == null || answer.holiday().isAfter(found.holiday()))) {
                    found = answer;
                }
            }
            return found;
        }

        public boolean skips(LocalDate day) {
            return keptAwayBy(day) != null;
        }

        /** Whether the day is the next delivery named by an answer that the
         * supplier does not deliver, and no answer keeps deliveries away from it. */
        boolean named(LocalDate day) {
            for (Answer answer : answers.values()) {
                // Any matching answer gives the same result, because the outcome depends only on
                // whether some other answer keeps the day away. That is why returning on the first
                // match is enough.
                if (!answer.delivers() && answer.next().equals(day)) {
                    return !skips(day);
                }
            }
            return false;
        }

        /** Whether the supplier delivers on the day, as far as the manager knows. */
        public boolean deliversOn(LocalDate day) {
            if (day == null || skips(day)) {
                return false;
            }
            return effective.rhythm().deliversOn(day) || named(day);
        }

        /** First delivery day on or after {@code from}. */
        public LocalDate nextOnOrAfter(LocalDate from) {
            LocalDate candidate = effective.rhythm().nextOnOrAfter(from);
            int guard = 0;
            // Each pass moves past a kept-away rhythm day. After 60 skipped candidates the search
            // gives up rather than loop on a long or chained run of answers.
            while (candidate != null && skips(candidate) && guard++ < 60) {
                candidate = effective.rhythm().nextOnOrAfter(candidate.plusDays(1));
            }
            // If the guard ran out while still inside a kept-away stretch, there is no rhythm day
            // to offer. Only the named next deliveries below can then supply one.
            if (candidate != null && skips(candidate)) {
                candidate = null;
            }
            // A "next delivery" named in an answer counts as a delivery day even when the rhythm
            // has no day there. The earliest such day on or after from, and not itself kept away,
            // wins over the rhythm day.
            for (Answer answer : answers.values()) {
                LocalDate named = answer.next();
                if (!answer.delivers() && !named.isBefore(from) && !skips(named)
                        && (candidate == null || named.isBefore(candidate))) {
                    candidate = named;
                }
            }
            return candidate;
        }

        /** The next delivery after {@code day}, followed through the remembered
         * holiday answers. */
        public LocalDate nextAfter(LocalDate day) {
            // Without answers, this is simply the effective next delivery.
            return walk(day, start(day)).next();
        }

        /** Where a walk begins: the effective next delivery, or the return day of
         * an answer covering {@code day} when that comes earlier and not inside
         * the cover. */
        private LocalDate start(LocalDate day) {
            LocalDate next = effective.nextAfter(day);
            Answer within = keptAwayBy(day);
            // An answer's return day replaces the effective next delivery only when it comes
            // sooner and does not fall inside the cover. For example, with a 7-day cover from day
            // D, a return on D+2 is ignored and the walk starts at the cover-based day.
            if (within != null && within.next().isBefore(next)
                    && (effective.coverDays() <= 0
                            || !within.next().isBefore(day.plusDays(effective.coverDays())))) {
                next = within.next();
            }
            return next;
        }

        /** Where a walk ends, and the unanswered holiday it lands on, if any. */
        private record Walk(LocalDate next, LocalDate pending) {}

        private Walk walk(LocalDate day, LocalDate next) {
            int step = 0;
            while (next != null) {
                Answer away = keptAwayBy(next);
                if (away == null) {
                    // The walk reaches an unanswered official holiday only when no answer keeps
                    // the day away. That holiday is reported as pending so a NEXT question can be
                    // asked about it.
                    return new Walk(next, restDay(next) && !answers.containsKey(next)
                            ? next : null);
                }
                // The walk stops after MAX_HOLIDAY_STEPS hops, or when an answer's return day
                // would not move past the starting day, so the walk can never run backwards or in
                // a circle.
                if (step >= MAX_HOLIDAY_STEPS || !away.next().isAfter(day)) {
                    return new Walk(next, null);
                }
                next = away.next();
                step++;
            }
            return new Walk(null, null);
        }

        /** The one question a delivery day owes the manager: the day is a holiday
         * and nobody knows whether the supplier comes - or the next delivery
         * lands on such a holiday. Null when nothing is pending. */
        public OrderPlanningDtos.HolidayQuestion question(LocalDate delivery,
                                                          UUID supplierId, String supplierName) {
            if (delivery == null) {
                return null;
            }
            // A supplier without fixed days may come on any day, so a holiday delivery for it is
            // treated as coming and still gets a question.
            boolean comes = deliversOn(delivery) || !effective.hasDays();
            // The DELIVERY question is asked only for a holiday that has no answer yet and is not
            // already covered by another answer's stretch. Otherwise the only question left is
            // about the holiday the next delivery lands on.
            if (comes && restDay(delivery) && !answers.containsKey(delivery) && !skips(delivery)) {
                return new OrderPlanningDtos.HolidayQuestion(delivery,
                        calendar.restDayName(delivery), DELIVERY,
                        supplierId, supplierName, delivery);
            }
            LocalDate pending = walk(delivery, start(delivery)).pending();
            return pending == null ? null : new OrderPlanningDtos.HolidayQuestion(
                    pending, calendar.restDayName(pending), NEXT,
                    supplierId, supplierName, delivery);
        }

        /** The order's plain minimum and auto order, read through the holidays. */
        public AutoMinimum.Deliveries deliveries(LocalDate today) {
            DeliveryRhythm rhythm = effective.hasDays() ? effective.rhythm() : null;
            AutoMinimum.Deliveries plain = AutoMinimum.deliveries(today, rhythm,
                    effective.orderOffsetDays(), effective.coverDays());
            // With no answers, the holiday logic cannot change anything, so the plain result is
            // returned unchanged.
            if (answers.isEmpty()) {
                return plain;
            }
            LocalDate delivery = plain.delivery();
            LocalDate next = plain.next();
            // A scheduled order moves to the first real delivery at least one day, or the order
            // offset, after today. An unscheduled one keeps its delivery day unless an answer
            // keeps deliveries away from it.
            LocalDate first = plain.scheduled()
                    ? nextOnOrAfter(today.plusDays(Math.max(1, effective.orderOffsetDays())))
                    : (skips(delivery) ? nextOnOrAfter(delivery) : delivery);
            if (first != null && !first.equals(delivery)) {
                delivery = first;
                // The following delivery is recomputed from the moved delivery day. Otherwise it
                // would still be measured from the old one.
                next = AutoMinimum.nextAfter(delivery, rhythm, effective.coverDays());
            }
            // The walk can push the following delivery past holidays the supplier does not deliver
            // on. When the walk ends with nothing, the recomputed next delivery stands.
            LocalDate walked = walk(delivery, next).next();
            return new AutoMinimum.Deliveries(delivery,
                    walked == null ? next : walked, plain.scheduled());
        }
    }

    /** All the schedule rows, keyed by supplier, so a list needs no query per
     * supplier. The two-map constructor carries no answers and the law-only
     * calendar. */
    public record Rows(Map<UUID, SupplierDeliverySchedule> manual,
                       Map<UUID, SupplierDeliveryDetection> detected,
                       Map<UUID, Map<LocalDate, Answer>> answers,
                       BulgarianCalendar calendar) {

        public Rows(Map<UUID, SupplierDeliverySchedule> manual,
                    Map<UUID, SupplierDeliveryDetection> detected) {
            this(manual, detected, Map.of(), BulgarianCalendar.LAW_ONLY);
        }

        /**
         * Suppliers without rows get null rows, which effective treats as "no manual" and "no
         * detection".
         */
        public Effective effective(Supplier supplier) {
            return SupplierScheduleService.effective(
                    supplier.cardText(), manual.get(supplier.id()), detected.get(supplier.id()));
        }

        public Timetable timetable(Supplier supplier) {
            // Answers may be null when built with the canonical constructor, so null is read as no
            // answers.
            return new Timetable(effective(supplier),
                    answers == null ? Map.of()
                            : answers.getOrDefault(supplier.id(), Map.of()),
                    calendar);
        }
    }

    /** The rhythm a supplier is ordered by, and where it came from. */
    public record Effective(DeliveryRhythm rhythm, String source,
                            int orderOffsetDays, int typicalGapDays, int coverDays) {

        /** The first delivery day strictly after {@code day}; with a cover, the
         * first delivery day on or after the end of the cover. */
        public LocalDate nextAfter(LocalDate day) {
            LocalDate scheduled = rhythm.nextAfter(day);
            if (scheduled == null) {
                // No days known: step by the cover, the typical gap or the default cycle.
                int pace = coverDays > 0 ? coverDays : (typicalGapDays > 0 ? typicalGapDays : DEFAULT_CYCLE_DAYS);
                return day.plusDays(pace);
            }
            // When a cover is set, a rhythm day inside it is skipped. For example, with Mon/Thu
            // deliveries and a 7-day cover from a Monday, Thursday is inside the cover, so the
            // result is the Monday a week later.
            if (coverDays > 0 && scheduled.isBefore(day.plusDays(coverDays))) {
                LocalDate expected = rhythm.nextOnOrAfter(day.plusDays(coverDays));
                // The rhythm has days yet none on or after the cover's end, so the end of the
                // cover itself is used.
                return expected != null ? expected : day.plusDays(coverDays);
            }
            return scheduled;
        }

        public boolean hasDays() {
            return !rhythm.isEmpty();
        }

        /** The order day a plain schedule implies for a delivery. */
        public LocalDate plainOrderDay(LocalDate delivery) {
            // With offset 0 the order day equals the delivery day.
            return delivery.minusDays(orderOffsetDays);
        }
    }

    /** A supplier as the partner registry sees it, with its card text. */
    public record Supplier(UUID id, String name, String cardText) {}

    /**
     * The rhythm one supplier is ordered by, and where it came from.
     *
     * <p>The manager's days win, the card comes second, an on-demand card means
     * no days, and the detection is only the fallback for a supplier with no
     * days otherwise.
     */
    public static Effective effective(String cardText,
                                      SupplierDeliverySchedule manual,
                                      SupplierDeliveryDetection detected) {
        // Without a manual row the order is placed one day before delivery. A stored offset is
        // clamped to 0..7.
        int offset = manual == null ? 1
                : Math.max(0, Math.min(7, manual.getOrderOffsetDays()));
        int gap = detected == null ? 0 : detected.getTypicalGapDays();
        int cover = coverOf(manual);
        // The phase anchors cadences longer than a week. It comes from the detected phase, else
        // from the last detected delivery, and is null without a detection.
        LocalDate phase = detected == null ? null
                : (detected.getDetectedPhase() != null
                        ? detected.getDetectedPhase() : detected.getLastDelivery());
        // Precedence: manual days, then card days, then an on-demand card, then detected days,
        // then none. A manual row whose cleaned weekdays are 0 counts as having no manual days.
        if (manual != null && Weekdays.clean(manual.getManualWeekdays()) != 0) {
            return new Effective(new DeliveryRhythm(Weekdays.clean(manual.getManualWeekdays()),
                    manual.getManualCadenceDays(), phase), MANUAL, offset, gap, cover);
        }
        DeliveryDaysParser.Parsed card = DeliveryDaysParser.parse(cardText);
        if (card.hasDays()) {
            return new Effective(new DeliveryRhythm(card.weekdays(), card.cadenceDays(), phase),
                    CARD, offset, gap, cover);
        }
        if (card.onDemand()) {
            // On demand: no days, by agreement.
            return new Effective(DeliveryRhythm.NONE, ON_DEMAND, offset, gap, cover);
        }
        // Detected days are the fallback only. A card that lists days or says "on demand" always
        // hides them.
        if (detected != null && Weekdays.clean(detected.getDetectedWeekdays()) != 0) {
            return new Effective(new DeliveryRhythm(Weekdays.clean(detected.getDetectedWeekdays()),
                    detected.getDetectedCadenceDays(), detected.getDetectedPhase()),
                    DELIVERIES, offset, gap, cover);
        }
        return new Effective(DeliveryRhythm.NONE, NONE, offset, gap, cover);
    }

    /** The manual cover days, or 0 when unset or not an allowed value. */
    static int coverOf(SupplierDeliverySchedule manual) {
        var days = manual == null ? null : manual.getCoverDays();
        // A stored cover that is not one of COVER_DAYS is treated as AUTO rather than rejected.
        return days == null || !COVER_DAYS.contains(days) ? 0 : days;
    }

    /** Suppliers with delivery days from the partner registry, sorted by name. */
    public List<Supplier> suppliers() {
        List<Supplier> list = new ArrayList<>();
        for (PartnerServiceClient.SupplierDaysView view : partners.suppliersWithDeliveryDays()) {
            // Entries without an id are dropped. Names sort case-insensitively, and a null name
            // sorts as empty.
            if (view == null || view.id() == null) continue;
            list.add(new Supplier(view.id(), view.name(), view.deliveryDays()));
        }
        list.sort(Comparator.comparing(
                (Supplier s) -> s.name() == null ? "" : s.name(),
                String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    public Supplier supplier(UUID supplierId) {
        // Every lookup loads the whole registry list. A supplier missing from it, or with no
        // delivery days there, throws NoSuchElementException.
        return suppliers().stream()
                .filter(s -> s.id().equals(supplierId))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(
                        "Доставчикът не е намерен (или не е активен доставчик): " + supplierId));
    }

    @Transactional(readOnly = true)
    public Rows rows() {
        Map<UUID, SupplierDeliverySchedule> manual = new HashMap<>();
        // Should two rows share a supplier, the last one read wins.
        for (SupplierDeliverySchedule row : repository.findAll()) {
            manual.put(row.getSupplierId(), row);
        }
        Map<UUID, SupplierDeliveryDetection> detected = new HashMap<>();
        for (SupplierDeliveryDetection row : detections.findAll()) {
            detected.put(row.getSupplierId(), row);
        }
        return new Rows(manual, detected, answers(), calendar());
    }

    /** One supplier's rhythm, from its own rows and the card. */
    @Transactional(readOnly = true)
    public Effective effectiveFor(Supplier supplier) {
        return effective(supplier.cardText(),
                repository.findBySupplierId(supplier.id()).orElse(null),
                detections.findBySupplierId(supplier.id()).orElse(null));
    }

    /** One supplier's timetable, with the calendar and every answer given for it. */
    @Transactional(readOnly = true)
    public Timetable timetableFor(Supplier supplier) {
        return new Timetable(effectiveFor(supplier), answersOf(supplier.id()), calendar());
    }

    public List<OrderPlanningDtos.ScheduleView> list() {
        Rows rows = rows();
        List<OrderPlanningDtos.ScheduleView> views = new ArrayList<>();
        for (Supplier supplier : suppliers()) {
            views.add(view(supplier,
                    rows.manual().get(supplier.id()),
                    rows.detected().get(supplier.id()),
                    rows.answers().getOrDefault(supplier.id(), Map.of()),
                    rows.calendar()));
        }
        return views;
    }

    OrderPlanningDtos.ScheduleView view(Supplier supplier, SupplierDeliverySchedule manual,
                                        SupplierDeliveryDetection detected,
                                        Map<LocalDate, Answer> answers,
                                        BulgarianCalendar calendar) {
        LocalDate today = LocalDate.now(clock);
        DeliveryDaysParser.Parsed card = DeliveryDaysParser.parse(supplier.cardText());
        Effective effective = effective(supplier.cardText(), manual, detected);

        Timetable timetable = new Timetable(effective, answers, calendar);
        // The next delivery is looked for from tomorrow, and only when the rhythm has days. The
        // order day is derived from it with the plain offset.
        LocalDate next = effective.hasDays()
                ? timetable.nextOnOrAfter(today.plusDays(1)) : null;
        LocalDate orderDay = next == null ? null : effective.plainOrderDay(next);

        List<Double> shares = new ArrayList<>();
        int[] counts = counts(detected == null ? null : detected.getDetectedCounts());
        int weeks = detected == null ? 0 : detected.getDetectedWeeks();
        for (int i = 0; i < 7; i++) {
            // The share is the number of weeks with a delivery on that weekday divided by the
            // weeks observed, rounded to three places. For example, 9 of 13 weeks gives 0.692.
            // With no weeks observed the share is 0.
            shares.add(weeks == 0 ? 0.0
                    : Math.round(1000.0 * counts[i] / weeks) / 1000.0);
        }

        return new OrderPlanningDtos.ScheduleView(
                supplier.id(), supplier.name(), supplier.cardText(),
                card.weekdays(), card.cadenceDays(), card.understood(), card.onDemand(),
                detected == null ? 0 : detected.getDetectedWeekdays(),
                detected == null ? 0 : detected.getDetectedCadenceDays(),
                detected == null ? null : detected.getDetectedConfidence(),
                weeks,
                detected == null ? 0 : detected.getDetectedDeliveries(),
                shares,
                detected == null ? null : detected.getLastDelivery(),
                detected == null ? 0 : detected.getTypicalGapDays(),
                detected == null ? null : detected.getDetectedAt(),
                manual == null ? null : manual.getManualWeekdays(),
                manual == null ? 0 : manual.getManualCadenceDays(),
                effective.orderOffsetDays(),
                effective.source(),
                effective.rhythm().weekdays(),
                effective.rhythm().cadenceDays(),
                effective.rhythm().text(),
                next, orderDay,
                mismatch(effective, card, detected),
                effective.coverDays(),
                timetable.nextAfter(next != null ? next : today.plusDays(1)),
                answerViews(answers, calendar, today));
    }

    /** The answers worth listing: the coming ones, and the recent past until
     * ANSWERS_LISTED_BACK_DAYS back. */
    static List<OrderPlanningDtos.HolidayAnswer> answerViews(
            Map<LocalDate, Answer> answers, BulgarianCalendar calendar, LocalDate today) {
        List<OrderPlanningDtos.HolidayAnswer> views = new ArrayList<>();
        for (Answer answer : answers.values()) {
            // Answers older than ANSWERS_LISTED_BACK_DAYS are left out. Future answers are always
            // listed, ordered by holiday.
            if (answer.holiday().isBefore(today.minusDays(ANSWERS_LISTED_BACK_DAYS))) {
                continue;
            }
            views.add(new OrderPlanningDtos.HolidayAnswer(answer.holiday(),
                    calendar.restDayName(answer.holiday()), answer.delivers(),
                    answer.delivers() ? null : answer.next(),
                    answer.answeredBy(), answer.answeredAt()));
        }
        views.sort(Comparator.comparing(OrderPlanningDtos.HolidayAnswer::day));
        return views;
    }

    /** Text on how the manual, card or on-demand rhythm differs from the one
     * detected from deliveries, or null when there is nothing to say. */
    static String mismatch(Effective effective, DeliveryDaysParser.Parsed card,
                           SupplierDeliveryDetection row) {
        // A comparison is only made when the detection found weekdays. Rhythms from DELIVERIES or
        // NONE never produce a text.
        if (row == null || Weekdays.clean(row.getDetectedWeekdays()) == 0) {
            return null;
        }
        DeliveryRhythm detected = new DeliveryRhythm(row.getDetectedWeekdays(),
                row.getDetectedCadenceDays(), row.getDetectedPhase());
        String found = "По доставките (" + row.getDetectedWeeks() + " седм.): "
                + detected.text() + ".";
        if (MANUAL.equals(effective.source())
                && !sameRhythm(effective.rhythm(), detected)) {
            return "Ръчно: " + effective.rhythm().text() + ". " + found;
        }
        if (CARD.equals(effective.source())
                && !sameRhythm(effective.rhythm(), detected)) {
            return "По картата: " + effective.rhythm().text() + ". " + found;
        }
        // An on-demand card always conflicts with detected days, so the text is given without
        // comparing rhythms.
        if (ON_DEMAND.equals(effective.source())) {
            return "По картата: по заявка. " + found;
        }
        return null;
    }

    private static boolean sameRhythm(DeliveryRhythm a, DeliveryRhythm b) {
        // Rhythms count as the same when their weekdays match and both are, or both are not, every
        // 14 days. A 2-day cadence is compared as if it were weekly.
        return Weekdays.clean(a.weekdays()) == Weekdays.clean(b.weekdays())
                && (a.cadenceDays() == 14)
                        == (b.cadenceDays() == 14);
    }

    @Transactional
    public OrderPlanningDtos.ScheduleView update(UUID supplierId,
                                                 OrderPlanningDtos.ScheduleUpdate update,
                                                 String by) {
        return update(supplierId, update, by, null);
    }

    /** {@code sent} names the fields present in the request body; the manual
     * weekday set is only replaced when it was sent. Other fields left null are
     * kept as they are. */
    @Transactional
    public OrderPlanningDtos.ScheduleView update(UUID supplierId,
                                                 OrderPlanningDtos.ScheduleUpdate update,
                                                 String by, Set<String> sent) {
        Supplier supplier = supplier(supplierId);
        SupplierDeliverySchedule row = repository.findBySupplierId(supplierId)
                .orElseGet(() -> fresh(supplierId));

        // The manual weekdays are replaced only when the field was sent. Sending null, or a set
        // that cleans to 0, clears them.
        if (SentFields.sent(sent, "manualWeekdays")) {
            Integer manual = update.manualWeekdays() == null ? null
                    : Weekdays.clean(update.manualWeekdays());
            row.setManualWeekdays(manual == null || manual == 0 ? null : manual);
        }
        // A cadence is validated and stored only when it differs from the stored one. Allowed
        // values are 0, 2 and 14, and a cadence without manual weekdays is reset to 0 just below.
        if (update.manualCadenceDays() != null
                && update.manualCadenceDays() != row.getManualCadenceDays()) {
            int cadence = update.manualCadenceDays();
            if (cadence != 0 && cadence != 2 && cadence != 14) {
                throw new IllegalArgumentException(
                        "Ритъмът може да е всяка седмица, през седмица или през ден.");
            }
            row.setManualCadenceDays(cadence);
        }
        // No manual weekdays, no manual cadence.
        if (row.getManualWeekdays() == null) {
            row.setManualCadenceDays(0);
        }

        // The offset is only checked when it changes, so the same value resent is accepted without
        // validation.
        if (update.orderOffsetDays() != null
                && update.orderOffsetDays() != row.getOrderOffsetDays()) {
            int offset = update.orderOffsetDays();
            if (offset < 0 || offset > 7) {
                throw new IllegalArgumentException(
                        "Заявката се дава от 0 до 7 дни преди доставката.");
            }
            row.setOrderOffsetDays(offset);
        }

        if (update.coverDays() != null) {
            int cover = update.coverDays();
            if (cover != AUTO && !COVER_DAYS.contains(cover)) {
                throw new IllegalArgumentException(
                        "Заявката може да е за 1, 2, 3, 4, 5, 6, 7 или 14 дни (или „Авто“ - по графика).");
            }
            // AUTO is stored as null, and coverOf reads null as 0.
            row.setCoverDays(cover == AUTO ? null : cover);
        }

        row.setUpdatedBy(by);
        return view(supplier, repository.save(row),
                detections.findBySupplierId(supplierId).orElse(null),
                answersOf(supplierId), calendar());
    }

    /** The result of saving or forgetting an answer: the refreshed view, the
     * note text (null when nothing changed) and the last day it can move. */
    public record Answered(OrderPlanningDtos.ScheduleView view,
                           Supplier supplier, LocalDate day,
                           String text, LocalDate until) {}

    /** Saves a holiday answer and notes it. */
    @Transactional
    public OrderPlanningDtos.ScheduleView answer(UUID supplierId, LocalDate day,
                                                 OrderPlanningDtos.HolidayAnswerRequest request,
                                                 String by) {
        Answered answered = saveAnswer(supplierId, day, request, by);
        noteAnswer(answered, List.of(), by);
        return answered.view();
    }

    @Transactional
    public OrderPlanningDtos.ScheduleView forget(UUID supplierId, LocalDate day, String by) {
        Answered answered = forgetAnswer(supplierId, day, by);
        noteAnswer(answered, List.of(), by);
        return answered.view();
    }

    @Transactional
    public Answered saveAnswer(UUID supplierId, LocalDate day,
                               OrderPlanningDtos.HolidayAnswerRequest request, String by) {
        if (day == null || request == null || request.delivers() == null) {
            throw new IllegalArgumentException("Отговорът трябва да каже дали фирмата доставя на този ден.");
        }
        BulgarianCalendar calendar = calendar();
        // Answers are accepted only for official holidays in the current calendar. With the
        // law-only fallback, days that calendar does not list are refused.
        if (!calendar.isHoliday(day)) {
            throw new IllegalArgumentException(dayText(day)
                    + " не е официален почивен ден - въпросът е само за тях.");
        }
        boolean delivers = request.delivers();
        // "Not delivering" must say how many days until the next delivery, and the value must be
        // one of COVER_DAYS.
        if (!delivers && (request.days() == null || !COVER_DAYS.contains(request.days()))) {
            throw new IllegalArgumentException(
                    "Следващата доставка може да е след 1, 2, 3, 4, 5, 6, 7 или 14 дни.");
        }

        Supplier supplier = supplier(supplierId);
        SupplierHolidayAnswerRepository answers = answersRepository();
        // The id is derived from the supplier and the day, so there is one answer per supplier per
        // holiday. Answering again overwrites it.
        UUID id = SupplierHolidayAnswer.idFor(supplierId, day);
        SupplierHolidayAnswer row = answers.findById(id).orElse(null);
        Answer old = row == null ? null : answer(row);
        String before = old == null ? null : answerText(old);
        if (row == null) {
            row = SupplierHolidayAnswer.builder()
                    .id(id).supplierId(supplierId).holiday(day).build();
        }
        row.setDelivers(delivers);
        // A supplier that delivers has no next delivery. Otherwise it is the holiday plus the
        // chosen days, for example H+3.
        row.setNextDelivery(delivers ? null : day.plusDays(request.days()));
        row.setAnsweredBy(by);
        row.setAnsweredAt(Instant.now(clock));
        answers.save(row);

        Answer now = answer(row);
        String text = answerText(now);
        // The note text is null when the new answer reads the same as the old one, so resaving an
        // identical answer notes nothing.
        return new Answered(view(supplier, repository.findBySupplierId(supplierId).orElse(null),
                detections.findBySupplierId(supplierId).orElse(null),
                answersOf(supplierId), calendar),
                supplier, day,
                text.equals(before) ? null
                        : holidayText(day, calendar) + ": „" + supplier.name() + "“ " + text + "."
                                + (before == null ? "" : " Преди: " + before + "."),
                latest(day, old, now));
    }

    @Transactional
    public Answered forgetAnswer(UUID supplierId, LocalDate day, String by) {
        Supplier supplier = supplier(supplierId);
        SupplierHolidayAnswerRepository answers = answersRepository();
        BulgarianCalendar calendar = calendar();
        // A null day or a missing answer deletes nothing. The text stays null and until stays the
        // given day.
        SupplierHolidayAnswer row = day == null ? null
                : answers.findById(SupplierHolidayAnswer.idFor(supplierId, day)).orElse(null);
        String text = null;
        LocalDate until = day;
        if (row != null) {
            Answer old = answer(row);
            answers.delete(row);
            text = holidayText(day, calendar) + ": отговорът за „" + supplier.name()
                    + "“ е забравен (беше: " + answerText(old) + ") - въпросът ще се зададе пак.";
            // The moved range reaches the old answer's next delivery, because orders up to it may
            // have been planned around it.
            until = latest(day, old, null);
        }
        return new Answered(view(supplier, repository.findBySupplierId(supplierId).orElse(null),
                detections.findBySupplierId(supplierId).orElse(null),
                answersOf(supplierId), calendar),
                supplier, day, text, until);
    }

    /** Notes one answer and the orders it reworked. An answer with no text
     * (the same answer given again) notes nothing. */
    public void noteAnswer(Answered answered, List<String> reworked, String by) {
        // A null text means nothing changed, so no note is written even if orders were listed.
        if (answered == null || answered.text() == null) {
            return;
        }
        String orders = (reworked == null || reworked.isEmpty()) ? ""
                : (reworked.size() == 1 ? " Заявката смятана наново: "
                                        : " Заявките смятани наново: ")
                        + String.join(", ", reworked) + ".";
        note(answered.supplier().id(), answered.day(), answered.text() + orders, by);
    }

    /** The last day a change can move: the holiday, or the later next delivery
     * of the old or the new answer. */
    private static LocalDate latest(LocalDate day, Answer old, Answer now) {
        LocalDate until = day;
        // For holiday H, an old next delivery of H+3 and a new one of H+7 give H+7. An answer that
        // delivers never extends the range.
        for (Answer answer : new Answer[]{old, now}) {
            if (answer != null && !answer.delivers() && answer.next().isAfter(until)) {
                until = answer.next();
            }
        }
        return until;
    }

    private SupplierHolidayAnswerRepository answersRepository() {
        // Without the answer repository, reading answers yields none, but saving or forgetting one
        // throws.
        if (holidayAnswers == null) {
            throw new IllegalStateException(
                    "Отговорите за празниците не могат да се запишат на тази каса.");
        }
        return holidayAnswers;
    }

    /** The answer as one sentence for notes. */
    static String answerText(Answer answer) {
        if (answer.delivers()) {
            return "доставя по график";
        }
        // The day count is singular only for exactly one day.
        long days = ChronoUnit.DAYS.between(answer.holiday(), answer.next());
        return "не доставя - следваща доставка " + dayText(answer.next())
                + " (след " + days + (days == 1 ? " ден)" : " дни)");
    }

    /** The holiday's day, with its name when the calendar has one. */
    static String holidayText(LocalDate day, BulgarianCalendar calendar) {
        String name = calendar.restDayName(day);
        return "Празник " + dayText(day) + (name == null ? "" : " (" + name + ")");
    }

    static String dayText(LocalDate day) {
        return Weekdays.shortName(day.getDayOfWeek()) + " " + OrderPlanningService.DAY.format(day);
    }

    private void note(UUID supplierId, LocalDate day, String text, String by) {
        if (changeLog == null) {
            return;
        }
        // The note is keyed by supplier and holiday, so every change to the same answer shares one
        // key.
        changeLog.note("HOLIDAY_ANSWER", supplierId + "|" + day, null, text, by);
    }

    // ========================================================================
    // Detection
    // ========================================================================

    /** Re-detects the delivery patterns from the documents of the last 13 weeks.
     * Returns how many rows it wrote. */
    @Transactional
    public int detect() {
        LocalDate today = LocalDate.now(clock);
        ZoneId zone = clock.getZone();
        // The window starts at the beginning of a day.
        Instant since = today.minusWeeks(13)
                .atStartOfDay(zone).toInstant();

        // A set per supplier counts several documents on one day as one delivery day.
        Map<UUID, Set<LocalDate>> days = new LinkedHashMap<>();
        for (SupplierDeliveryScheduleRepository.DeliveryDocument d
                : repository.deliveryDocumentsSince(since)) {
            days.computeIfAbsent(d.getSupplierId(), k -> new HashSet<>())
                .add(deliveryDay(d, zone));
        }

        Map<UUID, SupplierDeliveryDetection> rows = new HashMap<>();
        for (SupplierDeliveryDetection row : detections.findAll()) {
            rows.put(row.getSupplierId(), row);
        }

        // Every supplier with a row, plus every supplier delivering in the window,
        // so a supplier whose deliveries fell out of the window is re-inferred too.
        Set<UUID> suppliers = new HashSet<>(days.keySet());
        // Suppliers known only from an existing row are re-inferred with an empty set of days.
        suppliers.addAll(rows.keySet());

        int changed = 0;
        for (UUID supplierId : suppliers) {
            DeliveryPatternInferer.Detected detected = DeliveryPatternInferer.infer(
                    days.getOrDefault(supplierId, Set.of()), today);
            SupplierDeliveryDetection row = rows.get(supplierId);
            // A supplier with no row and no deliveries gets no new row.
            if (row == null && detected.deliveries() == 0) {
                continue;
            }
            if (row == null) {
                row = SupplierDeliveryDetection.builder()
                        .id(SupplierDeliveryDetection.idFor(supplierId))
                        .supplierId(supplierId).build();
            }
            // The row is saved, and detectedAt moved, only when a detected value actually changed.
            // The count returned is the number of rows saved.
            if (apply(row, detected)) {
                row.setDetectedAt(Instant.now(clock));
                detections.save(row);
                changed++;
            }
        }
        return changed;
    }

    /** Writes the detection onto the row only when something changed; returns
     * whether it did. */
    static boolean apply(SupplierDeliveryDetection row, DeliveryPatternInferer.Detected detected) {
        // Confidence is kept to three places, half up, and is null when no pattern was found.
        BigDecimal confidence = detected.found()
                ? BigDecimal.valueOf(detected.confidence()).setScale(3, RoundingMode.HALF_UP) : null;
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            counts.append(i == 0 ? "" : ",").append(detected.weeksPerWeekday()[i]);
        }

        // Confidence is compared with compareTo so that 0.5 and 0.500 count as equal. Counts are
        // compared in their stored comma-separated form.
        boolean same = row.getDetectedWeekdays() == detected.weekdays()
                && row.getDetectedCadenceDays() == detected.cadenceDays()
                && Objects.equals(row.getDetectedPhase(), detected.phase())
                && (row.getDetectedConfidence() == null ? confidence == null
                        : confidence != null && row.getDetectedConfidence().compareTo(confidence) == 0)
                && row.getDetectedWeeks() == detected.weeksObserved()
                && row.getDetectedDeliveries() == detected.deliveries()
                && counts.toString().equals(row.getDetectedCounts())
                && row.getTypicalGapDays() == detected.typicalGapDays()
                && Objects.equals(row.getLastDelivery(), detected.lastDelivery());
        if (same) {
            return false;
        }
        row.setDetectedWeekdays(detected.weekdays());
        row.setDetectedCadenceDays(detected.cadenceDays());
        row.setDetectedPhase(detected.phase());
        row.setDetectedConfidence(confidence);
        row.setDetectedWeeks(detected.weeksObserved());
        row.setDetectedDeliveries(detected.deliveries());
        row.setDetectedCounts(counts.toString());
        row.setTypicalGapDays(detected.typicalGapDays());
        row.setLastDelivery(detected.lastDelivery());
        return true;
    }

    /** The day a delivery document counts for: its delivery date, else the
     * invoice date when it is close to the booking day, else the booking day. */
    static LocalDate deliveryDay(SupplierDeliveryScheduleRepository.DeliveryDocument d, ZoneId zone) {
        if (d.getDeliveryDate() != null) {
            return d.getDeliveryDate();
        }
        LocalDate booked = d.getCreatedAt() == null ? null
                : d.getCreatedAt().atZone(zone).toLocalDate();
        LocalDate invoice = d.getInvoiceDate();
        // An invoice date within INVOICE_DATE_TRUST_DAYS of booking is taken as the delivery day.
        // For example, an invoice one day before booking counts, while one three days away is
        // ignored and the booking day is used. Without a booking time the invoice date is used as
        // it is.
        if (invoice != null
                && (booked == null
                    || Math.abs(ChronoUnit.DAYS.between(invoice, booked)) <= INVOICE_DATE_TRUST_DAYS)) {
            return invoice;
        }
        return booked;
    }

    /**
     * The locations each supplier delivered to within the last {@code days}
     * days, from the same documents detection reads. A document without a
     * location counts for {@code defaultLocation}.
     */
    @Transactional(readOnly = true)
    public Map<UUID, Set<UUID>> supplierLocations(int days, UUID defaultLocation) {
        // The window here runs back from the current instant, while detect starts its window at
        // the beginning of a day.
        Instant since = Instant.now(clock).minus(days, ChronoUnit.DAYS);
        Map<UUID, Set<UUID>> locations = new HashMap<>();
        for (SupplierDeliveryScheduleRepository.DeliveryDocument d
                : repository.deliveryDocumentsSince(since)) {
            locations.computeIfAbsent(d.getSupplierId(), k -> new HashSet<>())
                     .add(Optional.ofNullable(d.getLocationId()).orElse(defaultLocation));
        }
        return locations;
    }

    private static SupplierDeliverySchedule fresh(UUID supplierId) {
        return SupplierDeliverySchedule.builder()
                .id(SupplierDeliverySchedule.idFor(supplierId))
                .supplierId(supplierId).build();
    }

    /** Parses the stored per-weekday counts; a part that is not a number counts
     * as zero. */
    private static int[] counts(String text) {
        int[] counts = new int[7];
        if (text == null || text.isBlank()) {
            return counts;
        }
        String[] parts = text.split(",");
        // Missing parts stay 0, and parts beyond the seventh are ignored.
        for (int i = 0; i < Math.min(7, parts.length); i++) {
            try {
                counts[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ignored) {
                counts[i] = 0;
            }
        }
        return counts;
    }
}
