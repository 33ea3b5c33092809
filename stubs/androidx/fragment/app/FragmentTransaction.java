// Stand-in for androidx FragmentTransaction: wraps android.app.FragmentTransaction; m() is
// replace, g() is commit.
package androidx.fragment.app;

public class FragmentTransaction {

    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction m(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int g() {
        return transaction.commit();
    }
}
