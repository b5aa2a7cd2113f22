package com.welvodor.facent;

public final class R {

    private R() {
    }
}
