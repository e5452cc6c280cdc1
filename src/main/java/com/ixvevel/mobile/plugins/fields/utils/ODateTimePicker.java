/*
 * The Builder collects the context, the kind of picker, the start value and the callback. show()
 * then opens the platform dialogs: Time goes straight to the time dialog, and DateTime opens the
 * time dialog from the date dialog's listener. Each choice reaches PickerCallBack as a plain
 * string.
 */
package com.ixvevel.mobile.plugins.fields.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The platform's date and time pickers for the page's date, datetime and time fields. The date is
 * answered as "yyyy-MM-dd" and the time as "HH:mm:ss"; a datetime asks the date, then the time.
 */
public class ODateTimePicker {
    public enum Type {Date, DateTime, Time}

    public interface PickerCallBack {
        void onDatePick(String date);

        void onTimePick(String time);
    }

    private final Builder builder;

    private ODateTimePicker(Builder builder) {
        this.builder = builder;
    }

    /**
     * Date and DateTime both begin with the date dialog; only Time skips it.
     */
    public void show() {
        if (builder.type == Type.Time) {
            showTimePicker();
            return;
        }
        // The dialog starts at the builder's calendar, which holds the current moment unless
        // setDate or setDateTime parsed a value.
        Calendar calendar = builder.calendar;
        new DatePickerDialog(builder.context, (view, year, month, day) -> {
            // Calendar months count from 0, so month 0 becomes "01" and a day of 3 becomes "03".
            builder.callBack.onDatePick(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
            // The time dialog opens only after a date has been chosen; cancelling the date dialog
            // never reaches this listener.
            if (builder.type == Type.DateTime) {
                showTimePicker();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker() {
        Calendar calendar = builder.calendar;
        // Uses the 24-hour view, and seconds are always written as 00, so hour 9 and minute 5 give
        // "09:05:00". callBack has no null check, so it must be set before the user makes a
        // choice.
        new TimePickerDialog(builder.context, (view, hour, minute) ->
                builder.callBack.onTimePick(String.format(Locale.ROOT, "%02d:%02d:00", hour, minute)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    public static class Builder {
        private final Context context;
        /**
         * Starts at the current moment; setDate and setDateTime change this same instance.
         */
        private final Calendar calendar = Calendar.getInstance();
        /**
         * Without setType, the picker asks for a date and then a time.
         */
        private Type type = Type.DateTime;
        private boolean ignoreTimezone = false;
        private PickerCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setIgnoreTimezone(boolean ignoreTimezone) {
            this.ignoreTimezone = ignoreTimezone;
            return this;
        }

        public boolean getIgnoreTimezone() {
            return ignoreTimezone;
        }

        /**
         * The picker starts at this "yyyy-MM-dd" date.
         */
        public Builder setDate(String date) {
            return preset(date, "yyyy-MM-dd");
        }

        /**
         * The picker starts at this "yyyy-MM-dd HH:mm:ss" date and time.
         */
        public Builder setDateTime(String dateTime) {
            return preset(dateTime, "yyyy-MM-dd HH:mm:ss");
        }

        /**
         * A SimpleDateFormat without a zone parses in the device's time zone.
         */
        private Builder preset(String value, String format) {
            try {
                // setTime replaces every field, so a date-only value also resets the time to
                // midnight and a later time dialog starts at 00:00.
                calendar.setTime(new SimpleDateFormat(format, Locale.ROOT).parse(value));
            } catch (ParseException e) {
                // an unreadable value leaves the picker at the current date
            }
            return this;
        }

        public Builder setCallBack(PickerCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public ODateTimePicker build() {
            return new ODateTimePicker(this);
        }
    }
}
