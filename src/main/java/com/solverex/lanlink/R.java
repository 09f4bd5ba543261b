package com.solverex.lanlink;

public final class R {
    private R() {}
}
