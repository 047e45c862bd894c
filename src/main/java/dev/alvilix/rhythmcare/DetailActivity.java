/*
 * Shows one tracked item's records month by month as a list, a graph or a chart inside a ViewPager
 * with 2000 pages, where page START_PAGE is the month of mDate (the moment the screen opened) and
 * each page further on is one month later. The item's record dictionary is built on a background
 * thread on the first window focus, and only then is the adapter for the current mode attached.
 * Taps on list rows, stars, check boxes or the graph info box either change a value in place or
 * open a picker or text editor for a result. onActivityResult applies that result to touchedData,
 * refreshes the visible page and writes the change through recordData, recordChildData or
 * deleteChildData, which update both the Model store and the Record dictionaries. Click handlers
 * set touchedData, touchedPos and touchedView, and the result handlers and row animations read
 * them back; dataIsChanged is sent back to the caller when the screen closes.
 */
package dev.alvilix.rhythmcare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import dev.alvilix.mycalendar.MyCalendar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Expects the launching intent to carry "viewType", "itemId" and a serializable "date" extra. Its
 * public click methods take a View whose tag holds an integer, which suggests they are wired from
 * the layouts.
 */
public class DetailActivity extends Activity{

    /**
     * Current display mode, one of the DETAIL_VIEW_TYPE_* values. It comes from the intent
     * (default LIST), changes in clickListOrGraph and is kept across recreation by the
     * instance-state methods.
     */
    int viewType;
    /**
     * Pager index for the month of mDate. A page's month offset is its index minus this value, so
     * page 1003 is three months after mDate and page 998 is two months before. With getCount at
     * 2000 there is room for roughly 1000 months either way.
     */
    static final int START_PAGE = 1000;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int ACT_NUMBERS = 1;
    public static final int ACT_TEXT_EDITOR = 2;
    public static final int ACT_TEXT_SEARCH = 3;
    public static final int DETAIL_VIEW_TYPE_NONE = 0;
    public static final int DETAIL_VIEW_TYPE_LIST = 1;
    /**
     * GRAPH and CHART are also the values item.viewType() returns; the graph button carries that
     * value as its tag so clickListOrGraph switches to the item's own kind of view.
     */
    public static final int DETAIL_VIEW_TYPE_GRAPH = 2;
    public static final int DETAIL_VIEW_TYPE_CHART = 3;

    protected Model model;
    LinearLayout contentLayout;
    MyViewPager viewPager;
    /**
     * Record last acted on by a click. onActivityResult and setCellDeleteAction read it later;
     * when it is null, getTouchedData rebuilds it from touchedPos.
     */
    RC_Data touchedData;
    View touchedView;
    /**
     * Application-wide map of theme values. Colors are read under "baseColor", "minusColor" and
     * "baseColorBright" and cast straight to int.
     */
    private HashMap<String, Object> dic;
    private HashMap<Long, ItemInfo> itemDic;
    /**
     * Data source for this item. makeDataDic fills its day dictionary, and childDic holds each
     * day's child records keyed by Utility.getDateStr of the date.
     */
    private Record rec;
    CopyCutPaste ccp;
    private FrameLayout topBox;
    private LinearLayout graphBottomLayout;
    private LinearLayout periodBtnBox;
    private LinearLayout periodBarBox;
    private LinearLayout calendarLayout;
    private LinearLayout mainLayout;
    LinearLayout adLayout;
    Summary summary;

    private LinearLayout graphTypeBox;
    FrameLayout frameLayout;
    ItemInfo item;
    /**
     * Today's date when the screen opened. tYear and tMonth mark the current month's list pages.
     */
    int tYear, tDay, tMonth;
    /**
     * Selected period for graph and chart pages. A value of 0 is the "latest" graph, a 56-day
     * window ending today; other values are the period buttons' tags, such as
     * ChartView.PERIIOD_01.
     */
    int graphPeriod;
    /**
     * currentDate is the month being shown or picked. mDate is the fixed anchor that START_PAGE
     * maps to.
     */
    Date currentDate;
    Date mDate;
    Resources res;

    ListPagerAdapter pagerAdapter;
    GraphPagerAdapter graphPagerAdapter;
    ChartPagerAdapter chartPagerAdapter;

    /**
     * Row index of touchedData in the current list page. It is saved with the instance state so
     * getTouchedData can find the row again.
     */
    int touchedPos;
    /**
     * Graph types offered by this item, matched by index to the three graph-type buttons.
     */
    ArrayList<Integer> typeList;

    TextView tvDate;

    int graphType;
    int sunColor;
    int satColor;
    int baseColor;
    int textBaseColor;
    int offColor;
    int offBtnColor;
    int onTextColor;
    int minusColor;

    ImageButton btnGraph;
    ImageButton calendarBtn;
    ImageButton btnList;
    ImageButton loupeBtn;
    ArrayList<ImageButton> graphTypeBtns = new ArrayList<>();

    MyCalendar myCalendar = null;
    GraphInfoBox graphInfoBox;

    /**
     * Records held by the last copy or cut. Each copy or cut clears it first, and it survives
     * between long presses so the popup can offer paste while it is non-empty.
     */
    List<RC_Data> clipBoad = new ArrayList<>();
    /**
     * True while a row-collapse animation runs. List taps and long presses are ignored then,
     * because the row is about to leave the list.
     */
    boolean _animating;
    /**
     * Set by any edit, and sent back to the caller in clickBack as "dataIsChanged".
     */
    boolean dataIsChanged;
    // Set once the first focus gain starts loading the record dictionary.
    boolean dicRequested = false;

    AdView adView;

