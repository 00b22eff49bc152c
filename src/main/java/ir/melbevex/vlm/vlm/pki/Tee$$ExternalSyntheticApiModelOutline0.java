package ir.melbevex.vlm.vlm.pki;

import android.app.NotificationChannel;
import android.widget.Toast;

import com.lyokone.location.FlutterLocationService;

/**
 * Each m is a thin wrapper: a constructor call, a cast, a no-op, or a stopForeground call on the
 * service.
 */
public final /* synthetic */ class Tee$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Toast.Callback m(Object obj) {
        return (Toast.Callback) obj;
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(FlutterLocationService flutterLocationService, int i) {
        flutterLocationService.stopForeground(i);
    }
}
