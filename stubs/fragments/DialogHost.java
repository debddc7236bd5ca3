// Stand-in for AndroidX DialogFragment: whether it shows as a dialog, its view and its dialog.
package fragments;

import android.app.Dialog;
import android.view.View;

public class DialogHost {
    public boolean showsDialog = true;
    public Dialog dialog;
    public View view;

    public View requireView() {
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View");
        return view;
    }
}
