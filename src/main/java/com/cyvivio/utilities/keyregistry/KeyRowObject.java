/*
 * Carries the id, parent id, name and path of one key row. Only id, name and path have getters.
 */
package com.cyvivio.utilities.keyregistry;

/**
 * Holds one TableKey row. Fields are set only in the constructor.
 */
public class KeyRowObject {

    private int id;
    private Integer parentId;
    private String name;
    private String path;

    KeyRowObject(Integer id, Integer parentId, String name, String path) {
        // The constructor takes an Integer id but stores an int, so a null id throws
        // NullPointerException on unboxing. parentId stays an Integer and may hold null.
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
