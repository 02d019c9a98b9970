package com.drarovex.pcoip.vchan.plugins;

public final class R {
}
