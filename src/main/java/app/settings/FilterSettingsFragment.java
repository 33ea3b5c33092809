/*
 * Settings screen that edits the filter preferences kept in the shared "app" preferences file and
 * passes the changes to the filter services while they run. onCreateView binds every view field,
 * sets context and the static prefs, and then calls setupViews. setupViews loads the stored values
 * into the widgets and attaches the listeners. The filter rows, dials and intensity slider store
 * their value first and, when dousatyuu is true, send start requests to FilterLeftService and
 * FilterRightService. The two Croller dials are linked through sameValue, and the start/stop
 * button flips dousatyuu and starts or stops the filter, notification, widget and layer services.
 */
package app.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.sdsmdg.harjot.crollerTest.Croller;
import com.sdsmdg.harjot.crollerTest.OnCrollerChangeListener;

import java.util.List;

import jp.gartenia.android.touchblock.FilterLeftService;
import jp.gartenia.android.touchblock.FilterLeftService2;
import jp.gartenia.android.touchblock.FilterRightService;
import jp.gartenia.android.touchblock.FilterRightService2;
import jp.gartenia.android.touchblock.LayerService;
import jp.gartenia.android.touchblock.NotifiService;
import jp.gartenia.android.touchblock.R;
import jp.gartenia.android.touchblock.ScreenSizeService;
import jp.gartenia.android.touchblock.WidgetService;
import ui.ScrollHelper;

public class FilterSettingsFragment extends Fragment {

    /**
     * Start/stop control. buttonCard and buttonText are repainted together from dousatyuu in
     * setupViews, onResume and this layout's click handler.
     */
    public LinearLayout buttonLayout;
    public CardView buttonCard;
    public TextView buttonText;
    /**
     * filterLayout1 to filterLayout5 are the rows that store block_color 1 to 5. filterCheckN is
     * the check mark for row N, and a click on any row leaves only its own mark visible.
     */
    public RelativeLayout filterLayout1;

    public RelativeLayout filterLayout2;

    public RelativeLayout filterLayout3;

    public RelativeLayout filterLayout4;

    public RelativeLayout filterLayout5;
    public ImageView filterCheck1;
    public ImageView filterCheck2;
    public ImageView filterCheck3;
    public ImageView filterCheck4;
    public ImageView filterCheck5;
    /**
     * Holds the stored intensity value. intensityText mirrors its progress as a number.
     */
    public SeekBar intensitySlider;
    public TextView intensityText;
    /**
     * Dials for left_width and right_width. Each value also sets the matching margin of leftLine
     * or rightLine.
     */
    public Croller leftCroller;
    public Croller rightCroller;
    /**
     * Host activity, set in onCreateView. The service checks and the jyouge handler use it, so it
     * must be set before either one runs.
     */
    public Context context;
    /**
     * Display density truncated to an int, so 2.75 becomes 2. It is subtracted from the stored
     * widths when the line margins are placed.
     */
    public int density = 0;
    public CheckBox sameValueCheckBox;
    public CheckBox jyougeCheckBox;
    /**
     * Mirrors sameValueCheckBox. While it is true, a drag on either dial also writes the other
     * dial's width and restarts the other filter service.
     */
    public boolean sameValue = false;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the left dial.
     * onProgressChanged acts only while it is set, so setProgress calls made from code do not
     * write prefs again.
     */
    public boolean leftDragging = false;
    public boolean rightDragging = false;
    public View leftLine;
    public View rightLine;

    /**
     * This is static, so every instance shares the one set in onCreateView. getPrefs returns null until some
     * instance has run onCreateView.
     */
    public static SharedPreferences prefs;
    public ScrollView scrollView;

    public static FilterSettingsFragment newInstance() {
        return new FilterSettingsFragment();
    }

    /**
     * Static pass-through to the instance check. The jyouge handler calls it with the fragment's
     * outer instance.
     */
    public static boolean checkLeftServiceRunning(FilterSettingsFragment fragment) {
        return fragment.isLeftServiceRunning();
    }

