/*
 * Shows an error alert with one OK button and no click handler. The message comes from the
 * fragment arguments, so the no-argument constructor can recreate it.
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialog extends DialogFragment {
    private String mes = "";
    public ErrorDialog() {}
    public ErrorDialog(String mes){
        Bundle args = new Bundle();
        args.putString("mes", mes);
        setArguments(args);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if there are no arguments, so the instance must be created with
        // the message constructor.
        mes = requireArguments().getString("mes");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("エラー")
                .setMessage(mes)
                .setPositiveButton("OK", null);
        return builder.create();
    }
}
