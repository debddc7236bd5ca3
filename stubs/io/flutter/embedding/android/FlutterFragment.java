// Stand-in for Flutter's FlutterFragment: only whether it was given a cached (injected) engine.
package io.flutter.embedding.android;

import android.app.Fragment;

public class FlutterFragment extends Fragment {
    public static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";

    public boolean isFlutterEngineInjected() {
        return getArguments() != null && getArguments().getString(ARG_CACHED_ENGINE_ID) != null;
    }
}
