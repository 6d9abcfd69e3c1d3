package app.lifecycle;

import android.app.Fragment;
import android.os.Bundle;

/**
 * The fragment whose lifecycle LifecycleStateDispatcher replays to a late callback: its state
 * (0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed) and its saved state.
 */
public class LifecycleFragmentHost extends Fragment {
    private int state = 0;
    private Bundle savedState;

    static int getState(LifecycleFragmentHost host) {
        return host.state;
    }

    static Bundle getSavedState(LifecycleFragmentHost host) {
        return host.savedState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = 1;
        savedState = savedInstanceState;
    }

    @Override
    public void onStart() {
        super.onStart();
        state = 2;
    }

    @Override
    public void onResume() {
        super.onResume();
        state = 3;
    }

    @Override
    public void onStop() {
        super.onStop();
        state = 4;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        state = 5;
    }
}
