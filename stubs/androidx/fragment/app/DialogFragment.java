// Stand-in for androidx DialogFragment: an android.app.DialogFragment whose onCreateDialog hands
// on to R1; W1 shows, v1 sets the arguments, O1 dismisses, I1 starts an activity for a result.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return R1(savedInstanceState);
    }

    public Dialog R1(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void W1(FragmentManager fragmentManager, String tag) {
        show(fragmentManager.manager, tag);
    }

    public void v1(Bundle args) {
        setArguments(args);
    }

    public void O1() {
        dismiss();
    }

    public void I1(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public FragmentActivity i() {
        return (FragmentActivity) getActivity();
    }

    public Context q() {
        return getContext();
    }

    public String P(int resId) {
        return getString(resId);
    }
}
