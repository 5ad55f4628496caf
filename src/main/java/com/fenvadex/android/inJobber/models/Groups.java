package com.fenvadex.android.inJobber.models;

import java.io.Serializable;

/**
 * Category model (server action 6: "id", "parent_id", "title"). Serializable, because lists of
 * categories and the parent category travel as Intent extras.
 */
public class Groups implements Serializable {

    private int id;
    private int parent_id;
    private String name;

    public Groups(int id, int parent_id, String name) {
        this.id = id;
        this.parent_id = parent_id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "id: " + id + " parent_id: " + parent_id + " name: " + name;
    }
}
