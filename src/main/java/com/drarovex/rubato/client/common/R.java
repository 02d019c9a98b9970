package com.drarovex.rubato.client.common;

public final class R
{
}
