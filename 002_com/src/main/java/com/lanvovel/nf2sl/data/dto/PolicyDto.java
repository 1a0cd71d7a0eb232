package com.lanvovel.nf2sl.data.dto;

/**
 * Policy of a rule module, identified within its module by its ordinal id. Policies are equal when
 * they have the same class and id.
 */
public abstract class PolicyDto {

    private int id;
    private String name;

    public abstract <R, P> R accept(IPolicyVisitor<R, P> visitor, P data);

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && id == ((PolicyDto) o).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
