// Stand-in for the support library's ViewCompat, which GraphView calls at run time and no
// registry serves: only the member GraphView uses, handed on to the framework's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        // Needs API 16, unlike the support library, which falls back to postInvalidate below it.
        view.postInvalidateOnAnimation();
    }
}
