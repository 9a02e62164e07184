/*
 * A bottom-sheet dialog fragment that opens its sheet expanded at full height and reports closing
 * to an optional listener. When the dialog is shown, it gives the sheet container a full height
 * and attaches a state callback. Hiding the sheet, by dragging or through hide(), notifies the
 * listener and dismisses the fragment. The listener is also told on cancel and on dismiss.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CancelListenerBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Assigned in the show listener, so it stays null until the dialog has been shown; hide() uses
     * it.
     */
    BottomSheetBehavior behaviour;
    onListDismissed cancelListener;

    protected void hide() {
        behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                ViewGroup.LayoutParams p = bottomSheet.getLayoutParams();
                // Setting the height to MATCH_PARENT lets the expanded sheet take the full height
                // of its parent.
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;

                behaviour = BottomSheetBehavior.from(bottomSheet);
                behaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Only the hidden state ends the fragment; collapsed, dragging and
                        // settling states are ignored.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            if (cancelListener != null)
                                cancelListener.onDismissed();
                            dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });

                // Expands at once so the sheet doesn't stop at its collapsed peek height.
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cancelListener != null)
                    cancelListener.onDismissed();
            }
        });

        return dialog;

    }

    /**
     * This listener is optional; when it is null, closing events are simply not reported.
     */
    public void setCancelListener(onListDismissed target) {
        cancelListener = target;
    }

    public interface onListDismissed {
        void onDismissed();
    }
}
