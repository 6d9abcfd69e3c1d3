package app.reservations.core;

/**
 * One line of a reservation's price list (PriceListBuilder): the service name (or the
 * total line's code), the text shown for it, its cost, the service id (-1 for the total)
 * and the quantity charged.
 */
public class ReservationRecord {

    private String code;
    private String label;
    private double cost;
    private long serviceId;
    private int amount;

    public ReservationRecord(String code, String label, double cost, long serviceId, int amount) {
        this.code = code;
        this.label = label;
        this.cost = cost;
        this.serviceId = serviceId;
        this.amount = amount;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public double getCost() {
        return cost;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getAmount() {
        return amount;
    }
}
