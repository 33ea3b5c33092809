// Stand-in for androidx DialogFragment under its second shortened name: the same class.
package androidx.fragment.app;

public class d_2 extends DialogFragment {
}
