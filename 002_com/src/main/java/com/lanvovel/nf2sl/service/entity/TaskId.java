package com.lanvovel.nf2sl.service.entity;

/**
 * The id of a task sent to an updater, by which its response is matched. Equal ids are equal
 * keys.
 */
public final class TaskId {

    private final long id;

    public TaskId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskId && ((TaskId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
