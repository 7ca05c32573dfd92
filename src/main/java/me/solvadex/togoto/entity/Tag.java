package me.solvadex.togoto.entity;

import java.io.Serializable;

/**
 * Serializable because it travels inside Place. Two tags are equal when their ids are, so a tag
 * repeated by the joined view is added once and the token field refuses a duplicate.
 */
public class Tag implements Serializable {
    private int id;
    private String name;

    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    public Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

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
        return o instanceof Tag && ((Tag) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The name, as list rows, token suggestions and the search over tags show it.
     */
    @Override
    public String toString() {
        return name;
    }
}
