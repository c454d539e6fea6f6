package com.welberex.devicecore;

public final class R {
    private R() {}
}
