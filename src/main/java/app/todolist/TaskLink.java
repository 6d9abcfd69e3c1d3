package app.todolist;

/** A task that belongs to a reservation, with its due time (ms). */
public class TaskLink {

    public long reservationId;
    public long taskId;
    public long dueMillis;

    public TaskLink(long reservationId, long taskId, long dueMillis) {
        this.reservationId = reservationId;
        this.taskId = taskId;
        this.dueMillis = dueMillis;
    }
}
