/*
 * Edit text for an 18-character identity number. isValid accepts it only when the last character
 * equals a check character computed from the first 17 characters with fixed weights modulo 11.
 * Construction takes focus, caches today's date as a yyyyMMdd string and loads region codes from
 * SdkConfigReader; an optional ErrorListener receives messages passed to notifyError.
 */
package com.talvavia.sdk.witgame.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.talvavia.sdk.witgame.util.SdkConfigReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdentityEditText extends EditText {
    private final String datePattern = "yyyyMMdd";
    private final Date minDate = new Date(-2209017600000L);

    private final int idLength = 18;
    private final int oldIdLength = 15;

    /**
     * Indexed by the weighted sum modulo 11, so each remainder from 0 to 10 maps to one check
     * character.
     */
    private final char[] checkCodes = new char[]{'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    /**
     * Seventeen weights, one for each character before the check position.
     */
    private final int[] weights = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private String todayString;

    private List<String> regionCodes = new ArrayList<String>();

    private ErrorListener errorListener;

    public IdentityEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public IdentityEditText(Context context) {
        this(context, null);
    }

    public IdentityEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Requests focus during construction, so a newly built field takes input focus.
        this.requestFocus();

        // 初始化
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        todayString = sdf.format(now);

        regionCodes.clear();
        // The list is cleared and refilled with whatever SdkConfigReader returns for this context.
        regionCodes.addAll(SdkConfigReader.getProvinceCodes(context));

        // 设置最大宽度（ems）
        setMaxEms(idLength);
    }

    /**
     * Requires exactly 18 characters, so 15-character input always fails. The last character is
     * compared as-is, so a lowercase x never matches 'X'. Example: seventeen 1s give a weighted
     * sum of 100, and 100 % 11 = 1 selects '0', so 111111111111111110 passes.
     */
    public boolean isValid() {
        String id = getText().toString();
        // 非空、长度为18位且校验位正确
        return id != null && !id.trim().isEmpty() && id.length() == idLength
                && computeCheckCode(id) == id.charAt(idLength - 1);
    }

    private char computeCheckCode(CharSequence source) {
        int sum = 0;
        for (int i = 0; i < idLength - 1; ++i) {
            // Subtracting 48, the code of '0', turns a digit character into its value; characters
            // that are not digits are not rejected here and add their code minus 48.
            int c = source.charAt(i) - 48;
            sum += c * weights[i];
        }
        int mod = sum % 11;
        return checkCodes[mod];
    }

    private void notifyError(String error) {
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public interface ErrorListener {
        void onError(String errorString);
    }
}
