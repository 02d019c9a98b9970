package com.drarovex.pcoip.third.party;

public final class R {
}
