package com.drarovex.pcoip.common;

public final class R {
}
