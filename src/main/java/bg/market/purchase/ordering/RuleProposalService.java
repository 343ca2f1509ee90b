package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.CalendarRule;
import bg.market.purchase.domain.ForecastRuleProposal;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.CalendarRuleRepository;
import bg.market.purchase.repository.ForecastRuleProposalRepository;
import bg.market.replication.ReplicationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stateful side of the rule proposals: it stores the {@link ForecastRuleProposal} rows and
 * their inactive {@link CalendarRule}s, and moves a proposal through its statuses
 * (PROPOSED, ACCEPTED, DECLINED, WITHDRAWN). The decisions and the texts are the pure
 * {@link RuleProposals}; the candidates come from the nightly post-mortem ({@link Night}) and from
 * the weekly {@link RuleMiner} run ({@link Check}).
 *
 * <p>A proposal waits as an inactive rule in the calendar; accepting it switches the rule on (or,
 * for an OFF proposal, off). A declined proposal keeps its inactive rule, so it can be restored.</p>
 */
@Service
public class RuleProposalService {

    private final ForecastRuleProposalRepository proposals;
    private final CalendarRuleRepository rules;
    private final ForecastChangeLog changes;
    private final CalendarService calendar;
    private final ProductServiceClient products;
    private final ApplicationEventPublisher events;
    private final TransactionTemplate transaction;
    private ObjectProvider<AccuracyService> accuracy;
    private Clock clock = Clock.systemDefaultZone();

    public RuleProposalService(ForecastRuleProposalRepository proposals, CalendarRuleRepository rules,
                               ForecastChangeLog changes, CalendarService calendar, ProductServiceClient products,
                               ApplicationEventPublisher events, PlatformTransactionManager transactions) {
        this.proposals = proposals;
        this.rules = rules;
        this.changes = changes;
        this.calendar = calendar;
        this.products = products;
        this.events = events;
        this.transaction = new TransactionTemplate(transactions);
    }

