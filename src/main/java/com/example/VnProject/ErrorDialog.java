package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialog extends DialogFragment {
    private String mes = "";
    public ErrorDialog(String mes){
        this.mes = mes;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("エラー")
                .setMessage(mes)
                .setPositiveButton("OK", null);
        return builder.create();
    }
}
