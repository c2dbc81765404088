package com.dralatec.traceback.tracking;

/** A tracking server answer that was not a success. */
final class AdResponse {
    static final class Status {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    final Status status;
    final String body;

    AdResponse(int code, String body) {
        this.status = new Status(code);
        this.body = body;
    }
}
