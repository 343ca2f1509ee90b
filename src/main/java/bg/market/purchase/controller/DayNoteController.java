/*
 * Reads and saves per-day notes for order planning through DayNoteService, optionally scoped by a
 * location id. Listing passes its optional location and ISO date range straight on. Saving is
 * limited to the ADMIN, WAREHOUSE and CASHIER roles and adds a same-day rule for cashiers before
 * the service is called.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.ordering.DayNoteService;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/order-planning/day-notes")
public class DayNoteController {

    private final DayNoteService notes;

    public DayNoteController(DayNoteService notes) {
        this.notes = notes;
    }

    @GetMapping
    public List<ForecastDtos.DayNote> list(
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestParam(value = "from", required = false)
                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        return notes.list(locationId, from, to);
    }

    @PutMapping("/{day}")
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE','CASHIER')")
    public ResponseEntity<ForecastDtos.DayNote> save(
            @PathVariable("day") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestBody ForecastDtos.DayNoteRequest req,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The rule binds only a cashier, checked against LocalDate.now() in the server's default
        // zone. A cashier posting for yesterday or tomorrow is refused, while an admin may write
        // for any day. With no principal, the check is skipped.
        if (user != null && user.role() == UserRole.CASHIER
                && !day.equals(LocalDate.now())) {
            throw new IllegalArgumentException(
                    "Касиерът пише бележка само за днешния ден.");
        }
        // A missing body becomes null text and a missing principal becomes a null author, so the
        // service decides what either means.
        ForecastDtos.DayNote saved = notes.save(locationId, day,
                req == null ? null : req.text(),
                user == null ? null : user.fullName());
        // A null result from the service yields 204 with no body; otherwise the saved note comes
        // back with 200.
        return saved == null ? ResponseEntity.noContent().build() : ResponseEntity.ok(saved);
    }
}
