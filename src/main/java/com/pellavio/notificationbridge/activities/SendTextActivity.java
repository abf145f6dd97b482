/*
 * Lets the user write a title and message, pick an icon and a style, and send them as one alert
 * through AppActivity.sendNewAlert. The fields and icon start from the values last sent, and
 * sendAlert stores the sent values in prefs before closing.
 */
package com.pellavio.notificationbridge.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activities.spinner.SpinnerAdapter;
import com.pellavio.notificationbridge.activities.spinner.SpinnerItem;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;

public class SendTextActivity extends AppCompatActivity {

    private Prefs prefs;
    private TextView title;
    private TextView text;
    /**
     * Holds the chosen BipIcon icon value. It starts at APP's and is updated by the icon spinner's
     * listener, and sendAlert both sends and stores it.
     */
    private int icon = BipIcon.APP.icon;
    private Spinner styleSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_text);
        prefs = new Prefs(this);
        title = findViewById(R.id.title_msg);
        text = findViewById(R.id.text_msg);
        // The title is capped at TITLE_MAX characters and the message at MESSAGE_MAX while typing.
        InputFilter[] tfilter = new InputFilter[]{
                new InputFilter.LengthFilter(Prefs.TITLE_MAX)
        };
        InputFilter[] mfilter = new InputFilter[]{
                new InputFilter.LengthFilter(Prefs.MESSAGE_MAX)
        };
        title.setFilters(tfilter);
        text.setFilters(mfilter);
        title.setText(prefs.msgTitle);
        text.setText(prefs.msgText);
        // select becomes the position of the enum value whose icon equals prefs.msgIcon, and stays
        // 0 if none matches.
        int select = 0;
        int cnt = 0;
        final ArrayList<SpinnerItem> spinnerArray = new ArrayList<>();
        for (BipIcon bip : BipIcon.values()) {
            spinnerArray.add(new SpinnerItem(bip.name().replace("_", " "), bip.res));
            if (bip.icon == prefs.msgIcon) select = cnt;
            cnt++;
        }
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_row, spinnerArray);
        final Spinner spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(select);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Labels show enum names with spaces, so the underscores are restored before
                // BipIcon.get looks the name up.
                String sel = spinnerArray.get(position).text;
                sel = sel.replace(" ", "_");
                icon = BipIcon.get(sel).icon;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The style spinner has no listener and is read only when sending.
        styleSpinner = findViewById(R.id.spinner2);
        Button b = findViewById(R.id.close);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAlert();
            }
        });
    }

    private void sendAlert() {
        // Both texts pass through Utils.toString with prefs. The converted text is what gets sent
        // and stored, so the next opening shows the converted form.
        String title_msg = Utils.toString(title.getText(), prefs);
        String text_msg = Utils.toString(text.getText().toString(), prefs);
        // Position 0 gives Style.DEFAULT, which means the default style from prefs. Position 1
        // gives style 0, and so on.
        int style = styleSpinner.getSelectedItemPosition() - 1;
        if (style == Style.DEFAULT) style = prefs.style;
        AppActivity.sendNewAlert(this, new Noty(getString(R.string.app_name), title_msg, text_msg, null, BipIcon.get(icon), style, prefs));
        // The values are saved only after the alert is handed to sendNewAlert, and then the screen
        // closes.
        prefs.msgTitle = title_msg;
        prefs.msgText = text_msg;
        prefs.msgIcon = icon;
        prefs.save();
        finish();
    }


}