    boolean didReloadAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail);

        dic = ((MyApplication) this.getApplicationContext()).getDic();
        model = new Model(getApplicationContext());

        itemDic = ((MyApplication)getApplicationContext()).getItemDic();

        Intent intent = getIntent();
        viewType = intent.getIntExtra("viewType",DETAIL_VIEW_TYPE_LIST);

        long itemId = intent.getLongExtra("itemId",0);
        // The rest of onCreate dereferences item, so the "itemId" extra must be a key of itemDic.
        item = itemDic.get(itemId);
        rec = new Record(getApplicationContext(),item);
        Calendar calendar = Calendar.getInstance();
        tYear=calendar.get(Calendar.YEAR);
        tMonth=calendar.get(Calendar.MONTH);
        tDay=calendar.get(Calendar.DATE);
        mDate = new Date();
        // setDateLbl runs a few steps later and reads currentDate, so the caller has to supply the
        // "date" extra.
        currentDate = (Date)intent.getSerializableExtra("date");
        // Starting period for graph and chart pages; clickPeriod changes it and saves the choice
        // through the model.
        graphPeriod = item.getDefaultPeriod();

        topBox = (FrameLayout) findViewById(R.id.flayout_topbox);
        contentLayout = (LinearLayout)findViewById(R.id.content_layout);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

        graphBottomLayout = (LinearLayout) findViewById(R.id.graph_bottom_layout);
        periodBtnBox = (LinearLayout) findViewById(R.id.period_btnbox);
        periodBarBox = (LinearLayout) findViewById(R.id.period_barbox);
        graphTypeBox = (LinearLayout) findViewById(R.id.graph_type_box);
        calendarLayout = (LinearLayout) findViewById(R.id.layout_calendar);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        calendarBtn = (ImageButton) findViewById(R.id.btn_calendar);
        calendarBtn.setColorFilter(Color.WHITE);
        loupeBtn = (ImageButton) findViewById(R.id.btn_loupe);

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setTextColor((int)dic.get("baseColor"));
        // Adds the unit in parentheses when it is present; for example a name "Weight" with unit
        // "kg" becomes "Weight ( kg )".
        if( item.unit == null || item.unit.equals("")){
            tvTitle.setText(item.name);
        }else{
            tvTitle.setText(item.name + " ( "+item.unit+" )");
        }

        //========================================================================================== color

        res = getResources();

        // Palette used by the list rows and buttons. The theme-dependent values come from dic, and
        // the rest are fixed grays or color resources.
        textBaseColor = Color.rgb(128,128,128);
        sunColor = ContextCompat.getColor(this,R.color.sun);
        satColor = ContextCompat.getColor(this,R.color.sat);
        onTextColor = (int) dic.get("baseColor");
        baseColor = (int) dic.get("baseColor") ;
        offColor = Color.LTGRAY;
        offBtnColor = Color.GRAY;
        minusColor = (int) dic.get("minusColor") ;

        //========================================================================================== header

        tvDate = (TextView) findViewById(R.id.tv_date);
        // Needs res, dic, topBox and tvDate, which are all set above, but not the pager, which
        // does not exist yet.
        setDateLbl();

        ImageView icon = (ImageView)findViewById(R.id.icon);
        // The icon is found by its resource name in item.icon, looked up in this package's
        // drawables.
        int resId = this.getResources().getIdentifier(item.icon, "drawable", this.getPackageName() );
        icon.setImageResource(resId);
        icon.setColorFilter((int)dic.get("baseColor"));


        //========================================================================================== graph & list button

        btnGraph = (ImageButton)findViewById(R.id.btn_graph);
        btnList = (ImageButton)findViewById(R.id.btn_list);

        // The active mode's button is tinted with baseColor and the other with gray.
        if( viewType == DETAIL_VIEW_TYPE_LIST ){
            btnGraph.setColorFilter(offBtnColor);
            btnList.setColorFilter(baseColor);
        }else{
            btnGraph.setColorFilter(baseColor);
            btnList.setColorFilter(offBtnColor);
        }

        // Items without a graph or chart view hide the button; INVISIBLE keeps the header layout
        // from shifting.
        if( !item.hasView() ){
            btnGraph.setVisibility(View.INVISIBLE);
        }

        // The tag decides whether the button opens a graph or a chart, and the image is chosen to
        // match.
        if( btnGraph != null ) {
            int tag = item.viewType();
            btnGraph.setTag(tag);
            if (tag == DETAIL_VIEW_TYPE_GRAPH) {
                btnGraph.setImageResource(R.drawable.sn_graph);
            } else if (tag == DETAIL_VIEW_TYPE_CHART) {
                btnGraph.setImageResource(R.drawable.sn_chart);
            }
        }

        //========================================================================================== graph type button

        graphType = item.getDefaultGraphType();
        typeList = item.getGraphBtnType();

        // Order matters: index 0 of typeList goes to the right button, 1 to the center and 2 to
        // the left in setGraphTypeBtns.
        graphTypeBtns.add( (ImageButton)findViewById(R.id.btn_graph_type_right) );
        graphTypeBtns.add( (ImageButton)findViewById(R.id.btn_graph_type_center) );
        graphTypeBtns.add( (ImageButton)findViewById(R.id.btn_graph_type_left) );

        setGraphTypeBtns();

        // Chart items hide the "latest" period button and its indicator bar, so only the
        // month-based periods can be picked.
        if( item.viewType() == DETAIL_VIEW_TYPE_CHART ){
            View btnLatest = findViewById(R.id.btn_latest);
            View barLatest = findViewById(R.id.bar_latest);
            btnLatest.setVisibility(View.GONE);
            barLatest.setVisibility(View.GONE);
        }

        //========================================================================================== period button

        setPeriodBtns();

        //========================================================================================== set adapter
        viewPager = new MyViewPager(getApplicationContext());
        // While dragging, the other list pages are aligned to the current one; when the pager
        // starts settling, the header date follows the target page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if( state == ViewPager.SCROLL_STATE_DRAGGING){
                    // keep the scroll position of all list pages in sync while dragging
                    if( viewType == DETAIL_VIEW_TYPE_LIST && !item.hasMultiValue() ){
                        // Reads the first visible row and its pixel offset from the current list.
                        // getChildAt(0) needs at least one row on screen.
                        int position = pagerAdapter.getCurrentView().getFirstVisiblePosition();
                        int y = pagerAdapter.getCurrentView().getChildAt(0).getTop();
                        // Applies the same position to every page the pager currently holds, so
                        // neighbouring months line up as they slide in.
                        for( int i=0; i<viewPager.getChildCount(); i++){
                            ListView lv = (ListView)viewPager.getChildAt(i);
                            lv.setSelectionFromTop (position, y);
                        }
                    }
                }else if(state == ViewPager.SCROLL_STATE_SETTLING){
                    // Converts the target page back to a month. For example, index 998 gives diff
                    // -2, so currentDate becomes two months before mDate and the label changes as
                    // the swipe settles, before the page comes to rest.
                    int diff = viewPager.getCurrentItem() - START_PAGE;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mDate);
                    calendar.add(Calendar.MONTH, diff);
                    currentDate = calendar.getTime();
                    setDateLbl();
                }
            }
        });

        contentLayout.addView(viewPager);

        // Sets which bottom and graph-type controls are visible for the starting mode; the pager
        // stays empty until the focus path attaches an adapter.
        setViews();
        setAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if( hasFocus ){
            // The adapter is attached lazily on the first focus gain after the data dictionary is
            // built. Later focus changes do nothing once that load has started.
            if( viewPager.getAdapter() == null && !dicRequested ) {
                dicRequested = true;
                loadDicAndSetAdapter();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void loadDicAndSetAdapter(){
            // Also runs after the text search screen returns edits, so the dictionary is rebuilt
            // and a new adapter replaces the old pages.
            View loading = getLayoutInflater().inflate(R.layout.loading, frameLayout, false);
            if (viewType == DETAIL_VIEW_TYPE_LIST) {
                loading.setPadding(0, 0, 0, 0);
            } else if (viewType == DETAIL_VIEW_TYPE_CHART) {
                // In chart mode the spinner is lifted by 90 dp so it sits above the bottom
                // controls shown in that mode.
                loading.setPadding(0, 0, 0, Utility.dpToPx(getApplicationContext(), 90));
            }
            frameLayout.addView(loading);
            final View finalLoading = loading;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs on a worker thread; onPostExecute then runs on the main thread, so
                    // views are touched only after the build is done.
                    rec.makeDataDic();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    frameLayout.removeView(finalLoading);
                    setPagerAdapter();
                }
            };
            // Uses the pool executor so this load is not queued behind other AsyncTasks, such as
            // the chart page renderers.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setViewsAndAdapter(){
        // Used when the mode changes: first the controls are updated, then a new adapter is
        // attached.
        setViews();
        setPagerAdapter();
    }

    private void setViews(){
        // List and graph show the graph-type buttons; graph and chart show the period controls at
        // the bottom.
        if (viewType == DETAIL_VIEW_TYPE_LIST) {
            graphBottomLayout.setVisibility(View.GONE);
            graphTypeBox.setVisibility(View.VISIBLE);
            contentLayout.invalidate();
        } else if (viewType == DETAIL_VIEW_TYPE_GRAPH) {
            graphBottomLayout.setVisibility(View.VISIBLE);
            graphTypeBox.setVisibility(View.VISIBLE);
        } else if (viewType == DETAIL_VIEW_TYPE_CHART) {
            graphBottomLayout.setVisibility(View.VISIBLE);
            graphTypeBox.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new adapter each time, so every page is rebuilt with the current mode, period and
     * graph type, then jumps to currentDate's month. It does nothing until rec has its dictionary.
     */
    private void setPagerAdapter(){
        if (!rec.existingDic()) {
            Log.d("", "!!!!!!!!!!!!!!!!!!!! Dic is Null.");
            return;
        }

        if (viewType == DETAIL_VIEW_TYPE_LIST) {
            pagerAdapter = new ListPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        } else if (viewType == DETAIL_VIEW_TYPE_GRAPH) {
            graphPagerAdapter = new GraphPagerAdapter();
            viewPager.setAdapter(graphPagerAdapter);
        } else if (viewType == DETAIL_VIEW_TYPE_CHART) {
            chartPagerAdapter = new ChartPagerAdapter();
            viewPager.setAdapter(chartPagerAdapter);
        }
        // Page of currentDate: START_PAGE plus the month gap from Utility.getMonthDiff.
        viewPager.setCurrentItem(Utility.getMonthDiff(currentDate,mDate) + START_PAGE);

        // The latest graph covers one fixed window ending today, so swiping is locked and the
        // calendar button is hidden in that mode.
        if( viewType == DETAIL_VIEW_TYPE_GRAPH && graphPeriod == 0){
            viewPager.swipeLock = true;
            calendarBtn.setVisibility(View.GONE);
        }else{
            viewPager.swipeLock = false;
            calendarBtn.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    public void setDateLbl() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        int tY = calendar.get(Calendar.YEAR);
        int tM = calendar.get(Calendar.MONTH);
        calendar.setTime(currentDate);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        boolean isThisMonth ;
        if( viewType == DETAIL_VIEW_TYPE_GRAPH && graphPeriod == 0){
            isThisMonth = true;
        }else{
            isThisMonth = tY==y && tM==m;
        }

        int sdkVer = Build.VERSION.SDK_INT;

        // Lollipop and later get a solid color plus a matching status bar. Earlier versions get a
        // gradient, set through setBackgroundDrawable before Jelly Bean and setBackground from
        // Jelly Bean on.
        if( sdkVer >= Build.VERSION_CODES.LOLLIPOP) {
            int color = Utility.getTopBoxColor(dic, isThisMonth);
            int statusBarColor = Utility.getStatusBarColor(color);
            changeStatusBarColor(statusBarColor);
            topBox.setBackgroundColor(color);
        }else if( sdkVer < Build.VERSION_CODES.JELLY_BEAN){
            topBox.setBackgroundDrawable( Utility.getGradient(dic,isThisMonth));
        }else {
            topBox.setBackground(Utility.getGradient(dic, isThisMonth));
        }

        int color;
        if( isThisMonth ) {
            color = Color.WHITE;
        }else {
            // Alpha 128 is half-transparent white, for months other than the current one.
            color = Color.argb(128,255,255,255);
        }

        String text;
        // The "language" string resource picks the Japanese year-month format or the month-name
        // format.
        boolean isJapanese = res.getString(R.string.language).equals("japanese");

        if (graphPeriod == 0) {
            if (viewType == DETAIL_VIEW_TYPE_GRAPH) {
                // the latest graph covers the last 56 days up to today
                calendar.setTime(new Date());
                int m1 = calendar.get(Calendar.MONTH) + 1;
                int d1 = calendar.get(Calendar.DAY_OF_MONTH);
                // Going back 55 days from today gives a 56-day span that includes today; for
                // example, from March 31 in a non-leap year the start is February 4.
                calendar.add(Calendar.DATE,-55);
                int m0 = calendar.get(Calendar.MONTH) + 1;
                int d0 = calendar.get(Calendar.DAY_OF_MONTH);
                if( isJapanese ) {
                    text = String.format(Locale.JAPAN, "%d/%d  -  %d/%d", m0, d0, m1, d1);
                }else {
                    String month0 = Utility.getMonthName(getApplicationContext(), m0);
                    String month1 = Utility.getMonthName(getApplicationContext(), m1);
                    // The day numbers are padded to two digits after a dot, for example 4 becomes
                    // "04"; Locale.JAPAN here only affects number formatting.
                    text = String.format(Locale.JAPAN, "%s.%02d  -  %s.%02d", month0,d0,month1,d1);

                }
            } else {
                if( isJapanese ) {
                    text = String.valueOf(y) + "年" + Utility.getMonthName(getApplicationContext(), m + 1);
                }else {
                    text = Utility.getMonthName(getApplicationContext(), m + 1) + " " + String.valueOf(y);
                }
            }
        } else {
            // Graph labels for periods other than PERIIOD_01 start with "> "; list and chart
            // labels have no prefix.
            String point = "";
            if( viewType == DETAIL_VIEW_TYPE_GRAPH){
                if( graphPeriod == ChartView.PERIIOD_01 ){
                    point = "";
                }else{
                    point = "> ";
                }
            }
            if( isJapanese ) {
                text = point + String.valueOf(y) + "年" + Utility.getMonthName(getApplicationContext(), m + 1);
            }else {
                text = point + Utility.getMonthName(getApplicationContext(), m + 1) + " " + String.valueOf(y);
            }
        }
        tvDate.setTextColor(color);
        tvDate.setText(text);

        if( sdkVer >= Build.VERSION_CODES.JELLY_BEAN ) {

            // On Jelly Bean and later the label shrinks from 1.2× to normal size around its center
            // while fading in over 150 ms.
            AnimationSet animSet = new AnimationSet(true);

            ScaleAnimation anim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, tvDate.getWidth() / 2.0f, tvDate.getHeight() / 2.0f);
            animSet.addAnimation(anim);

            AlphaAnimation alphaAnim = new AlphaAnimation(0, 1.0f);
            animSet.addAnimation(alphaAnim);

            animSet.setDuration(150);

            tvDate.startAnimation(animSet);
        }
    }

    @SuppressLint("NewApi")
    private void changeStatusBarColor(int color) {
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    public void setCheckBox(){
        // Toggles on a row tap: null or 0 becomes 1, anything else becomes null. This is unlike
        // clickCheckBox, which cycles through three states.
        RC_Data data = touchedData;
        if( data.value == null || data.value.intValue() == 0){
            data.value = 1;
        }else{
            data.value = null;
        }
        // Redraws before the write so the row updates at once; recordData then saves it and
        // updates rec's dictionary.
        pagerAdapter.redrawCurrentList();

        recordData(data);
        dataIsChanged = true;
    }

    //==============================================================================================

    public void clickDate(View view){
        // Jumps back to mDate's month. It does nothing while the calendar or the graph info box is
        // open, or when that month is already shown.
        if (!rec.existingDic()) {
            Log.d("", "!!!!!!!!!!!!!!!!!!!! Dic is Null.");
            return;
        }
        if( myCalendar != null || graphInfoBox != null  || Utility.isSameMonth(mDate,currentDate) ){
            return;
        }
        currentDate = mDate;
        setDateLbl();
        viewPager.setCurrentItem(START_PAGE,true);
        if( viewType == DETAIL_VIEW_TYPE_LIST ){
            // Scrolls today's row into view; it is looked up, as child rows shift it.
            pagerAdapter.getCurrentView().setSelection(getParentPos(pagerAdapter.getCurrentRecords(),mDate));
        }
    }

    public void clickListOrGraph(View view){
        // The tag is the target mode; the graph button's tag was set from item.viewType() in
        // onCreate.
        int tag = Integer.parseInt(view.getTag().toString());

        if( tag == viewType ) return;

        // An open info box belongs to the old pages, so it is removed and swiping is allowed again
        // before the mode changes.
        if( graphInfoBox != null ){
            frameLayout.removeView(graphInfoBox);
            graphInfoBox = null;
            viewPager.swipeLock = false;
        }

        viewType = tag;

        if( viewType == DETAIL_VIEW_TYPE_LIST ){
            btnGraph.setColorFilter(offBtnColor);
            btnList.setColorFilter(baseColor);
        }else {
            btnGraph.setColorFilter(baseColor);
            btnList.setColorFilter(offBtnColor);
            // The latest window ends today, so entering a graph in period 0 moves currentDate to
            // now.
            if( graphPeriod == 0 ) {
                currentDate = new Date();
            }
        }

        setGraphTypeBtns();
        setPeriodBtns();
        setDateLbl();
        // setPagerAdapter skips the attach while rec's dictionary is still being built; the
        // pending load attaches it when done.
        setViewsAndAdapter();
    }

    public void clickCommentBtn(View view){

        // A static flag stops a second editor from opening while one is already open.
        if( TextEditorActivity.isOpened ) return;

        ScaleAnimation anim = new ScaleAnimation(1.5f,1.0f,1.5f,1.0f,view.getWidth()/2.0f,view.getHeight()/2.0f);
        anim.setDuration(150);
        view.startAnimation(anim);

        // The button's tag is its row position, set by ListAdapter.getView. The result comes back
        // in the ACT_TEXT_EDITOR branch of onActivityResult.
        touchedPos = Integer.parseInt(view.getTag().toString());
        touchedData = pagerAdapter.getRecordAdapter().dataList.get(touchedPos);
        Intent intent = new Intent(this, TextEditorActivity.class);
        intent.putExtra("data", touchedData);
        intent.putExtra("forComment",true);
        startActivityForResult(intent, ACT_TEXT_EDITOR);
        overridePendingTransition(R.animator.fade_in,R.animator.no_action);
    }

    public void clickCheckBox(View view){
        // Cycles null, then 0 (not done), then 1 (done), then back to null. The button image is
        // updated directly, without redrawing the list, and the record is saved.
        int pos = Integer.parseInt(view.getTag().toString());
        touchedData = pagerAdapter.getCurrentRecords().get(pos);
        ImageButton btn = (ImageButton)view;
        if( touchedData.value == null ) {
            touchedData.value = 0;
            btn.setImageResource(R.drawable.notdone);
            btn.setColorFilter(Color.GRAY);
        }else if( touchedData.value.intValue() == 0 ){
            touchedData.value = 1;
            btn.setImageResource(R.drawable.done);
            btn.setColorFilter((int)dic.get("baseColorBright"));
        }else{
            touchedData.value = null;
            btn.setImageResource(R.drawable.dot_gray);
            btn.clearColorFilter();
        }
        recordData(touchedData);
        dataIsChanged = true;
    }

    public void clickDot(View view){

        // The star's tag is its rating value and the parent box's tag is the row position. For
        // example, with a current rating of 3, tapping star 3 gives 2, tapping star 5 gives 5, and
        // with a rating of 1, tapping star 1 gives 0, which becomes null.
        Integer tap = Integer.parseInt(view.getTag().toString());
        LinearLayout dotBox = (LinearLayout)view.getParent();
        int index = Integer.parseInt(dotBox.getTag().toString());
        RC_Data targetData = pagerAdapter.getCurrentRecords().get(index);
        Integer current = null;

        if( targetData.value != null ){
            current = targetData.value.intValue();
        }

        // tapping the current star again lowers the rating by one
        Integer value;
        if( tap == current ){
            value = current - 1 ;
        }else{
            value = tap;
        }

        if( value < 1 ){
            value = null;
        }

        targetData.value = value;
        pagerAdapter.redrawCurrentList();

        recordData(targetData);
        dataIsChanged = true;
    }

    public void clickGraphType(View view){
        // Every page the pager holds is cast to GraphView, so this handler is meant for graph
        // mode.
        int newGraphType = Integer.parseInt( view.getTag().toString() );

        if (newGraphType == graphType) return;

        graphType = newGraphType;
        // The new type is saved through the model and marked as a change, so it is kept the next
        // time this item is opened.
        dataIsChanged = true;

        setGraphTypeBtns();
        for( int i=0; i< viewPager.getChildCount(); i++ ){
            GraphView graph = (GraphView)viewPager.getChildAt(i);
            graph.changeGraphType(graphType);
        }

        model.putGraohType(item,graphType);

        // If the info box is open, its text is redrawn for the selected point under the new graph
        // type.
        if( graphInfoBox != null ){
            GraphView graph = graphPagerAdapter.getCurrentView();
            graphInfoBox.drawTextViews(graphPagerAdapter.getCurrentRecords().get(graph.getSelectedPos()),rec);
        }
    }

    public void setGraphTypeBtns(){

        for( int i=0; i<graphTypeBtns.size(); i++ ){
            if( i<typeList.size() ) {
                int type = typeList.get(i);
                graphTypeBtns.get(i).setImageResource( item.getGraphTypeBtnImg(type) );
                graphTypeBtns.get(i).setTag(type);
                if (type == graphType) {
                    graphTypeBtns.get(i).setColorFilter(baseColor);
                } else {
                    graphTypeBtns.get(i).setColorFilter(offColor);
                }
            }else{
                graphTypeBtns.get(i).setVisibility(View.GONE);
            }
        }
    }

    public void clickPeriod(View view){

        if( graphInfoBox != null ){
            frameLayout.removeView(graphInfoBox);
            graphInfoBox = null;
            viewPager.swipeLock = false;
        }
        graphPeriod = Integer.parseInt(view.getTag().toString());
        setPeriodBtns();

        if( graphPeriod == 0 ){
            currentDate = new Date();
        }
        setDateLbl();
        setPagerAdapter();

        model.putGraohPeriod(item,graphPeriod);
    }

    public void setPeriodBtns(){
        // Each child of the button box and of the bar box must have an integer tag. The child
        // whose tag equals graphPeriod is highlighted and the rest are reset.
        for( int i=0; i< periodBtnBox.getChildCount(); i++ ){
            Button btn = (Button)periodBtnBox.getChildAt(i);
            int tag = Integer.parseInt(btn.getTag().toString());

            if( tag == graphPeriod ){
                btn.setTextColor(baseColor);
            }else {
                btn.setTextColor(textBaseColor);
            }
        }

        for( int i=0; i< periodBarBox.getChildCount(); i++ ){
            View bar = periodBarBox.getChildAt(i);
            int tag = Integer.parseInt(bar.getTag().toString());
            if( tag == graphPeriod ){
                bar.setBackgroundColor(baseColor);
            }else{
                bar.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void clickBack(View view){

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("dataIsChanged",dataIsChanged);
        finish();
    }

    public void clickSummary(View view){
        // Opens a summary over the whole content area. A list page is summarised as one PERIIOD_01
        // month; graph and chart pages use the selected period.
        if (!rec.existingDic()) {
            Log.d("", "!!!!!!!!!!!!!!!!!!!! Dic is Null.");
            return;
        }
        if (myCalendar != null) {
            myCalendar.closeCalendar();
        }

        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        int summaryPeriod = viewType == DETAIL_VIEW_TYPE_LIST ? ChartView.PERIIOD_01 : graphPeriod;

        summary = new Summary(getApplicationContext(), rec, summaryPeriod, currentDate, parent);
        summary.setSummaryListener(new Summary.SummaryListener() {
            @Override
            public void export() {

                // Export chooses its rows per mode: the visible list page, the graph page's
                // records (or a fresh fetch with the flag set for multi-value items), or a fresh
                // chart-period fetch.
                List<RC_Data> list = null;

                if( viewType == DETAIL_VIEW_TYPE_LIST){
                    list = pagerAdapter.getCurrentRecords();
                }else if( viewType == DETAIL_VIEW_TYPE_GRAPH ){
                    if (item.hasMultiValue() ) {
                        if( graphPeriod == 0 ){
                            list = rec.getDataListForLatest(new Date(), true);
                        }else {
                            list = rec.getDataList(graphPeriod, currentDate, true);
                        }
                    }else {
                        list = graphPagerAdapter.getCurrentRecords();
                    }
                }else if( viewType == DETAIL_VIEW_TYPE_CHART ){
                    list = rec.getDataList(graphPeriod,currentDate,false);
                }

                // doTask writes the export file; on an I/O failure a toast is shown and nothing is
                // shared.
                ShareManager sm = new ShareManager(getApplicationContext(),list);
                try {
                    sm.doTask();
                }catch ( FileNotFoundException e ){
                    Toast.makeText(getApplicationContext(),"Sorry, Export is failed",Toast.LENGTH_SHORT).show();
                    return;
                }catch ( IOException e ){
                    Toast.makeText(getApplicationContext(),"Sorry, Export is failed",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "dev.alvilix.rhythmcare.fileprovider", sm._file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                try {
                    // Sends the file as text/plain; if no app can take ACTION_SEND, a centered
                    // toast is shown instead.
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.d("Email error:", e.toString());
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Sorry, an error has occurred.",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }

            @Override
            public void didCloseSummary() {
                // Clearing the reference lets the back key go past the summary once it has closed.
                summary = null;
            }
        });
        summary.calcAndMakeViews();
    }

    public void clickLoupe(View view){
        // The static flag stops a second search screen; edits made there come back in the
        // ACT_TEXT_SEARCH branch.
        if( TextSearchActivity.isOpened ) return;
        Intent intent = new Intent(this, TextSearchActivity.class);
        intent.putExtra("item",item);
        startActivityForResult(intent, ACT_TEXT_SEARCH);
    }

    public void clickCalendarBtn( View view ){
        // Toggles the calendar. An open graph info box is closed first and the graph's highlight
        // cleared, so the two overlays never show together.
        if (!rec.existingDic()) {
            Log.d("", "!!!!!!!!!!!!!!!!!!!! Dic is Null.");
            return;
        }
        if( graphInfoBox != null ){
            GraphView graph = graphPagerAdapter.getCurrentView();
            graph.showingGraphInfoBox = false;
            graph.invalidate();
            frameLayout.removeView(graphInfoBox);
            graphInfoBox = null;
            viewPager.swipeLock = false;
        }
        if( myCalendar == null ){
            myCalendar = new MyCalendar(this,currentDate,calendarLayout,mainLayout, 3);
            myCalendar.setListener(new MyCalendar.MyCalendarListener() {
                @Override
                public void didSelectDay(Date date) {
                    // Picking a day or month only changes currentDate and the label; the pager
                    // follows when the calendar closes.
                    currentDate = date;
                    setDateLbl();
                }
                @Override
                public void didSelectkMonth(Date date) {
                    currentDate = date;
                    setDateLbl();
                }
                @Override
                public void didSelectDayOfMonth(Date date) {
                }
                @Override
                public void didSelectToday(Date date) {
                    currentDate =date;
                    setDateLbl();
                    // Jumps without animation to the picked date's page, then animates to
                    // START_PAGE.
                    viewPager.setCurrentItem(Utility.getMonthDiff(currentDate,mDate) + START_PAGE,false);
                    viewPager.setCurrentItem(START_PAGE,true);
                    if( viewType == DETAIL_VIEW_TYPE_LIST ){
                        pagerAdapter.getCurrentView().setSelection(getParentPos(pagerAdapter.getCurrentRecords(),mDate));
                    }
                }
                @Override
                public void didCloseCalendar() {
                    // Moves to the month picked while the calendar was open. Clearing myCalendar
                    // lets the next tap open a new calendar and lets back and the other handlers
                    // proceed again.
                    viewPager.setCurrentItem(Utility.getMonthDiff(currentDate,mDate) + START_PAGE,false);
                    myCalendar = null;
                }
            });
            myCalendar.openCalendar();
        }else{
            myCalendar.closeCalendar();
        }
    }

    //==============================================================================================
    // Views
    //==============================================================================================

    public class ListPagerAdapter extends PagerAdapter{
        ListView _lv;
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ListView lv=null;
            // Pages 0 and 1 get no view and return null.
            if( position<2 ) {

            }else{
                lv = new ListView( getApplicationContext() );
                lv.setDividerHeight(0);

                ListAdapter recordAdapter = new ListAdapter();

                container.addView(lv);

                // Page month from its index; for example, position 1001 is the month after mDate.
                int diff = position - START_PAGE;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDate);
                calendar.add(Calendar.MONTH, diff);

                int y = calendar.get(Calendar.YEAR);
                int m = calendar.get(Calendar.MONTH);

                recordAdapter.pageDate = calendar.getTime();
                recordAdapter.dataList = rec.getDataList(ChartView.PERIIOD_01,recordAdapter.pageDate,true);
                // Marks the page as the current month against the date the screen opened.
                recordAdapter.isThisMonth = y == tYear && m == tMonth;

                lv.setAdapter(recordAdapter);

                // Only the page of mDate's month scrolls itself. Multi-value items find the row of
                // currentDate with getParentPos, because child rows shift the rows after them;
                // other items use day minus one, so day 15 is row 14. It reads get(0), so the
                // month's list must not be empty.
                if( Utility.isSameMonth(mDate,recordAdapter.dataList.get(0).date) ){

                    if( item.hasMultiValue() ){
                        lv.setSelection( getParentPos(recordAdapter.dataList,currentDate) );
                    }else {
                        calendar.setTime(currentDate);
                        lv.setSelection( calendar.get(Calendar.DATE)-1 );
                    }
                }

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if( _animating ) return;

                        touchedPos = position;
                        touchedView = view;

                        // touchedData is taken from the primary page, which is the page that was
                        // tapped.
                        touchedData = pagerAdapter.getCurrentRecords().get(position);
                        ItemInfo item = touchedData.item;

                        // Check boxes toggle in place, text items open the editor, and every other
                        // type opens the number picker.
                        if (item.dataType == ItemInfo.DT_CHECK_BOX) {
                            setCheckBox();
                        } else if (item.dataType == ItemInfo.DT_TEXT) {

                            if( TextEditorActivity.isOpened ) return;

                            Intent intent = new Intent(DetailActivity.this, TextEditorActivity.class);
                            intent.putExtra("data", touchedData);
                            startActivityForResult(intent, ACT_TEXT_EDITOR);
                            overridePendingTransition(R.animator.fade_in,R.animator.no_action);
                        } else {

                            if (NumbersActivity.isOpened || TextEditorActivity.isOpened) return;

                            RC_Data sendingData;
                            // A parent row of a multi-value item sends a new record with id -1 and
                            // no values, so the picker creates a child. A child row, or a
                            // single-value row, is sent as it is so it can be edited or deleted.
                            if (item.hasMultiValue() && !touchedData.isChildData) {
                                sendingData = new RC_Data(item,-1,touchedData.date,null,null,null,null);
                            } else {
                                sendingData = touchedData;
                            }
                            if (sendingData == null) {
                                Toast.makeText(getApplicationContext(), "error at calling picker", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Intent intent = new Intent(DetailActivity.this, NumbersActivity.class);
                            NumbersBundle nb = new NumbersBundle(getApplicationContext(), sendingData);

                            // Multi time-zone items also get that day's existing children from
                            // childDic.
                            if( sendingData.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || sendingData.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS ){
                                nb.childList = rec.childDic.get( Utility.getDateStr(sendingData.date) );
                            }

                            intent.putExtra("NumbersBundle", nb);
                            intent.putExtra("onDetailScreen", true);
                            startActivityForResult(intent, ACT_NUMBERS);
                            overridePendingTransition(0, R.animator.fade_in);
                        }
                    }
                });

                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true consumes the long press, so no click follows it.
                        if( _animating ) return true;

                        touchedPos = position;
                        touchedView = view;

                        touchedData = pagerAdapter.getCurrentRecords().get(position);

                        ViewGroup parentLayout = (ViewGroup) findViewById(android.R.id.content);

                        boolean existingData;
                        // For a parent row of a multi-value item, data exists when the day has at
                        // least one child; otherwise the record's own existsData decides. This
                        // controls whether copy and cut are offered.
                        if( item.hasMultiValue() && !touchedData.isChildData ){
                            List<RC_Data> childs = rec.childDic.get( Utility.getDateStr(touchedData.date) );
                            existingData = childs != null && childs.size() > 0;
                        }else{
                            existingData = touchedData.existsData();
                        }

                        ccp = new CopyCutPaste(getApplicationContext(), parentLayout, existingData, clipBoad.size() > 0 );
                        ccp.setListener(new CopyCutPaste.CCPListener() {
                            @Override
                            public void clickCopy() {

                                // A child row copies itself. A parent row copies the child rows
                                // that follow it, up to the next non-child row; for example, with
                                // rows P1, c, c, P2, touching P1 copies two children.
                                clipBoad.clear();

                                if( touchedData.item.hasMultiValue() ){
                                    if( touchedData.isChildData ) {
                                        clipBoad.add(touchedData);
                                    }else{
                                        int parentPos = getParentPos(getCurrentRecords(),touchedData.date);
                                        for( int i=parentPos+1; i<getCurrentRecords().size(); i++ ){
                                            RC_Data child = getCurrentRecords().get(i);
                                            if( !child.isChildData ) break;
                                            clipBoad.add(child);
                                        }
                                    }
                                }else{
                                    // The record itself is added, not a snapshot, whereas cut
                                    // stores a new RC_Data because it clears the original next.
                                    clipBoad.add(touchedData);
                                }

                                ccp = null;
                            }

                            @Override
                            public void clickCut() {

                                clipBoad.clear();

                                if( touchedData.item.hasMultiValue() ){
                                    // Finds the day's parent row, because deleteChildData needs
                                    // the parent even when a child was touched.
                                    int parentPos = getParentPos(getCurrentRecords(),touchedData.date);
                                    RC_Data parent = getCurrentRecords().get(parentPos);

                                    if( touchedData.isChildData ) {
                                        clipBoad.add(touchedData);
                                        // A child row collapses first; setCellDeleteAction removes
                                        // it from the list when the animation ends.
                                        setCellDeleteAction();
                                    }else{

                                        // Cutting a parent moves all of the day's children from
                                        // childDic to the clipboard and drops them from the list,
                                        // then slides in the parent row with its new total.
                                        List<RC_Data> childList = rec.childDic.get( Utility.getDateStr(parent.date) );
                                        if( childList != null ) {
                                            for (RC_Data ch : childList) {
                                                clipBoad.add(ch);
                                                getCurrentRecords().remove(ch);
                                            }
                                        }
                                        pagerAdapter.getRecordAdapter().animPosList.add(touchedPos);
                                        redrawCurrentList();
                                    }
                                    deleteChildData(clipBoad,parent);
                                }else{
                                    // Snapshot with id -1 so the clipboard keeps the values after
                                    // the row's fields are cleared and saved.
                                    RC_Data d = new RC_Data(touchedData.item, -1, touchedData.date, touchedData.value, touchedData.subValue, touchedData.textValue, touchedData.extra );

                                    clipBoad.add(d);
                                    touchedData.value = null;
                                    touchedData.subValue= null;
                                    touchedData.textValue = null;
                                    touchedData.extra = null;

                                    pagerAdapter.getRecordAdapter().animPosList.add(touchedPos);
                                    redrawCurrentList();
                                    recordData(touchedData);
                                }

                                dataIsChanged = true;
                                ccp = null;
                            }

                            @Override
                            public void clickPaste() {
                                if( touchedData.item.hasMultiValue() ){

                                    // Each clipboard entry becomes a new child of the touched day,
                                    // with id -1 and isChildData set.
                                    int parentPos = getParentPos(getCurrentRecords(), touchedData.date);
                                    RC_Data parent = getCurrentRecords().get(parentPos);
                                    List<RC_Data> pasteList = new ArrayList<>();
                                    for( RC_Data clipedData : clipBoad ){
                                        RC_Data data = new RC_Data(clipedData.item, -1, touchedData.date, clipedData.value, clipedData.subValue, clipedData.textValue, clipedData.extra );
                                        data.isChildData = true;
                                        pasteList.add(data);
                                    }
                                    // Saved before insertion because getInsertPos looks each new
                                    // child up by id in the day's childDic list.
                                    recordChildData(pasteList,parent);

                                    for( RC_Data newChild : pasteList ){
                                        int insertPos = getInsertPos(parentPos,newChild);
                                        getCurrentRecords().add(insertPos,newChild);
                                        pagerAdapter.getRecordAdapter().animPosList.add(insertPos);
                                    }
                                    redrawCurrentList();

                                }else {
                                    // Single-value paste uses only the first clipboard entry.
                                    RC_Data clipedData = clipBoad.get(0);

                                    touchedData.value = clipedData.value;
                                    touchedData.subValue = clipedData.subValue;
                                    touchedData.textValue = clipedData.textValue;
                                    touchedData.extra = clipedData.extra;

                                    pagerAdapter.getRecordAdapter().animPosList.add(touchedPos);
                                    redrawCurrentList();
                                    recordData(touchedData);
                                }

                                dataIsChanged = true;
                                ccp = null;
                            }

                            @Override
                            public void clickCancel() {
                                ccp = null;
                            }
                        });
                        return true;
                    }
                });
            }
            return lv;
        }

        public ListView getCurrentView(){
            // Null until the pager has called setPrimaryItem at least once.
            return _lv;
        }

        public ListAdapter getRecordAdapter(){
            return (ListAdapter)_lv.getAdapter();
        }

        public List<RC_Data> getCurrentRecords(){
            return getRecordAdapter().dataList;
        }

        public void redrawCurrentList(){
            // Redraws only the visible page; neighbouring pages keep their old rows until they are
            // rebuilt.
            getRecordAdapter().notifyDataSetChanged();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            _lv = (ListView)object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView( (View)object );
        }

        @Override
        public int getCount() {
            // 2000 pages with START_PAGE at 1000 give about equal room before and after mDate's
            // month.
            return 2000;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Rows for one month: one parent row per day, plus child rows under the days of multi-value
     * items. animPosList holds positions to slide in once on their next draw.
     */
    public class ListAdapter extends BaseAdapter{

        public List<RC_Data> dataList;
        boolean isThisMonth;
        public Date pageDate;
        List<Integer> animPosList = new ArrayList<>();
        final int CELL_PARENT = 0;
        final int CELL_CHILD = 1;

        public ListAdapter(){
        }

        @Override
        public int getCount(){
            return dataList.size();
        }

        @Override
        public RC_Data getItem(int position){
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled parent and child rows apart, so a convertView always
            // has the matching layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isChildData ? CELL_CHILD : CELL_PARENT;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            RC_Data data = getItem(position);
            // Item settings come from itemDic by the record's item id, not from the copy inside
            // the record.
            ItemInfo item = itemDic.get(data.item.id);
            LayoutInflater inflater = getLayoutInflater();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(data.date);

            if( getItemViewType(position) == CELL_PARENT ) {

                // The parent layout is chosen by data type only when a new view is inflated;
                // recycled parent rows already match, since one page shows one item.
                if (convertView == null) {
                    if (item.dataType == ItemInfo.DT_FIVE_STARS) {
                        convertView = inflater.inflate(R.layout.list_row_list_fivestars, parent, false);
                    } else if (item.dataType == ItemInfo.DT_CHECK_BOX) {
                        convertView = inflater.inflate(R.layout.list_row_list_checkbox, parent, false);
                    } else if (item.dataType == ItemInfo.DT_TEXT) {
                        convertView = inflater.inflate(R.layout.list_row_list_text, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.list_row_list_base, parent, false);
                    }
                }

                TextView tvDay = (TextView) convertView.findViewById(R.id.tv_day);
                TextView tvDow = (TextView) convertView.findViewById(R.id.tv_dow);
                TextView tvVal = (TextView) convertView.findViewById(R.id.tv_val);

                tvDay.setText(""+calendar.get(Calendar.DATE));
                // Sundays and Saturdays get their own colors; other days use the base gray.
                int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                String dowText = Utility.getWeekdayName(getApplicationContext(),weekday,false);
                tvDow.setText(dowText);

                if (weekday == Calendar.SUNDAY ) {
                    tvDay.setTextColor(sunColor);
                    tvDow.setTextColor(sunColor);
                } else if (weekday == Calendar.SATURDAY) {
                    tvDay.setTextColor(satColor);
                    tvDow.setTextColor(satColor);
                } else {
                    tvDay.setTextColor(textBaseColor);
                    tvDow.setTextColor(textBaseColor);
                }

                if( item.dataType == ItemInfo.DT_FIVE_STARS ){
                    LinearLayout dotBox = (LinearLayout)convertView.findViewById(R.id.dots_box);
                    dotBox.setTag(position);
                    // Tints the first `current` stars; a value of 3 lights stars 1 to 3. The box
                    // tag is the row position that clickDot reads.
                    int current = 0;
                    if( data.value != null ){
                        current = data.value.intValue();
                    }
                    for( int i=0; i<dotBox.getChildCount(); i++ ){
                        ImageButton btn = (ImageButton)dotBox.getChildAt(i);
                        btn.setImageResource(R.drawable.sn_star_gray);
                        if( i < current){
                            btn.setColorFilter((int)dic.get("baseColorBright"));
                        }else {
                            btn.clearColorFilter();
                        }
                    }
                }else if( item.dataType == ItemInfo.DT_CHECK_BOX ) {
                    ImageButton checkBox = (ImageButton) convertView.findViewById(R.id.checkbox);
                    // The tag lets clickCheckBox find the row; the three images match the null, 0
                    // and 1 states.
                    checkBox.setTag(position);

                    if (data.value == null) {
                        checkBox.setImageResource(R.drawable.dot_gray);
                        checkBox.clearColorFilter();
                    } else if (data.value.intValue() == 0) {
                        checkBox.setImageResource(R.drawable.notdone);
                        checkBox.setColorFilter(Color.GRAY);
                    } else {
                        checkBox.setImageResource(R.drawable.done);
                        checkBox.setColorFilter( (int)dic.get("baseColorBright") );
                    }
                }else if( item.dataType == ItemInfo.DT_TEXT ){
                    tvVal.setTextColor(Color.DKGRAY);
                    tvVal.setText(data.getValueText());
                }else if( item.hasMultiAndSubValue() ){

                    // Items with two values per child show the parent value plus a count of
                    // complete children. If any child has only one of the two values, the count
                    // gets a "+", so 3 complete and 1 partial give "( 3+ )".
                    List<RC_Data> childList = rec.childDic.get( Utility.getDateStr(data.date) );

                    if( childList == null || childList.size() == 0 ){
                        tvVal.setTextColor(offColor);
                        tvVal.setText(data.getValueText());
                    }else {

                        int color = offColor;
                        int count = 0;
                        int pending = 0;

                        // count complete records and those with only one of the two values
                        for( RC_Data child : childList ){
                            int valCount = child.getRecordCount();
                            if( valCount == 2 ){
                                count++;
                            }else if( valCount == 1 ){
                                pending++;
                            }
                        }
                        if( childList.size() > 0 ){
                            // The color follows the sign of the parent value: minusColor below
                            // zero, baseColor otherwise, and gray when the parent has no value.
                            if (data.value != null) {
                                if (data.value.doubleValue() < 0.0) {
                                    color = minusColor;
                                } else {
                                    color = baseColor;
                                }
                            }else{
                                color = textBaseColor;
                            }
                        }

                        tvVal.setTextColor(color);
                        tvVal.setText( data.getValueText() + " " + ( pending > 0 ? "( " + count + "+ )" : "( " + count + " )" ));
                    }

                }else if( item.hasMultiValue() ){

                    List<RC_Data> childList = rec.childDic.get( Utility.getDateStr(data.date) );

                    if( childList == null || childList.size() == 0 ){
                        tvVal.setTextColor(offColor);
                        tvVal.setText(data.getValueText());
                    }else {
                        int color = offColor;
                        int count = 0;

                        // Counts children that have a value. Time-stamp items show only the parent
                        // text in parentheses, while others add the count, as in "12 ( 3 )".
                        for( RC_Data child : childList ) {
                            if (child.value != null) count++;
                        }
                        if( count > 0 ) {
                            if( item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS ){
                                tvVal.setText( "( " + data.getValueText() + " )");
                            }else {
                                tvVal.setText(data.getValueText() + " ( " + count + " )");
                            }
                            // Reads the parent value whenever at least one child has a value, so
                            // the parent must be filled in that case.
                            if (data.value.doubleValue() < 0.0) {
                                color = minusColor;
                            } else {
                                color = baseColor;
                            }
                        }else {
                            color = textBaseColor;
                            tvVal.setText(data.getValueText());
                        }
                        tvVal.setTextColor(color);
                    }
                }else if( item.hasSubValue() ){
                    // Dual-value rows render as HTML: time items as a time-zone text, others as
                    // two values colored by sign.
                    if( item.isTime() ){
                        tvVal.setText( Utility.fromHtml(data.makeTimeZoneText(true, baseColor) ));
                    }else {
                        tvVal.setText(Utility.fromHtml(data.makeDualValueText(baseColor, minusColor)));
                    }
                } else {
                    int color = offColor;
                    if( data.value !=null ) {
                        if( data.value.doubleValue() < 0.0 ){
                            color = minusColor;
                        }else {
                            color = baseColor;
                        }
                    }
                    tvVal.setTextColor( color );
                    tvVal.setText( data.getValueText() );
                }

                // Only some row layouts have a comment button. When the item allows comments, an
                // existing comment tints the button and shows its text under the row.
                ImageButton commentBtn = (ImageButton) convertView.findViewById(R.id.btn_comment);
                if( commentBtn != null ) {
                    commentBtn.setTag(position);
                    TextView comment = (TextView) convertView.findViewById(R.id.tv_comment);

                    boolean existingComment = data.textValue != null;

                    if (!item.canComment()) {
                        commentBtn.setVisibility(View.GONE);
                        comment.setVisibility(View.GONE);
                    } else if (existingComment) {
                        commentBtn.setColorFilter((int) dic.get("baseColor"));
                        comment.setVisibility(View.VISIBLE);
                        comment.setText(data.textValue);
                    } else {
                        commentBtn.clearColorFilter();
                        comment.setVisibility(View.GONE);
                    }
                }

            }else{
                // Child rows show their label from textValue and their own value. For two-value
                // items the plain value text is then replaced by the HTML time-zone text.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_list_child, parent, false);
                }

                TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                TextView tvVal = (TextView) convertView.findViewById(R.id.tv_val);

                tvLabel.setText( data.textValue );
                tvLabel.setTextColor(textBaseColor);
                tvVal.setText( data.getChildValueText() );

                if( item.hasMultiAndSubValue() ){
                    tvVal.setText( Utility.fromHtml(data.makeTimeZoneText(true, baseColor) ));
                }else {
                    int valColor = offColor;
                    if (data.value != null) {
                        if( data.value.doubleValue() < 0.0 ){
                            valColor = minusColor;
                        }else {
                            valColor = baseColor;
                        }
                    }
                    tvVal.setTextColor( valColor );
                }
            }

            // Today's row gets its own stateful background; recycled views are reset to the plain
            // one.
            if( Utility.isSameDay(getItem(position).date,mDate) ){
                convertView.setBackgroundResource( R.drawable.list_today_stateful );
            }else{
                convertView.setBackgroundResource( R.drawable.list_white_stateful );
            }

            // slide in rows that were just added or changed
            if( animPosList.contains(position) ){
                animPosList.remove( (Integer)position );

                TranslateAnimation anim = new TranslateAnimation( -pagerAdapter.getCurrentView().getWidth(),0,0,0);
                anim.setDuration(300);
                anim.setInterpolator( new DecelerateInterpolator() );
                convertView.startAnimation(anim);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            ItemInfo item = itemDic.get( getItem(position).item.id );
            if( item.dataType == ItemInfo.DT_FIVE_STARS ){
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the index of the first row on the same day as date, which is the parent row because
     * it comes before its children; returns 0 when no row matches.
     */
    private int getParentPos(List<RC_Data> dataList, Date date){
        int pos = 0;
        for( int i=0; i<dataList.size(); i++ ){
            RC_Data d = dataList.get(i);
            if( Utility.isSameDay(d.date,date) ){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Sorts the day's children if the type needs it, then places the child right after its parent
     * at its index in that list. For example, a parent at row 10 and a child at index 2 give row
     * 13. If the id is not found, the last index is used; an empty or missing list gives parentPos
     * + 1.
     */
    private int getInsertPos(int parentPos,RC_Data child ){
        List<RC_Data> childList = rec.childDic.get(Utility.getDateStr(child.date) );
        if( childList != null ){
            sortIfNeeded(child.item.dataType,childList);
            int pos = 0;
            for( int i=0; i<childList.size(); i++ ){
                RC_Data ch = childList.get(i);
                pos = i;
                if( ch.id == child.id ){
                    break;
                }
            }
            return parentPos + pos + 1;
        }
        return parentPos+1;
    }

    //==============================================================================================

    public class ChartPagerAdapter extends PagerAdapter{
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LinearLayout layout = null;
            if( position<2 ) {

            }else{
                layout = new LinearLayout( getApplicationContext() );
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT) );
                layout.setGravity(Gravity.CENTER);

                ImageView img = new ImageView(getApplicationContext());
                img.setImageResource(R.drawable.loading);
                img.setScaleType(ImageView.ScaleType.CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The 45 dp bottom margin keeps the loading image above the bottom controls.
                params.setMargins(0,0,0,Utility.dpToPx(getApplicationContext(),45));
                img.setLayoutParams( params );
                layout.addView(img);

                container.addView(layout);

                // The renderer holds this page's layout so it can replace the spinner on the right
                // page when done.
                LinearLayout taskLayout = layout;

                // render the chart off the main thread and show it as a bitmap
                AsyncTask<Void, Void, View> task = new AsyncTask<Void, Void, View>() {
                    @Override
                    protected View doInBackground(Void...params) {
                        int diff = position - START_PAGE;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(mDate);
                        calendar.add(Calendar.MONTH, diff);
                        List<RC_Data> dataList = rec.getDataList(graphPeriod, calendar.getTime(), true);

                        ChartView chartView = new ChartView(getApplicationContext());
                        // The chart is sized to contentLayout's current bounds, which are read on
                        // the worker thread.
                        Rect rect = new Rect(contentLayout.getLeft(), contentLayout.getTop(), contentLayout.getRight(), contentLayout.getBottom());
                        chartView.setData(rect, dataList, graphPeriod,  false);

                        LinearLayout ll = new LinearLayout(getApplicationContext());
                        ll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT) );
                        ll.setOrientation(LinearLayout.VERTICAL);

                        ImageView iv = new ImageView(getApplicationContext());
                        iv.setImageBitmap(chartView.createBitmap());
                        ll.addView(iv);

                        return ll;
                    }

                    @Override
                    protected void onPostExecute(View view) {
                        // The bitmap may be taller than the page, so it is placed inside a
                        // ScrollView.
                        taskLayout.removeAllViews();
                        ScrollView scrollView = new ScrollView(getApplicationContext());
                        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                        taskLayout.addView(scrollView);
                        scrollView.addView(view);
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return layout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView( (View)object );
        }

        @Override
        public int getCount() {
            return 2000;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    //==============================================================================================

    public class GraphPagerAdapter extends PagerAdapter{

        GraphView _graph;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            GraphView graph = null;
            if( position<2 ) {

            }else{
                graph = new GraphView( getApplicationContext() );
                graph.rec = rec;

                Rect rect = new Rect(contentLayout.getLeft(), contentLayout.getTop(), contentLayout.getRight(), contentLayout.getBottom());

                // A tap opens the info box. A position change refreshes the box, so posIsChanged
                // relies on graphInfoBox already existing.
                graph.setCallBack(new GraphView.GraphViewCallBack() {
                    @Override
                    public void didTapGraph(int position) {
                        DetailActivity.this.showGraphInfoBox(position);
                    }
                    @Override
                    public void posIsChanged(int position) {
                        graphInfoBox.drawTextViews(graphPagerAdapter.getCurrentRecords().get(position),rec);
                    }
                });

                container.addView(graph);

                int diff = position - START_PAGE;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDate);
                calendar.add(Calendar.MONTH, diff);

                List<RC_Data> dataList;

                // In latest mode every page shows the 56 days up to now whatever its month, which
                // is why setPagerAdapter locks swiping.
                if( graphPeriod == 0 ){
                    dataList = rec.getDataListForLatest(new Date(),false);
                }else {
                    dataList = rec.getDataList(graphPeriod, calendar.getTime(), false);
                }

                graph.setData(rect,dataList,graphPeriod,graphType,false);
            }
            return graph;
        }

        public GraphView getCurrentView(){
            return _graph;
        }

        public List<RC_Data> getCurrentRecords(){
            return _graph.dfd.dataList;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            _graph = (GraphView) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView( (View)object );
        }

        @Override
        public int getCount() {
            return 2000;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    public void showGraphInfoBox(int position){

        if( graphInfoBox != null ) return;

        viewPager.swipeLock = true;

        graphInfoBox = new GraphInfoBox(getApplicationContext());
        graphInfoBox.setCallBack(new GraphInfoBox.GraphInfoBoxCallBack() {
            @Override
            public void didMovePos(int move) {
                // Moves the selection by move points on the current graph and shows the newly
                // selected record.
                GraphView graph = graphPagerAdapter.getCurrentView();
                int position = graph.moveSelectedPos(move);
                graphInfoBox.drawTextViews(graphPagerAdapter.getCurrentRecords().get(position), rec);
            }
            @Override
            public void didClickInput() {
                // Works like a list tap: multi-value items send a new record with id -1 so the
                // picker adds a child; others send the selected record to edit.
                if (NumbersActivity.isOpened || TextEditorActivity.isOpened) return;
                GraphView graph = graphPagerAdapter.getCurrentView();
                RC_Data data = graph.dfd.dataList.get(graph.getSelectedPos());

                touchedData = data;
                RC_Data sendingData;

                if( item.hasMultiValue() ){
                    sendingData = new RC_Data(item,-1,touchedData.date,null,null,null,null);
                }else{
                    sendingData = touchedData;
                }

                Intent intent = new Intent(DetailActivity.this, NumbersActivity.class);
                NumbersBundle nb = new NumbersBundle(getApplicationContext(), sendingData);
                intent.putExtra("NumbersBundle", nb);
                intent.putExtra("onDetailScreen", true);
                startActivityForResult(intent, ACT_NUMBERS);
                overridePendingTransition(0, R.animator.fade_in);
            }
            @Override
            public void closeAnimationIsFinished() {
                // Runs after the close animation. It clears the graph's highlight and drops the
                // box; swiping stays locked in latest mode.
                GraphView graph = graphPagerAdapter.getCurrentView();
                graph.showingGraphInfoBox = false;
                graph.invalidate();
                frameLayout.removeView(graphInfoBox);
                graphInfoBox = null;
                if( graphPeriod != 0 ) {
                    viewPager.swipeLock = false;
                }
            }
            @Override
            public void didClickClose(){
            }
        });

        graphInfoBox.drawTextViews( graphPagerAdapter.getCurrentRecords().get(position), rec);

        frameLayout.addView(graphInfoBox);
        graphInfoBox.openWithAnimation();
    }

    //==============================================================================================
    // After ACT
    //==============================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if( requestCode == ACT_NUMBERS && resultCode == RESULT_OK ){

            // After recreation touchedData is null, so it is rebuilt from touchedPos; if that
            // fails, an error toast is shown and nothing changes.
            touchedData = getTouchedData();
            if (touchedData == null) {
                String msg = getResources().getString(R.string.msg_input_error);
                Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }

            dataIsChanged = true;
            NumbersBundle nb = (NumbersBundle)intent.getSerializableExtra("NumbersBundle");

            if( nb.data.item.hasMultiValue() ){
                RC_Data child;
                if( nb.task == NumbersBundle.PICKER_TASK_NEW ){

                    // A new child with no value, no sub value and no text is dropped without being
                    // saved.
                    if( nb.data.value == null && nb.data.subValue == null && nb.data.textValue == null) return;

                    RC_Data parent = touchedData;

                    child = new RC_Data(touchedData.item,-1,touchedData.date, nb.data.value, nb.data.subValue, nb.data.textValue, nb.data.extra);
                    child.isChildData = true;

                    List<RC_Data> newChilds = new ArrayList<>();
                    newChilds.add( child );
                    recordChildData(newChilds, parent);

                    if( viewType == DETAIL_VIEW_TYPE_LIST ) {
                        // Here touchedPos is the parent row, because a tap on a parent opens the
                        // picker for a new child.
                        int insertPos = getInsertPos(touchedPos, child);
                        pagerAdapter.getCurrentRecords().add(insertPos, child);
                        pagerAdapter.getRecordAdapter().animPosList.add(insertPos);
                        pagerAdapter.redrawCurrentList();
                    }else{

                        // In graph mode there is no list to insert into, so the day's children are
                        // sorted, the graph's positions recalculated and the info box redrawn.
                        String dateStr = Utility.getDateStr(parent.date);
                        List<RC_Data> childList = rec.childDic.get(dateStr);
                        sortIfNeeded(parent.item.dataType,childList);

                        graphPagerAdapter.getCurrentView().dfd.calcPositions();
                        graphPagerAdapter.getCurrentView().invalidate();

                        GraphView graph = graphPagerAdapter.getCurrentView();
                        graphInfoBox.redrawValue(graph.dfd.dataList.get(graph.getSelectedPos()),rec);
                    }

                }else if( nb.task == NumbersBundle.PICKER_TASK_EDIT ){
                    // Edits write value, subValue and textValue into the child row in place; the
                    // parent is found through the list page.
                    child = touchedData;

                    child.value = nb.data.value;
                    child.subValue = nb.data.subValue;
                    child.textValue = nb.data.textValue;

                    int parentPos = getParentPos(pagerAdapter.getCurrentRecords(),child.date);
                    RC_Data parent = pagerAdapter.getCurrentRecords().get(parentPos);

                    List<RC_Data> childList = rec.childDic.get( Utility.getDateStr(parent.date) );

                    int animatePos;
                    // For time-ordered types the edited child is taken out and put back at its
                    // sorted place, and that new row is animated.
                    if( child.item.dataType == ItemInfo.DT_TIME_STAMP_HM || child.item.dataType == ItemInfo.DT_TIME_STAMP_HMS
                            || child.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || child.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS ){
                        // sorted types: move the edited row to its new position
                        pagerAdapter.getCurrentRecords().remove(child);
                        int insertPos = getInsertPos(parentPos,child);
                        pagerAdapter.getCurrentRecords().add(insertPos,child);
                        animatePos = insertPos;
                    }else{
                        animatePos = touchedPos;
                    }
                    model.updateChildRecord(child,parent,childList);
                    pagerAdapter.getRecordAdapter().animPosList.add(animatePos);
                    pagerAdapter.redrawCurrentList();

                }else if( nb.task == NumbersBundle.PICKER_TASK_DELETE ){

                    child = touchedData;
                    int parentPos = getParentPos(pagerAdapter.getCurrentRecords(),child.date);
                    RC_Data parent = pagerAdapter.getCurrentRecords().get(parentPos);
                    List<RC_Data> deleteTargets = new ArrayList<>();
                    deleteTargets.add(child);

                    // The row collapses and leaves the list after the animation, while the store
                    // and dictionary are updated now.
                    setCellDeleteAction();
                    deleteChildData(deleteTargets,parent);
                }
            }else{
                // Single-value result: the three fields are copied into the record, the list row
                // slides in or the graph is recalculated, and the record is saved.
                touchedData.value = nb.data.value;
                touchedData.subValue = nb.data.subValue;
                touchedData.textValue = nb.data.textValue;

                if( viewType == DETAIL_VIEW_TYPE_LIST ) {
                    pagerAdapter.getRecordAdapter().animPosList.add(touchedPos);
                    pagerAdapter.redrawCurrentList();
                }else{
                    graphPagerAdapter.getCurrentView().dfd.calcPositions();
                    graphPagerAdapter.getCurrentView().invalidate();

                    GraphView graph = graphPagerAdapter.getCurrentView();
                    graphInfoBox.redrawValue(graph.dfd.dataList.get(graph.getSelectedPos()),rec);
                }

                recordData(touchedData);
            }
        }else if( requestCode == ACT_TEXT_EDITOR && resultCode == RESULT_OK ){

            touchedData = getTouchedData();
            if (touchedData == null) {
                String msg = getResources().getString(R.string.msg_input_error);
                Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }

            dataIsChanged = true;
            // Only textValue is taken from the returned record.
            RC_Data data = (RC_Data)intent.getSerializableExtra("data");
            touchedData.textValue = data.textValue;

            pagerAdapter.getRecordAdapter().animPosList.add(touchedPos);
            pagerAdapter.redrawCurrentList();

            recordData(touchedData);
        }else if( requestCode == ACT_TEXT_SEARCH && resultCode == RESULT_OK ){
            // The search screen saved its edits itself, so the records are read again.
            ArrayList<RC_Data> editList = (ArrayList<RC_Data>)intent.getSerializableExtra("editList");
            if( editList != null && editList.size() > 0 ){
                dataIsChanged = true;
                loadDicAndSetAdapter();
            }
        }
    }

    /**
     * Returns the cached record, or looks it up by touchedPos on the current list page. Any
     * failure there, such as no list page or an out-of-range index, returns null.
     */
    private RC_Data getTouchedData(){
        if( touchedData == null ) {
            try {
                touchedData = pagerAdapter.getCurrentRecords().get(touchedPos);
            }catch (Exception e){
                return null;
            }
        }
        return touchedData;
    }

    /**
     * The visible child index is touchedPos minus the first visible position; for example,
     * touchedPos 12 with row 9 at the top gives child 3. A row that is off screen yields null.
     */
    private View getTouchedView(){
        if( touchedView == null ) {
            try {
                ListView lv = pagerAdapter.getCurrentView();
                int targetPos = touchedPos - lv.getFirstVisiblePosition();
                touchedView = lv.getChildAt(targetPos);
            }catch (Exception e){
                return null;
            }
        }
        return touchedView;
    }

    //==============================================================================================
    // Database
    //==============================================================================================

    private void recordData(RC_Data data ){

        model.writeRecord(data);

        if( data.id < 0 ){
            rec.deleteFromDataDic(data.date);
        }else {
            rec.addToDataDic(data.date, data);
        }
    }

    private void recordChildData(List<RC_Data>newChilds, RC_Data parent ){

        // A parent without an id is added to the day dictionary first, so the day has an entry for
        // its children.
        if( parent.id < 0 ){
            rec.addToDataDic(parent.date, parent);
        }

        String dateStr = Utility.getDateStr(parent.date);
        List<RC_Data> childList = rec.childDic.get(dateStr);
        // Creates and registers the day's child list when it is missing, so the model always gets
        // a list to work with.
        if(childList == null) {
            childList = new ArrayList<RC_Data>();
            rec.childDic.put(dateStr,childList);
        }

        model.writeChildRecords(newChilds,parent,childList);
    }

    private void deleteChildData(List<RC_Data>delTargetChilds, RC_Data parent){

        // After the model deletes the children, a parent left with a negative id is removed from
        // the day dictionary.
        List<RC_Data> childList = rec.childDic.get(Utility.getDateStr(parent.date));

        model.deleteChildRecord(delTargetChilds, parent, childList);

        if( parent.id < 0 ){
            rec.deleteFromDataDic(parent.date);
        }
    }

    private void sortIfNeeded(int dataType , List<RC_Data> childList){
        // Only the four time-based types are ordered, in place, by TimeValueComparator; other
        // child lists keep their order.
        if( dataType == ItemInfo.DT_TIME_STAMP_HM
                || dataType == ItemInfo.DT_TIME_STAMP_HMS
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS ){
            Collections.sort(childList, new TimeValueComparator());
        }
    }

    //==============================================================================================
    // Animation
    //==============================================================================================

    private void setCellDeleteAction(){
        // Returns early when no row view can be found; otherwise the row's height is animated to
        // zero over 250 ms.
        touchedView = getTouchedView();
        if( touchedView == null ) return;

        int currentHeight = touchedView.getHeight();
        int targetHeight = 0;

        // collapse the row, then drop its record from the list
        ValueAnimator heightValueAnimator = ValueAnimator.ofInt( currentHeight, targetHeight );
        heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the row's layout params.
                Integer val = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = touchedView.getLayoutParams();
                layoutParams.height = val;
                touchedView.setLayoutParams(layoutParams);
            }
        });
        heightValueAnimator.setDuration(250);
        heightValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                _animating = true;
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                _animating = false;
                // The record is removed when the animation ends or is cancelled, so the list
                // always loses the row either way.
                pagerAdapter.getCurrentRecords().remove(touchedData);
                pagerAdapter.redrawCurrentList();
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                Log.d("", "______________onAnimationCancel");
                _animating = false;
                pagerAdapter.getCurrentRecords().remove(touchedData);
                pagerAdapter.redrawCurrentList();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        heightValueAnimator.start();
    }

    //==============================================================================================
    // Activity life cycle
    //==============================================================================================

    @Override
    public void finish() {
        // The slide transition runs on every close, including the back-key path through clickBack.
        super.finish();
        overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
    }

    public void setAd(){
        // Creates a banner view and hands it, with the layout slot, to AdManager.
        adLayout = (LinearLayout)findViewById(R.id.ad_layout);
        adView = new AdView(this);
        AdManager am = new AdManager(adLayout,adView, 2);
        am.setBanner();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes whichever overlay is open, in the order calendar, summary, then the
        // copy-paste popup, and consumes the key; with none open, the screen closes with its
        // result.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            if( myCalendar != null ){
                myCalendar.closeCalendar();
                return true;
            }else if( summary != null ){
                summary.close();
                return true;
            }else if( ccp != null ){
                ccp.close();
                ccp = null;
                return true;
            }
            clickBack(null);
        }
        return super.onKeyDown( keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    //==============================================================================================
    // save & restore instance
    //==============================================================================================

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the mode, the shown month as a date string and touchedPos; touchedData is not
        // saved and is rebuilt by getTouchedData.
        super.onSaveInstanceState(outState);
        outState.putInt("viewType",viewType);
        String currentDateStr = Utility.getDateStr(currentDate);
        outState.putString("CURRENT_DATE",currentDateStr);
        outState.putInt("touchedPos",touchedPos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and overrides the mode and date taken from the intent; the adapter
        // attached on focus then uses these values.
        super.onRestoreInstanceState(savedInstanceState);
        viewType = savedInstanceState.getInt("viewType");
        setViews();
        String dateStr = savedInstanceState.getString("CURRENT_DATE");
        currentDate = Utility.getDateFromText(dateStr);
        touchedPos = savedInstanceState.getInt("touchedPos");
        setDateLbl();
    }
}
