package app.todolist;

/** One row of the task list: the task, its sub-item and its reservation (-1 for none). */
public class TodoItem {

    public long taskId;
    public long subitemId;
    public long reservationId;
    private boolean expanded = false;

    public TodoItem(long taskId, long subitemId, long reservationId) {
        this.taskId = taskId;
        this.subitemId = subitemId;
        this.reservationId = reservationId;
    }

    public long getId() {
        return taskId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
