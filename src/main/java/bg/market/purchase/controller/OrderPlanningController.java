/*
 * Routes order-planning requests to three services: SupplierScheduleService for listing, saving
 * and re-detecting supplier schedules, OrderPlanningService for holiday answers, the proposal
 * lifecycle, sending and settings, and DayOrderService for a day's orders. Role checks come from
 * @PreAuthorize, and the methods without one accept any caller the security setup admits. The
 * results a cashier can reach (upcoming, day, proposal, prepare, lines) are passed to
 * CashierOrders.forUser with the caller before they are returned. Prepare and lines name the actor
 * through CashierOrders.by(user), and the other writes use user.fullName().
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.OrderPlanningDtos;
import bg.market.purchase.ordering.CashierOrders;
import bg.market.purchase.ordering.DayOrderService;
import bg.market.purchase.ordering.OrderPlanningService;
import bg.market.purchase.ordering.SupplierScheduleService;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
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
 * HTTP surface of Поръчки. Saving the supplier schedule and answering its holidays is
 * {@code WAREHOUSE}/{@code ADMIN}; preparing proposals and editing their lines is also open to
 * {@code CASHIER}. The cashier-facing results pass through {@link CashierOrders#forUser}.
 */
@RestController
@RequestMapping("/api/order-planning")
public class OrderPlanningController {

    private final OrderPlanningService planning;
    private final SupplierScheduleService schedules;
    private final DayOrderService days;

    /**
     * Spring injects the three services through this single constructor.
     */
    public OrderPlanningController(OrderPlanningService planning, SupplierScheduleService schedules,
            DayOrderService days) {
        this.planning = planning;
        this.schedules = schedules;
        this.days = days;
    }

    // --- supplier schedule ---

    /**
     * List the supplier schedules.
     */
    @GetMapping("/schedule")
    public List<OrderPlanningDtos.ScheduleView> schedule() {
        // No role check here, so cashiers can read the schedules they cannot change.
        return schedules.list();
    }

    /**
     * Update a supplier's schedule (warehouse/admin).
     */
    @PutMapping("/schedule/{supplierId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.ScheduleView updateSchedule(@PathVariable("supplierId") UUID supplierId,
                                             @KeepsUnsent @RequestBody OrderPlanningDtos.ScheduleUpdate update,
                                             @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is bound under @KeepsUnsent, and SentFields.current() is read in the same call,
        // so the service gets the update together with this request's sent-fields value.
        return schedules.update(supplierId, update, user.fullName(), SentFields.current());
    }

    /**
     * Answer the holiday question of a supplier for a day.
     */
    @PutMapping("/schedule/{supplierId}/holidays/{day}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.ScheduleView answerHoliday(@PathVariable("supplierId") UUID supplierId,
                                           @PathVariable("day") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
                                           @RequestBody OrderPlanningDtos.HolidayAnswerRequest request,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // Holiday answers go through OrderPlanningService, not the schedule service, but they
        // still return the supplier's ScheduleView; the day segment must be an ISO date.
        return planning.answerHoliday(supplierId, day, request, user.fullName());
    }

    /**
     * Withdraw an answer.
     */
    @DeleteMapping("/schedule/{supplierId}/holidays/{day}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.ScheduleView forgetHoliday(@PathVariable("supplierId") UUID supplierId,
                                           @PathVariable("day") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // A DELETE on the same path as the answer withdraws it and returns the updated schedule
        // view, not an empty 204.
        return planning.forgetHoliday(supplierId, day, user.fullName());
    }

    /**
     * Re-run detection on demand; returns the number of changed schedules under {@code changed}.
     */
    @PostMapping("/schedule/detect")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public Map<String, Integer> detect() {
        // The count is wrapped in a one-entry map, so a detection that changes 3 schedules answers
        // with {"changed": 3}.
        return Map.of("changed", schedules.detect());
    }

    // --- Утре/Вдругиден panel ---

    /**
     * The Утре/Вдругиден panel — the upcoming supplier orders, optionally at a location.
     */
    @GetMapping("/upcoming")
    public List<OrderPlanningDtos.Upcoming> upcoming(@RequestParam(value = "locationId", required = false) UUID locationId,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // locationId is optional and reaches the service as null when absent; the resulting list
        // then passes through CashierOrders.forUser with the caller.
        return CashierOrders.forUser(planning.upcoming(locationId), user);
    }

    // --- the day's orders ---

