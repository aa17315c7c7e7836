/*
 * Shows a one-button alert saying one-time authentication is enabled and asking the user to press
 * OK after completing it from the e-mail. OK passes the PostAns back to the host through
 * OTPDialogRes("OK", ...). The PostAns is kept in the fragment arguments, so it survives
 * recreation through the empty constructor.
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

    public class OTPCheckDialog extends DialogFragment {
        private PostAns postAns = new PostAns();
        public OTPCheckDialog() {}
        public OTPCheckDialog(PostAns postAns){
            Bundle args = new Bundle();
            args.putSerializable("postAns", postAns);
            setArguments(args);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            postAns = (PostAns) requireArguments().getSerializable("postAns");
            String mes = "ワンタイム認証が設定されています。\nメールを確認してください。\n認証が完了したらOKを押してください。\n認証が完了しないと通信はできません。";
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("確認")
                    .setMessage(mes)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // The host activity must be a MainActivity; any other host fails this
                            // cast.
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.OTPDialogRes("OK", postAns);
                        }
                    });
            return builder.create();
        }
    }
