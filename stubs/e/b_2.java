// Stand-in for AppCompatActivity (shortened name e.b_2): the app's activities extend it; all it
// adds is FragmentActivity's s().
package e;

import androidx.fragment.app.FragmentActivity;

public class b_2 extends FragmentActivity {
}
