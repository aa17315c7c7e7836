/*
 * Asks the user to confirm a password change. It reports the choice by calling DialogRes on the
 * hosting activity with "OK" or "cancel".
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PassResetDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("確認")
                .setMessage("パスワードを変更しますか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Both listeners cast the host to PassReset, so this dialog must be shown from
                    // a PassReset activity.
                    public void onClick(DialogInterface dialog, int id) {
                        ((PassReset)getActivity()).DialogRes("OK");
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((PassReset)getActivity()).DialogRes("cancel");
                    }
                });
        return builder.create();
    }
}
