/*
 * Asks whether to connect on this device with a VNET ID that is in use on another one. It hands
 * MainActivity.DialogRes the PostAns it was built with for OK, and null for cancel. The PostAns is
 * stored as a Serializable in the fragment arguments, so a recreated fragment still has it.
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RunningDialog extends DialogFragment {
    private PostAns postAns = new PostAns();
    public RunningDialog() {}
    public RunningDialog(PostAns postAns){
        Bundle args = new Bundle();
        args.putSerializable("postAns", postAns);
        setArguments(args);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the field's default PostAns with the one from the arguments. The OK listener
        // reads this field when it is clicked.
        postAns = (PostAns) requireArguments().getSerializable("postAns");
        String mes = "このVNET IDは他の端末で使用中です。\nこの端末で接続しますか？";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("確認")
                .setMessage(mes)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).DialogRes(postAns);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity)getActivity()).DialogRes(null);
                    }
                });
        return builder.create();
    }
}
