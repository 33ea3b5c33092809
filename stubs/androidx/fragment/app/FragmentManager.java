// Stand-in for androidx FragmentManager: wraps android.app.FragmentManager; l() begins a
// transaction.
package androidx.fragment.app;

public class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction l() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
