/*
 * Two reservation modes; AppointmentButton slants bar ends under RESERV_MODE_FROM_HALF_DAY.
 */
package model;

public enum ReservationMode {
    RESERV_MODE_ENTIRE_DAY, RESERV_MODE_FROM_HALF_DAY
}
