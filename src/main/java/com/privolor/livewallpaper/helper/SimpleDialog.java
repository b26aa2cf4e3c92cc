/*
 * A DialogFragment that keeps its message resource in the arguments bundle and its consumer in a
 * field. Subclasses call withMessage before showing it. onCreateDialog builds an AlertDialog whose
 * OK button forwards BUTTON_POSITIVE to the consumer, while Cancel has no listener and only
 * dismisses the dialog.
 */
package com.privolor.livewallpaper.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import io.reactivex.functions.Consumer;

import utils.ErrorReporter;

/**
 * A message with a positive and a cancel button. The positive button hands
 * Result.BUTTON_POSITIVE to the consumer it was given; cancel only closes the dialog.
 */
public class SimpleDialog extends DialogFragment {

    public enum Result {
        BUTTON_POSITIVE
    }

    /**
     * Held only in memory, unlike the message. A dialog that the framework recreates therefore has
     * no consumer, and OK then does nothing.
     */
    private Consumer<Result> resultConsumer;

    protected SimpleDialog withMessage(int messageRes, Consumer<Result> consumer) {
        Bundle args = new Bundle();
        args.putInt("message", messageRes);
        setArguments(args);
        resultConsumer = consumer;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositive())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onPositive() {
        if (resultConsumer != null) {
            try {
                // Consumer.accept may throw any exception, so it is reported instead of escaping
                // the click handler.
                resultConsumer.accept(Result.BUTTON_POSITIVE);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }
}
