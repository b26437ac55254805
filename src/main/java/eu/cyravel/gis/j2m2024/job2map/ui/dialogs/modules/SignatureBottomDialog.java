/*
 * Shows a signature pad layout in a bottom sheet that opens fully expanded. It records in the
 * public gestureTouch flag whether the latest gesture began with a move event or with some other
 * touch action. The pad is set up with its drawing cache enabled, haptic feedback off and any
 * pending long press and clear animation cancelled.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.karumi.dexter.R;

public class SignatureBottomDialog extends BottomSheetDialogFragment {

    /**
     * True when the latest gesture's first event was anything other than ACTION_MOVE, false when
     * it was a move; read by callers outside this class.
     */
    public boolean gestureTouch = false;
    private GestureOverlayView gestureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Expands the sheet once it is shown
        getDialog().setOnShowListener(shownDialog -> {
            BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            // The sheet id is taken from the imported library R class, so the app's own layout and
            // view ids below are written fully qualified.
            View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        View root = inflater.inflate(eu.cyravel.gis.j2m2024.job2map.R.layout.j_view_signature, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        gestureView = rootView.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.signaturePad);

        // Enables the drawing cache on the overlay and keeps it drawn through that cache.
        gestureView.setDrawingCacheEnabled(true);
        gestureView.setAlwaysDrawnWithCacheEnabled(true);

        // Turns off haptic feedback and cancels any pending long press and clear animation on the
        // pad.
        gestureView.setHapticFeedbackEnabled(false);
        gestureView.cancelLongPress();
        gestureView.cancelClearAnimation();

        gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {

            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                // Only the event that starts a gesture sets the flag; the other three callbacks
                // leave it unchanged.
                if (event.getAction() == MotionEvent.ACTION_MOVE){
                    gestureTouch = false;
                } else {
                    gestureTouch = true;
                }

            }

            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {

            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

            }
        });


    }
}
