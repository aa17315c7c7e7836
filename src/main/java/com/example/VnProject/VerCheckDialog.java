/*
 * Builds a confirmation dialog saying a newer version is available for download. It reports the
 * button the user picks to the host activity by calling MainActivity.VerDialogRes with "OK" or
 * "cancel".
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class VerCheckDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("確認")
                .setMessage("最新バージョンがあります。サイトからダウンロードしてください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    // getActivity() is cast to MainActivity, so the dialog must be hosted by
                    // MainActivity, or a click throws ClassCastException.
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).VerDialogRes("OK");
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).VerDialogRes("cancel");
                    }
                });

        return builder.create();
    }
}
