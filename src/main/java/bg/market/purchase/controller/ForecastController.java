package bg.market.purchase.controller;

import bg.market.purchase.dto.DemandHistoryDtos;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.ordering.AccuracyService;
import bg.market.purchase.ordering.AutoMinService;
import bg.market.purchase.ordering.CalendarService;
import bg.market.purchase.ordering.DemandHistoryService;
import bg.market.purchase.ordering.ForecastChangeLog;
import bg.market.purchase.ordering.PostMortemService;
import bg.market.purchase.ordering.RuleProposalService;
import bg.market.purchase.ordering.WeatherService;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP surface of ИИ поръчки: the weather location, the automatic-minimums overview + switches, the
 * article profile + post-mortems, the calendar with holiday rules, the rule proposals, accuracy, the
 * forecast change log, and demand-history imports.
 *
 * <p>Every authenticated user reads; saving the shared config (weather location, the engine switches,
 * the calendar rules, demand-history imports) is {@code ADMIN}-only. The manual runs are open to
 * warehouse and admin.
 */
@RestController
@RequestMapping("/api/order-planning")
public class ForecastController {

    /**
     * Both this controller and OrderPlanningController map under /api/order-planning, so a new
     * route here must not repeat one there; Spring rejects an ambiguous mapping when the
     * application starts.
     */
    private final AutoMinService autoMin;
    private final CalendarService calendar;
    private final AccuracyService accuracy;
    private final ForecastChangeLog changes;
    private final DemandHistoryService history;
    private final WeatherService weather;
    private final PostMortemService postMortems;
    private final RuleProposalService proposals;

    public ForecastController(AutoMinService autoMin, CalendarService calendar, AccuracyService accuracy,
            ForecastChangeLog changes, DemandHistoryService history, WeatherService weather,
            PostMortemService postMortems, RuleProposalService proposals) {
        this.autoMin = autoMin;
        this.calendar = calendar;
        this.accuracy = accuracy;
        this.changes = changes;
        this.history = history;
        this.weather = weather;
        this.postMortems = postMortems;
        this.proposals = proposals;
    }

    // --- weather / location ---

    /** The shared weather location. */
    @GetMapping("/weather")
    public ForecastDtos.WeatherSettings weather() {
        // Readers have no @PreAuthorize, so who may call them is set by the surrounding security
        // configuration, not here.
        return weather.settings();
    }

    /** Save the shared location (admin only). */
    @PutMapping("/weather")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.WeatherSettings updateWeather(@KeepsUnsent @RequestBody ForecastDtos.WeatherSettingsUpdate update,
                                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // Each endpoint that marks its body @KeepsUnsent also passes SentFields.current() to its
        // service; keep the two together when adding or changing such an endpoint.
        return weather.updateSettings(update, user.fullName(), SentFields.current());
    }

    // --- automatic minimums ---

    /** The automatic-minimums overview. */
    @GetMapping("/forecast/auto-min")
    public ForecastDtos.AutoMinOverview autoMin() {
        return autoMin.overview();
    }

    /** Toggle a forecast switch (admin only — shared across the shop). */
    @PutMapping("/forecast/switches")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.AutoMinOverview setSwitch(@RequestBody ForecastDtos.SwitchUpdate update,
                                                  @AuthenticationPrincipal AuthenticatedUser user) {
        // The switch update takes no SentFields, and its body carries no @KeepsUnsent.
        return autoMin.setSwitch(update, user.fullName());
    }

    /** The "replan now" kick-off. */
    @PostMapping("/forecast/auto-min/run")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ForecastDtos.AutoMinRun runNow() {
        // Warehouse can start a run but cannot change the switches that steer it, since setSwitch
        // is admin-only.
        return autoMin.runNow();
    }

    // --- the article profile ---

    /** The profile of an article, optionally at a location. */
    @GetMapping("/forecast/articles/{articleId}/profile")
    public ForecastDtos.Profile profile(@PathVariable("articleId") UUID articleId,
                           @RequestParam(value = "locationId", required = false) UUID locationId) {
        // A missing locationId reaches the service as null; how null is treated is left to
        // AutoMinService.profile.
        return autoMin.profile(articleId, locationId);
    }

    /** The post-mortem lines for an article over the last {@code days} days. */
    @GetMapping("/forecast/articles/{articleId}/postmortems")
    public List<ForecastDtos.PostMortemLine> postMortems(@PathVariable("articleId") UUID articleId,
                                            @RequestParam(value = "locationId", required = false) UUID locationId,
                                            @RequestParam(value = "days", required = false, defaultValue = "14") int days) {
        // Leaving out days gives 14. A value that isn't a number fails binding before this method
        // runs, and zero or negative values are passed on unchecked.
        return postMortems.linesFor(articleId, locationId, days);
    }

    // --- the calendar ---

    /** The calendar for a year; defaults to the current year. */
    @GetMapping("/calendar")
    public ForecastDtos.CalendarYear calendar(@RequestParam(value = "year", required = false) Integer year) {
        // LocalDate.now() reads the server clock in its default time zone, so near New Year the
        // default year can differ from the caller's.
        return calendar.year(year == null ? LocalDate.now().getYear() : year);
    }

