/*
 * A RUN_ON_UI_THREAD bus event that wraps a Runnable. Because the constructor rejects null,
 * getRunnable() never returns null.
 */
package com.drarovex.rubato.client.bus;

public class RubatoUiRunnableBusEvent extends RubatoBusEvent
{
    private final Runnable runnable;

    public RubatoUiRunnableBusEvent(Runnable runnable)
    {
        super(Type.RUN_ON_UI_THREAD);
        if (runnable == null) throw new IllegalArgumentException("Runnable may not be null");
        this.runnable = runnable;
    }

    public Runnable getRunnable()
    {
        return runnable;
    }
}
