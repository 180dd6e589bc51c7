/*
 * Immutable holder for a detected leak's context: a JSON array of page path entries, the current
 * page name and the leak type, kept as the references passed in and exposed only through getters.
 */
package com.galravan.radar.memory.leak.bean;

import org.json.JSONArray;

public class LeakTag {

    /**
     * No setter exists, so this array is fixed at construction.
     */
    private JSONArray pagePathArray;

    private String currentPageName;

    private LeakType mLeakType;

    public LeakTag(JSONArray pagePathArray, String currentPageName, LeakType leakType) {
        this.pagePathArray = pagePathArray;
        this.currentPageName = currentPageName;
        this.mLeakType = leakType;
    }

    public JSONArray getPagePathArray() {
        return pagePathArray;
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    public LeakType getLeakType() {
        return mLeakType;
    }
}
