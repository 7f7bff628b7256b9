/*
 * Shows modal alert dialogs with Yes/No, OK/Cancel, OK-only or non-cancelable OK buttons and
 * passes button taps to an optional OnClickMPAlertDialog listener. Each static method follows the
 * same steps. It makes a builder, using the platform Material alert theme on Lollipop and later,
 * and sets the title, message and buttons. It then creates the dialog, hides the title area when
 * the title is null or empty, and shows the dialog. The dialog is not returned or kept, so the
 * caller cannot dismiss it in code.
 */
package com.velvavan.customView;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.velvavan.mpshare.R;

public class MPAlertDialog {

    /**
     * Yes maps to onClickPositiveButton and No to onClickNegativeButton; either tap also closes
     * the dialog, with or without a listener.
     */
    public static void showYesNoMessage(final Context context, String title, String message, final OnClickMPAlertDialog listener) {
        final AlertDialog.Builder builder;
        // API 21 and later get the framework Material alert theme; older devices get the default
        // dialog theme of the context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed; the tap then only closes the dialog.
                        if (listener != null) {
                            listener.onClickPositiveButton();
                        }
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickNegativeButton();
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        // An empty or null title would leave a blank title bar, so that feature is removed; the
        // request has to come between create() and show(), because show() installs the dialog
        // content.
        if (title == null || title.compareTo("") == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.show();

    }

    /**
     * Same flow as showYesNoMessage, but the buttons read OK and Cancel.
     */
    public static void showOkCancelMessage(final Context context, String title, String message, final OnClickMPAlertDialog listener) {

        final AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickPositiveButton();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickNegativeButton();
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        if (title == null || title.compareTo("") == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.show();

    }

    /**
     * Only the positive button exists, so onClickNegativeButton is never called here; closing with
     * back or an outside touch gives no callback at all.
     */
    public static void showOkMessage(final Context context, String title, String message, final OnClickMPAlertDialog listener) {
        final AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickPositiveButton();
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        if (title == null || title.compareTo("") == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.show();

    }

    /**
     * Like showOkMessage, but the back key and outside touches cannot close it, so tapping OK is
     * the only way out and always reaches the listener if one is set.
     */
    public static void showForceOkMessage(final Context context, String title, String message, final OnClickMPAlertDialog listener) {
        final AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickPositiveButton();
                        }
                    }
                });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        if (title == null || title.compareTo("") == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.show();

    }

    /**
     * Implementers must supply both methods even for the OK-only dialogs, where the negative one
     * is never called.
     */
    public interface OnClickMPAlertDialog {
        void onClickPositiveButton();

        void onClickNegativeButton();
    }
}
