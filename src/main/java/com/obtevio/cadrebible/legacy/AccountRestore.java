/*
 * Begins an online account restore. It keeps the given context and handler in static fields, reads
 * the stored account email and password (falling back to Utils defaults), and sends them in a
 * request whose reply goes to a single shared RestoreCallback. That callback and the toasts it
 * posts read the static fields, so restore must have been called before any response arrives.
 */
package com.obtevio.cadrebible.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.obtevio.cadrebible.util.ResponseCallback;
import com.obtevio.cadrebible.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AccountRestore {
    static Context context;

    static Handler handler;

    private static ResponseCallback callback = new RestoreCallback();

    public static void restore(Context c, Handler parentHandler) {

        context = c;
        handler = parentHandler;

        Map<String, String> params = new HashMap<String, String>();

        SharedPreferences prefs = Utils.getPreferences();

        // get email and password, use defaults if not set
        String accountEmail = prefs.getString("CadreBibleUserName", Utils.getStringSetting("CadreBibleUserName"));
        String accountPassword = prefs.getString("CadreBiblePassword", Utils.getStringSetting("CadreBiblePassword"));

        params.put("email", accountEmail);
        params.put("password", accountPassword);

        Utils.sendRequest("https://restore-service.example/products/android/reader/v123/acct_restore.php", params, true, true, false, callback);
    }
}
