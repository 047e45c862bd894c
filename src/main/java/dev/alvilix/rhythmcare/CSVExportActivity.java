/*
 * Sets up an export screen where the user picks items and a period, then shares the written CSV
 * file. onCreate loads the shared dic and a Model, colours the buttons, marks the period tab and
 * builds the item boxes. The boxes list and the period field are the state the click handlers
 * share: box taps flip a selected flag, period buttons set period, and clickExport gathers the
 * selected items. clickExport then runs ShareManager.doTask and offers its _file through
 * ACTION_SEND. A write error or a missing share target only shows a toast, and the screen stays
 * open.
 */
package dev.alvilix.rhythmcare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Exports the records of the chosen items as one CSV file and hands it to a share intent. Only
 * items that hold data are offered, as DataBoxes in CSV mode: a tap selects or deselects one.
 */
public class CSVExportActivity extends MyActivity {
    private HashMap<String, Object> dic;
    Model model;
    LinearLayout layoutItems;
    LinearLayout layoutPeriod;
    List<DataBox> boxes;
    /**
     * Months back from the current month, as ShareManager reads it. 0 exports the current month
     * only; the period buttons carry 0, 2, 5 and 11 as tags.
     */
    int period = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.csv_export);
        dic = ((MyApplication) getApplicationContext()).getDic();
        // The same Model lists the items here and is later handed to ShareManager for the export.
        model = new Model(getApplicationContext());

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setColorFilter(Color.DKGRAY);
        ImageButton btnHelp = (ImageButton) findViewById(R.id.btn_help);
        btnHelp.setColorFilter(Color.DKGRAY);
        Button btnExport = (Button) findViewById(R.id.btn_export);
        btnExport.setTextColor((Integer) dic.get("baseColor"));
        layoutItems = (LinearLayout) findViewById(R.id.layout_items);
        layoutPeriod = (LinearLayout) findViewById(R.id.layout_period);

        // This runs after dic is set, because the tab colours read baseColor; with period still 0,
        // the tab tagged 0 starts out selected.
        setPeriodLayout();
        makeDataBoxes();
    }

    /**
     * Rows of 4 boxes, as in SettingActivity; the last row is padded with empty boxes.
     */
    public void makeDataBoxes() {
        int boxHeight = Utility.dpToPx(getApplicationContext(), 60);
        int margin = Utility.dpToPx(getApplicationContext(), 20);
        List<ItemInfo> items = new ArrayList<ItemInfo>();
        // Items without data are dropped first, so box positions follow this filtered list, not
        // the model's own list.
        for (ItemInfo item : model.getItemList(true)) {
            if (item.hasData()) {
                items.add(item);
            }
        }
        LinearLayout layout = null;
        boxes = new ArrayList<DataBox>();
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every fourth item (0, 4, 8 …). With no items, layout stays null,
            // but the padding step is then skipped since 0 % 4 is 0.
            if (i % 4 == 0) {
                layout = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, boxHeight);
                params.setMargins(0, 0, 0, margin);
                layout.setLayoutParams(params);
                layoutItems.addView(layout);
            }

            DataBox dBox = new DataBox(getApplicationContext(), items.get(i), true);
            // Selection is only read at export time, so a tap just flips the flag and repaints the
            // box.
            dBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DataBox dBox = (DataBox) v;
                    dBox.selected = !dBox.selected;
                    dBox.redraw();
                }
            });
            layout.addView(dBox);
            boxes.add(dBox);
        }
        if (items.size() % 4 != 0) {
            // For example, 6 items leave 6 % 4 = 2 in the last row, so 2 empty boxes fill it to 4.
            // These fillers are not added to boxes, so export never sees them.
            for (int i = 0; i < 4 - (items.size() % 4); i++) {
                DataBox dBox = new DataBox(getApplicationContext(), null, true);
                layout.addView(dBox);
            }
        }
    }

    public void clickPeriod(View v) {
        // The new period is only used at the next export; nothing else is rebuilt.
        period = Integer.parseInt(v.getTag().toString());
        setPeriodLayout();
    }

    /**
     * Every child of layoutPeriod is a Button whose numeric tag is a period.
     */
    private void setPeriodLayout() {
        for (int i = 0; i < layoutPeriod.getChildCount(); i++) {
            Button btn = (Button) layoutPeriod.getChildAt(i);
            if (Integer.parseInt(btn.getTag().toString()) == period) {
                btn.setBackgroundResource(R.drawable.rounded_tab_on);
                btn.setTextColor((Integer) dic.get("baseColor"));
            } else {
                btn.setBackgroundResource(R.drawable.rounded_tab_off);
                btn.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * With no item selected nothing is written, since ShareManager needs at least one column.
     */
    public void clickExport(View v) {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        // The list keeps display order, since it walks boxes in the order they were built.
        for (DataBox box : boxes) {
            if (box.selected) {
                list.add(box.item);
            }
        }
        if (list.size() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.csv_no_item), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // The chosen months-back period goes along with the items, and doTask is expected to leave
        // the written file in _file.
        ShareManager sm = new ShareManager(getApplicationContext(), model, list, period);
        try {
            sm.doTask();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.csv_export_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The file is shared as a content URI from the app's FileProvider under this authority,
        // not as a raw file path.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "dev.alvilix.rhythmcare.fileprovider", sm._file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        try {
            // There is no chooser, so with no app able to take ACTION_SEND this throws, and only
            // the toast shows.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.csv_export_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void clickHelp(View v) {
        Intent intent = new Intent(this, MessageBoxActivity.class);
        intent.putExtra("msgType", MessageBoxActivity.MESSAGE_CSV_HELP);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.no_action);
    }

    public void clickBack(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every call to finish, clickBack's included, slides this screen out to the right.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
