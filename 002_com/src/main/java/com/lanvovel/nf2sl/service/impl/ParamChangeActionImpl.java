/*
 * Records each onChange callback as an immutable Change holding the name, old value and new value.
 * Every change is appended to one list that only grows for the life of the instance.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.service.util.IParamChangeAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the changed parameters in the order they were reported, for the control log.
 */
public class ParamChangeActionImpl implements IParamChangeAction {

    private final List<Change> changes = new ArrayList<>();

    @Override
    public void onChange(String name, Object oldValue, Object newValue) {
        // Duplicate names are kept as separate entries in call order; nothing is merged.
        changes.add(new Change(name, oldValue, newValue));
    }

    /**
     * Returns the live list itself, so callers see later changes and can modify it.
     */
    public List<Change> getChanges() {
        return changes;
    }

    public static class Change {
        private final String name;
        private final Object oldValue;
        private final Object newValue;

        public Change(String name, Object oldValue, Object newValue) {
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getName() {
            return name;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
