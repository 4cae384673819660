/*
 * Pairs an id with a display name. toString returns only the name, so any code that renders items
 * through toString shows the name, while the id stays available through get_id.
 */
package com.beldanix.coolip.core;

public class CustomSpinnerItem {
    private String _id = "";
    private String _name = "";

    public CustomSpinnerItem(String id, String name) {
        _id = id;
        _name = name;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    @Override
    public String toString() {
        return _name;
    }

}
