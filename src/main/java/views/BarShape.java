package views;

/**
 * Ends of a reservation bar: SQUARE lies wholly inside the shown range; the *_CUT shapes run past
 * the left, the right or both edges; SLASH has both ends slanted.
 */
public enum BarShape {
    SLASH, BOOTH_LR_CUT, SQUARE_LEFT_CUT, SQUARE_RIGHT_CUT, SQUARE
}
