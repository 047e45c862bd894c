/*
 * A picker screen that lists data types under two tabs and returns the chosen one to the caller.
 * onCreate reads the current type from the "dataType" extra, opens the tab that type belongs to,
 * and fills the list from ItemInfo.getSamples. clickTab swaps the list for another tab and
 * refreshes the adapter. Tapping a row returns its type under "dataType" with RESULT_OK and closes
 * the screen with a slide animation. Negative entries in a list are drawn as section headers that
 * cannot be tapped.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DataTypeActivity extends MyActivity {

    public static final int TAB_BASIC = 0;
    public static final int TAB_EXTRA = 1;
    int selectedTab = TAB_BASIC;
    MyAdapter adapter;
    ListView lv;
    int dataType;
    List<Integer> list;
    int onColor, onColorDark;
    private HashMap<String, Object> dic;
    LinearLayout layoutTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datatype);

        layoutTab = (LinearLayout) findViewById(R.id.layout_tab);

        dic = ((MyApplication) this.getApplicationContext()).getDic();
        // Both colour keys must be present in the shared dictionary, or the Integer unboxing
        // throws.
        onColor = (Integer) dic.get("baseColor");
        onColorDark = (Integer) dic.get("baseColorDark");

        ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
        btn.setColorFilter(Color.DKGRAY);

        // When no extra is given, the type defaults to 0, which opens the basic tab.
        dataType = getIntent().getIntExtra("dataType", 0);

        selectedTab = getTab();
        setTabLayout();

        list = ItemInfo.getSamples(selectedTab);

        lv = (ListView) findViewById(R.id.lv_datatype);
        adapter = new MyAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The type is read from the list currently shown, so the result always matches the
                // tab that was tapped.
                intent.putExtra("dataType", list.get(position));
                setResult(RESULT_OK, intent);
                DataTypeActivity.this.finish();
            }
        });
    }

    private int getTab() {
        // data types 100 and 101 are listed on the extra tab
        return dataType == ItemInfo.DT_GRAPH_VIEWER || dataType == ItemInfo.DT_SEPARATOR ? TAB_EXTRA : TAB_BASIC;
    }

    public void clickTab(View v) {
        // The clicked view's tag must be numeric text that equals a tab index.
        selectedTab = Integer.parseInt(v.getTag().toString());
        setTabLayout();
        list = ItemInfo.getSamples(selectedTab);
        adapter.notifyDataSetChanged();
    }

    private void setTabLayout() {
        // Every child of layoutTab is assumed to be a Button tagged with its tab index, and only
        // the one matching selectedTab is styled as on.
        for (int i = 0; i < layoutTab.getChildCount(); i++) {
            Button btn = (Button) layoutTab.getChildAt(i);
            int tag = Integer.parseInt(btn.getTag().toString());
            if (tag == selectedTab) {
                btn.setBackgroundResource(R.drawable.rounded_tab_on);
                btn.setTextColor((int) dic.get("baseColor"));
            } else {
                btn.setBackgroundResource(R.drawable.rounded_tab_off);
                btn.setTextColor(Color.GRAY);
            }
        }
    }

    public void clickBack(View v) {
        finish();
    }

    /**
     * Before Jelly Bean, only setBackgroundDrawable exists. The annotation silences the lint
     * warning for the newer setBackground call.
     */
    @SuppressLint("NewApi")
    private void setOvalBG(View v, int color) {
        //グラデーションの設定
        GradientDrawable d = new GradientDrawable();
        //丸く表示
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);

        //背景にセット
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Integer getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // There are two row kinds: type 0 is a header for negative entries and type 1 is a
            // selectable data type.
            return 2;
        }

        public int getItemViewType(int position) {
            return getItem(position) < 0 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so the item click listener never fires for them.
            return getItemViewType(position) == 0 ? false : super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's name, and its detail text for data type rows, come from the bundle that
            // ItemInfo.getDTInfo builds for this entry.
            Bundle item = ItemInfo.getDTInfo(getApplicationContext(), getItem(position));
            View v = convertView;
            LayoutInflater layoutInflater = getLayoutInflater();

            int type = getItemViewType(position);
            // A recycled view is reused as is because ListView passes convertView only from the
            // same view type, so each layout keeps its own ids.
            if (type == 0) {
                if (convertView == null) {
                    v = layoutInflater.inflate(R.layout.list_row_datatype_title, null);
                }

                TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
                tvTitle.setText(item.getString("name"));

            } else {
                if (convertView == null) {
                    v = layoutInflater.inflate(R.layout.list_row_datatype, null);
                }

                View box = (View) v.findViewById(R.id.box);
                TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
                TextView tvDetail = (TextView) v.findViewById(R.id.tv_detail);

                tvTitle.setText(item.getString("name"));
                tvDetail.setText(item.getString("detail"));

                tvTitle.setTextColor(Color.DKGRAY);
                // Rows for which ItemInfo.needsChangeDataType returns true against the current
                // type get a gray title and gray dot. All other rows use the base colour.
                if (ItemInfo.needsChangeDataType(getItem(position), dataType)) {
                    tvTitle.setTextColor(Color.DKGRAY);
                    setOvalBG(box, Color.parseColor("#aaaaaa"));
                } else {
                    tvTitle.setTextColor(onColor);
                    setOvalBG(box, onColor);
                }
            }
            return v;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The slide-out animation runs both for the back button and after a selection, because
        // both paths call finish.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
