// Stand-in for androidx Fragment: an android.app.Fragment whose platform callbacks hand on to the
// short names (onCreateView -> r0, onResume -> I0, onPause -> D0). A subclass may override either
// name.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return r0(inflater, container, savedInstanceState);
    }

    public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        I0();
    }

    public void I0() {
    }

    @Override
    public void onPause() {
        super.onPause();
        D0();
    }

    public void D0() {
    }

    public FragmentActivity i() {
        return (FragmentActivity) getActivity();
    }

    public Context q() {
        return getContext();
    }

    public Resources J() {
        return getResources();
    }

    public String P(int resId) {
        return getString(resId);
    }
}
