package com.welvodor.dynamic_logo;

public final class R {

    private R() {
    }
}
