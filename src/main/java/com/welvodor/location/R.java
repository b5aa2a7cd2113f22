package com.welvodor.location;

public final class R {

    private R() {
    }
}
