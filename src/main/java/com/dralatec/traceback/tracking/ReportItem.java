package com.dralatec.traceback.tracking;

/** A stored report: its storage key (without the prefix) and its JSON text. */
final class ReportItem {
    private final String key;
    final String json;

    ReportItem(String key, String json) {
        this.key = key;
        this.json = json;
    }

    String getKey() {
        return key;
    }
}
