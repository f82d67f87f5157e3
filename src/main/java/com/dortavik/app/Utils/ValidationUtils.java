/*
 * A null or empty string fails first, then the whole string must match Android's e-mail address
 * pattern.
 */
package com.dortavik.app.Utils;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationUtils {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
