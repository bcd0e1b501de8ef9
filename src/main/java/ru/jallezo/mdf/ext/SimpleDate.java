/*
 * Date subclass with a factory that converts text through MDFObjectUtil.convertToDate and copies
 * the resulting time.
 */
package ru.jallezo.mdf.ext;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Date;

public class SimpleDate extends Date {
    private static final long serialVersionUID = -3263885118030693915L;

    public SimpleDate() {
        super();
    }

    public SimpleDate(long date) {
        super(date);
    }

    public static SimpleDate create(String value) {
        Date date = MDFObjectUtil.convertToDate(value);
        // A null result and a result at time zero (the epoch) both yield null instead of a date.
        if (date == null || date.getTime() == 0)
            return null;
        return new SimpleDate(date.getTime());
    }
}
