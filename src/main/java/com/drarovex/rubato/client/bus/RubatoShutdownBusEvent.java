/*
 * A SHUTDOWN bus event that carries no data.
 */
package com.drarovex.rubato.client.bus;

public final class RubatoShutdownBusEvent extends RubatoBusEvent
{
    public RubatoShutdownBusEvent()
    {
        super(Type.SHUTDOWN);
    }
}
