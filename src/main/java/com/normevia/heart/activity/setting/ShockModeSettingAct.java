/*
 * Picker for one vibration value, showing 16 rows as modes 1 to 16 or counts 0 to 15, chosen by
 * the parity of the "type" extra. The row equal to the "number" extra starts out checked. A tap
 * rebuilds the rows with the tapped one checked and, in the mode list only, sends notification
 * 1048647 with that position. Save returns the selection; the back key and back button return the
 * original number. Every exit uses result code 0 and echoes "type", which ShockAct uses to find
 * the row to update.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.adapter.ShockModeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_shock_mode_setting)
public class ShockModeSettingAct extends PELMENEXBaseAct implements View.OnClickListener {
    ListView listView;
    ImageView backButton;
    TextView saveText;
    List<ModeItem> items;
    ShockModeAdapter adapter;
    /**
     * Value passed in; returned unchanged when the user backs out.
     */
    int number;
    int type;
    /**
     * type % 2: 0 lists modes and 1 lists counts; type 7 gives 1.
     */
    int modeKind;
    /**
     * Current choice, starting at the passed value, so save without a tap returns it unchanged.
     */
    int selected;

    /**
     * 返回所选的值并关闭页面
     */
    private void finishWithSelection() {
        Intent intent = new Intent();
        intent.putExtra("number", selected);
        intent.putExtra("type", type);
        setResult(0, intent);
        finish();
    }

    private void populateItems(int modeKind, int number) {
        // Always 16 rows; only the row whose position equals number is checked, so a number
        // outside 0 to 15 leaves none checked.
        for (int i = 0; i < 16; i++) {
            ModeItem item = null;
            if (i == number) {
                // For i = 4, mode rows read "mode 5" and count rows read "4", a space and the
                // R.string.ci text.
                item = new ModeItem(
                        modeKind == 0 ? "mode " + (i + 1) : (i)
                                + " " + getResources().getString(R.string.ci), true);
            } else {
                item = new ModeItem(
                        modeKind == 0 ? "mode " + (i + 1) : (i)
                                + " " + getResources().getString(R.string.ci), false);
            }
            items.add(item);
        }

        // The adapter was built on this same items list, so notifying it shows the rows just
        // added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void initView(View parent, Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.id.lv_shock_times);
        backButton = (ImageView) findViewById(R.id.goBack);
        saveText = (TextView) findViewById(R.id.tvRight);

        items = new ArrayList<ModeItem>();
        adapter = new ShockModeAdapter(this, items);
        listView.setAdapter(adapter);

        type = this.getIntent().getIntExtra("type", 0);
        number = this.getIntent().getIntExtra("number", 0);

        modeKind = type % 2;
        saveText.setVisibility(View.VISIBLE);
        saveText.setText(getString(R.string.save));
        backButton.setOnClickListener(this);
        saveText.setOnClickListener(this);
        populateItems(modeKind, number);
        selected = number;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first keeps the list at 16 rows; otherwise each tap would append
                // another 16.
                items.clear();
                populateItems(modeKind, position);
                if (modeKind == 0) {
                    // Only the mode list sends the tapped position, as an Integer, in notification
                    // 1048647.
                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048647, Integer.valueOf(position)));
                }
                selected = position;
            }
        });
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Returns the original value so ShockAct keeps what it had.
        intent.putExtra("number", number);
        intent.putExtra("type", type);
        setResult(0, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goBack:
                Intent intent = new Intent();
                intent.putExtra("number", number);
                intent.putExtra("type", type);
                setResult(0, intent);
                finish();
                break;
            case R.id.tvRight:
                finishWithSelection();
                break;
        }
    }

    /**
     * One list row: its label text and whether it is the checked choice, passed to
     * ShockModeAdapter in items.
     */
    public class ModeItem {
        String text;
        boolean checked;

        public ModeItem(String text, boolean checked) {
            super();
            this.text = text;
            this.checked = checked;
        }

        public String getText() {
            return text;
        }

        public boolean getChecked() {
            return checked;
        }

    }
}
