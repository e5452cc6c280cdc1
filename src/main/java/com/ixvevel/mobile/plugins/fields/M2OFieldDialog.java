/*
 * Single search dialog for a many-to-one field, shared through a static instance. Typed search
 * text is debounced and sent to the web side as a "search" action; the web side answers by calling
 * bindRecords with JSON records, which the list shows by their HTML "label". Tapping a record
 * sends "select", or "action" for rows without an "id"; the clear button sends a selection with id
 * false. Every dismissal cancels the pending search, clears the static instance and reports
 * fail(TRUE) on the callback.
 */
package com.ixvevel.mobile.plugins.fields;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.ixvevel.mobile.R;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class M2OFieldDialog implements TextWatcher, View.OnClickListener, DialogInterface, DialogInterface.OnDismissListener {

    /**
     * Reset to null in onDismiss, so the next getSingleton call builds a new dialog.
     */
    private static M2OFieldDialog m2OFieldDialog;
    private final AlertDialog.Builder builder;
    private final View clearButton;
    private final ArrayAdapter adapter;
    /**
     * Backing list of the adapter; holds the JSONObject records last passed to bindRecords.
     */
    private final List items = new ArrayList();
    /**
     * Created lazily in show() from the builder.
     */
    private Dialog manyToOneDialog;
    private WebPluginCallback fieldCallback;
    /**
     * Replaced on each keystroke, because a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();

    private M2OFieldDialog(final Context context, String label) {
        builder = new AlertDialog.Builder(context, R.style.Many2OneTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.field_many_to_one, null, false);
        clearButton = view.findViewById(R.id.clearDialog);
        clearButton.setOnClickListener(this);
        view.findViewById(R.id.backDialog).setOnClickListener(this);
        EditText editText = view.findViewById(R.id.edtSearchInput);
        editText.addTextChangedListener(this);
        TextView title = view.findViewById(R.id.title);
        // The label fills the format placeholder of the m2m_title string.
        title.setText(String.format(context.getString(R.string.m2m_title), label));
        builder.setView(view);
        builder.setCancelable(true);
        builder.setOnDismissListener(this);
        adapter = new ArrayAdapter(context,
                android.R.layout.simple_list_item_1, items) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context)
                            .inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                try {
                    JSONObject jsonObject = (JSONObject) getItem(position);
                    TextView textView = (TextView) convertView;
                    // Labels are parsed as HTML, so markup in a record's label is rendered, not
                    // shown as text.
                    textView.setText(HtmlCompat.fromHtml(jsonObject.getString("label"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                            TextView.BufferType.SPANNABLE);
                    // Rows without an "id" are action entries and use the accent colour; real
                    // records are black.
                    textView.setTextColor(!jsonObject.has("id") ?
                            ContextCompat.getColor(context, R.color.colorAccent) : Color.BLACK);
                    // The record is stored as the row's tag so onClick can read it back.
                    convertView.setTag(jsonObject);
                    convertView.setOnClickListener(M2OFieldDialog.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        ListView listView = view.findViewById(R.id.searchTermsList);
        listView.setAdapter(adapter);
    }

    /**
     * The label is used only when a new dialog is built; while an instance exists, the label and
     * context of later calls are ignored.
     */
    public static M2OFieldDialog getSingleton(Context context, String label) {
        if (m2OFieldDialog == null)
            m2OFieldDialog = new M2OFieldDialog(context, label);
        return m2OFieldDialog;
    }


    public void setCallback(WebPluginCallback fieldCallback) {
        this.fieldCallback = fieldCallback;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Cancelling the previous timer drops its unsent search, so only text left unchanged for
        // 350 ms is sent.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String term = s.toString();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "search");
                    jsonObject.put("term", term);
                    fieldCallback.success(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 350);


    }

    @Override
    public void onClick(View v) {
        // Clear reports a selection whose value is {"id": false} and then closes the dialog.
        if (v.getId() == R.id.clearDialog) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "select");
                JSONObject value = new JSONObject();
                value.put("id", false);
                jsonObject.put("value", value);
                fieldCallback.success(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            manyToOneDialog.dismiss();
            return;
        }
        if (v.getId() == R.id.backDialog) {
            manyToOneDialog.dismiss();
            return;
        }
        try {
            JSONObject jsonObject = (JSONObject) v.getTag();
            JSONObject value = new JSONObject();
            // A tapped row without an "id" is reported as "action", any other as "select", with
            // the whole record as the value.
            value.put("action", !jsonObject.has("id") ? "action" : "select");
            value.put("value", jsonObject);
            fieldCallback.success(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a successful select, dismissing still runs onDismiss, so the callback gets
        // fail(TRUE) after its success.
        manyToOneDialog.dismiss();
    }


    public void show() {
        if (manyToOneDialog == null)
            manyToOneDialog = builder.create();
        // The isShowing check keeps repeated calls from showing the dialog twice.
        if (manyToOneDialog != null && !manyToOneDialog.isShowing())
            manyToOneDialog.show();
    }


    /**
     * Replaces the whole list with the new records; notifyDataSetChanged redraws it.
     */
    public void bindRecords(ArrayList records) {
        items.clear();
        items.addAll(records);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // cancel and dismiss both go through onDismiss, so closing from code and from the UI share
        // one cleanup path.
        onDismiss(null);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // A search still waiting to be sent is dropped with the dialog.
        timer.cancel();
        if (manyToOneDialog != null)
            manyToOneDialog.dismiss();
        m2OFieldDialog = null;
        if (fieldCallback != null)
            fieldCallback.fail(Boolean.TRUE);
    }

    public void setClearButtonVisibility(boolean visibility) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        clearButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }
}
