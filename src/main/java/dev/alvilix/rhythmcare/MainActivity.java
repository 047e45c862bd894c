/*
 * Shows one list of tracked items per day in a ViewPager that behaves as if endless. It has 2000
 * pages, and page START_PAGE stands for mDate, which is today truncated to midnight. Each page is
 * a SortableListView whose ListAdapter starts with blank placeholder records and is refilled in
 * the background from Model. Taps on rows, option buttons, star dots and counter buttons change
 * records on the primary page (tracked in _lv), redraw the list and write through Model. Results
 * from the number and text editors come back to onActivityResult and are matched to the touched
 * record through touchedPos, touchedData and touchedView. The header labels and the optional week
 * calendar follow currentDate, and category mode (categorized) narrows the primary list to
 * separator rows.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannedString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import dev.alvilix.mycalendar.MyCalendar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Saved under "appVersion" by checkVersion. When this is raised, existing installs see the
     * update message once on their next start.
     */
    public static final int VERSION_CODE = 20;
    public static final int REQUEST_BORDER = 100;

    /**
     * Request codes given to startActivityForResult. onActivityResult picks its branch by
     * comparing with these, so the values it tests must stay distinct from each other.
     */
    public static final int ACT_SETTING = 1, ACT_DETAIL = 2, NUMBERS = 3, TEXT_EDITOR = 4;
    public static final int ACT_REVIEW = 5;
    public static final int ACT_GRAPHVIEWER = 6;
    public static final String NOVA_LITE = "7F0D0A527E5073504EEF3AAE01AD084F";
    public static final String AQUOS_CRYSTAL = "6A3638CA7641066800CEDFFC826423C9";

    public static final int REQUEST_CYCLE = 5;

    // --- layout ---
    private LinearLayout calendarLayout;
    /**
     * The day shown on the primary page. Swiping sets it to mDate plus the page's offset from
     * START_PAGE, and the calendar callbacks set it to the day they report. setDateLbl compares it
     * with mDate to decide whether the header shows today.
     */
    Date currentDate;

    // --- adapter ---
    ListPagerAdapter pagerAdapter;

    // --- etc ---
    protected Model model;
    /**
     * Item definitions held by the application object, keyed by item id. Counting, updatePos and
     * getView read the data type and other settings from here by looking up data.item.id.
     */
    private HashMap<Long, ItemInfo> itemDic;
    /**
     * Theme values held by the application object. This class reads "baseColor", "minusColor" and
     * "offIconColor" as Integer, and passes the whole map to Utility for the top box colours.
     */
    private HashMap<String, Object> dic;

    private UserInfo userInfo;

    // --- prefarence ---
    SharedPreferences pref;
    /**
     * Used only to save "appVersion". commit() writes synchronously, so the version is stored
     * before the info screen is shown.
     */
    SharedPreferences.Editor editor;

    /**
     * ---- selected item  -----
     */
    int touchedPos = 0;
    /**
     * touchedPos is the adapter position of the last tapped row and is kept across recreation.
     * touchedView and touchedData are not saved, so after recreation getTouchedView and
     * getTouchedData rebuild them from touchedPos.
     */
    View touchedView = null;
    RC_Data touchedData = null;

    // --- calendar ----
    MyCalendar myCalendar = null;

    // --- viewpager ---

    MyViewPager viewPager;
    /**
     * When true, the primary list holds only separator rows and swiping is locked. Back, a tap on
     * the top box or a separator tap brings the full list back.
     */
    private boolean categorized; // カテゴリのみ表示中

    TextView tvYearMonth, tvDay, tvDow;
    /**
     * First visible position of the primary list and the top offset of its first row.
     * instantiateItem applies them to every new page so all days open at the same scroll, and they
     * also survive recreation.
     */
    private int scrollPos, scrollY;

    /**
     * Page index for mDate. With getCount() at 2000, positions 0..1999 give offsets from -1000 to
     * +999 days.
     */
    final int START_PAGE = 1000;

    private LinearLayout topBox;
    /**
     * True while the upgrade cleanup overlay is shown; onKeyDown swallows Back during that time.
     */
    private boolean proccessing;
    /**
     * Text colour for values not yet entered, such as an empty counter.
     */
    int offTextColor = Color.LTGRAY;

    // --- ad ----
    AdView adView;
    private LinearLayout adLayout;
    boolean didReloadAd = false;

    // ○-------------------------------------------------○
    // Override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.top);

        model = new Model(getApplicationContext());

        // The preference file name must stay as it is, or the stored appVersion can no longer be
        // found and checkVersion treats the install as new.
        pref = getSharedPreferences("CalorieNote", Activity.MODE_PRIVATE);
        editor = pref.edit();
        userInfo = new UserInfo(getApplicationContext());
        userInfo.logInfo();
        MyApplication app = (MyApplication) getApplicationContext();
        itemDic = app.getItemDic();
        dic = app.getDic();
        app.getTracker();
        topBox = (LinearLayout) findViewById(R.id.layout_topbox);
        // A long press jumps back to today, except in category mode. If the real date has moved
        // past mDate (the app stayed open over midnight), the adapter is set again so that every
        // page works out its date from the new mDate. Otherwise the pager just scrolls to
        // START_PAGE with animation.
        topBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!categorized) {
                    Date today = getToday();
                    boolean todayIsWrong = false;
                    if (!Utility.isSameDay(mDate, today)) {
                        todayIsWrong = true;
                    }
                    mDate = today;
                    currentDate = today;
                    if (todayIsWrong) {
                        int diff = Utility.getDayDiff(mDate, currentDate);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(START_PAGE - diff);
                        setDateLbl();
                    } else {
                        viewPager.setCurrentItem(START_PAGE, true);
                    }
                    // An open week calendar is closed, because it may be showing a different week.
                    if (myCalendar != null) {
                        myCalendar.closeCalendar();
                    }
                }
                return true;
            }
        });

        // --- Calendar View ---
        calendarLayout = (LinearLayout) findViewById(R.id.layout_calendar);

        // mDate must be set before setDateLbl and before the adapter builds pages, because both
        // compute from it.
        mDate = getToday();
        currentDate = mDate;
        viewPager = (MyViewPager) findViewById(R.id.my_viewpager);
        tvYearMonth = (TextView) findViewById(R.id.tv_year_month);
        tvDay = (TextView) findViewById(R.id.tv_day);
        tvDow = (TextView) findViewById(R.id.tv_dow);
        setDateLbl();
        // When a drag begins, every attached list is scrolled to the primary list's position, so
        // the neighbouring day slides in at the same place. When the pager settles, currentDate
        // and the header are recomputed from the target page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    for (SortableListView lv : viewPager.getChildListViews()) {
                        int scrollPos = pagerAdapter.getCurrentView().getFirstVisiblePosition();
                        int scrollY = 0;
                        SortableListView sortableListView = pagerAdapter.getCurrentView();
                        if (sortableListView.getChildCount() > 0) {
                            scrollY = sortableListView.getChildAt(0).getTop();
                        }
                        lv.setSelectionFromTop(scrollPos, scrollY);
                    }

                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {

                    // Example: settling on page 1003 gives a diff of 3, so currentDate becomes
                    // three days after mDate and the week calendar is redrawn for it.
                    int diff = viewPager.getCurrentItem() - START_PAGE;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mDate);
                    calendar.add(Calendar.DATE, diff);
                    currentDate = calendar.getTime();

                    setDateLbl();
                    if (myCalendar != null) {
                        myCalendar.redrawWeekCalendar(currentDate);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // The adapter is attached first, then the pager is moved to START_PAGE, so the first page
        // shown is mDate.
        pagerAdapter = new ListPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(START_PAGE);


        // Order on start: banner ad, external folder, then the version check, which may lay an
        // overlay over everything and open an info screen.
        setAd();

        makeDir();

        checkVersion();
    }

    Date mDate;

    /**
     * Rebuilding the day through GregorianCalendar(year, month, day) drops the time of day. This
     * keeps mDate at local midnight, so day comparisons and page offsets work on whole days.
     */
    private Date getToday() {
        Date date = new Date();
        // 時刻を切り捨てた今日の日付
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar todayCalendar = new GregorianCalendar(year, month, day);
        return todayCalendar.getTime();
    }


    /**
     * アプリのバージョンをチェックして、古かったらinfomationの画面を表示する
     */
    private void checkVersion() {
        // A stored 0 means the key was missing: a first run, or a version that never saved it.
        // Example: a stored 8 runs the cleanup and also falls into the update branch below; a
        // stored 15 only shows the update message; a stored 20 does nothing.
        int currentAppVersion = pref.getInt("appVersion", 0);
        if (currentAppVersion > 0 && currentAppVersion < 12) {
            proccessing = true;
            // A full-window overlay is added on top of the content while model.deleteGarbage runs
            // on a background thread. onPostExecute removes it on the main thread and clears
            // proccessing.
            View processingScreen = getLayoutInflater().inflate(R.layout.proccessing, null);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(processingScreen, param);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    model.deleteGarbage();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    ViewGroup parent = (ViewGroup) processingScreen.getParent();
                    parent.removeView(processingScreen);
                    proccessing = false;
                }
            };
            task.execute();
        }
        if (currentAppVersion == 0) { // はじめて、もしくはバージョン記録がなかった場合

            dispInfo(MessageBoxActivity.MESSAGE_INFO_WELCOME);

            // The new version is written right away, so the welcome or update screen appears only
            // once for each version.
            editor.putInt("appVersion", VERSION_CODE);
            editor.commit();
        } else if (currentAppVersion < VERSION_CODE) { // バージョンアップしたとき

            dispInfo(MessageBoxActivity.MESSAGE_INFO_UPDATE);

            editor.putInt("appVersion", VERSION_CODE);
            editor.commit();
        }
    }

    /**
     * Builds the path of "rhythmcare.db" under a "RhythmCare" folder at the root of external
     * storage, and creates only the folder. The database file itself is not touched here.
     */
    public void makeDir() {
        String DB_NAME = "rhythmcare.db";
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + "RhythmCare" + "/" + DB_NAME;
        File file = new File(path);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Opens MessageBoxActivity with the message type in the "msgType" extra. No result is
     * expected; the new screen fades in.
     */
    private void dispInfo(int msgType) {
        Intent intent = new Intent(this, MessageBoxActivity.class);
        intent.putExtra("msgType", msgType);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.no_action);
    }

    /**
     * True only when the device is online, at least 100 records exist, the review flag is 0 and
     * the open count is a multiple of 5. Example: with 120 records, flag 0 and count 10, it
     * returns true; with count 12, it returns false. Offline, it only logs and returns false.
     */
    public boolean needdToReqReview() {
        boolean needed = false;
        if (!Utility.isConnected(getApplicationContext())) {
            Log.d("----->>>", "ネットにつながっていません。");
        } else if (userInfo.getSizeOfRecord() >= 100 && userInfo.getReview() == 0 && (userInfo.getCountOfOpen() % 5) == 0) {
            needed = true;
        }
        return needed;
    }

    /**
     * The answer returns to onActivityResult under ACT_REVIEW, where it updates the review flag in
     * userInfo.
     */
    public void reqReview() {
        if (needdToReqReview()) {
            Intent intent = new Intent(this, ReviewActivity.class);
            startActivityForResult(intent, ACT_REVIEW);
            overridePendingTransition(R.animator.fade_in, R.animator.no_action);
        }
    }

    // ------------------------------------------
    // 画面描画

    @SuppressLint("NewApi")
    private void setDateLbl() {

        // mDate (today) and currentDate (the shown day) are broken into fields to decide isToday.
        // Today's header gets full white text and the "today" box colour. Other days get white at
        // alpha 128, which is about half transparent.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(currentDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dow = calendar.get(Calendar.DAY_OF_WEEK);

        boolean isToday = false;
        if ((currentYear == year) && (currentMonth == month) && (currentDay == day)) {
            isToday = true;
        }

        // On API 21 and later, the box gets a solid colour and the status bar is tinted to match.
        // Older versions get a gradient instead. Below API 16, setBackgroundDrawable is used
        // because setBackground does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int boxColor = Utility.getTopBoxColor(dic, isToday);
            int statusBarColor = Utility.getStatusBarColor(boxColor);
            changeStatusBarColor(statusBarColor);
            topBox.setBackgroundColor(boxColor);

        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                topBox.setBackgroundDrawable(Utility.getGradient(dic, isToday));
            } else {
                topBox.setBackground(Utility.getGradient(dic, isToday));
            }
        }

        Resources res = getResources();
        // The language resource picks the order: Japanese shows the year and "年" before the month,
        // and other languages show the month and then the year. Calendar.MONTH counts from zero,
        // so month + 1 hands getMonthName a value from 1 to 12.
        if (res.getString(R.string.language).equals("japanese")) {
            tvYearMonth.setText(year + "年" + Utility.getMonthName(getApplicationContext(), month + 1));
        } else {
            tvYearMonth.setText(Utility.getMonthName(getApplicationContext(), month + 1) + " " + year);
        }
        int textColor;
        if (isToday) {
            textColor = Color.WHITE;
        } else {
            textColor = Color.argb(128, 255, 255, 255);
        }
        tvYearMonth.setTextColor(textColor);

        tvDay.setText(day + "");
        tvDay.setTextColor(textColor);

        // dow comes straight from Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
        // (Saturday).
        tvDow.setText(Utility.getWeekdayName(getApplicationContext(), dow, true));
        tvDow.setTextColor(textColor);
    }

    /**
     * Called only from the API 21 branch of setDateLbl. Any exception is printed and swallowed, so
     * the header labels are still updated.
     */
    @SuppressLint("NewApi")
    private void changeStatusBarColor(int color) {
        try {
            Window window = getWindow();
            // 半透明フラグを外してシステムバー背景の描画を有効にする
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one new child record under touchedData. If the page has no child list for the item yet,
     * an empty list is first registered in the current childDic. This way the list handed to
     * model.writeChildRecords, and sorted afterwards, is the one the adapter reads when drawing.
     */
    private void writeChilds(RC_Data child, RC_Data data) {
        List<RC_Data> newChilds = new ArrayList<RC_Data>();
        newChilds.add(child);
        List<RC_Data> childList = pagerAdapter.getChildList(touchedData.item.id);
        if (childList == null) {
            childList = new ArrayList<RC_Data>();
            pagerAdapter.getCurrentChildDic().put(data.item.id, childList);
        }
        model.writeChildRecords(newChilds, touchedData, childList);
        sortIfNeeded(data.item.dataType, childList);
    }

    /**
     * Only the four time-based data types are put in order by TimeValueComparator. Other child
     * lists keep the order they already have.
     */
    private void sortIfNeeded(int dataType, List<RC_Data> childList) {
        if (dataType == ItemInfo.DT_TIME_STAMP_HM || dataType == ItemInfo.DT_TIME_STAMP_HMS || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
            Collections.sort(childList, new TimeValueComparator());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Settings can change items and colours, so the header is redrawn and every attached page
        // is reloaded before a review prompt is considered.
        if ((requestCode == ACT_SETTING) && (resultCode == RESULT_OK)) {
            setDateLbl();
            reloadAllList();
            reqReview();

        } else if (requestCode == NUMBERS && resultCode == RESULT_OK) {

            // The edited record comes back deserialized from the Intent, so it is not the object
            // held in the list. getTouchedData finds the live record, and the values are copied
            // onto that record.
            NumbersBundle nb = (NumbersBundle) intent.getSerializableExtra("NumbersBundle");
            touchedData = getTouchedData(nb.data);
            // touchedData is null after recreation. getTouchedData then looks at touchedPos and
            // accepts the record only if the item and day match. If that fails, an error toast is
            // shown and the result is dropped.
            if (touchedData == null) {
                String msg = getResources().getString(R.string.msg_input_error);
                Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
                return;
            }
            RC_Data data = touchedData; // dataが変化すると困るのでpointerをわける。

            // Items with children treat each entry as one of three actions: clear the first
            // pending child, complete it, or add a new child.
            if (nb.data.item.hasMultiValue()) { // 子を持つ場合

                List<RC_Data> childList = pagerAdapter.getChildList(data.item.id);
                RC_Data pending = pagerAdapter.getRecordAdapter().getFirstPendingData(data);
                // An empty result means the user cleared the value, so the first pending child is
                // deleted. With no pending child there is nothing to clear, and the method returns
                // before redrawing.
                if (!nb.data.existsData()) { // 数値を消す場合（＝未入力に戻す場合）

                    if (pending == null) {
                        return;
                    }
                    List<RC_Data> delTargets = new ArrayList<RC_Data>();
                    delTargets.add(pending);
                    model.deleteChildRecord(delTargets, touchedData, childList);

                } else { // 数値を変える場合

                    if (pending != null) { // 未完了の子を更新する場合

                        pending.value = nb.data.value;
                        pending.subValue = nb.data.subValue;
                        pending.textValue = nb.data.textValue;
                        pending.extra = nb.data.extra;
                        model.updateChildRecord(pending, data, childList);

                    } else { // 新しく子を追加する場合

                        // A new child gets id -1 and the parent's item and date. writeChilds sorts
                        // it into place for time-based types.
                        RC_Data newChild = new RC_Data(data.item, -1, data.date, nb.data.value, nb
                                .data.subValue,
                                nb.data.textValue, nb.data.extra);
                        newChild.isChildData = true;
                        writeChilds(newChild, data);
                    }
                }

            } else { // 子を持たない場合

                // Single-value items take all four fields onto the live record, and the whole
                // record is written.
                data.value = nb.data.value;
                data.subValue = nb.data.subValue;
                data.textValue = nb.data.textValue;
                data.extra = nb.data.extra;
                model.writeRecord(data);
            }
            // The list is redrawn before the row view is fetched, so the slide-in animation plays
            // on a row that already shows the new value.
            pagerAdapter.redrawList();

            touchedView = getTouchedView();
            if (touchedView != null) {
                // The row slides in from its own width to the left over 300 ms, slowing down as it
                // arrives.
                TranslateAnimation anim = new TranslateAnimation(-touchedView.getWidth(), 0, 0, 0);
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                touchedView.startAnimation(anim);
            }

        } else if (requestCode == TEXT_EDITOR && resultCode == RESULT_OK) {

            // The text editor returns the record under "data". Only textValue is copied onto the
            // live record.
            RC_Data data = (RC_Data) intent.getSerializableExtra("data");
            touchedData = getTouchedData(data);
            if (touchedData == null) {
                String msg = getResources().getString(R.string.msg_input_error);
                Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
                return;
            }

            touchedData.textValue = data.textValue;
            pagerAdapter.redrawList();

            model.writeRecord(touchedData);

            touchedView = getTouchedView();
            if (touchedView != null) {
                TranslateAnimation anim = new TranslateAnimation(-touchedView.getWidth(), 0, 0, 0);
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                touchedView.startAnimation(anim);
            }

        } else if ((requestCode == ACT_DETAIL) || (requestCode == ACT_GRAPHVIEWER)) {

            // The detail and graph screens report changes through "dataIsChanged". The intent can
            // be null when the user backs out, so the default is false. A review prompt is
            // considered whatever the result code.
            boolean dataIsChanged = false;
            if (intent != null) {
                dataIsChanged = intent.getBooleanExtra("dataIsChanged", false);
            }
            if (dataIsChanged) {
                setDateLbl();
                reloadAllList();
            }
            reqReview();

        } else if (requestCode == ACT_REVIEW) {

            // Tag 1 stores setReview(1, true), tag 2 stores (-1, false) and tag 3 stores (-1,
            // true). A cancel is stored like tag 2. Any other tag changes nothing.
            if (resultCode == RESULT_OK) {
                int tag = intent.getIntExtra("tag", 0);
                if (tag == 1) {
                    Log.d("----->>>", "書いたよ。");
                    userInfo.setReview(1, true);
                } else if (tag == 2) {
                    Log.d("----->>>", "また後で。");
                    userInfo.setReview(-1, false);
                } else if (tag == 3) {
                    Log.d("----->>>", "断る。");
                    userInfo.setReview(-1, true);
                }
            } else { // キャンセル
                Log.d("----->>>", "Review was canceled!!!!!!!");
                userInfo.setReview(-1, false);
            }
        }
    }

    /**
     * A touchedData already set is returned as it is. Otherwise the primary page's record at
     * touchedPos is accepted only if its item id and day match refData. A mismatch, or any
     * exception such as no primary page yet or an index out of range, gives null.
     */
    private RC_Data getTouchedData(RC_Data refData) {
        if (touchedData == null) {
            try {
                RC_Data currentData = pagerAdapter.getCurrentRecords().get(touchedPos);
                if (currentData.item.id == refData.item.id && Utility.isSameDay(currentData.date, refData.date)) {
                    touchedData = currentData;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return touchedData;
    }

    /**
     * A cached view is returned as it is. Otherwise the row is found by turning the adapter
     * position into a child index (touchedPos minus the first visible position). getChildAt gives
     * null when the row is off screen, and an exception gives null too.
     */
    private View getTouchedView() {
        if (touchedView == null) {
            try {
                ListView lv = pagerAdapter.getCurrentView();
                int targetPos = touchedPos - lv.getFirstVisiblePosition();
                touchedView = lv.getChildAt(targetPos);
            } catch (Exception e) {
                return null;
            }
        }
        return touchedView;
    }

    /**
     * Switches between empty (null) and done (1). A value of 0, set by the option button, counts
     * as non-null, so it becomes empty. The icon then pops from scale 0 to 1 around its centre.
     * The touched row must be on screen, because its view is used directly.
     */
    public void setCheckBox() {

        Number current = touchedData.value;
        if (current == null) {
            touchedData.value = 1;
        } else {
            touchedData.value = null;
        }
        pagerAdapter.redrawList();
        ImageView icon = (ImageView) getTouchedView().findViewById(R.id.icon);
        ScaleAnimation anim = new ScaleAnimation(0, 1f, 0, 1f, icon.getWidth() / 2.0f, icon.getHeight() / 2.0f);
        anim.setDuration(150);
        icon.startAnimation(anim);
        model.writeRecord(touchedData);
    }


    // --------------------------------------------
    // --- Button Action
    public void clickInfo(View view) {
        int currentAppVersion = pref.getInt("appVersion", 0);
        if (currentAppVersion <= 1) {
            dispInfo(MessageBoxActivity.MESSAGE_INFO_WELCOME);
        } else {
            dispInfo(MessageBoxActivity.MESSAGE_INFO_UPDATE);
        }
        btnAction(view);
    }

    /**
     * Category mode is dropped only in the flags here. The lists are reloaded when Settings
     * returns RESULT_OK.
     */
    public void clickSettingBtn(View view) {
        categorized = false;
        viewPager.swipeLock = false;
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivityForResult(intent, ACT_SETTING);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        btnAction(view);
    }

    /**
     * getView puts a Bundle in the button's tag with "viewType" and "pos". pos is read against the
     * primary page's records to pick the item and day for DetailActivity. The button pops from
     * scale 1.5 back to 1.
     */
    public void clickGraphBtn(View view) {

        ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, view.getWidth() / 2.0f, view.getHeight() /
                2.0f);
        anim.setDuration(150);
        view.startAnimation(anim);

        final Bundle bundle = (Bundle) view.getTag();
        int viewType = bundle.getInt("viewType");
        int pos = bundle.getInt("pos");
        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("itemId", pagerAdapter.getCurrentRecords().get(pos).item.id);
        intent.putExtra("date", pagerAdapter.getCurrentRecords().get(pos).date);
        startActivityForResult(intent, ACT_DETAIL);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }

    /**
     * The tag holds the row position set by getView, and the detail screen always opens in list
     * view.
     */
    public void clickListBtn(View view) {
        ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, view.getWidth() / 2.0f, view.getHeight() /
                2.0f);
        anim.setDuration(150);
        view.startAnimation(anim);

        int tag = Integer.parseInt(view.getTag().toString());
        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
        intent.putExtra("viewType", DetailActivity.DETAIL_VIEW_TYPE_LIST);
        intent.putExtra("itemId", pagerAdapter.getCurrentRecords().get(tag).item.id);
        intent.putExtra("date", pagerAdapter.getCurrentRecords().get(tag).date);
        startActivityForResult(intent, ACT_DETAIL);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }

    /**
     * Handles the option button on a row. The record and row view are captured first, so an
     * invalid time entry can shake that row's value. A checkbox gets value 0; getView draws that
     * in dark gray and hides this button.
     */
    public void clickOptionBtn(View view) {

        int pos = Integer.parseInt(view.getTag().toString());
        touchedData = pagerAdapter.getCurrentRecords().get(pos);

        ListView lv = pagerAdapter.getCurrentView();
        int targetPos = pos - lv.getFirstVisiblePosition();
        touchedView = lv.getChildAt(targetPos);

        if (touchedData.item.dataType == ItemInfo.DT_CHECK_BOX) {
            touchedData.value = 0;
            model.writeRecord(touchedData);
        } else {

            if (touchedData.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || touchedData.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {

                // For multi time-zone items, a tap fills the first pending child. It sets the
                // start if the start is missing, and otherwise the end. An end earlier than the
                // start (getTimeDiff below 0) is rolled back, the value shakes, a toast is shown
                // and nothing is written. With no pending child, the tap starts a new child.
                int val = Utility.tapTime(touchedData, currentDate); // タップされた時刻

                RC_Data pending = pagerAdapter.getRecordAdapter().getFirstPendingData(touchedData);
                if (pending != null) { // 未入力の子がある場合

                    List<RC_Data> childList = pagerAdapter.getChildList(touchedData.item.id);

                    if (!pending.existsValue()) { // 子の未入力＝具体的には開始時間の未入力（pending）である

                        pending.value = val;

                    } else if (pending.value == null) {

                        pending.value = val;

                    } else { // 子、既存値あり

                        pending.subValue = val;
                        if (pending.getTimeDiff() < 0) {
                            // 時間逆転
                            pending.subValue = null;
                            invalidValueAction(touchedView.findViewById(R.id.tv_val));
                            return;
                        }
                    }
                    model.updateChildRecord(pending, touchedData, childList);

                } else { // 未入力の子がない場合、新たに子を発行
                    RC_Data child = new RC_Data(touchedData.item, -1, touchedData.date, val, null, null,
                            null);
                    child.isChildData = true;
                    writeChilds(child, touchedData);
                }

            } else if (touchedData.item.dataType == ItemInfo.DT_TIME_ZONE_HM || touchedData.item.dataType == ItemInfo.DT_TIME_ZONE_HMS) {

                // A single time zone takes the start on the first tap and the end on the second.
                // An end earlier than the start is rejected the same way. Once both values are
                // set, a tap writes the record unchanged.
                int val = Utility.tapTime(touchedData, currentDate);
                if (!touchedData.existsValue()) {

                    touchedData.value = val;

                } else if (touchedData.subValue == null) {

                    touchedData.subValue = val;
                    if (touchedData.getTimeDiff() < 0) {
                        // 時間逆転
                        touchedData.subValue = null;
                        invalidValueAction(touchedView.findViewById(R.id.tv_val));
                        return;
                    }
                }
                model.writeRecord(touchedData);

            } else if (touchedData.item.dataType == ItemInfo.DT_TIME_HM || touchedData.item.dataType == ItemInfo.DT_TIME_HMS) {

                // タップされた時刻をそのまま記録
                touchedData.value = Utility.tapTime(touchedData, currentDate);
                model.writeRecord(touchedData);

            } else if (touchedData.item.dataType == ItemInfo.DT_TIME_STAMP_HM || touchedData.item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {

                // 子を追加
                int val = Utility.tapTime(touchedData, currentDate);
                RC_Data child = new RC_Data(touchedData.item, -1, touchedData.date, val, null, null,
                        null);
                child.isChildData = true;
                writeChilds(child, touchedData);
            }
        }
        // The icon animation needs the row at pos to be on screen.
        pagerAdapter.redrawList();
        animateIcon(pos);
    }

    /**
     * --- Common Method ----------------------------
     */
    private void btnAction(View view) {
        ScaleAnimation anim = new ScaleAnimation(1.36f, 1.0f, 1.36f, 1.0f, view.getWidth() / 2.0f, view.getHeight() /
                2.0f);
        anim.setDuration(150);
        view.startAnimation(anim);
    }

    /**
     * The shake runs only when the value view was found. The short, centred toast is shown either
     * way.
     */
    private void invalidValueAction(View shakeTarget) {
        if (shakeTarget != null) {
            // -- shake ---
            Utility.shakeView(getApplicationContext(), shakeTarget, null);
        }
        String msg = getResources().getString(R.string.invalid_value);
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Each star button's tag is its star number, and the parent box's tag is the row position.
     * Tapping a new star sets that value. Tapping the current star lowers it by one, and anything
     * below 1 means no entry. Example: at 3, tapping 5 gives 5 and tapping 3 gives 2; at 1,
     * tapping 1 gives null.
     */
    public void clickDot(View view) {
        Integer tap = Integer.parseInt(view.getTag().toString());
        LinearLayout dotBox = (LinearLayout) view.getParent();
        int index = Integer.parseInt(dotBox.getTag().toString());
        Integer current = null;

        // value-dots converter
        RC_Data targetData = pagerAdapter.getCurrentRecords().get(index);
        if (targetData.value != null) {
            current = targetData.value.intValue();
        }
        Integer value;
        if (tap == current) { // same value tapped

            value = current - 1;
        } else {
            value = tap;
        }
        if (value < 1) { // 0以下は未入力
            value = null;
        }
        targetData.value = value;
        pagerAdapter.redrawList();
        model.writeRecord(targetData);

        animateIcon(index);
    }

    /**
     * Counter "+" button. didLongClick changes only the in-memory value and the cell's text, with
     * no redraw and no write. didClick and didClickCanceled redraw the list and write the record.
     * The meaning of the 300 and 50 passed with the listener is up to UpDownButton.
     */
    public void setPlusBtnListener(UpDownButton btn) {
        btn.setUpDownListener(new UpDownButton.UpDownListener() {
                                  @Override
                                  public void didLongClick(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());

                                      ListView lv = pagerAdapter._lv;
                                      int firstVisiblePosition = lv.getFirstVisiblePosition();
                                      int targetPos = pos - firstVisiblePosition;
                                      View cell = lv.getChildAt(targetPos);
                                      TextView tv = (TextView) cell.findViewById(R.id.tv_val);

                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      ItemInfo item = itemDic.get(data.item.id);
                                      Integer val = null;
                                      if (data.value != null) {
                                          // The value is rounded to an int before stepping.
                                          // Example: 4.6 rounds to 5 and steps to 6, then is
                                          // capped at getMAx() if that is lower. An empty counter
                                          // becomes 0, not 1.
                                          val = (int) Math.round(data.value.doubleValue());
                                      }
                                      if (val == null) {
                                          val = 0;
                                      } else {
                                          val += 1;
                                      }
                                      if (val > item.getMAx()) {
                                          val = item.getMAx();
                                      }
                                      data.value = val;
                                      tv.setText("" + val);
                                      tv.setTextColor(((Integer) dic.get("baseColor")).intValue());
                                  }

                                  @Override
                                  public void didClick(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());
                                      Integer val = null;
                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      ItemInfo item = itemDic.get(data.item.id);
                                      if (data.value != null) {
                                          val = (int) Math.round(data.value.doubleValue());
                                      }
                                      if (val == null) {
                                          val = 0;
                                      } else {
                                          val += 1;
                                      }
                                      if (val > item.getMAx()) {
                                          val = item.getMAx();
                                      }
                                      data.value = val;
                                      pagerAdapter.redrawList();
                                      animateIcon(pos);
                                      model.writeRecord(pagerAdapter.getCurrentRecords().get(pos));
                                  }

                                  @Override
                                  public void didClickCanceled(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());
                                      // A cancelled press writes the rounded current value, and an
                                      // empty counter is written as 0.
                                      Integer val = 0;
                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      if (data.value != null) {
                                          val = (int) Math.round(data.value.doubleValue());
                                      }
                                      data.value = val;
                                      pagerAdapter.redrawList();
                                      model.writeRecord(pagerAdapter.getCurrentRecords().get(pos));
                                      animateIcon(pos);
                                  }
                              },
                300, 50);
    }

    /**
     * Counter "-" button. An empty counter stays empty, and stepping below 0 clears it instead of
     * going negative. Example: 2.4 rounds to 2 and becomes 1; 0 becomes null, and the cell shows
     * "0" in the off colour.
     */
    public void setMinusBtnListener(UpDownButton btn) {
        btn.setUpDownListener(new UpDownButton.UpDownListener() {
                                  @Override
                                  public void didLongClick(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());

                                      ListView lv = pagerAdapter._lv;
                                      int firstVisiblePosition = lv.getFirstVisiblePosition();
                                      int targetPos = pos - firstVisiblePosition;
                                      View cell = lv.getChildAt(targetPos);
                                      TextView tv = (TextView) cell.findViewById(R.id.tv_val);

                                      Integer val = null;
                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      if (data.value != null) {
                                          val = (int) Math.round(data.value.doubleValue());
                                      }
                                      if (val != null) {
                                          val -= 1;
                                          if (val < 0) {
                                              val = null;
                                              tv.setTextColor(offTextColor);
                                          }
                                      }
                                      data.value = val;
                                      tv.setText(val == null ? "0" : "" + val);
                                  }

                                  @Override
                                  public void didClick(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());
                                      Integer val = null;
                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      if (data.value != null) {
                                          val = (int) Math.round(data.value.doubleValue());
                                      }
                                      if (val != null) {
                                          val -= 1;
                                          if (val < 0) {
                                              val = null;
                                          }
                                      }
                                      data.value = val;
                                      pagerAdapter.redrawList();
                                      model.writeRecord(pagerAdapter.getCurrentRecords().get(pos));
                                      animateIcon(pos);
                                  }

                                  @Override
                                  public void didClickCanceled(UpDownButton btn) {
                                      int pos = Integer.parseInt(btn.getTag().toString());
                                      Integer val = 0;
                                      RC_Data data = pagerAdapter.getCurrentRecords().get(pos);
                                      if (data.value != null) {
                                          // Unlike the other callbacks, this one truncates with
                                          // intValue, and anything at or below 0 is cleared.
                                          // Example: 2.7 is written as 2, and 0 is written as
                                          // null.
                                          val = data.value.intValue();
                                      }
                                      if (val <= 0) {
                                          val = null;
                                      }
                                      data.value = val;
                                      pagerAdapter.redrawList();
                                      model.writeRecord(pagerAdapter.getCurrentRecords().get(pos));
                                      animateIcon(pos);
                                  }
                              },
                300, 50);
    }

    /*
     *- 要素の見えてる部分のみにアニメーションする
     */
    public void animateIcon(int pos) {
        ListView lv = pagerAdapter._lv;
        int firstVisiblePosition = lv.getFirstVisiblePosition();
        int targetPos = pos - firstVisiblePosition;
        View cell = lv.getChildAt(targetPos);
        ImageView icon = (ImageView) cell.findViewById(R.id.icon);
        ScaleAnimation anim = new ScaleAnimation(0, 1f, 0, 1f, icon.getWidth() / 2.0f, icon.getHeight() /
                2.0f);
        anim.setDuration(150);
        icon.startAnimation(anim);
    }

    // -----------------------------------------
    // --- Calendar ---
    public void clickTopBox(View view) {
        if (categorized) {
            pagerAdapter.uncategorize(null);
        } else if (myCalendar == null) {

            myCalendar = new MyCalendar(this, currentDate,
                    calendarLayout, viewPager, MyCalendar.CALENDAR_WEEK);
            myCalendar.setListener(new MyCalendar.MyCalendarListener() {
                @Override
                public void didSelectkMonth(Date date) {
                }

                @Override
                public void didSelectDayOfMonth(Date date) {
                    // Selecting a day jumps without animation to the page whose offset from
                    // START_PAGE equals that day's distance from mDate, which is the same mapping
                    // instantiateItem uses.
                    currentDate = date;
                    int diff = Utility.getDayDiff(currentDate, mDate);
                    viewPager.setCurrentItem(START_PAGE + diff, false);
                    setDateLbl();
                }

                @Override
                public void didSelectDay(Date date) {
                    // The primary list's scroll is read before moving, then applied to every
                    // attached list, so the chosen day opens at the same position.
                    SortableListView sortableListView = pagerAdapter.getCurrentView();
                    int scrollPos = sortableListView.getFirstVisiblePosition();
                    int scrollY = 0;
                    if (sortableListView.getChildCount() > 0) {
                        scrollY = sortableListView.getChildAt(0).getTop();
                    }
                    currentDate = date;
                    viewPager.setCurrentItem(START_PAGE + Utility.getDayDiff(currentDate, mDate), true);
                    myCalendar.redrawWeekCalendar(currentDate);
                    for (SortableListView lv : viewPager.getChildListViews()) {
                        lv.setSelectionFromTop(scrollPos, scrollY);
                    }
                }

                @Override
                public void didSelectToday(Date date) {
                    // The header is not redrawn here; the smooth scroll passes through the pager
                    // listener's settling branch, which updates it.
                    currentDate = date;
                    viewPager.setCurrentItem(START_PAGE, true);
                }

                @Override
                public void didCloseCalendar() {
                    // Dropping the reference lets the next top-box tap build a new calendar.
                    myCalendar = null;
                }
            });
            myCalendar.openCalendar();

        } else {

            myCalendar.closeCalendar();

        }
    }

    // -----------------------------------------
    // --- Other ---
    public void updatePos() {
        if (categorized) { // カテゴリのみ表示中

            // In category mode, only separators can be moved. The full order is rebuilt: the items
            // before the first separator stay first, then each separator in its new order,
            // followed by the items that came after it in the old order, up to the next separator.
            // Example: A, S1, B, S2, C with S2 moved up becomes A, S2, C, S1, B, numbered 0 to 4.
            List<ItemInfo> activeItems = model.getItemList(false);

            List<ItemInfo> newItems = new ArrayList<ItemInfo>(); // このリストをもとにposを決める

            // 最初のカテゴリより前
            for (ItemInfo itemInfo : activeItems) {
                if (itemInfo.dataType == ItemInfo.DT_SEPARATOR)
                    break;
                newItems.add(itemInfo);
            }

            { // カテゴリごとに、その配下の項目を続ける
                for (RC_Data cateBar : pagerAdapter.getRecordAdapter().dataList) {
                    newItems.add(itemDic.get(cateBar.item.id));
                    boolean hit = false;
                    for (ItemInfo itemInfo : activeItems) {
                        if (hit) {
                            if (itemInfo.dataType == ItemInfo.DT_SEPARATOR)
                                break;
                            newItems.add(itemInfo);
                        } else {
                            if (itemInfo.id == cateBar.item.id) {
                                hit = true;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < newItems.size(); i++) {
                newItems.get(i).pos = i;
            }

            model.resetPosAndInUse(newItems);

        } else {

            // sortedItems holds the same objects stored in itemDic, so contains finds the shown
            // items by identity.
            List<ItemInfo> sortedItems = new ArrayList<ItemInfo>();
            for (int i = 0; i < pagerAdapter.getCurrentRecords().size(); i++) {
                sortedItems.add(itemDic.get(pagerAdapter.getCurrentRecords().get(i).item.id));
            }

            List<Integer> notActive = new ArrayList<Integer>();

            // Items in use but not on this page, such as items inactive on this day, keep their
            // old pos. Null slots are inserted at those indexes in ascending order, so each later
            // insert lands at its final index. Example: shown X, Y, Z with hidden W at 1 gives X,
            // null, Y, Z, so Y becomes 2 and Z becomes 3. Each old pos must not be larger than the
            // list size at the moment it is inserted.
            for (Long itemId : itemDic.keySet()) {
                ItemInfo item = itemDic.get(itemId);

                if (item.inUse && !sortedItems.contains(item)) {
                    notActive.add(item.pos);
                }
            }

            Collections.sort(notActive);
            for (Integer index : notActive) {
                sortedItems.add(index.intValue(), null);
            }
            for (int i = 0; i < sortedItems.size(); i++) {
                ItemInfo item = sortedItems.get(i);
                if (item != null) {
                    item.pos = i;
                }
            }

            reloadAllList();
            model.resetPosAndInUse(sortedItems);
        }
    }

    /**
     * @return <count, recocrdedCount>
     */
    private Bundle getCategoryCount(List<RC_Data> list, long itemId, ListAdapter adapter) {
        boolean hit = false;
        int i = 0, count = 0, recorded = 0;
        for (i = 0; i < list.size(); ++i) {
            RC_Data data = list.get(i);
            ItemInfo item = itemDic.get(list.get(i).item.id);
            if (hit) {
                if (item.dataType == ItemInfo.DT_SEPARATOR)
                    break;
                if (item.hasData()) {

                    int recordCount = list.get(i).getRecordCount();

                    if (item.hasMultiAndSubValue()) {
                        if (data.value != null) {
                            RC_Data pending = adapter.getFirstPendingData(data);
                            if (pending == null) {
                                ++recorded;
                            }
                        }
                    } else if (item.hasSubValue()) { // 幅のあるデータ
                        if (recordCount == 2) {
                            ++recorded;
                        }
                    } else {
                        if (recordCount > 0) {
                            ++recorded;
                        }
                    }
                    ++count;
                }
            } else {
                if (item.id == itemId) {
                    hit = true;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("count", count);
        bundle.putInt("recorded", recorded);

        return bundle;
    }

    /**
     * Builds placeholder records (id -1, all values null) for the items active on date, in model
     * order, so a page can show its rows at once before loadData fills them.
     */
    public List<RC_Data> getEmptyList(Date date) {

        List<RC_Data> arr = new ArrayList<RC_Data>();
        List<ItemInfo> activeItems = model.getItemList(false);
        for (ItemInfo item : activeItems) {
            if (item.isActiveDay(date)) { // active
                arr.add(new RC_Data(item, -1, date, null, null, null, null));
            }
        }
        return arr;
    }

    public void loadData(final Date date, final ListAdapter listAdapter) {
        AsyncTask<Void, Void, List<RC_Data>> task = new AsyncTask<Void, Void, List<RC_Data>>() {

            @Override
            protected List<RC_Data> doInBackground(Void... params) {

                // childDic is assigned from the background thread, while the record list itself is
                // only swapped in onPostExecute.
                List<RC_Data> dataList = model.loadRecords(date);
                listAdapter.childDic = model.loadChildDic(date);
                return dataList;
            }

            // The lists are swapped on the main thread, where the list reads them, as
            // reloadAllList does.
            @Override
            protected void onPostExecute(List<RC_Data> dataList) {
                listAdapter.originalDataList = dataList;
                listAdapter.dataList = dataList;
                listAdapter.setIdMap();
                listAdapter.notifyDataSetChanged();
            }
        };
        // The serial executor runs one task at a time across the process, so page loads queue
        // behind each other and behind reloadAllList tasks.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR); // 順番に処理する
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reloads records and child lists for every page currently attached to the pager, each from
     * its own pageDate. Pages built later load themselves in instantiateItem.
     */
    public void reloadAllList() {
        for (SortableListView lv : viewPager.getChildListViews()) {
            final ListAdapter listAdapter = (ListAdapter) lv.getAdapter();

            AsyncTask<Void, Void, List<RC_Data>> task = new AsyncTask<Void, Void, List<RC_Data>>() {
                @Override
                protected List<RC_Data> doInBackground(Void... params) {
                    List<RC_Data> arr = model.loadRecords(listAdapter.pageDate);
                    listAdapter.childDic = model.loadChildDic(listAdapter.pageDate);
                    return arr;
                }

                @Override
                protected void onPostExecute(List<RC_Data> result) {
                    listAdapter.originalDataList = result;
                    listAdapter.dataList = result;
                    listAdapter.setIdMap();
                    listAdapter.notifyDataSetChanged();
                }
            };
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR); // 順番に処理する
        }
    }

    /**
     * Leaving this screen plays its own exit transition instead of the default one.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.scale_in, R.animator.slide_out_right);
    }

    // --- ad ---------------------------------
    public void setAd() {
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        adView = new AdView(this);

        // The banner is created here, and the lifecycle methods below pause, resume and destroy
        // it.
        AdManager adManager = new AdManager(adLayout, adView, 1);
        adManager.setBanner();
    }

    /**
     * 日付が変わっていたら表示をリセットする
     */
    private void checkDate() {
        Date today = getToday();
        boolean todayIsWrong = false;
        if (!Utility.isSameDay(today, mDate)) {
            todayIsWrong = true;
        }

        if (todayIsWrong) {
            mDate = today;
            int currentPagePos = START_PAGE;
            int diff = Utility.getDayDiff(mDate, currentDate);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPagePos - diff);
            setDateLbl();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the upgrade cleanup runs. In category mode, Back brings back the
        // full list instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (proccessing) {
                return true;
            }
            if (categorized) {
                pagerAdapter.uncategorize(null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen start and stop are reported to Google Analytics to keep its session tracking
        // paired.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        // The day check comes first, so a pager left open over midnight is rebuilt before the user
        // sees it.
        checkDate();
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentDate is saved as text, and the scroll is taken from the primary page. That page
        // must already exist, because getCurrentView returns null before setPrimaryItem has run.
        outState.putString("currentDate", Utility.getDateStr(currentDate));
        SortableListView sortableListView = pagerAdapter.getCurrentView();
        scrollPos = sortableListView.getFirstVisiblePosition();
        scrollY = 0;
        if (sortableListView.getChildCount() > 0) {
            scrollY = sortableListView.getChildAt(0).getTop();
        }
        outState.putInt("scrollPos", scrollPos);
        outState.putInt("scrollY", scrollY);
        outState.putInt("touchedPos", touchedPos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String dateStr = savedInstanceState.getString("currentDate");
        // Only currentDate, the scroll values and touchedPos come back. The scroll values are
        // applied by instantiateItem to the pages it builds.
        currentDate = Utility.getDateFromText(dateStr);
        // The pager comes back on the saved day, so the header follows it.
        setDateLbl();
        scrollPos = savedInstanceState.getInt("scrollPos");
        scrollY = savedInstanceState.getInt("scrollY");
        touchedPos = savedInstanceState.getInt("touchedPos");
    }

    // ---<PagerAdapter>---------------------------
    public class ListPagerAdapter extends PagerAdapter {

        /**
         * Reused by every instantiateItem call. setTime resets it before each add, so the offsets
         * do not pile up.
         */
        private Calendar calendar = Calendar.getInstance();

        // --- Adapter ---------------------------

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // The page object is the list view itself, so checking identity is enough.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return 2000;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Example: position 998 gives a diff of -2, so the page shows the day two days before
            // mDate.
            int diff = position - START_PAGE;

            calendar.setTime(mDate);
            calendar.add(Calendar.DATE, diff);
            Date date = calendar.getTime();

            List<RC_Data> dataList = getEmptyList(date);
            final ListAdapter listAdapter = new ListAdapter(date, dataList);
            SortableListView lv = new SortableListView(getApplicationContext());
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            container.addView(lv);

            // The load is started before the adapter is attached, but onPostExecute runs on the
            // main thread only after this method returns, so the adapter is already in place when
            // the real records arrive.
            loadData(date, listAdapter);

            lv.setAdapter(listAdapter);

            lv.setSelectionFromTop(scrollPos, scrollY);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the tapped position, view and record for whatever the result handlers
                    // need later, then acts according to the item's data type.
                    touchedPos = position;
                    touchedView = view;
                    touchedData = listAdapter.dataList.get(position);
                    final ItemInfo item = touchedData.item;

                    if (item.dataType == ItemInfo.DT_CHECK_BOX) { // 行全体のタップで記入

                        setCheckBox();

                    } else if (item.dataType == ItemInfo.DT_TEXT) {

                        // The editor is opened only when TextEditorActivity.isOpened is false,
                        // which stops a second tap from stacking another editor.
                        if (!TextEditorActivity.isOpened) {
                            Intent intent = new Intent(MainActivity.this, TextEditorActivity.class);
                            intent.putExtra("data", touchedData);
                            intent.putExtra("forTop", true);
                            startActivityForResult(intent, TEXT_EDITOR);
                            overridePendingTransition(R.animator.fade_in, R.animator.no_action);
                        }

                    } else if ((item.dataType == ItemInfo.DT_COUNTER) || (item.dataType == ItemInfo.DT_FIVE_STARS)) {

                        // - do nothing

                    } else if (item.dataType == ItemInfo.DT_SEPARATOR) {
                        // Category mode is switched only when the page has at least two
                        // separators. Leaving it through a separator scrolls that separator to the
                        // top.
                        int separatorCount = getSeparatorCount();
                        if (separatorCount >= 2) {
                            if (categorized) {
                                uncategorize(item);
                            } else {
                                if (myCalendar != null) {
                                    myCalendar.closeCalendar();
                                }
                                categorize();
                            }
                        }
                    } else if (item.dataType == ItemInfo.DT_GRAPH_VIEWER) {
                        // The graph viewer gets the item and the shown day. Its result is handled
                        // together with ACT_DETAIL.
                        Intent intent = new Intent(MainActivity.this, GraphViewerActivity.class);
                        intent.putExtra("item", item);
                        intent.putExtra("date", currentDate);
                        startActivityForResult(intent, ACT_GRAPHVIEWER);
                        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                    } else {
                        if (!NumbersActivity.isOpened) {
                            RC_Data send;
                            // Choosing what to edit: for items with start-and-end children, the
                            // first pending child is sent so the entry completes it, or a blank
                            // child when there is none. Other multi-value items always get a blank
                            // child. Single-value items send the live record itself.
                            if (touchedData.item.hasMultiAndSubValue()) { // 子を持ち、かつ開始・終了の2値を持つもの
                                RC_Data pendingData = listAdapter.getFirstPendingData(touchedData);
                                if (pendingData != null) {
                                    send = pendingData;
                                } else {
                                    send = new RC_Data(item, -1, touchedData.date, null, null, null,
                                            null);
                                }
                            } else if (item.hasMultiValue()) { // 子を持つもの => 必ず新しい入力
                                send = new RC_Data(item, -1, touchedData.date, null, null, null, null);
                            } else { // 単一のもの
                                send = touchedData;
                            }

                            Intent intent = new Intent(MainActivity.this, NumbersActivity.class);
                            NumbersBundle nb = new NumbersBundle(getApplicationContext(), send);
                            // Multi time-zone entries also carry the item's existing children in
                            // nb.childList.
                            if ((send.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM) || (send.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS)) {
                                nb.childList = pagerAdapter.getChildList(send.item.id);
                            }
                            intent.putExtra("NumbersBundle", nb);
                            intent.putExtra("calledBy", NumbersActivity.CALLED_BY_TOP);
                            startActivityForResult(intent, NUMBERS);
                            overridePendingTransition(0, R.animator.fade_in);
                        }
                    }
                }
            });
            return lv;
        }

        /**
         * Saves the scroll, locks swiping and swaps the primary list's dataList for its separator
         * rows alone. originalDataList keeps the full list for the category counts. The list must
         * have at least one visible row, because getChildAt(0) is used.
         */
        public void categorize() {
            categorized = true;
            viewPager.swipeLock = true;
            scrollPos = getCurrentView().getFirstVisiblePosition();
            scrollY = getCurrentView().getChildAt(0).getTop();
            List<RC_Data> list = new ArrayList<RC_Data>();
            for (RC_Data data : pagerAdapter.getCurrentRecords()) {
                ItemInfo itemInfo = itemDic.get(data.item.id);
                if (itemInfo.dataType == ItemInfo.DT_SEPARATOR) {
                    list.add(data);
                }
            }
            getRecordAdapter().dataList = list;
            getRecordAdapter().notifyDataSetChanged();
        }

        /**
         * Leaves category mode by reloading the records of every attached page from the model,
         * rather than by restoring originalDataList. childDic is left as it is.
         */
        public void uncategorize(final ItemInfo item) {
            categorized = false;
            viewPager.swipeLock = false;

            for (SortableListView lv : viewPager.getChildListViews()) {
                final ListAdapter listAdapter = (ListAdapter) lv.getAdapter();

                AsyncTask<Void, Void, List<RC_Data>> task = new AsyncTask<Void, Void, List<RC_Data>>
                        () {
                    @Override
                    protected List<RC_Data> doInBackground(Void... params) {
                        return model.loadRecords(listAdapter.pageDate);
                    }

                    @Override
                    protected void onPostExecute(List<RC_Data> result) {
                        listAdapter.originalDataList = result;
                        listAdapter.dataList = result;
                        listAdapter.setIdMap();
                        listAdapter.notifyDataSetChanged();
                        // Only the list that is primary when the load finishes gets the saved
                        // scroll. If a separator was tapped, the list then smooth-scrolls that
                        // separator to the top.
                        if (lv.equals(getCurrentView())) {
                            getCurrentView().setSelectionFromTop(scrollPos, scrollY);
                            if (item != null) {
                                int pos = getRecordAdapter().getPos(item.id);
                                getCurrentView().smoothScrollToPositionFromTop(pos, 0);
                            }
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // 別Threadで処理する
            }
        }

        /**
         * The primary page set by setPrimaryItem. It is null until the pager has chosen a page for
         * the first time.
         */
        public SortableListView getCurrentView() {
            return _lv;
        }

        public ListAdapter getRecordAdapter() {
            return (ListAdapter) _lv.getAdapter();
        }

        public List<RC_Data> getCurrentRecords() {
            return getRecordAdapter().dataList;
        }

        public HashMap<Long, List<RC_Data>> getCurrentChildDic() {
            return getRecordAdapter().childDic;
        }

        /**
         * Returns null when the page has no child map, or when the item has no children.
         */
        public List<RC_Data> getChildList(long itemId) {
            return getRecordAdapter().childDic == null ? null : getRecordAdapter().childDic.get
                    (itemId);
        }

        public void redrawList() {
            getRecordAdapter().notifyDataSetChanged();
        }

        SortableListView _lv;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this with the page it treats as current, so _lv follows swipes and
            // jumps. Every action aimed at the primary page goes through it.
            _lv = (SortableListView) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view drops the page along with its adapter; nothing else is kept for
            // it.
            container.removeView((View) object);
        }

        /**
         * Counts separator rows on the primary page, using itemDic to read each row's type.
         */
        public int getSeparatorCount() {
            int count = 0;
            for (RC_Data data : getCurrentRecords()) {
                ItemInfo itemInfo = itemDic.get(data.item.id);
                if (itemInfo.dataType == ItemInfo.DT_SEPARATOR) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Per-page adapter for one day (pageDate). dataList is what the list shows; originalDataList
     * keeps the full list for counting while in category mode. childDic maps an item id to its
     * child records for that day.
     */
    public class ListAdapter extends BaseAdapter {

        final int INVALID_ID = -1;
        public List<RC_Data> originalDataList, dataList; // orignaldatalist categorize用
        public HashMap<Long, List<RC_Data>> childDic = new HashMap<Long, List<RC_Data>>();
        /**
         * When this equals a row's id from getItemId, getView draws that row invisible once and
         * then resets this field to -1.
         */
        long mobileItemId = -1;
        Date pageDate;

        public ListAdapter(Date date, List<RC_Data> dataList) {
            pageDate = date;
            originalDataList = dataList;
            this.dataList = dataList;
            setIdMap();
            dayPosition = Utility.getDayDiff(pageDate, mDate);
        }

        HashMap<Long, Integer> mIdMap = new HashMap<Long, Integer>();

        /**
         * Maps each item id to its index in dataList, so getItemId returns that index. Ids stay as
         * they were at the last call, even if rows move later.
         */
        public void setIdMap() {
            mIdMap.clear();
            for (int i = 0; i < dataList.size(); i++) {
                mIdMap.put(dataList.get(i).item.id, i);
            }
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the list give INVALID_ID, which is -1.
            if (position < 0 || position >= dataList.size()) {
                return INVALID_ID;
            }
            RC_Data data = getItem(position);
            return mIdMap.get(data.item.id);
        }

        @Override
        public boolean hasStableIds() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH; // SDK 20未満の場合のみ true
        }

        int dayPosition = 0;

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public RC_Data getItem(int position) {
            return dataList.get(position);
        }

        /**
         * Returns the index of the first row with itemId, or 0 when there is none.
         */
        public int getPos(long itemId) {
            int pos = 0;
            for (int i = 0; i < dataList.size(); ++i) {
                RC_Data data = dataList.get(i);
                if (data.item.id == itemId) {
                    pos = i;
                    break;
                }
            }
            return pos;
        }

        /**
         * These must equal the values returned by ItemInfo.getCellType and stay below
         * getViewTypeCount(), because ListView recycles row views by type.
         */
        final int BASE = 0; // 単純な値、タイマーのように開始終了の持ち方をするものも含む
        final int FIVE_STARS = 1;
        final int MEMO = 2;
        final int COUNTER = 3;
        final int GRAPH_VIEWER = 4;
        final int CATEGORY = 5;
        final int LEFT_ADD_ITEM = 6;

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the item's cell type. A null item is only logged here.
            ItemInfo item = getItem(position).item;
            if (item == null) {
                Log.d("", "------Error at getItemViewType position:" + position);
            }
            return item.getCellType();
        }

        @Override
        public int getViewTypeCount() {
            return ItemInfo.CELL_VIEWTYPE_COUNT; // 出力できるViewの種類の数
        }

        /**
         * Forwards to updatePos, which renumbers and saves the order of every item.
         */
        public void didMoveCell() {
            updatePos();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when no recycled view is given. ListView hands back
            // views of the same type, so each branch can reuse convertView as it is.
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            RC_Data data = getItem(position);
            ItemInfo item = itemDic.get(data.item.id);
            int cellType = getItemViewType(position);
            switch (cellType) {
                case BASE:

                    if (convertView == null) { // 1.新規
                        convertView = inflater.inflate(R.layout.list_row_base, parent, false);
                    }
                    break;

                case FIVE_STARS:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_fivestars, parent, false);
                    }
                    break;

                case MEMO:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_text, parent, false);
                    }
                    break;

                case COUNTER:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_counter, parent, false);
                    }
                    break;

                case GRAPH_VIEWER:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_graphviewer, parent, false);
                    }
                    break;

                case CATEGORY:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_separator, parent, false);
                    }
                    break;

                case LEFT_ADD_ITEM:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row_right_button, parent, false);
                    }
                    break;
            }

            if (mobileItemId == getItemId(position)) {
                convertView.setVisibility(View.INVISIBLE);
                mobileItemId = -1;
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            if (item.dataType == ItemInfo.DT_SEPARATOR) {
                convertView.setBackgroundResource(R.drawable.list_gray_stateful);
            } else {
                convertView.setBackgroundResource(R.drawable.list_white_stateful);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvVal = (TextView) convertView.findViewById(R.id.tv_val);

            // Every row starts with the off colours, and the branches below switch to the theme
            // colours once data exists.
            int valColor = offTextColor;
            int iconColor = ((Integer) dic.get("offIconColor"));

            if (cellType == FIVE_STARS) {

                name.setText(item.name);

                // --- five stars ---------------------

                final LinearLayout dotBox = (LinearLayout) convertView.findViewById(R.id
                        .dots_box);
                // The row position on the star box is how clickDot finds the record. Example: a
                // value of 3 tints the first three stars and leaves the rest gray.
                dotBox.setTag(position);
                int current = 0;
                if (data.value != null) {
                    current = data.value.intValue();
                }
                for (int i = 0; i < dotBox.getChildCount(); i++) {
                    ImageButton btn = (ImageButton) dotBox.getChildAt(i);
                    btn.setImageResource(R.drawable.sn_star_gray);
                    if (i < current) {
                        btn.setColorFilter(((Integer) dic.get("baseColor")).intValue());
                    } else {
                        btn.clearColorFilter();
                    }
                }

                if (data.value != null) {
                    iconColor = (Integer) dic.get("baseColor");
                }
            } else if (cellType == LEFT_ADD_ITEM) { // check box

                // Checkbox rows: 0 is drawn in dark gray, 1 in the theme colour, and null keeps
                // the off colours.
                setUpOptionBtn(convertView, position, data);

                if (item.dataType == ItemInfo.DT_CHECK_BOX) { // 行全体のタップで記入
                    name.setText(item.name);
                    tvVal.setText(data.getValueText());
                    if (data.value != null) {
                        if (data.value.intValue() == 0) { // value 0

                            valColor = Color.DKGRAY;
                            iconColor = Color.DKGRAY;

                        } else if (data.value.intValue() == 1) { // value 1

                            valColor = ((Integer) dic.get("baseColor"));
                            iconColor = (Integer) dic.get("baseColor");
                        }
                    }
                }
            } else if (cellType == MEMO) { // ---memo---------

                name.setText(item.name);

                // A missing value text shows "NO DATA". The colour changes only when the memo text
                // is not empty.
                tvVal.setText(data.getValueText() == null ? "NO DATA" :
                        data.getValueText());

                if ((data.textValue != null) && (!data.textValue.equals(""))) {

                    valColor = ((Integer) dic.get("baseColor"));
                    iconColor = (Integer) dic.get("baseColor");
                }
            } else if (cellType == COUNTER) { // --- counter ------------

                name.setText((item.unit != null && !item.unit.equals("")) ? item.name + " (" + item.unit + ")" :
                        item.name);

                tvVal.setText(data.getValueText());

                UpDownButton btnUp = (UpDownButton) convertView.findViewById(R.id.btn_plus);
                UpDownButton btnDown = (UpDownButton) convertView.findViewById(R.id.btn_minus);
                // Listeners and tags are set again on every bind, because a recycled row may have
                // shown a different position.
                btnUp.setTag(position);
                btnDown.setTag(position);
                setPlusBtnListener(btnUp);
                setMinusBtnListener(btnDown);

                if (data.value != null) {
                    iconColor = (Integer) dic.get("baseColor");
                    valColor = (data.value.doubleValue() < 0) ? ((Integer) dic.get("minusColor"))
                            : ((Integer) dic.get("baseColor"));
                }
            } else if (cellType == GRAPH_VIEWER) { // --- otherViews ---

                name.setText(item.name);
                name.setTextColor(((Integer) dic.get("baseColor")).intValue());
                ImageView next = (ImageView) convertView.findViewById(R.id.iv_next);
                next.setColorFilter(((Integer) dic.get("baseColor")).intValue());
                iconColor = (Integer) dic.get("baseColor");

            } else if (cellType == CATEGORY) { // --- category --------

                name.setText(item.name);
                TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                // While in category mode, dataList holds only separators, so the counts come from
                // originalDataList. Example: three items under the separator with two complete
                // shows "2 / 3". Only a fully recorded category gets the theme colour.
                List<RC_Data> list = categorized ? originalDataList : dataList;
                Bundle b = getCategoryCount(list, item.id, this);
                int recorded = b.getInt("recorded");
                int count = b.getInt("count");
                if (count == 0) {
                    tvCount.setVisibility(View.GONE);
                } else {
                    tvCount.setVisibility(View.VISIBLE);
                    tvCount.setText(recorded + " / " + count);
                    name.setTextColor(((Integer) dic.get("baseColor")).intValue());
                    if (recorded == count) {
                        tvCount.setTextColor(((Integer) dic.get("baseColor")).intValue());
                    } else {
                        tvCount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                                .cell_title));
                    }
                }
                iconColor = (Integer) dic.get("baseColor");

            } else if (cellType == BASE) { // 通常 -----------------

                // A child with two values is complete and one with a single value is pending. The
                // icon uses the theme colour if any child is complete, and dark gray if there are
                // only pending ones. While a child is pending, its time zone is shown instead of
                // the total.
                if (item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {

                    int activeChilds = 0;
                    RC_Data pendingChild = getFirstPendingData(data);
                    List<RC_Data> childList = getChildList(item.id);
                    int pending = 0;
                    if (childList != null && childList.size() > 0) {
                        for (RC_Data child : childList) {
                            int valCount = child.getRecordCount();
                            if (valCount == 2) { // 開始と終了
                                ++activeChilds;
                            } else if (valCount == 1) {
                                ++pending;
                            }
                        }
                        if (activeChilds > 0) {
                            iconColor = (Integer) dic.get("baseColor");
                        } else if (pending > 0) {
                            iconColor = Color.DKGRAY;
                        }
                    }
                    String val;
                    if (pendingChild == null) {
                        val = makeTotalValueHtmlText(data, activeChilds);
                    } else {
                        val = pendingChild.makeTimeZoneText(false, ((Integer) dic.get("baseColor"))
                                .intValue());
                    }
                    tvVal.setText(Utility.fromHtml(val));

                } else if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {

                    // 合計値と最後の子の値を表示

                    int textColor = (data.value != null) ?
                            ((Integer) dic.get("baseColor")).intValue() : offTextColor;

                    // Shows the total, then the value of the last child in the list. writeChilds
                    // keeps time stamps in time order, so that child is the latest one.
                    String vText = Utility.makeHtmlText(data.getValueText(),
                            textColor, false);

                    List<RC_Data> childList = getChildList(item.id);
                    if (childList != null && childList.size() > 0) {
                        RC_Data ch = childList.get(childList.size() - 1);
                        if (ch.value != null) {
                            int last = ch.value.intValue();
                            vText = vText + "<font color=\"Gray\"><small> ( Last " + Utility.getTimeText(last,
                                    item.needsSec()) + " )</small></font>";
                        }
                    }

                    tvVal.setText(Utility.fromHtml(vText));
                    if (data.value != null) {
                        iconColor = (Integer) dic.get("baseColor");
                        valColor = (Integer) dic.get("baseColor");
                    }
                } else if (item.hasMultiValue()) { // 複数値

                    // Children that have a value are counted to give the number shown after the
                    // total.
                    List<RC_Data> childList = null;
                    if (childDic != null) {
                        childList = childDic.get(item.id);
                    }

                    int activeChilds = 0;
                    if (childList != null && childList.size() > 0) {
                        for (RC_Data child : childList) {
                            if (child.value != null) {
                                activeChilds += 1;
                            }
                        }
                    }
                    if (data.value != null) {
                        iconColor = (Integer) dic.get("baseColor");
                    }
                    tvVal.setText(Utility.fromHtml(makeTotalValueHtmlText(data, activeChilds)));

                } else if (item.hasSubValue()) { // 幅のあるデータ

                    // Two-value items get the theme colour when both values exist, and dark gray
                    // when only one does.
                    int count = data.getRecordCount();
                    if (count == 2) {
                        iconColor = (Integer) dic.get("baseColor");
                    } else if (count == 1) {
                        iconColor = Color.DKGRAY;
                    }
                    tvVal.setText(Utility.fromHtml(data.makeDualValueText(((Integer) dic.get("baseColor"))
                            .intValue(), ((Integer) dic.get("minusColor")).intValue())));

                } else {
                    if (data.value != null) {
                        iconColor = (Integer) dic.get("baseColor");
                        valColor = (data.value.doubleValue() < 0) ? ((Integer) dic.get("minusColor"))
                                : ((Integer) dic.get("baseColor"));
                    }
                    tvVal.setText(data.getValueText());
                }
                String nameText = item.name;
                // A unit is added to the name for every item except time items.
                if (!item.isTime() && (item.unit != null) && (!item.unit.equals(""))) {
                    nameText = nameText + " (" + item.unit + ")";
                }
                name.setText(nameText);
            }

            // Common Part By All Type -----------

            int resId = getResources().getIdentifier(item.icon, "drawable", getPackageName());
            icon.setImageResource(resId);
            icon.setColorFilter(iconColor);

            if (tvVal != null) {
                // Text built from HTML already carries its colours, so only plain text gets
                // valColor.
                boolean isSpannedString = tvVal.getText() instanceof SpannedString;
                if (!isSpannedString) {
                    // spanは色指定されているのでする必要なし
                    tvVal.setTextColor(valColor);
                }
            }
            // The left button takes a Bundle with the detail view type and position, for
            // clickGraphBtn. Its image shows a graph or a chart to match that view type.
            final ImageButton btnLeft = (ImageButton) convertView.findViewById(R.id.btn_left);
            if (btnLeft != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("viewType", item.viewType());
                bundle.putInt("pos", position);
                btnLeft.setTag(bundle);
                if (item.viewType() == DetailActivity.DETAIL_VIEW_TYPE_GRAPH) {
                    btnLeft.setImageResource(R.drawable.sn_graph);
                } else if (item.viewType() == DetailActivity.DETAIL_VIEW_TYPE_CHART) {
                    btnLeft.setImageResource(R.drawable.sn_chart);
                }
                btnLeft.setColorFilter(((Integer) dic.get("baseColor")).intValue());
            }

            // The right button takes the row position, for clickListBtn. It shows the comment icon
            // only when the item allows comments and has non-empty text.
            final ImageButton btnRight = (ImageButton) convertView.findViewById(R.id.btn_right);
            boolean canComment = item.canComment();
            if (btnRight != null) {
                btnRight.setTag(position);
                btnRight.setColorFilter(((Integer) dic.get("baseColor")).intValue());
                if (canComment && data.textValue != null && !data.textValue.equals("")) {
                    btnRight.setImageResource(R.drawable.list_comment);
                } else {
                    btnRight.setImageResource(R.drawable.sn_list);
                }
            }
            return convertView;
        }

        /**
         * Builds "Total <value> (<count>)" as HTML. The count part appears only when a value
         * exists, and negative totals use the minus colour.
         */
        private String makeTotalValueHtmlText(RC_Data data, int count) {
            int c = offTextColor;
            int countColor = offTextColor;
            if (data.value != null) {
                c = (data.value.doubleValue() < 0) ? ((Integer) dic.get("minusColor"))
                        : ((Integer) dic.get("baseColor"));
                countColor = Color.GRAY;
            }
            String totalText = Utility.makeHtmlText("Total ", c, true);
            String valueText = Utility.makeHtmlText(data.getValueText(), c, false);
            String countText = data.value != null ? Utility.makeHtmlText(" (" + count + ")", countColor, true)
                    : "";
            return totalText + valueText + countText;
        }

        /**
         * Resets a recycled option button first. Visibility is set only for checkboxes, where the
         * button shows only while the value is null; for other types the previous visibility is
         * left as it is.
         */
        private void setUpOptionBtn(View cell, int position, RC_Data data) {
            ItemInfo item = data.item;
            final ImageButton btnOption = (ImageButton) cell.findViewById(R.id.btn_option);
            btnOption.setImageResource(R.drawable.notdone);
            btnOption.clearColorFilter();
            btnOption.setTag(position);
            if (item.dataType == ItemInfo.DT_CHECK_BOX) {
                btnOption.setVisibility(View.VISIBLE);
                if (data.value == null) {
                    btnOption.setVisibility(View.VISIBLE);
                } else if (data.value.intValue() == 0) {
                    btnOption.setVisibility(View.INVISIBLE);
                } else if (data.value.intValue() == 1) {
                    btnOption.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Returns the first child in list order whose isPending() is true, or null when there is
         * none or the item has no child list.
         */
        public RC_Data getFirstPendingData(RC_Data parent) {
            List<RC_Data> childList = getChildList(parent.item.id);
            RC_Data pending = null;
            if (childList != null) {
                for (RC_Data ch : childList) {
                    if (ch.isPending()) {
                        pending = ch;
                        break;
                    }
                }
            }
            return pending;
        }

        public List<RC_Data> getChildList(long itemId) {
            return childDic == null ? null : childDic.get(itemId);
        }
    }
}
