package app.reservations.util;

/** Debug logging hook; the code only creates it. */
public class DebugLog {
}
