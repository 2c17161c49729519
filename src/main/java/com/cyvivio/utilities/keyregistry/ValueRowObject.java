/*
 * Holds one TableValue row: its rowid, owning key id, name, type code and data. It has no setters,
 * and the constructor and getRowId are package-private, so row building and rowid access stay
 * inside this package.
 */
package com.cyvivio.utilities.keyregistry;

public class ValueRowObject {

    private int rowId; // rowid
    private int keyId;
    private String name;
    private int type;
    private String data;

    ValueRowObject(int rowId, int keyId, String name, int type, String data) {
        this.rowId = rowId;
        this.keyId = keyId;
        this.name = name;
        this.type = type;
        this.data = data;
    }

    int getRowId() { return rowId; }

    public int getKeyId() {
        return keyId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