    /** Optional: accuracy is rechecked after a proposal is accepted. */
    @Autowired(required = false)
    public void setAccuracy(ObjectProvider<AccuracyService> accuracy) {
        this.accuracy = accuracy;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Is this a {@link RuleMiner} proposal? Those are declined for good, with no hold date. */
    public static boolean mined(ForecastRuleProposal proposal) {
        return proposal != null && proposal.getCandidateKey() != null
                && proposal.getCandidateKey().startsWith(RuleMiner.KEY_PREFIX);
    }

    // --------------------------------------------------------------
    // The inbox
    // --------------------------------------------------------------

    /** The proposals of a location (no location = the default one), the waiting ones first. */
    public List<ForecastDtos.RuleProposal> list(UUID locationId) {
        UUID where = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        return views(proposals.findByLocationId(where));
    }

    /** The proposals of one article at a location. */
    public List<ForecastDtos.RuleProposal> forArticle(UUID articleId, UUID locationId) {
        UUID where = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        return views(proposals.findByArticleIdAndLocationId(articleId, where));
    }

    /**
     * Accepts the waiting proposal of a rule (the id is the rule's; a proposal id is accepted
     * too): its rule is switched on with a learned or, when {@code fixed}, the proposed factor; an
     * OFF proposal switches the rule off.
     */
    @Transactional
    public ForecastDtos.Rule accept(UUID id, boolean fixed, String by) {
        List<ForecastRuleProposal> open = waiting(id);
        ForecastRuleProposal first = open.get(0);
        CalendarRule rule = rules.findById(first.getRuleId()).orElseGet(() -> inactiveRule(first));
        boolean off = RuleProposals.OFF.equals(first.getKind());
        double factor = first.getFactor() == null ? 1.0 : first.getFactor().doubleValue();
        if (off) {
            rule.setActive(false);
        } else {
            rule.setActive(true);
            rule.setEffect(fixed ? "FIXED" : "LEARN");
            if (fixed) {
                rule.setFactor(BigDecimal.valueOf(factor).setScale(3, RoundingMode.HALF_UP));
            }
        }
        rule.setUpdatedBy(by);
        CalendarRule saved = rules.save(rule);
        Instant now = Instant.now(clock);
        for (ForecastRuleProposal p : open) {
            p.setStatus(RuleProposals.ACCEPTED);
            p.setDecidedBy(by);
            p.setDecidedAt(now);
        }
        proposals.saveAll(open);
        changes.note("PROPOSAL", saved.getId().toString(), first.getArticleId(),
                off ? RuleProposals.switchedOffText(first.getName(), by)
                        : RuleProposals.acceptedText(first.getName(), by, fixed, factor), by);
        events.publishEvent(new CalendarChangedEvent("RULE"));
        AccuracyService check = accuracy == null ? null : accuracy.getIfAvailable();
        if (check != null) {
            check.recheck();
        }
        return CalendarService.view(saved, catalog(), calendar.recentDays(List.of(saved)));
    }

    /**
     * Declines the waiting proposal of a rule (or the proposal with this id). The rule stays
     * inactive in the calendar; a night proposal may come back after {@link RuleProposals#REPROPOSE_DAYS}.
     */
    @Transactional
    public void decline(UUID id, String by) {
        List<ForecastRuleProposal> open = waiting(id);
        Instant now = Instant.now(clock);
        for (ForecastRuleProposal p : open) {
            p.setStatus(RuleProposals.DECLINED);
            p.setDecidedBy(by);
            p.setDecidedAt(now);
        }
        proposals.saveAll(open);
        ForecastRuleProposal first = open.get(0);
        LocalDate until = night(first) ? LocalDate.now(clock).plusDays(RuleProposals.REPROPOSE_DAYS) : null;
        changes.note("PROPOSAL", first.getRuleId() == null ? first.getId().toString() : first.getRuleId().toString(),
                first.getArticleId(), RuleProposals.declinedText(first.getName(), by, until), by);
    }

    /** Puts a declined or withdrawn proposal back to wait for a decision. */
    @Transactional
    public ForecastDtos.RuleProposal restore(UUID id, String by) {
        ForecastRuleProposal p = proposals.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такова предложение."));
        CalendarRule rule = p.getRuleId() == null ? null : rules.findById(p.getRuleId()).orElse(null);
        if (RuleProposals.PROPOSED.equals(p.getStatus())) {
            return view(p, rule, catalog());
        }
        if (RuleProposals.ACCEPTED.equals(p.getStatus())) {
            throw new IllegalStateException("Предложението е прието - правилото се променя в Календар → Правила.");
        }
        if (rule == null) {
            if (!RuleProposals.NEW.equals(p.getKind())) {
                throw new IllegalStateException("Правилото на предложението вече го няма в Календар.");
            }
            rule = rules.save(inactiveRule(p));
        }
        p.setStatus(RuleProposals.PROPOSED);
        p.setDecidedBy(null);
        p.setDecidedAt(null);
        proposals.save(p);
        changes.note("PROPOSAL", p.getId().toString(), p.getArticleId(), RuleProposals.restoredText(p.getName(), by), by);
        return view(p, rule, catalog());
    }

    /** The waiting proposals of a rule id, else the waiting proposal with that id. */
    private List<ForecastRuleProposal> waiting(UUID id) {
        List<ForecastRuleProposal> open = new ArrayList<>();
        for (ForecastRuleProposal p : proposals.findByRuleId(id)) {
            if (RuleProposals.PROPOSED.equals(p.getStatus())) {
                open.add(p);
            }
        }
        if (open.isEmpty()) {
            proposals.findById(id).filter(p -> RuleProposals.PROPOSED.equals(p.getStatus())).ifPresent(open::add);
        }
        if (open.isEmpty()) {
            throw new NoSuchElementException("Няма чакащо предложение за това правило.");
        }
        return open;
    }

    /** The inactive rule a proposal waits as in the calendar (id = the proposal's rule id). */
    public CalendarRule inactiveRule(ForecastRuleProposal p) {
        CalendarRule rule = CalendarRule.builder().id(p.getRuleId()).build();
        rule.setKind(p.getRuleKind() == null ? DayRule.OWN : p.getRuleKind());
        rule.setName(ForecastRuleProposal.clip(p.getName(), 120));
        rule.setWhenType(p.getWhenType());
        rule.setDayOfMonth(p.getDayOfMonth());
        rule.setMonth(p.getMonth());
        rule.setAfterDays(p.getAfterDays());
        rule.setFromDay(p.getFromDay());
        rule.setToDay(p.getToDay());
        rule.setShift(p.getShift() == null ? DayRule.NONE : p.getShift());
        // the proposal has no column for these; a mined shape carries them in its key
        RuleCatalogue.Candidate shape = RuleMiner.shapeOf(p.getCandidateKey());
        if (shape != null) {
            rule.setBeforeDays(shape.beforeDays());
            rule.setEasterFrom(shape.easterFrom());
            rule.setEasterTo(shape.easterTo());
        }
        rule.setScope(p.getScope() == null ? DayRule.ALL : p.getScope());
        rule.setScopeKey(p.getScopeKey());
        rule.setEffect(p.getEffect() == null ? "LEARN" : p.getEffect());
        rule.setFactor(p.getFactor());
        rule.setActive(false);
        rule.setSource(ForecastRuleProposal.clip(p.getEvidenceText(), 500));
        rule.setUpdatedBy(OrderPlanningService.AUTOMATIC);
        return rule;
    }

    // --------------------------------------------------------------
    // The nightly candidates (post-mortem kind ledgers)
    // --------------------------------------------------------------

    /** A kind of day one article sold off its forecast on, from the night's post-mortem. */
    public record Candidate(UUID articleId, String articleName, String key, String effectName, DayRule template,
                            Double factor, PostMortem.KindLedger kind) {
    }

    /** Starts the proposals of one night at a location. */
    public Night night(UUID location, LocalDate day) {
        return new Night(location, day);
    }

    /**
     * One night's proposals: {@link #consider} judges the candidates, {@link #write} stores them
     * inside the caller's transaction, {@link #lines} are the change-log lines.
     */
    public final class Night {
        private final UUID location;
        private final LocalDate day;
        private final Map<UUID, ForecastRuleProposal> rows = new HashMap<>();
        private final Map<UUID, ForecastRuleProposal> save = new LinkedHashMap<>();
        private final Map<UUID, CalendarRule> newRules = new LinkedHashMap<>();
        private final List<String> lines = new ArrayList<>();
        private int proposed;

        Night(UUID location, LocalDate day) {
            this.location = location;
            this.day = day;
            for (ForecastRuleProposal p : proposals.findByLocationId(location)) {
                rows.put(p.getId(), p);
            }
        }

        /** Judges one candidate: proposes, refreshes or withdraws its proposal, or says a fixed rule looks off. */
        public void consider(Candidate c) {
            if (c == null || c.kind() == null || c.key() == null || c.articleId() == null || c.kind().unread()) {
                return;
            }
            PostMortem.KindLedger k = c.kind();
            double pull = c.factor() == null ? 1.0 : c.factor();
            if (RuleProposals.fixedKind(c.key())) {
                // a fixed rule is not learned: say once in a while that its factor looks off
                if (RuleProposals.passes(k) && RuleProposals.mayPropose(k.saidOn, day)) {
                    k.saidOn = day;
                    lines.add(RuleProposals.fixedSaid(c.effectName(), pull, c.articleName(), k));
                }
                return;
            }
            if (!RuleProposals.learnKind(c.key())) {
                return;
            }
            String key = RuleProposals.candidateKey(c.articleId(), c.key());
            UUID id = ForecastRuleProposal.idFor(location, key);
            ForecastRuleProposal row = rows.get(id);
            Instant now = Instant.now(clock);
            if (row != null && RuleProposals.PROPOSED.equals(row.getStatus())) {
                if (RuleProposals.fell(k)) {
                    row.setStatus(RuleProposals.WITHDRAWN);
                    row.setComputedAt(now);
                    save.put(id, row);
                    lines.add(RuleProposals.withdrawnText(row.getName(), k));
                } else if (RuleProposals.passes(k)) {
                    fill(row, k, pull, now);
                    save.put(id, row);
                }
                return;
            }
            DayRule template = c.template();
            if (!RuleProposals.passes(k) || template == null
                    || RuleProposals.periodOver(template.toDay(), day)
                    || DayRule.ARTICLE.equals(template.scope())) {
                return;
            }
            if (row != null && (RuleProposals.ACCEPTED.equals(row.getStatus())
                    || RuleProposals.DECLINED.equals(row.getStatus()))
                    && !RuleProposals.mayPropose(decidedOn(row), day)) {
                return;
            }
            UUID ruleId = RuleProposals.ruleIdFor(key, template);
            CalendarRule existing = rules.findById(ruleId).orElse(null);
            if (existing != null && existing.isActive()) {
                return; // the rule is in force already
            }
            if (row == null) {
                row = ForecastRuleProposal.builder().id(id).locationId(location).candidateKey(key)
                        .firstSeenOn(day).build();
            }
            row.setKind(RuleProposals.NEW);
            row.setStatus(RuleProposals.PROPOSED);
            row.setRuleId(ruleId);
            row.setArticleId(c.articleId());
            row.setName(ForecastRuleProposal.clip(RuleProposals.ruleName(c.effectName(), c.articleName()), 120));
            row.setRuleKind(template.kind() == null ? DayRule.OWN : template.kind());
            row.setWhenType(template.whenType());
            row.setMonth(template.month());
            row.setDayOfMonth(template.dayOfMonth());
            row.setAfterDays(template.afterDays());
            row.setFromDay(template.fromDay());
            row.setToDay(template.toDay());
            row.setShift(template.shift() == null ? DayRule.NONE : template.shift());
            row.setScope(DayRule.ARTICLE);
            row.setScopeKey(c.articleId().toString());
            row.setEffect("LEARN");
            row.setDecidedBy(null);
            row.setDecidedAt(null);
            double suggested = fill(row, k, pull, now);
            rows.put(id, row);
            save.put(id, row);
            if (existing == null) {
                newRules.put(ruleId, ruleOf(row, template));
            }
            proposed++;
            if (proposed <= RuleProposals.PROPOSALS_PER_NIGHT) {
                lines.add(RuleProposals.proposalText(c.articleName(), c.effectName(), k, pull, suggested));
            }
        }

        /** Writes the ledger's evidence into the row; returns the suggested factor. */
        private double fill(ForecastRuleProposal row, PostMortem.KindLedger k, double pull, Instant now) {
            double suggested = RuleProposals.factorOf(pull * k.ratio());
            Set<Integer> years = new HashSet<>();
            for (LocalDate d : k.recent) {
                years.add(d.getYear());
            }
            row.setFactor(BigDecimal.valueOf(suggested).setScale(3, RoundingMode.HALF_UP));
            row.setDates(k.days);
            row.setArticles(1);
            row.setYears(Math.max(1, years.size()));
            row.setEvidenceText(ForecastRuleProposal.clip(RuleProposals.evidenceText(k, pull, suggested), 500));
            row.setLastSeenOn(day);
            row.setTimesSeen(row.getTimesSeen() + 1);
            row.setComputedAt(now);
            return suggested;
        }

        /** The article's inactive rule: the template's days, for this article only. */
        private CalendarRule ruleOf(ForecastRuleProposal row, DayRule template) {
            CalendarRule rule = inactiveRule(row);
            rule.setEndDay(template.endDay());
            rule.setBankDays(template.bankDays());
            rule.setWeekdays(template.weekdays());
            rule.setEasterFrom(template.easterFrom());
            rule.setEasterTo(template.easterTo());
            rule.setBeforeDays(template.beforeDays());
            return rule;
        }

        public boolean empty() {
            return save.isEmpty() && newRules.isEmpty();
        }

        /** Stores the night's proposals and rules; called inside the caller's transaction. */
        public void write() {
            ReplicationContext.runAsSeed(() -> {
                proposals.saveAll(save.values());
                rules.saveAll(newRules.values());
            });
        }

        /** How many fresh proposals the night made. */
        public int proposed() {
            return proposed;
        }

        /** The change-log lines: the first proposals, the withdrawals and the fixed-rule notes. */
        public List<String> lines() {
            List<String> out = new ArrayList<>(lines);
            if (proposed > RuleProposals.PROPOSALS_PER_NIGHT) {
                out.add(RuleProposals.moreText(proposed - RuleProposals.PROPOSALS_PER_NIGHT));
            }
            return out;
        }
    }

    // --------------------------------------------------------------
    // The weekly mining (accuracy run)
    // --------------------------------------------------------------

    /** Reads what the miner needs to know about the existing proposals and rules of a location. */
    public Check check(UUID location, LocalDate today) {
        // the inactive rules of NEW proposals wait for a decision already; they are not switched on
        Set<UUID> waiting = new HashSet<>();
        for (ForecastRuleProposal p : proposals.findAll()) {
            if (RuleProposals.NEW.equals(p.getKind()) && p.getRuleId() != null) {
                waiting.add(p.getRuleId());
            }
        }
        List<DayRule> inactive = new ArrayList<>();
        for (CalendarRule rule : rules.findAll()) {
            if (!rule.isActive() && rule.getWhenType() != null && !waiting.contains(rule.getId())) {
                inactive.add(rule.toRule());
            }
        }
        Map<String, ForecastRuleProposal> mined = new LinkedHashMap<>();
        for (ForecastRuleProposal p : proposals.findByLocationId(location)) {
            if (mined(p)) {
                mined.put(p.getCandidateKey(), p);
            }
        }
        return new Check(location, today, inactive, mined);
    }

    /** Stores a check's proposals and rules, then writes its lines into the change log. */
    public void write(Check check) {
        if (!check.save.isEmpty() || !check.newRules.isEmpty()) {
            transaction.executeWithoutResult(status -> ReplicationContext.runAsSeed(() -> {
                proposals.saveAll(check.save.values());
                rules.saveAll(check.newRules.values());
            }));
        }
        for (Line line : check.lines()) {
            changes.note("PROPOSAL", line.subject(), line.articleId(), line.text(), OrderPlanningService.AUTOMATIC);
        }
    }

    private record Line(String subject, UUID articleId, String text) {
    }

    /** One location's weekly mining: what the miner reads, and the changes it leads to. */
    public final class Check {
        private final UUID location;
        private final LocalDate today;
        private final List<DayRule> inactiveRules;
        private final Map<String, ForecastRuleProposal> mined;
        private final Map<String, String> minedStatuses = new HashMap<>();
        private final Map<UUID, ForecastRuleProposal> save = new LinkedHashMap<>();
        private final Map<UUID, CalendarRule> newRules = new LinkedHashMap<>();
        private final List<Line> lines = new ArrayList<>();
        private int proposed;

        Check(UUID location, LocalDate today, List<DayRule> inactiveRules, Map<String, ForecastRuleProposal> mined) {
            this.location = location;
            this.today = today;
            this.inactiveRules = inactiveRules;
            this.mined = mined;
            for (ForecastRuleProposal p : mined.values()) {
                minedStatuses.put(p.getCandidateKey(), p.getStatus());
            }
        }

        /** The inactive rules a finding may propose to switch on. */
        public List<DayRule> inactiveRules() {
            return inactiveRules;
        }

        /** The status of each mined proposal of the location, by candidate key. */
        public Map<String, String> minedStatuses() {
            return minedStatuses;
        }

        /** How many fresh proposals the check made. */
        public int proposed() {
            return proposed;
        }

        /**
         * Turns the findings into proposals, withdraws the waiting ones whose difference is gone
         * (judged by {@code evaluate}) and notes the noticed days.
         */
        public void apply(RuleMiner.Result result, Function<String, RuleMiner.Evidence> evaluate,
                          Function<UUID, String> articleName) {
            Instant now = Instant.now(clock);
            Set<String> found = new HashSet<>();
            for (RuleMiner.Finding f : result.found()) {
                found.add(f.key());
                ForecastRuleProposal row = mined.get(f.key());
                if (row != null && (RuleProposals.ACCEPTED.equals(row.getStatus())
                        || RuleProposals.DECLINED.equals(row.getStatus()))) {
                    continue;
                }
                boolean fresh = row == null || !RuleProposals.PROPOSED.equals(row.getStatus());
                if (row == null) {
                    row = ForecastRuleProposal.builder().id(ForecastRuleProposal.idFor(location, f.key()))
                            .locationId(location).candidateKey(f.key()).firstSeenOn(today).build();
                }
                UUID articleId = DayRule.ARTICLE.equals(f.scope()) ? uuid(f.scopeKey()) : null;
                String article = articleId == null ? null : articleName.apply(articleId);
                String name = RuleProposals.NEW.equals(f.kind()) && articleId != null
                        ? RuleProposals.ruleName(f.rule().name(), article) : f.rule().name();
                fill(row, f, articleId, name, now);
                save.put(row.getId(), row);
                if (RuleProposals.NEW.equals(f.kind()) && !rules.existsById(row.getRuleId())) {
                    newRules.put(row.getRuleId(), inactiveRule(row));
                }
                if (!fresh) {
                    continue;
                }
                proposed++;
                if (proposed <= RuleProposals.PROPOSALS_PER_NIGHT) {
                    String text = switch (f.kind()) {
                        case RuleProposals.ON -> RuleProposals.onProposalText(f, name, article);
                        case RuleProposals.OFF -> RuleProposals.offProposalText(f, name);
                        default -> RuleProposals.minedProposalText(f, name, article);
                    };
                    lines.add(new Line(row.getId().toString(), articleId, text));
                }
            }
            if (proposed > RuleProposals.PROPOSALS_PER_NIGHT) {
                lines.add(new Line(location + "|more", null,
                        RuleProposals.moreText(proposed - RuleProposals.PROPOSALS_PER_NIGHT)));
            }
            // a waiting proposal not found this week: withdrawn when its rule is gone or its difference faded
            for (ForecastRuleProposal row : mined.values()) {
                if (!RuleProposals.PROPOSED.equals(row.getStatus()) || found.contains(row.getCandidateKey())) {
                    continue;
                }
                RuleMiner.Evidence e = evaluate.apply(row.getCandidateKey());
                String text = null;
                if (e == null && !RuleProposals.NEW.equals(row.getKind())) {
                    text = RuleProposals.ruleGoneText(row.getName());
                } else if (e != null && !RuleProposals.OFF.equals(row.getKind()) && !Double.isNaN(e.recentLogRatio())
                        && Math.abs(Math.exp(e.recentLogRatio()) - 1) < RuleProposals.WITHDRAW_MIN_EFFECT) {
                    text = RuleProposals.minedWithdrawnText(row.getName(), e);
                }
                if (text != null) {
                    row.setStatus(RuleProposals.WITHDRAWN);
                    row.setComputedAt(now);
                    save.put(row.getId(), row);
                    lines.add(new Line(row.getId().toString(), row.getArticleId(), text));
                }
            }
            for (RuleMiner.Notice n : result.noticed()) {
                lines.add(new Line(n.day().toString(), null, RuleProposals.noticedText(n)));
            }
        }

        /** Writes a finding into its proposal row, waiting for a decision. */
        private void fill(ForecastRuleProposal row, RuleMiner.Finding f, UUID articleId, String name, Instant now) {
            DayRule rule = f.rule();
            RuleMiner.Evidence e = f.evidence();
            row.setKind(f.kind());
            row.setStatus(RuleProposals.PROPOSED);
            row.setRuleId(RuleProposals.NEW.equals(f.kind()) ? RuleProposals.ruleIdFor(f.key(), null) : rule.id());
            row.setArticleId(articleId);
            row.setName(ForecastRuleProposal.clip(name, 120));
            row.setRuleKind(rule.kind() == null ? DayRule.OWN : rule.kind());
            row.setWhenType(rule.whenType());
            row.setMonth(rule.month());
            row.setDayOfMonth(rule.dayOfMonth());
            row.setAfterDays(rule.afterDays());
            row.setFromDay(rule.fromDay());
            row.setToDay(rule.toDay());
            row.setShift(rule.shift() == null ? DayRule.NONE : rule.shift());
            row.setScope(f.scope());
            row.setScopeKey(f.scopeKey());
            row.setEffect(RuleProposals.NEW.equals(f.kind()) || rule.learn() ? "LEARN" : "FIXED");
            row.setFactor(BigDecimal.valueOf(RuleProposals.minedFactor(e)).setScale(3, RoundingMode.HALF_UP));
            row.setDates(e.dates());
            row.setArticles(e.articles());
            row.setYears(e.years());
            String evidence = switch (f.kind()) {
                case RuleProposals.ON -> RuleProposals.onEvidenceText(f);
                case RuleProposals.OFF -> RuleProposals.offEvidenceText(f);
                default -> RuleProposals.minedEvidenceText(f);
            };
            row.setEvidenceText(ForecastRuleProposal.clip(evidence, 500));
            row.setLastSeenOn(today);
            row.setTimesSeen(row.getTimesSeen() + 1);
            row.setDecidedBy(null);
            row.setDecidedAt(null);
            row.setComputedAt(now);
        }

        List<Line> lines() {
            return lines;
        }
    }

    // --------------------------------------------------------------
    // Views
    // --------------------------------------------------------------

    private List<ForecastDtos.RuleProposal> views(List<ForecastRuleProposal> rows) {
        List<ForecastRuleProposal> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator
                .comparing((ForecastRuleProposal p) -> !RuleProposals.PROPOSED.equals(p.getStatus()))
                .thenComparing(p -> p.getLastSeenOn() == null ? LocalDate.MIN : p.getLastSeenOn(),
                        Comparator.reverseOrder())
                .thenComparing(p -> p.getName() == null ? "" : p.getName()));
        Set<UUID> ruleIds = new HashSet<>();
        for (ForecastRuleProposal p : sorted) {
            if (p.getRuleId() != null) {
                ruleIds.add(p.getRuleId());
            }
        }
        Map<UUID, CalendarRule> byId = new HashMap<>();
        for (CalendarRule rule : rules.findAllById(ruleIds)) {
            byId.put(rule.getId(), rule);
        }
        List<ProductServiceClient.CatalogView> catalog = sorted.isEmpty() ? List.of() : catalog();
        List<ForecastDtos.RuleProposal> views = new ArrayList<>();
        for (ForecastRuleProposal p : sorted) {
            views.add(view(p, p.getRuleId() == null ? null : byId.get(p.getRuleId()), catalog));
        }
        return views;
    }

