package com.drameno.permispro.devicecredential;

public final class R {

    private R() {
    }
}
