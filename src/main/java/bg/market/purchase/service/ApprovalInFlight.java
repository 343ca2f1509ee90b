/*
 * Tracks in memory which scans are being booked now and which bookings ended without writing, and
 * uses that to work out until when an approval must wait. begin and end bracket each booking
 * attempt. until takes the later of the given settle time and a settle window counted from the
 * relevant booking moment.
 */
package bg.market.purchase.service;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ApprovalInFlight {

  private volatile Instant runStartedAt = Instant.now();
  private volatile Duration settle = Duration.ofMinutes(2);

  private final Map<UUID, Instant> booking = new ConcurrentHashMap<>();
  private final Map<UUID, Instant> endedUnwritten = new ConcurrentHashMap<>();

  public void setSettle(Duration settle) { this.settle = settle; }

  public Duration settle() { return settle; }

  /**
   * Clears both maps and moves the run start to now, so bookings begun before this point count as
   * starting no earlier than now.
   */
  public void restartedNow() {
    booking.clear();
    endedUnwritten.clear();
    runStartedAt = Instant.now();
  }

  public void begin(UUID scanId) {
    endedUnwritten.remove(scanId);
    booking.put(scanId, Instant.now());
  }

  public void end(UUID scanId, boolean written) {
    booking.remove(scanId);
    if (written) endedUnwritten.remove(scanId);
    else endedUnwritten.put(scanId, Instant.now());
  }

  /**
   * The window starts now while a booking runs, at the failed end if the last booking ended
   * unwritten, and otherwise at bookingSince, but no earlier than the run start. The later of that
   * start plus settle and settlesAt is returned, or null once it has passed. With settle at 2
   * minutes, an unwritten end at 10:00 and settlesAt 10:01, a call at 10:01:30 returns 10:02.
   */
  public Instant until(UUID scanId, Instant settlesAt, Instant bookingSince) {
    Instant now = Instant.now();
    Instant hold = settlesAt;
    if (bookingSince != null) {
      Instant from;
      if (booking.containsKey(scanId)) from = now;
      else if (endedUnwritten.containsKey(scanId)) from = endedUnwritten.get(scanId);
      else from = bookingSince.isBefore(runStartedAt) ? runStartedAt : bookingSince;
      Instant fromThat = from.plus(settle);
      hold = hold == null || fromThat.isAfter(hold) ? fromThat : hold;
    }
    return hold == null || !hold.isAfter(now) ? null : hold;
  }

  public boolean bookingNow(UUID scanId) { return booking.containsKey(scanId); }
}
