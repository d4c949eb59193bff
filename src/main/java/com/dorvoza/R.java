package com.dorvoza;

public final class R {
}