    /** Save a moved day (admin only). */
    @PutMapping("/calendar/moved-days")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.MovedDay saveMovedDay(@KeepsUnsent @RequestBody ForecastDtos.MovedDayUpdate update,
                                              @AuthenticationPrincipal AuthenticatedUser user) {
        // The acting user's name is passed as is, with no fallback to the username when it is
        // blank.
        return calendar.save(update, user.fullName(), SentFields.current());
    }

    /** Remove a moved day. */
    @DeleteMapping("/calendar/moved-days/{day}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deleteMovedDay(@PathVariable("day") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day) {
        // The path day must be an ISO date (year-month-day), otherwise binding fails. The call
        // answers 204 with no body.
        calendar.delete(day);
        return ResponseEntity.noContent().build();
    }

    /** The holiday rules. */
    @GetMapping("/calendar/rules")
    public List<ForecastDtos.Rule> rules() {
        return calendar.listRules();
    }

    /** Create or update a holiday rule. */
    @PutMapping("/calendar/rules")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.Rule saveRule(@KeepsUnsent @RequestBody ForecastDtos.RuleUpdate update,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // The same PUT both creates and updates a rule; the service decides which one from the
        // update body.
        return calendar.saveRule(update, user.fullName(), SentFields.current());
    }

    /** Delete a holiday rule. */
    @DeleteMapping("/calendar/rules/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deleteRule(@PathVariable("id") UUID id) {
        calendar.deleteRule(id);
        return ResponseEntity.noContent().build();
    }

    // --- rule proposals ---

    /** Accept a proposed rule. */
    @PostMapping("/calendar/rules/{id}/accept")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.Rule acceptRule(@PathVariable("id") UUID id,
                           @RequestParam(value = "fixed", required = false, defaultValue = "false") boolean fixed,
                           @AuthenticationPrincipal AuthenticatedUser user) {
        // fixed is false unless the caller sends fixed=true.
        return proposals.accept(id, fixed, user.fullName());
    }

    /** Decline a proposed rule. */
    @PostMapping("/calendar/rules/{id}/decline")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> declineRule(@PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        proposals.decline(id, user.fullName());
        return ResponseEntity.noContent().build();
    }

    /** Restore a proposal. */
    @PostMapping("/forecast/proposals/{id}/restore")
    @PreAuthorize("hasRole('ADMIN')")
    public ForecastDtos.RuleProposal restoreProposal(@PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        // Restoring lives under /forecast/proposals, while accept and decline are under
        // /calendar/rules/{id}. All three take the same kind of id, but the paths differ.
        return proposals.restore(id, user.fullName());
    }

    // --- the proposal inbox ---

    /** The rule proposals, optionally at a location. */
    @GetMapping("/forecast/proposals")
    public List<ForecastDtos.RuleProposal> proposals(@RequestParam(value = "locationId", required = false) UUID locationId) {
        // The inbox is readable by anyone the outer security lets through; every change to a
        // proposal is admin-only.
        return proposals.list(locationId);
    }

    // --- accuracy ---

    /** The accuracy summary. */
    @GetMapping("/forecast/accuracy")
    public ForecastDtos.AccuracySummary accuracy() {
        return accuracy.summary();
    }

    /** Re-measure accuracy now. */
    @PostMapping("/forecast/accuracy/run")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ForecastDtos.AccuracyRun runAccuracy() {
        // Open to warehouse and admin, the same as the auto-min run.
        return accuracy.runNow();
    }

    /** The recent forecast changes. */
    @GetMapping("/forecast/changes")
    public List<ForecastDtos.ChangeLine> changes() {
        return changes.recent();
    }

    // --- demand-history imports ---

    /** The imported demand histories, optionally at a location. */
    @GetMapping("/demand-history")
    public List<DemandHistoryDtos.Summary> demandHistory(@RequestParam(value = "locationId", required = false) UUID locationId) {
        return history.summaries(locationId);
    }

    /** The last sale date, by article. */
    @GetMapping("/demand-history/last-sales")
    public Map<UUID, LocalDate> demandHistoryLastSales() {
        // The UUID keys come out as strings in the JSON object.
        return history.lastSales();
    }

    /** Import a demand history (admin only — a shared forecast input). */
    @PostMapping("/demand-history")
    @PreAuthorize("hasRole('ADMIN')")
    public DemandHistoryDtos.Summary importDemandHistory(@RequestBody DemandHistoryDtos.Upload upload,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // The import is passed whole to the service; the upload body has no @Valid, so no bean
        // validation runs here.
        return history.save(upload, user.fullName());
    }

    /** Discard an import. */
    @DeleteMapping("/demand-history/{source}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deleteDemandHistory(@PathVariable("source") String source,
                                 @RequestParam(value = "locationId", required = false) UUID locationId,
                                 @AuthenticationPrincipal AuthenticatedUser user) {
        // An import is identified by its source path segment plus the optional locationId, and
        // both go to the service unchanged.
        history.delete(source, locationId, user.fullName());
        return ResponseEntity.noContent().build();
    }
}
