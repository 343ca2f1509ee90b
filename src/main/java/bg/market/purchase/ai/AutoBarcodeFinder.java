/*
 * Gives AUTO mode a barcode finder that re-chooses between the relay and the demo finder on every
 * call through active(). configured() is always true, because the demo fallback can always answer.
 * provider() and model() report whichever delegate is active at that moment, so their values can
 * change between calls.
 */
package bg.market.purchase.ai;

import bg.market.ai.BarcodeFinder;
import bg.market.ai.DemoBarcodeFinder;

/**
 * Делегира към AI релето, ако е настроено, иначе — към демо режима.
 * Проверява при всяко извикване.
 */
public class AutoBarcodeFinder implements BarcodeFinder {

    private final RelayBarcodeFinder relay;
    private final BarcodeFinder demo = new DemoBarcodeFinder();

    public AutoBarcodeFinder(RelayBarcodeFinder relay) {
        this.relay = relay;
    }

    private BarcodeFinder active() {
        return relay.configured() ? relay : demo;
    }

    @Override public String provider() { return active().provider(); }
    @Override public boolean configured() { return true; }
    @Override public String model() { return active().model(); }

    @Override
    public Search find(String query, String brand) {
        return active().find(query, brand);
    }
}
