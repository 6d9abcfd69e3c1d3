package app.reservations.model;

/**
 * One service picked for a reservation, stored in the reservation as "id:count:price".
 * A price of -1 means "use the service's own price".
 */
public class ServiceItem {

    private long id;
    private int count;
    private double price;

    public ServiceItem(long id, int count, double price) {
        this.id = id;
        this.count = count;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public long getServiceId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
