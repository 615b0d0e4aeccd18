/*
 * Lets the user report a stream, identified by its uuid, with a reason code and an optional
 * comment, and posts the report to a web endpoint through Ion. The positive button's handler calls
 * submitReport; only when that accepts does it lock the input and play the success tick animation.
 * When the tick animation ends, onAnimationEnded closes the dialog after a short delay.
 * pendingRequest is shared state that keeps a second tap from sending a second report while one is
 * in flight.
 */
package com.synolix.radios.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.synolix.radios.R;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.OptAnimationLoader;
import com.synolix.radios.util.SnackWrapper;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.SuccessTickView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import radios.dialogs.report.stream.requests.ReportCallback;
import radios.dialogs.report.stream.requests.ResponseObjectToken;

import java.io.Serializable;

/**
 * Dialog fragment for reporting a problem with a stream, with an optional comment
 */
public class ReportStreamFragment extends DialogFragment implements SuccessTickView.OnAnimationEnded {

    public FrameLayout successFrame = null;
    public SuccessTickView successTickView = null;
    public View maskLeftView = null;
    public View maskRightView = null;
    public EditText commentEditText = null;
    public View rootView;
    public TextView titleView;
    public ImageView logoView;
    public Typeface typeface;

    public String uuid;
    public String title;

    /**
     * Reason code sent with the report; with reason 0 a non-empty comment is required.
     */
    public int reason = 0;
    public AnimationSet maskAnimation;
    public Animation bowAnimation;

    /**
     * The request in flight, or null before the first submit; submitReport checks it to avoid a
     * duplicate post.
     */
    public Future<Response<ResponseObject>> pendingRequest = null;

    /**
     * Stores uuid, title and id in the fragment arguments so they survive recreation;
     * onCreateDialog reads uuid and title back.
     */
    public static ReportStreamFragment instance(String uuid, String streamTitle, long streamId) {
        ReportStreamFragment instance = new ReportStreamFragment();

        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        args.putString("title", streamTitle);
        args.putLong("id", streamId);
        instance.setArguments(args);

        return instance;
    }

    public static void showDialog(FragmentManager fragmentManager, String uuid, String streamTitle, long streamId) {
        instance(uuid, streamTitle, streamId).show(fragmentManager, "report_stream_fragment");
    }

    /**
     * Inflates the report layout and wires up the success views and animations; the tick view
     * calls onAnimationEnded when its animation ends. It must run before the title and logo are
     * set, since it assigns those fields.
     */
    public View createView(Context context, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_stream, container);

        typeface = Typefaces.get(context, null);

        commentEditText = rootView.findViewById(R.id.reportstream_text);

        logoView = rootView.findViewById(R.id.imgv_logo);
        titleView = rootView.findViewById(R.id.txtv_title);

        successFrame = rootView.findViewById(R.id.success_frame);

        successTickView = successFrame.findViewById(R.id.success_tick);
        maskLeftView = successFrame.findViewById(R.id.mask_left);
        maskRightView = successFrame.findViewById(R.id.mask_right);

        bowAnimation = OptAnimationLoader.loadAnimation(context, R.anim.success_bow_roate);
        maskAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.success_mask_layout);

        successTickView.setOnAnimationEndedCallback(this);

        if (typeface != null) {
            TextView describeView = rootView.findViewById(R.id.report_text_describe);
            describeView.setTypeface(typeface, Typeface.BOLD);

            commentEditText.setTypeface(typeface, Typeface.BOLD);

            titleView.setTypeface(typeface, Typeface.BOLD);
        }

        return rootView;
    }

    public static boolean submitReport(final ReportStreamFragment fragment, int reason, String uuid) {

        // A request still running counts as accepted, so repeated taps return true without sending
        // again.
        if (fragment.pendingRequest != null && !fragment.pendingRequest.isDone() && !fragment.pendingRequest.isCancelled()) {
            return true;
        }

        Editable text = fragment.commentEditText.getText();
        String comment = text.toString();

        if (comment != null) {
            comment = comment.trim();
        }

        // Example: reason 0 with the comment "  " trims to empty, shows a snackbar and returns
        // false, so the dialog stays editable; reason 3 with the same text goes on.
        if (fragment.reason == 0 && comment != null && comment.length() <= 0) {
            try {
                SnackWrapper.snack(fragment.getActivity(), R.string.empty_comment, Snackbar.LENGTH_SHORT, fragment.rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        Builders.Any.B builder = Ion.with(fragment.getActivity())
                .load("http://api.example/api/radios/report");

        Builders.Any.U bodyBuilder = builder.setBodyParameter("uuid", uuid)
                .setBodyParameter("reason", Integer.toString(reason));

        // Checks the untrimmed text, so whitespace-only input with a non-zero reason sends an
        // empty comment, while no input at all leaves the parameter out.
        if (text.length() > 0) {
            bodyBuilder.setBodyParameter("comment", comment);
        }

        // The request starts here and is stored before the callback is attached, so a tap arriving
        // before the response sees it as pending.
        fragment.pendingRequest = bodyBuilder.as(new ResponseObjectToken(fragment)).withResponse();
        fragment.pendingRequest.setCallback(new ReportCallback(fragment));

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Context context = getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = createView(context, inflater, null, savedInstanceState);

        // Read after createView has assigned titleView and logoView, which the next lines fill.
        uuid = getArguments().getString("uuid");
        title = getArguments().getString("title");

        titleView.setText(title);

        // The uuid also selects the logo loaded into logoView.
        ImageProvider.getInstance(context).loadResizedImage(uuid, logoView, R.drawable.ic_logo_white, R.drawable.ic_logo_white);

        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                submitReport(ReportStreamFragment.this, reason, uuid);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setPadding(20, 20, 20, 20);
                negativeButton.setPadding(20, 20, 20, 20);

                if (getActivity() != null) {
                    positiveButton.setTextColor(getResources().getColor(R.color.blue));
                }

                // Replacing the button's click handling keeps the dialog open after a tap, so the
                // success animation can play before onAnimationEnded closes it.
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A rejected submit, such as an empty comment with reason 0, leaves
                        // everything enabled.
                        if (!submitReport(ReportStreamFragment.this, reason, uuid)) {
                            return;
                        }

                        commentEditText.setEnabled(false);

                        successFrame.setVisibility(View.VISIBLE);
                        // The mask set is used for its first two child animations, one for each
                        // mask view.
                        maskLeftView.startAnimation(maskAnimation.getAnimations().get(0));
                        maskRightView.startAnimation(maskAnimation.getAnimations().get(1));
                        successTickView.startTickAnim();
                        maskRightView.startAnimation(bowAnimation);

                        // Both buttons are disabled so the dialog can neither resend nor be
                        // cancelled during the animation.
                        positiveButton.setEnabled(false);
                        negativeButton.setEnabled(false);
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onAnimationEnded() {

        // Waits 800 ms after the tick animation before closing. isAdded skips the dismiss if the
        // fragment was already removed, and state loss is allowed because the delay can end after
        // the state was saved.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) ReportStreamFragment.this.dismissAllowingStateLoss();
            }
        }, 800);
    }

    /**
     * Empty Serializable type used as the response type of pendingRequest.
     */
    public static class ResponseObject implements Serializable {
        public static final long serialVersionUID = 1L;
    }

}
