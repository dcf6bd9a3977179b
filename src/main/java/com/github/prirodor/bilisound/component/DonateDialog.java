/*
 * Builds and shows a support dialog whose neutral button only closes it, while the other two
 * buttons close it and then open a payment link with an ACTION_VIEW intent started from the given
 * activity. The positive button uses an app deep-link URI when PackageUtils reports the matching
 * package as installed, and a plain web URL otherwise.
 */
package com.github.prirodor.bilisound.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.misc.PackageUtils;

public final class DonateDialog {
    public static void show(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.support_the_developer)
                .content(R.string.donate_description)
                .neutralText(R.string.ui_close)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.paypal)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        // Dismissing first means the dialog is no longer open when the user comes
                        // back from the launched page.
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/exampledev"));
                        // The activity comes from the enclosing show call and is used later, when
                        // the button is pressed.
                        activity.startActivity(intent);
                    }
                })
                .positiveText(R.string.alipay)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The deep-link scheme is only used when its app is present, because an
                        // ACTION_VIEW intent that no installed activity can handle makes
                        // startActivity throw; the web URL can be opened by a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                (PackageUtils.exists("com.eg.android.AlipayGphone") ?
                                        "alipayqr://platformapi/startapp?saId=10000007&qrcode=https%3a%2f%2fqr.alipay.com%2fEXAMPLE_QR_CODE" :
                                        "https://qr.alipay.com/EXAMPLE_QR_CODE")));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
