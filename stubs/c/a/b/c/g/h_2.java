package c.a.b.c.g;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the result task of a remote-config fetch, under the name the app calls: n tells
 * whether the fetch succeeded, b adds a listener that is told on the main thread once it is done.
 */
public class h_2<T> {
    private final boolean successful;

    public h_2(boolean successful) {
        this.successful = successful;
    }

    public boolean n() {
        return successful;
    }

    public h_2<T> b(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public interface OnCompleteListener<T> {
        void onComplete(h_2<T> task);
    }
}