    public static boolean checkRightServiceRunning(FilterSettingsFragment fragment) {
        return fragment.isRightServiceRunning();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Clears first_hyoujityuu. onResume sets it again, so it reads true only between an onResume call and the
     * next onPause call. Any failure, including prefs not yet set, is swallowed.
     */
    @Override
    public void onPause() {

        super.onPause();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_hyoujityuu", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Repaints the start/stop button from dousatyuu, so a change made elsewhere shows whenever onResume
     * runs. It then marks first_hyoujityuu true.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (prefs.getBoolean("dousatyuu", false)) { // 動作中なら
                buttonText.setText(getString(R.string.te0016));
                buttonText.setTextColor(getResources().getColor(R.color.textColor));
                buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor4));
            } else {
                buttonText.setText(getString(R.string.te0015));
                buttonText.setTextColor(getResources().getColor(R.color.textColor4));
                buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor5));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_hyoujityuu", true);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Scans every running service the ActivityManager reports, using Integer.MAX_VALUE as the
     * limit. It returns true on the first class name equal to the package name plus
     * ".FilterLeftService". Any exception, including a null context before onCreateView, gives
     * false.
     */
    public final boolean isLeftServiceRunning() {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                // The name is built from context.getPackageName(). For package p it matches only
                // "p.FilterLeftService", so a service class in another package never matches.
                if (runningServiceInfo.service.getClassName().equals(context.getPackageName() + ".FilterLeftService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same scan as isLeftServiceRunning, matching the package name plus ".FilterRightService". On
     * failure it returns false.
     */
    public final boolean isRightServiceRunning() {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.service.getClassName().equals(context.getPackageName() + ".FilterRightService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Needs prefs and every view field set first, which onCreateView does before calling it. The
     * widgets are filled from prefs before each listener is attached, so the initial setProgress
     * calls write nothing and start no service.
     */
    public void setupViews() {

        // The cast drops the fraction, while the label sizes below use the full float density.
        density = (int) (getResources().getDisplayMetrics().density);

        // same_value defaults to true, so on first run the dials start out linked.
        if (prefs.getBoolean("same_value", true)) {
            sameValueCheckBox.setChecked(true);
        } else {
            sameValueCheckBox.setChecked(false);
        }

        if (prefs.getBoolean("jyouge", false)) {
            jyougeCheckBox.setChecked(true);
        } else {
            jyougeCheckBox.setChecked(false);
        }

        // sameValue is taken from the box after it has been set, so it matches the stored flag.
        sameValue = sameValueCheckBox.isChecked();

        // Label size is 15 scaled by density, then cast down. For example, 15 × 2.75 = 41.25 gives
        // 41.
        leftCroller.setLabelSize((int) (15 * getResources().getDisplayMetrics().density));
        rightCroller.setLabelSize((int) (15 * getResources().getDisplayMetrics().density));

        // Only the mark for the stored block_color is made visible here. With nothing stored the
        // default is 1, and a stored value outside 1 to 5 shows none of the five marks.
        if (prefs.getInt("block_color", 1) == 1) {
            filterCheck1.setVisibility(View.VISIBLE);
        }
        if (prefs.getInt("block_color", 1) == 2) {
            filterCheck2.setVisibility(View.VISIBLE);
        }
        if (prefs.getInt("block_color", 1) == 3) {
            filterCheck3.setVisibility(View.VISIBLE);
        }
        if (prefs.getInt("block_color", 1) == 4) {
            filterCheck4.setVisibility(View.VISIBLE);
        }
        if (prefs.getInt("block_color", 1) == 5) {
            filterCheck5.setVisibility(View.VISIBLE);
        }

        // Stores the choice, then shows only this row's mark. If the filter is running, both
        // services get a start request after the new block_color is written.
        filterLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("block_color", 1);
                // apply updates the in-memory preferences before it returns, so the services
                // started below are asked to start after the new value is in place.
                editor.apply();
                filterCheck1.setVisibility(View.VISIBLE);
                filterCheck2.setVisibility(View.INVISIBLE);
                filterCheck3.setVisibility(View.INVISIBLE);
                filterCheck4.setVisibility(View.INVISIBLE);
                filterCheck5.setVisibility(View.INVISIBLE);
                // When dousatyuu is false, only the preference and the marks change and no service
                // is started.
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        // Same steps as row 1, with block_color 2.
        filterLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("block_color", 2);
                editor.apply();
                filterCheck1.setVisibility(View.INVISIBLE);
                filterCheck2.setVisibility(View.VISIBLE);
                filterCheck3.setVisibility(View.INVISIBLE);
                filterCheck4.setVisibility(View.INVISIBLE);
                filterCheck5.setVisibility(View.INVISIBLE);
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        // Same steps as row 1, with block_color 3.
        filterLayout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("block_color", 3);
                editor.apply();
                filterCheck1.setVisibility(View.INVISIBLE);
                filterCheck2.setVisibility(View.INVISIBLE);
                filterCheck3.setVisibility(View.VISIBLE);
                filterCheck4.setVisibility(View.INVISIBLE);
                filterCheck5.setVisibility(View.INVISIBLE);
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        // Same steps as row 1, with block_color 4.
        filterLayout4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("block_color", 4);
                editor.apply();
                filterCheck1.setVisibility(View.INVISIBLE);
                filterCheck2.setVisibility(View.INVISIBLE);
                filterCheck3.setVisibility(View.INVISIBLE);
                filterCheck4.setVisibility(View.VISIBLE);
                filterCheck5.setVisibility(View.INVISIBLE);
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        // Same steps as row 1, with block_color 5.
        filterLayout5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("block_color", 5);
                editor.apply();
                filterCheck1.setVisibility(View.INVISIBLE);
                filterCheck2.setVisibility(View.INVISIBLE);
                filterCheck3.setVisibility(View.INVISIBLE);
                filterCheck4.setVisibility(View.INVISIBLE);
                filterCheck5.setVisibility(View.VISIBLE);
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(),
                                FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });

        // Places the left marker from the stored width. For example, left_width 50 and density 2
        // give a left margin of 48, with the other margins kept as they are.
        ViewGroup.MarginLayoutParams plp = (ViewGroup.MarginLayoutParams) leftLine.getLayoutParams();
        plp.setMargins((prefs.getInt("left_width", 50) - density), plp.topMargin, plp.rightMargin, plp.bottomMargin);
        leftLine.setLayoutParams(plp);
        // Same as the left line but on the right margin, using right_width. Both widths default to
        // 50.
        ViewGroup.MarginLayoutParams plp2 = (ViewGroup.MarginLayoutParams) rightLine.getLayoutParams();
        plp2.setMargins(plp2.leftMargin, plp2.topMargin, (prefs.getInt("right_width", 50) - density), plp2.bottomMargin);
        rightLine.setLayoutParams(plp2);

        leftCroller.setLabel(String.valueOf(prefs.getInt("left_width", 50)));
        rightCroller.setLabel(String.valueOf(prefs.getInt("right_width", 50)));

        // Called before the listener is attached, so this initial value writes nothing to prefs.
        leftCroller.setProgress(prefs.getInt("left_width", 50));

        leftCroller.setOnCrollerChangeListener(
                new OnCrollerChangeListener() {
                    @Override
                    public void onStartTrackingTouch(Croller croller) {
                        leftDragging = true;
                    }

                    @Override
                    public void onStopTrackingTouch(Croller croller) {
                        // Services are started only when the drag ends, not on every step. The
                        // extra "animation" is false on each start request sent from here.
                        leftDragging = false;
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent intent = new Intent(getActivity().getApplicationContext(), FilterLeftService.class);
                                intent.putExtra("animation", false);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startService(intent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // With sameValue set, the right service is also restarted, because the
                            // drag has also rewritten right_width.
                            if (sameValue) {
                                try {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), FilterRightService.class);
                                    intent.putExtra("animation", false);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(intent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(Croller croller, int progress) {
                        // Without this guard, progress changes that do not come from a drag on the
                        // left dial would also be stored, including the setProgress call the right
                        // dial makes when sameValue is set.
                        if (leftDragging) {
                            ViewGroup.MarginLayoutParams plp = (ViewGroup.MarginLayoutParams) leftLine.getLayoutParams();
                            // Margin follows the dial value minus density. For example, progress
                            // 80 at density 3 gives a left margin of 77.
                            plp.setMargins((progress - density), plp.topMargin, plp.rightMargin, plp.bottomMargin);
                            leftLine.setLayoutParams(plp);
                            leftCroller.setLabel(String.valueOf(progress));
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("left_width", progress);
                            editor.apply();
                            // Copies the value to the right dial, right line, right label and
                            // right_width, so both stored widths stay equal while sameValue is
                            // set.
                            if (sameValue) {
                                // rightDragging is false during a left drag, so the right listener
                                // ignores this change and the two dials do not keep updating each
                                // other.
                                rightCroller.setProgress(progress);
                                ViewGroup.MarginLayoutParams plp2 = (ViewGroup.MarginLayoutParams) rightLine.getLayoutParams();
                                plp2.setMargins(plp2.leftMargin, plp2.topMargin, (progress - density), plp2.bottomMargin);
                                rightLine.setLayoutParams(plp2);
                                rightCroller.setLabel(String.valueOf(progress));
                                SharedPreferences.Editor editor2 = prefs.edit();
                                editor2.putInt("right_width", progress);
                                editor2.apply();
                            }
                        }
                    }
                });

        // As with the left dial, the value is set before the listener exists, so nothing is
        // stored.
        rightCroller.setProgress(prefs.getInt("right_width", 50));

        rightCroller.setOnCrollerChangeListener(
                new OnCrollerChangeListener() {
                    @Override
                    public void onStartTrackingTouch(Croller croller) {
                        rightDragging = true;
                    }

                    @Override
                    public void onStopTrackingTouch(Croller croller) {
                        // Mirror of the left dial: the right service is always restarted if
                        // running, and the left one only when sameValue is set.
                        rightDragging = false;
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent intent = new Intent(getActivity().getApplicationContext(), FilterRightService.class);
                                intent.putExtra("animation", false);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startService(intent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            if (sameValue) {
                                try {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), FilterLeftService.class);
                                    intent.putExtra("animation", false);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(intent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(Croller croller, int progress) {
                        // Only a drag on the right dial passes this check. The
                        // leftCroller.setProgress below is then ignored by the left listener,
                        // because leftDragging is false.
                        if (rightDragging) {
                            ViewGroup.MarginLayoutParams plp2 = (ViewGroup.MarginLayoutParams) rightLine.getLayoutParams();
                            plp2.setMargins(plp2.leftMargin, plp2.topMargin, (progress - density), plp2.bottomMargin);
                            rightLine.setLayoutParams(plp2);
                            rightCroller.setLabel(String.valueOf(progress));
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putInt("right_width", progress);
                            editor2.apply();
                            if (sameValue) {
                                leftCroller.setProgress(progress);
                                ViewGroup.MarginLayoutParams plp = (ViewGroup.MarginLayoutParams) leftLine.getLayoutParams();
                                plp.setMargins((progress - density), plp.topMargin, plp.rightMargin, plp.bottomMargin);
                                leftLine.setLayoutParams(plp);
                                leftCroller.setLabel(String.valueOf(progress));
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("left_width", progress);
                                editor.apply();
                            }
                        }
                    }
                });

        // intensity defaults to 0. The value is set before the listener is attached, so loading it
        // neither stores it nor starts a service.
        intensitySlider.setProgress(prefs.getInt("intensity", 0));
        intensityText.setText(String.valueOf(intensitySlider.getProgress()));

        // Runs on every progress change, whether or not fromUser is set. Each step stores the
        // value and, while dousatyuu is true, sends both services a start request with the extra
        // "intensity" set to true.
        intensitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                intensityText.setText(String.valueOf(intensitySlider.getProgress()));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("intensity", intensitySlider.getProgress());
                editor.apply();
                if (prefs.getBoolean("dousatyuu", false)) {
                    try {
                        // The two starts sit in separate try blocks, so a failure starting the
                        // left service does not stop the request to the right service.
                        Intent intent = new Intent(getActivity().getApplicationContext(), FilterLeftService.class);
                        intent.putExtra("intensity", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        Intent intent = new Intent(getActivity().getApplicationContext(), FilterRightService.class);
                        intent.putExtra("intensity", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Updates sameValue and same_value from the box's state after the click. Nothing is sent
        // to the running services here; the link takes effect on the next dial drag.
        sameValueCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (sameValueCheckBox.isChecked()) {
                    sameValue = true;
                } else {
                    sameValue = false;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("same_value", sameValue);
                editor.apply();
            }
        });

        // Checking stores jyouge true, starts ScreenSizeService, then starts FilterLeftService2
        // and FilterRightService2, each only if its FilterLeftService or FilterRightService
        // counterpart is found running. Unchecking stores false, stops the two FilterService2
        // services under the same checks, and then stops ScreenSizeService.
        jyougeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (jyougeCheckBox.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("jyouge", true);
                    editor.apply();
                    try {
                        // ScreenSizeService is started before the second filter services, and on
                        // uncheck it is stopped after them.
                        context.startService(new Intent(context,
                                ScreenSizeService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    if (checkLeftServiceRunning(FilterSettingsFragment.this)) {
                        context.startService(new Intent(context,
                                FilterLeftService2.class));
                    }
                    if (checkRightServiceRunning(FilterSettingsFragment.this)) {
                        context.startService(new Intent(context,
                                FilterRightService2.class));
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("jyouge", false);
                    editor.apply();
                    if (checkLeftServiceRunning(FilterSettingsFragment.this)) {
                        context.stopService(new Intent(context,
                                FilterLeftService2.class));
                    }
                    if (checkRightServiceRunning(FilterSettingsFragment.this)) {
                        context.stopService(new Intent(context,
                                FilterRightService2.class));
                    }
                    try {
                        context.stopService(new Intent(context,
                                ScreenSizeService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            }
        });

        // Paints the button from dousatyuu when the view is built. onResume repeats this later.
        if (prefs.getBoolean("dousatyuu", false)) { // 動作中なら
            buttonText.setText(getString(R.string.te0016));
            buttonText.setTextColor(getResources().getColor(R.color.textColor));
            buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor4));
        } else {
            buttonText.setText(getString(R.string.te0015));
            buttonText.setTextColor(getResources().getColor(R.color.textColor4));
            buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor5));
        }

        // Toggles on the stored dousatyuu, not on the button's text. The button is repainted and
        // syudou_jikkoutyuu is set to the same new value as dousatyuu before any service call.
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Stopping branch. Both filter services are stopped, and then WidgetService and
                // LayerService are sent start requests.
                if (prefs.getBoolean("dousatyuu", false)) {
                    buttonText.setText(getString(R.string.te0015));
                    buttonText.setTextColor(getResources().getColor(R.color.textColor4));
                    buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor5));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("syudou_jikkoutyuu", false);
                    editor.putBoolean("dousatyuu", false);
                    editor.apply();
                    try {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), FilterLeftService.class));
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // notifi_pattern 2 stops NotifiService and 1 (the default) starts it. Any
                    // other value leaves it untouched. For example, pattern 3 sends no
                    // NotifiService request.
                    if (prefs.getInt("notifi_pattern", 1) == 2) {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                    } else if (prefs.getInt("notifi_pattern", 1) == 1) {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                    }

                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), WidgetService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), LayerService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    buttonText.setText(getString(R.string.te0016));
                    buttonText.setTextColor(getResources().getColor(R.color.textColor));
                    buttonCard.setCardBackgroundColor(getResources().getColor(R.color.themeColor4));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("syudou_jikkoutyuu", true);
                    editor.putBoolean("dousatyuu", true);
                    editor.apply();
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), FilterLeftService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), FilterRightService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // Starts NotifiService for pattern 1 or 2. Any other value starts nothing.
                    if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                    }
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), WidgetService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), LayerService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_first, viewGroup, false);
        context = getActivity();
        // MODE_MULTI_PROCESS opens the "app" file for reading across processes. Assigning it here
        // also sets the static prefs that getPrefs returns for every instance.
        prefs = getContext().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        // ScrollHelper.setUp is applied to the scroll view before the rest of the views are bound.
        ScrollHelper.setUp(scrollView);
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.button);
        buttonCard = (CardView) rootView.findViewById(R.id.button_card);

        buttonText = (TextView) rootView.findViewById(R.id.button_text);

        filterLayout1 = (RelativeLayout) rootView.findViewById(R.id.filter_layout1);
        filterLayout2 = (RelativeLayout) rootView.findViewById(R.id.filter_layout2);
        filterLayout3 = (RelativeLayout) rootView.findViewById(R.id.filter_layout3);
        filterLayout4 = (RelativeLayout) rootView.findViewById(R.id.filter_layout4);
        filterLayout5 = (RelativeLayout) rootView.findViewById(R.id.filter_layout5);

        filterCheck1 = (ImageView) rootView.findViewById(R.id.filter_check1);
        filterCheck2 = (ImageView) rootView.findViewById(R.id.filter_check2);
        filterCheck3 = (ImageView) rootView.findViewById(R.id.filter_check3);
        filterCheck4 = (ImageView) rootView.findViewById(R.id.filter_check4);
        filterCheck5 = (ImageView) rootView.findViewById(R.id.filter_check5);

        intensitySlider = (SeekBar) rootView.findViewById(R.id.intensity_slider);
        intensityText = (TextView) rootView.findViewById(R.id.intensity_slider_suuti);

        leftLine = rootView.findViewById(R.id.left_line);
        rightLine = rootView.findViewById(R.id.right_line);

        // croller is the left dial and croller2 the right dial, matching left_width and
        // right_width.
        leftCroller = (Croller) rootView.findViewById(R.id.croller);
        rightCroller = (Croller) rootView.findViewById(R.id.croller2);


        // checkbox1 is the same-value box and checkbox2 the jyouge box.
        sameValueCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox1);
        jyougeCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox2);

        // Must run after every findViewById above. Otherwise the listeners would be attached to
        // null fields.
        setupViews();
        return rootView;
    }
}
