/*
 * Four ways to filter reservations: by service, user, group or text.
 */
package model;

public enum ReservationFilterType {
    BY_SERVICE, BY_USER, BY_GROUP, BY_TEXT
}
