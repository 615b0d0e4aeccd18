/*
 * Shows the bundled licenses page from the app assets in a WebView inside an alert dialog. The
 * title gets the app typeface when one is available, and one button closes the dialog; show adds
 * the dialog under a fixed tag.
 */
package com.synolix.radios.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.synolix.radios.R;
import com.synolix.radios.util.Typefaces;

//DialogFragment for opensource software licenses
public class OpensourceLicensesFragment extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new OpensourceLicensesFragment().show(fragmentManager, "opensource_licenses_fragment");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.fragment_opensource_licenses, null);

        WebView webView = dialogView.findViewById(R.id.opensource_webview);
        TextView titleView = dialogView.findViewById(R.id.txtv_title);

        // The page is read from the APK's assets folder, so it displays without network access.
        webView.loadUrl("file:///android_asset/licenses.html");

        Typeface typeface = Typefaces.get(getActivity(), null);

        if (typeface != null) {
            titleView.setTypeface(typeface, Typeface.BOLD);
        }

        builder.setView(dialogView);

        // The only button set is the negative one, labelled OK, and its listener dismisses the
        // dialog.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if (getActivity() != null) {
                    button.setTextColor(getResources().getColor(R.color.blue));
                }
            }
        });

        return dialog;
    }
}
