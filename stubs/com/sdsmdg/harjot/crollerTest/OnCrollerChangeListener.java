// Stand-in for the Croller library's change listener.
package com.sdsmdg.harjot.crollerTest;

public interface OnCrollerChangeListener {

    void onProgressChanged(Croller croller, int progress);

    void onStartTrackingTouch(Croller croller);

    void onStopTrackingTouch(Croller croller);
}
