/*
 * Screen for composing a custom alert. It restores the last title, text and icon from Prefs and
 * lets the user pick an icon and a style. On send it converts the texts and passes a Noty to
 * AppActivity.sendNewAlert, then saves the inputs for next time and closes. The icon spinner's
 * labels also serve as lookup keys, so a selection maps back to a BipIcon through its name.
 */
package com.pellavio.notificationbridge.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activites.spinner.SpinnerAdapter;
import com.pellavio.notificationbridge.activites.spinner.SpinnerItem;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;

public class SendTextActivity extends AppCompatActivity {
    private TextView title, text;
    private Spinner styleSpinner;
    private Prefs prefs;
    /**
     * Holds the chosen icon's value; it starts at APP's value and changes only when the icon
     * spinner reports a selection.
     */
    private int icon = BipIcon.APP.icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_text);
        prefs = new Prefs(this);

        title = (TextView) findViewById(R.id.title_msg);
        text = (TextView) findViewById(R.id.text_msg);

        InputFilter[] FilterArray = new InputFilter[1];
        // Limits the title to 30 characters and the body to 240 while the user types.
        FilterArray[0] = new InputFilter.LengthFilter(30);
        InputFilter[] FilterArray2 = new InputFilter[1];
        FilterArray2[0] = new InputFilter.LengthFilter(240);
        title.setFilters(FilterArray);
        text.setFilters(FilterArray2);
        title.setText(prefs.msgTitle);
        text.setText(prefs.msgText);

        final ArrayList<SpinnerItem> spinnerArray = new ArrayList<>();
        int i = 0;
        int n = 0;
        // Labels are enum names with underscores shown as spaces. n ends at the index of the icon
        // matching the saved msgIcon, or stays 0 when none matches.
        for (BipIcon ic : BipIcon.values()) {
            spinnerArray.add(new SpinnerItem(ic.name().replace("_", " "), ic.res));
            if (ic.icon == prefs.msgIcon) n = i;
            i++;
        }

        final SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(this, R.layout.spinner_row, spinnerArray);
        Spinner spiner = (Spinner) findViewById(R.id.spinner);
        spiner.setAdapter(spinnerArrayAdapter);
        spiner.setSelection(n);
        spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reverses the label conversion, e.g. the label "A B" is looked up as "A_B"
                // through BipIcon.get.
                icon = BipIcon.get(spinnerArray.get(i).text.replace(" ", "_")).icon;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        styleSpinner = (Spinner) findViewById(R.id.spinner2);

        Button close = (Button) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAlert();
            }
        });
    }

    private void sendAlert() {
        String t = Utils.toString(title.getText(), prefs);
        String m = Utils.toString(text.getText().toString(), prefs);
        // Position 0 of the style spinner means "use the saved default": it gives -1, which is
        // replaced by prefs.style. Position 2 gives style 1.
        int st = styleSpinner.getSelectedItemPosition() - 1;
        if (st == -1) st = prefs.style;
        AppActivity.sendNewAlert(this, new Noty(getString(R.string.app_name), t, m, null, BipIcon.get(icon), st, prefs.deviceId));
        // Stores the converted strings rather than the raw input, so the next visit shows them.
        prefs.msgTitle = t;
        prefs.msgText = m;
        prefs.msgIcon = icon;
        prefs.save();
        finish();

    }
}
