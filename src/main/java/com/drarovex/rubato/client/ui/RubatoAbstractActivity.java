package com.drarovex.rubato.client.ui;

import android.app.Activity;
import android.os.Bundle;

import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoLifecycleEvent;

/**
 * <p>
 * Abstract android activity that should be used at the User Interface level.
 * It registers itself with the dialog builder and posts lifecycle events.
 * </p>
 *
 */
public abstract class RubatoAbstractActivity extends Activity {

    /**
     * Drops this activity as the dialog target before finishing, so later dialog work is queued
     * until another activity starts instead of being shown on a closing window.
     */
    @Override
    public void finish() {
        RubatoDialogBuilder.getInstance().removeCurrentActivity(this);        
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Posts the destroyed event after the superclass teardown, then dismisses any dialog still
        // held by the shared builder, unless another activity has become its target meanwhile.
        super.onDestroy();        
        RubatoEventBus.getInstance().post(RubatoLifecycleEvent.createActivityDestroyedEvent(this));
        final Activity target = RubatoDialogBuilder.getInstance().getCurrentActivity();
        if (target == null || target == this) {
            RubatoDialogBuilder.getInstance().reset();
        }
    }

    @Override
    protected void onStart() {
        // Each started activity becomes the dialog target, which also runs any dialog work queued
        // while no activity was set.
        super.onStart();
        RubatoDialogBuilder.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        RubatoEventBus.getInstance().post(RubatoLifecycleEvent.createActivityCreatedEvent(this));                
    }      
}
