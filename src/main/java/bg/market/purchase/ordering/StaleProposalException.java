package bg.market.purchase.ordering;

/**
 * Заявката е променена междувременно и трябва да се покаже наново.
 */
public class StaleProposalException extends RuntimeException {

    /**
     * This is the text shown to the user; the no-argument constructor always uses it.
     */
    public static final String MESSAGE =
            "Заявката е променена междувременно (преизчислена или променена на друга каса) - "
            + "показана е наново, както е сега. Направи промяната пак.";

    public StaleProposalException() {
        super(MESSAGE);
    }
}
