package com.drameno.permispro.appinstaller;

public final class R {

    private R() {
    }
}
