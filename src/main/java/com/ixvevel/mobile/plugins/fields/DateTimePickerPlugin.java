/*
 * Serves the "datetime" web plugin: requestDateTimePicker turns the web arguments into a
 * configured ODateTimePicker, shows it and answers through the callback once the user has picked.
 * For a plain date the callback fires as soon as the date is picked. Otherwise the picked date is
 * held in selectedDate until the time arrives, then both are joined and sent, converted to UTC
 * unless ignore_timezone was set.
 */
package com.ixvevel.mobile.plugins.fields;

import android.content.Context;

import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;
import com.ixvevel.mobile.plugins.fields.utils.DateTimeUtils;
import com.ixvevel.mobile.plugins.fields.utils.ODateTimePicker;

public class DateTimePickerPlugin extends WebPlugin {

    /**
     * Kept as a field so the time callback can read the ignore-timezone flag after the picker has
     * been shown.
     */
    private ODateTimePicker.Builder builder;
    /**
     * Holds the date half between onDatePick and onTimePick; it is shared by every request made on
     * this plugin instance.
     */
    private String selectedDate = null;

    public DateTimePickerPlugin(Context context) {
        super(context, "datetime");
    }

    public void requestDateTimePicker(final WebPluginArgs param, final WebPluginCallback callback) {
        String type = param.getString("type");
        final ODateTimePicker.Type dateType =
                type.equals("date") ? ODateTimePicker.Type.Date : ODateTimePicker.Type.DateTime;
        String value = param.getString("value");
        builder = new ODateTimePicker.Builder(getContext());
        builder.setType(dateType);
        // The flag is only set when the argument is present; otherwise the builder keeps its own
        // default.
        if (param.containsKey("ignore_timezone")) {
            boolean ignoreTimezone = param.getBoolean("ignore_timezone");
            builder.setIgnoreTimezone(ignoreTimezone);
        }

        // The string "false" means no initial value, so the picker opens on its default date.
        if (!value.equals("false")) {
            if (dateType == ODateTimePicker.Type.Date) {
                builder.setDate(value);
            } else {
                builder.setDateTime(value);
            }
        }

        builder.setCallBack(new ODateTimePicker.PickerCallBack() {
            @Override
            public void onDatePick(String date) {
                // Checking the raw type string gives the same split as dateType, because only
                // "date" maps to Type.Date.
                if (!type.equals("date"))
                    selectedDate = date;
                else
                    callback.success(date);
            }

            @Override
            public void onTimePick(String time) {
                if (dateType == ODateTimePicker.Type.DateTime) {
                    // The date and time are joined with one space, matching the "yyyy-MM-dd
                    // HH:mm:ss" pattern passed to the UTC conversion.
                    selectedDate += " " + time;
                    callback.success(builder.getIgnoreTimezone() ? selectedDate : DateTimeUtils.convertToUTC(selectedDate, "yyyy-MM-dd HH:mm:ss"));
                }
                if (dateType == ODateTimePicker.Type.Time) {
                    callback.success(!builder.getIgnoreTimezone() ? DateTimeUtils.convertToUTC(time, "HH:mm:ss") : time);
                }
            }
        });
        // Returns right away; the result reaches the web side later through the picker callbacks.
        builder.build().show();
    }
}