    /**
     * The orders of a day, optionally at a location.
     */
    @GetMapping("/day")
    public OrderPlanningDtos.DayOrders day(@RequestParam(value = "date", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
                                         @RequestParam(value = "locationId", required = false) UUID locationId,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // Both date and locationId are optional, so either may reach DayOrderService as null.
        return CashierOrders.forUser(days.day(date, locationId), user);
    }

    // --- proposals ---

    /**
     * One proposal (drives the editor).
     */
    @GetMapping("/proposals/{id}")
    public OrderPlanningDtos.Proposal proposal(@PathVariable("id") UUID id,
                                    @AuthenticationPrincipal AuthenticatedUser user) {
        // Reading a single proposal has no role check, so its result is always passed through
        // CashierOrders.forUser for the caller.
        return CashierOrders.forUser(planning.get(id), user);
    }

    /**
     * Mark a proposal as opened.
     */
    @PostMapping("/proposals/{id}/opened")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Proposal opened(@PathVariable("id") UUID id,
                                          @AuthenticationPrincipal AuthenticatedUser user) {
        // Only warehouse and admin can mark a proposal opened, and the proposal returns as the
        // service builds it, without CashierOrders.forUser.
        return planning.opened(id, user.fullName());
    }

    /**
     * The morning "Подготви поръчките" trigger.
     */
    @PostMapping("/proposals/prepare")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN', 'CASHIER')")
    public OrderPlanningDtos.Proposal prepare(@Valid @RequestBody OrderPlanningDtos.PrepareRequest request,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // The request is checked by @Valid before this line runs; the actor comes from
        // CashierOrders.by(user) rather than fullName, because cashiers may also prepare.
        return CashierOrders.forUser(planning.prepare(request, CashierOrders.by(user)), user);
    }

    /**
     * Recalculate a proposal.
     */
    @PostMapping("/proposals/{id}/recalculate")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Proposal recalculate(@PathVariable("id") UUID id,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // Recalculation is closed to cashiers, and its result skips CashierOrders.forUser.
        return planning.recalculate(id, user.fullName());
    }

    /**
     * Edit the lines of a proposal.
     */
    @PutMapping("/proposals/{id}/lines")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN', 'CASHIER')")
    public OrderPlanningDtos.Proposal updateLines(@PathVariable("id") UUID id,
                                                  @Valid @RequestBody OrderPlanningDtos.LinesUpdate update,
                                                  @AuthenticationPrincipal AuthenticatedUser user) {
        // Line edits follow the same pairing as prepare: the actor comes from CashierOrders.by,
        // and the result goes through CashierOrders.forUser, because cashiers may edit lines.
        return CashierOrders.forUser(planning.updateLines(id, update, CashierOrders.by(user)), user);
    }

    /**
     * Record a stock check for a proposal.
     */
    @PostMapping("/proposals/{id}/stock-checked")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Proposal stockChecked(@PathVariable("id") UUID id,
                                      @RequestBody OrderPlanningDtos.StockCheck check,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // Unlike prepare and lines, the StockCheck body carries no @Valid, so no bean validation
        // runs on it here.
        return planning.stockChecked(id, check, user.fullName());
    }

    /**
     * Dismiss a proposal.
     */
    @PostMapping("/proposals/{id}/dismiss")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Proposal dismiss(@PathVariable("id") UUID id,
                                  @AuthenticationPrincipal AuthenticatedUser user) {
        // Dismiss and reopen are a warehouse/admin pair, and each returns the proposal after the
        // change.
        return planning.dismiss(id, user.fullName());
    }

    /**
     * Reopen a proposal.
     */
    @PostMapping("/proposals/{id}/reopen")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Proposal reopen(@PathVariable("id") UUID id,
                                 @AuthenticationPrincipal AuthenticatedUser user) {
        // Reopen takes only the id and the actor; the proposal's state is left to the service.
        return planning.reopen(id, user.fullName());
    }

// --- Изпрати ---

    /**
     * Изпрати — send a proposal.
     */
    @PostMapping("/proposals/{id}/send")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.SendResult send(@PathVariable("id") UUID id,
                                @AuthenticationPrincipal AuthenticatedUser user) {
        // Sending returns a SendResult rather than the proposal, and it is not passed through
        // CashierOrders.forUser.
        return planning.send(id, user.fullName());
    }

    // --- preparation settings ---

    /**
     * The shared preparation settings.
     */
    @GetMapping("/settings")
    public OrderPlanningDtos.Settings settings() {
        // Any caller the security setup admits can read the shared settings; saving them needs
        // warehouse or admin.
        return planning.settings();
    }

    /**
     * Save the shared preparation settings.
     */
    @PutMapping("/settings")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public OrderPlanningDtos.Settings updateSettings(@KeepsUnsent @RequestBody OrderPlanningDtos.SettingsUpdate update,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // Settings saves use the same @KeepsUnsent body and SentFields.current() pattern as
        // schedule updates.
        return planning.updateSettings(update, user.fullName(), SentFields.current());
    }
}
