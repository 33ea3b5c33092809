// Stand-in for the Croller library's change listener (shortened package widget).
package widget;

import com.sdsmdg.harjot.crollerTest.Croller;

public interface CrollerChangeListener {

    void onProgressChanged(Croller croller, int progress);

    void onStartDragging(Croller croller);

    void onStopDragging(Croller croller);
}
