// Stand-in for android.support.v7.app.AlertDialog (support library v7, obfuscated Builder names as the app calls them),
// handing on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        /** A plain dialog that the user may cancel (its OnCancelListener is then called). */
        public Builder a() {
            setCancelable(true);
            return this;
        }

        public Builder a(View view) {
            setView(view);
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder b(String message) {
            setMessage(message);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog b() {
            return create();
        }
    }
}
