/*
 * Keeps the fragment on the default EventBus while its view exists, by observing the view
 * lifecycle owner LiveData: a non-null owner registers it, and null (the view destroyed)
 * unregisters it. onDestroy removes the observer and unregisters as a last step.
 */
package heise.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/** On the EventBus while it has a view (from its creation, before onViewCreated may start loads). */
public class EventBusFragment extends Fragment {

    private final Observer<LifecycleOwner> viewObserver = owner -> {
        if (owner != null) register();
        else unregister();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // observeForever is tied to no lifecycle, so the observer stays until onDestroy removes
        // it.
        getViewLifecycleOwnerLiveData().observeForever(viewObserver);
    }

    @Override
    public void onDestroy() {
        getViewLifecycleOwnerLiveData().removeObserver(viewObserver);
        // Unregisters in case the view owner never went back to null before destruction.
        unregister();
        super.onDestroy();
    }

    private void register() {
        // A recreated view triggers register again, and this check avoids registering the same
        // fragment twice.
        if (EventBus.getDefault().isRegistered(this)) return;
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // The class has no @Subscribe method.
        }
    }

    private void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