    /** The proposal as the inbox shows it; the stored rule gives the days when it still exists. */
    private ForecastDtos.RuleProposal view(ForecastRuleProposal p, CalendarRule rule,
                                           List<ProductServiceClient.CatalogView> catalog) {
        CalendarRule proposed = inactiveRule(p);
        String whenText = (rule != null && rule.getWhenType() != null ? rule : proposed).toRule().whenText();
        return new ForecastDtos.RuleProposal(p.getId(), p.getRuleId(), p.getKind(), p.getStatus(),
                p.getArticleId(), kindKey(p.getCandidateKey()), p.getName(), whenText, p.getEffect(), p.getFactor(),
                p.getScope(), p.getScopeKey(), CalendarService.scopeLabel(proposed, catalog), p.getEvidenceText(),
                p.getFirstSeenOn(), p.getLastSeenOn(), p.getTimesSeen(), p.getDecidedBy(), p.getDecidedAt());
    }

    /** The kind of day of a night proposal ({@code KIND|article|kindKey}); null for the others. */
    static String kindKey(String candidateKey) {
        if (candidateKey == null || !candidateKey.startsWith(RuleProposals.KIND + "|")) {
            return null;
        }
        String[] p = candidateKey.split("\\|", 3);
        return p.length < 3 ? null : p[2];
    }

    /** A night proposal: declining it holds it back for {@link RuleProposals#REPROPOSE_DAYS} days. */
    private static boolean night(ForecastRuleProposal p) {
        return kindKey(p.getCandidateKey()) != null;
    }

    private LocalDate decidedOn(ForecastRuleProposal p) {
        return p.getDecidedAt() == null ? null : LocalDate.ofInstant(p.getDecidedAt(), clock.getZone());
    }

    /** The active catalog for the scope labels; empty when it cannot be read. */
    private List<ProductServiceClient.CatalogView> catalog() {
        try {
            List<ProductServiceClient.CatalogView> catalog = products.activeCatalog();
            return catalog == null ? List.of() : catalog;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    private static UUID uuid(String text) {
        try {
            return text == null ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
