/*
 * Runs a search screen over the records of one item. A word entered with Enter, or a tap on
 * show-all, asks Model for matching RC_Data and puts them in dataList, and ResultListAdapter draws
 * each row according to the item's data type. Tapping a row either toggles a checkbox in place or
 * opens TextEditorActivity or NumbersActivity for a result. onActivityResult copies the returned
 * values into touchedData, saves it through Model and animates the row. touchedData, touchedPos
 * and touchedView are shared between the click handlers and onActivityResult, so every handler
 * sets them before launching an editor. Changed records gather in edited, and finish() returns
 * them as "editList" once the exit animation has played.
 */
package dev.alvilix.rhythmcare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TextSearchActivity extends Activity {

    /**
     * Current result rows. Searches and show-all replace this field as a whole, and the adapter
     * reads it on every call instead of keeping its own copy, so a notifyDataSetChanged after the
     * swap is enough to redraw.
     */
    public List<RC_Data> dataList = new ArrayList<RC_Data>();

    public ListView lv;
    ResultListAdapter resultAdapter;
    /**
     * Item whose records are searched, read from the "item" extra. Its hasMultiValue() decides
     * whether an edited number is saved as a child record or written directly.
     */
    ItemInfo item;
    /**
     * Record last acted on. Row clicks and the checkbox, star and comment taps set it, and
     * onActivityResult writes the editor's answer into it.
     */
    RC_Data touchedData;

    public ViewGroup searchTopBox;
    public ViewGroup resultLayout;

    public TextView tvResult;
    public EditText et;

    ImageButton reverseBtn;

    private HashMap<Long,ItemInfo> itemDic;
    public HashMap<String, Object> dic;

    InputMethodManager inputMethodManager;
    /**
     * Static flag, true from onCreate until onPause, in the same style as the
     * TextEditorActivity.isOpened and NumbersActivity.isOpened flags checked below.
     */
    public static boolean isOpened;
    Model model;
    /**
     * Position of touchedData in dataList. It is queued in animPosList so that row slides in after
     * an edit.
     */
    int touchedPos;
    /**
     * Row view of touchedData. setCellDeleteAction shrinks it to zero height, so it must belong to
     * the same row as touchedPos.
     */
    View touchedView;
    /**
     * Request code for NumbersActivity. ACT_TEXT_EDITOR below is the one for TextEditorActivity,
     * and onActivityResult matches on both.
     */
    final int ACT_NUMBERS = 1;
    final int ACT_TEXT_EDITOR = 2;

    /**
     * Records changed on this screen, keyed by id. Editing the same record twice keeps one entry,
     * the latest object.
     */
    HashMap<Long,RC_Data> edited = new HashMap<>();


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isOpened = true;


        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_search);

        item = (ItemInfo)getIntent().getSerializableExtra("item");

        model = new Model(getApplicationContext());
        dic = ((MyApplication) getApplicationContext()).getDic();
        itemDic = ((MyApplication)getApplicationContext()).getItemDic();
        searchTopBox = (ViewGroup)findViewById(R.id.search_topbox);

        resultLayout = (ViewGroup)findViewById(R.id.layout_results);
        Button showAllBtn = (Button)findViewById(R.id.btn_showall);
        // dic values are cast straight to int, so "baseColor" and "baseColorBright" must be stored
        // as Integer values.
        showAllBtn.setTextColor((int)dic.get("baseColor"));
        reverseBtn = (ImageButton)findViewById(R.id.btn_reverse);

        et = (EditText)findViewById(R.id.et_search);
        tvResult = (TextView)findViewById(R.id.tv_result);
        lv = (ListView)findViewById(R.id.lv_results);
        lv.setDividerHeight(0);
        ImageView loupe = (ImageView)findViewById(R.id.iv_loupe);
        loupe.setColorFilter((int) dic.get("baseColorBright"));


        // The field is focused and the soft keyboard forced open so typing can start at once.
        et.requestFocus();
        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        et.requestFocus();

        // On a key-down of Enter the search runs, and returning true consumes the key so no
        // newline reaches the field. Key-up events and other keys pass through unhandled.
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) { boolean processed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        didInputWord(et.getText().toString());
                        processed = true;
                    }
                }
                return processed;
            }
        });

        resultAdapter = new ResultListAdapter();


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The three touched fields are set first because setCheckBox and onActivityResult
                // read them rather than taking parameters.
                touchedPos = position;
                touchedView = view;
                touchedData = dataList.get(position);
                // The type comes from the shared definition in itemDic, looked up by the record's
                // item id.
                ItemInfo item = itemDic.get(touchedData.item.id);
                if (item.dataType == ItemInfo.DT_CHECK_BOX){
                    setCheckBox();
                } else
                if (item.dataType == ItemInfo.DT_TEXT){
                    // An editor that is already open blocks a second launch. The same guard is on
                    // the numbers branch and in clickCommentBtn.
                    if (TextEditorActivity.isOpened || NumbersActivity.isOpened)return;
                    Intent intent = new Intent(TextSearchActivity.this, TextEditorActivity.class);
                    intent.putExtra("data",dataList.get(position));
                    startActivityForResult(intent, ACT_TEXT_EDITOR);
                    overridePendingTransition(R.animator.fade_in, R.animator.no_action);

                }else{
                    if (TextEditorActivity.isOpened || NumbersActivity.isOpened)return;
                    Intent intent = new Intent(TextSearchActivity.this, NumbersActivity.class);
                    NumbersBundle nb = new NumbersBundle(getApplicationContext(), dataList.get(position));
                    intent.putExtra("NumbersBundle", nb);
                    // NumbersActivity gets the record wrapped in a NumbersBundle. Its answer, with
                    // the chosen task, comes back under the same extra name.
                    intent.putExtra("onDetailScreen", true);
                    startActivityForResult(intent, ACT_NUMBERS);
                    overridePendingTransition(0, R.animator.fade_in);
                }
            }
        });

        lv.setAdapter(resultAdapter);


        // setBackground only exists from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) searchTopBox.setBackgroundDrawable(Utility.getGradient(dic, true));
        else                            searchTopBox.setBackground(Utility.getGradient(dic, true));

        // The top bar slides down from 55dp above its place over 150 ms while the results area
        // fades in. finish() plays the reverse.
        Animation slideAnim = new TranslateAnimation(0, 0, -Utility.dpToPx(getApplicationContext(), 55), 0);
        slideAnim.setDuration(150);
        searchTopBox.startAnimation(slideAnim);

        AlphaAnimation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeAnim.setDuration(150);
        fadeAnim.setFillAfter(true);
        resultLayout.startAnimation(fadeAnim);

    }

    /**
     * A null or empty word only refocuses the field and reopens the keyboard. Any other word hides
     * the keyboard, replaces dataList with model.searchText(item, word), redraws, and updates the
     * count label and reverse button.
     */
    public void didInputWord(String word){
        if (word != null && !word.equals("")) {

            inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
            dataList = model.searchText(item, word);
            resultAdapter.notifyDataSetChanged();

            tvResult.setText("検索結果 : " + dataList.size() + "件");
            setReverseBtnColor();

        } else {
            et.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }

    }
    /**
     * Reverses the list in place. Rows are re-tagged with their new positions when they redraw, so
     * later taps still find the right record.
     */
    public void clickReverse(View view){
        Collections.reverse(dataList);
        resultAdapter.notifyDataSetChanged();

    }
    /**
     * Lists every record of the item returned by getDataHasText, whatever is typed, and updates
     * the label and button like a search does.
     */
    public void clickShowAll(View view){
        inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        dataList = model.getDataHasText(item);
        resultAdapter.notifyDataSetChanged();

        tvResult.setText("検索結果 : " +dataList.size() + "件");
        setReverseBtnColor();

    }
    /**
     * The reverse button gets the base color only when there is something to reorder. With one row
     * or none it is gray, for example 1 row gives #FFAAAAAA.
     */
    private void setReverseBtnColor(){
        if(dataList.size() > 1) reverseBtn.setColorFilter((int)dic.get("baseColor"));
        else                    reverseBtn.setColorFilter(Color.parseColor("#FFAAAAAA"));
    }

    public void clickClose(View view){
        finish();
    }
    /**
     * Empties the current list object in place, clears the text and reopens the keyboard for a new
     * search.
     */
    public void clickClearText(View v){
        dataList.clear();
        resultAdapter.notifyDataSetChanged();
        setReverseBtnColor();

        et.requestFocus();
        et.setText(null);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }



    /**
     * Reads dataList, itemDic and dic of the enclosing activity directly. That is why a new list
     * only needs a notify call.
     */
    public class ResultListAdapter extends BaseAdapter {
        /**
         * Positions to slide in from the left on their next bind. getView removes each one as it
         * plays it, so the animation runs once per edit.
         */
        List<Integer> animPosList = new ArrayList<>();
        int textBaseColor = Color.GRAY;
        int sunColor = Color.rgb(0xFF,0x2a,0x2a);
        int satColor = Color.rgb(0x88,0xaa,0xff);
        /**
         * Read once when the adapter is built in onCreate, after dic has been fetched.
         */
        int onTextColor = (int) dic.get("baseColor");
        int offColor = Color.LTGRAY;


        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public RC_Data getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RC_Data data = getItem(position);
            ItemInfo item = itemDic.get(data.item.id);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A layout is chosen only when no view is recycled: child rows get their own layout,
            // and the rest go by data type. The lookups below null-check views that only some
            // layouts contain.
            if (convertView == null) {
                if (data.isChildData){
                    convertView = inflater.inflate(R.layout.list_row_result_child, parent, false);
                }else{
                    if (item.dataType == ItemInfo.DT_FIVE_STARS) {
                        convertView = inflater.inflate(R.layout.list_row_result_fivestars, parent, false);
                    }else if (item.dataType == ItemInfo.DT_CHECK_BOX){
                        convertView = inflater.inflate(R.layout.list_row_result_checkbox, parent, false);
                    }else if (item.dataType == ItemInfo.DT_TEXT){
                        convertView = inflater.inflate(R.layout.list_row_result_text, parent, false);
                    }else{
                        convertView = inflater.inflate(R.layout.list_row_result_base, parent, false);
                    }
                }

                convertView.setBackgroundResource(R.drawable.list_white_stateful);

                // Only layouts that show a comment have iv_comment, which gets the theme color
                // once at inflation.
                ImageView ivComment = (ImageView) convertView.findViewById(R.id.iv_comment);
                if (ivComment != null){
                    ivComment.setColorFilter((int)dic.get("baseColor"));

                }
            }

            TextView tvDay = (TextView)convertView.findViewById(R.id.tv_day);

            Calendar cal = Calendar.getInstance();
            cal.setTime(data.date);
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            String dowText = Utility.getWeekdayName(getApplicationContext(),weekday,false);
            // Calendar months start at 0, hence the +1: a date in March has MONTH 2 and prints as
            // 3.
            String dateTextWithDOW = String.format(Locale.getDefault(), "%d年%d月%d日 (%s)", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), dowText);

            tvDay.setText(dateTextWithDOW);

            // Sundays are red, Saturdays blue and other days gray.
            if (weekday == Calendar.SUNDAY)        tvDay.setTextColor(sunColor);
            else if (weekday == Calendar.SATURDAY)   tvDay.setTextColor(satColor);
            else                     tvDay.setTextColor(textBaseColor);



            TextView tvVal = (TextView)convertView.findViewById(R.id.tv_val);
            if (tvVal != null) tvVal.setText(data.getChildValueText());

            // Each star child is lit when its index is below the value: a value of 3 tints
            // children 0 to 2 and clears the rest. A null value lights none.
            if (item.dataType == ItemInfo.DT_FIVE_STARS) {
                LinearLayout dotBox = (LinearLayout) convertView.findViewById(R.id.dots_box);
                dotBox.setTag(position);

                int current = 0;
                if (data.value != null) current = data.value.intValue();

                for (int i = 0; i < dotBox.getChildCount(); i++) {
                    ImageButton btn = (ImageButton) dotBox.getChildAt(i);
                    btn.setImageResource(R.drawable.sn_star_gray);

                    if (i < current) btn.setColorFilter((int) dic.get("baseColorBright"));
                    else             btn.clearColorFilter();
                }
            }else if (item.dataType == ItemInfo.DT_CHECK_BOX){
                // The position tag is how clickCheckBox finds the record. The three images match
                // its cycle: null is a gray dot, 0 is not done and any other value is done.
                ImageButton checkBox = (ImageButton)convertView.findViewById(R.id.checkbox);
                checkBox.setTag(position);

                if(data.value == null) {
                    checkBox.setImageResource(R.drawable.dot_gray);
                    checkBox.clearColorFilter();
                }else if(data.value.intValue() == 0) {
                    checkBox.setImageResource(R.drawable.notdone);
                    checkBox.setColorFilter(Color.GRAY);
                }else{
                    checkBox.setImageResource(R.drawable.done);
                    checkBox.setColorFilter((int) dic.get("baseColorBright"));
                }
            }


            Button commentBtn = (Button)convertView.findViewById(R.id.btn_comment);
            // The position tag is read back by clickCommentBtn.
            if (commentBtn != null) commentBtn.setTag(position);

            TextView tvComment = (TextView)convertView.findViewById(R.id.tv_comment);
            if (tvComment != null) tvComment.setText(data.textValue);

            // Text items are always dark gray. Items with a sub value are base color with 2
            // records, dark gray with 1 and light gray otherwise. Other items are base color when
            // they have at least one record and light gray when they have none.
            if (tvVal != null) {
                if (item.dataType == ItemInfo.DT_TEXT) {
                    tvVal.setTextColor(Color.DKGRAY);
                } else if (item.hasSubValue()){
                    if (data.getRecordCount() == 2){
                        tvVal.setTextColor(onTextColor);

                    }else if (data.getRecordCount() == 1){
                        tvVal.setTextColor(Color.DKGRAY);

                    }else {
                        tvVal.setTextColor(offColor);

                    }
                }else{
                    if (data.getRecordCount() > 0){
                        tvVal.setTextColor(onTextColor);
                    }else {
                        tvVal.setTextColor(offColor);
                    }
                }
            }


            //--- animation ---
            if (animPosList.contains(position)) {
                animPosList.remove(Integer.valueOf(position));//-1と解釈されないようIntegerとみなさせる
                // The start offset of minus the row width makes the row enter from the left edge,
                // decelerating over 300 ms.
                TranslateAnimation anim = new TranslateAnimation(-convertView.getWidth(), 0, 0, 0);
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                convertView.startAnimation(anim);
            }





            return convertView;
        }

        /**
         * Five-star rows are disabled as a whole, so taps reach only their star buttons. Every
         * other type takes the row click.
         */
        @Override
        public boolean isEnabled(int position) {
            RC_Data data = getItem(position);
            ItemInfo item = itemDic.get(data.item.id);

            if (item.dataType == ItemInfo.DT_FIVE_STARS){
                return false;
            }else{
                return true;
            }

        }

        /**
         * Same star rule as the activity's clickDot, but it only changes the value in memory and
         * redraws. Nothing goes to Model or to edited.
         */
        public void clickDot(View view){
            Integer tap = Integer.parseInt(view.getTag().toString());

            LinearLayout dotBox = (LinearLayout)view.getParent();
            int index = Integer.parseInt(dotBox.getTag().toString());
            RC_Data targetData = dataList.get(index);

            Integer current = null;
            if (targetData.value != null) current = targetData.value.intValue();

            Integer value;
            // Tapping the star equal to the current value lowers it by one, and any other star
            // sets the value to that star. For example, value 3 tapped at 3 becomes 2, and value 1
            // tapped at 1 becomes 0, which is stored as null.
            if (tap == current) value = current-1;
            else                value = tap;

            if (value < 1) value = null;
            targetData.value = value;
            notifyDataSetChanged();

        }

    }





    //----------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // NumbersActivity returned OK. Value, sub value and text are copied into the record the
        // row holds, so the list shows them without a new search.
        if (requestCode == ACT_NUMBERS && resultCode == RESULT_OK){

            NumbersBundle nb = (NumbersBundle)intent.getSerializableExtra("NumbersBundle");
            touchedData.value = nb.data.value;
            touchedData.subValue = nb.data.subValue;
            touchedData.textValue = nb.data.textValue;

            // Multi-value items save through the parent record as a child. The bundle's task
            // decides between an update and a delete of just this one record.
            if (item.hasMultiValue()) { //--- 複数値項目 -----------
                RC_Data parent = model.getParentRecord(touchedData);

                if (nb.task == NumbersBundle.PICKER_TASK_EDIT) {         //--- EDIT 子ータ編集 ---
                    Log.d("", ">>> EDIT___is Child:" + touchedData.isChildData );
                    model.updateChildRecord(touchedData, parent, null);


                } else if (nb.task == NumbersBundle.PICKER_TASK_DELETE) {//--- DELETE ---
                    Log.d("", ">>> DELETE___is Child:" + touchedData.isChildData );
                    List<RC_Data> childList = new ArrayList<>();
                    childList.add(touchedData);//今触った１つのデータ
                    model.deleteChildRecord(childList, parent, null);
                }

                //下位セルの表示更新
                if (touchedData.textValue == null) {
                    setCellDeleteAction();
                } else {
                    resultAdapter.animPosList.add(touchedPos);
                    resultAdapter.notifyDataSetChanged();
                }
                edited.put(touchedData.id,touchedData);

                // The parent is returned too, so the caller can refresh the summary it shows.
                edited.put(parent.id,parent);//親データ(showItem)も更新対象に登録

            //--- 単一項目 ---
            }else{
                // A single-value record is written as is, then its row is animated.
                model.writeRecord(touchedData);
                edited.put(touchedData.id,touchedData);
                resultAdapter.animPosList.add(touchedPos);
                resultAdapter.notifyDataSetChanged();
            }

        //TextEditorActivity 返り
        }else if (requestCode == ACT_TEXT_EDITOR && resultCode == RESULT_OK){

             // The text editor sends back only the text, so value and subValue stay as they were.
             RC_Data data = (RC_Data)intent.getSerializableExtra("data");
             touchedData.textValue = data.textValue;

             //下位セルの表示更新
             if (touchedData.textValue == null) {
                 setCellDeleteAction();
             } else {
                 resultAdapter.animPosList.add(touchedPos);
                 resultAdapter.notifyDataSetChanged();
             }
            // The record is written even when its row is being collapsed. Removal only takes it
            // off this list.
            model.writeRecord(touchedData);
             edited.put(touchedData.id,touchedData);

        }
    }

    /**
     * Animates touchedView's height from its current size to 0 over 250 ms. At the end it removes
     * touchedData from dataList and redraws. It relies on touchedView and touchedData still
     * describing the same row when the animation ends.
     */
    private void setCellDeleteAction() {
        int currentHeight = touchedView.getHeight();
        int targetHeight = 0;

        ValueAnimator heightValueAnimator = ValueAnimator.ofInt(currentHeight, targetHeight);
        heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                // Height is pushed through the layout params on every frame, so the rows below
                // move up as it shrinks.
                ViewGroup.LayoutParams layoutParams = touchedView.getLayoutParams();
                layoutParams.height = val;
                touchedView.setLayoutParams(layoutParams);

            }
        });
        heightValueAnimator.setDuration(250);
        //アニメーション終了時の処理
        heightValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                //データ削除してリスト更新
                dataList.remove(touchedData);
                resultAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        heightValueAnimator.start();
    }



    /**
     * A row tap switches between two states: null or 0 becomes 1, and any other value becomes
     * null. The checkbox button itself uses a three-step cycle in clickCheckBox.
     */
    public void setCheckBox(){
        Number current = touchedData.value;
        if (current == null || current.intValue()==0) touchedData.value = 1;
        else                                          touchedData.value = null;

        resultAdapter.notifyDataSetChanged();

        model.writeRecord(touchedData);
        edited.put(touchedData.id,touchedData);

    }

    /**
     * Cycles null to 0, 0 to 1 and anything else to null. The button image is changed directly
     * instead of through a redraw, then the record is written and kept in edited.
     */
    public void clickCheckBox(View view){

        // The tag holds the row position set in getView.
        int pos = Integer.parseInt(view.getTag().toString());
        touchedData = dataList.get(pos);
        ImageButton btn = (ImageButton) view;

        if(touchedData.value == null) {
            touchedData.value = 0;
            btn.setImageResource(R.drawable.notdone);
            btn.setColorFilter(Color.GRAY);

        }else if(touchedData.value.intValue() == 0) {
            touchedData.value = 1;
            btn.setImageResource(R.drawable.done);
            btn.setColorFilter((int) dic.get("baseColorBright"));

        }else{
            touchedData.value = null;
            btn.setImageResource(R.drawable.dot_gray);
            btn.clearColorFilter();

        }

        model.writeRecord(touchedData);
        edited.put(touchedData.id,touchedData);

    }

    /**
     * Star tap handler. It uses the same rule as the adapter's clickDot and also writes the record
     * and adds it to edited.
     */
    public void clickDot(View view) {

        // Each star's tag holds its star number, and the parent box's tag holds the row position.
        Integer tap = Integer.parseInt(view.getTag().toString());

        LinearLayout dotBox = (LinearLayout)view.getParent();
        touchedPos = Integer.parseInt(dotBox.getTag().toString());
        touchedData = dataList.get(touchedPos);

        Integer current = null;
        if (touchedData.value != null) current = touchedData.value.intValue();

        Integer value;
        if (tap == current) value = current-1;
        else                value = tap;

        if (value < 1) value = null;
        Log.d("","---> value:"+value);

        touchedData.value = value;
        resultAdapter.notifyDataSetChanged();
        model.writeRecord(touchedData);
        edited.put(touchedData.id,touchedData);

    }


    /**
     * Records the touched row, pulses the comment icon from 1.5x to normal size around its center,
     * then opens the text editor with forComment set. The answer comes back through the
     * ACT_TEXT_EDITOR branch.
     */
    public void clickCommentBtn(View v) {
        if (TextEditorActivity.isOpened || NumbersActivity.isOpened)return;

        touchedPos = Integer.parseInt(v.getTag().toString());
        touchedData = dataList.get(touchedPos);
        // The row view is kept so a comment cleared to null can collapse it in
        // setCellDeleteAction.
        touchedView = getCellByPosition(touchedPos);

        //Animation拡大縮小
        ViewGroup parent = (ViewGroup)v.getParent();
        ImageView img = (ImageView) parent.findViewById(R.id.iv_comment);
        ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f,1.5f, 1.0f,img.getWidth() / 2.0f, img.getHeight() / 2.0f);
        anim.setDuration(150);
        img.startAnimation(anim);

        Intent intent = new Intent(TextSearchActivity.this, TextEditorActivity.class);
        intent.putExtra("data", touchedData);
        intent.putExtra("forComment",true);
        startActivityForResult(intent, ACT_TEXT_EDITOR);
        overridePendingTransition(R.animator.fade_in, R.animator.no_action);

    }





    /**
     * ListView children cover only the visible rows, so the first visible position is subtracted.
     * For example, position 12 with row 10 at the top gives child 2, and a row off screen gives
     * null.
     */
    private View getCellByPosition(int pos) {
        final int index = pos - lv.getFirstVisiblePosition();
        return lv.getChildAt(index);
    }

    //----------------------------------------------------
    boolean closing = false;//二重発動の禁止
    @Override
    public void finish() {
        // The back key and the close button can both call this. The flag makes the result and
        // animation happen once, and the real finish comes only when the animation ends.
        if(closing) return;
        closing = true;

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        ArrayList<RC_Data> editList = new ArrayList<>();
        // The edited map is flattened into a list. Each record appears once, in the map's
        // iteration order.
        for (long editedId : edited.keySet()){
            RC_Data data = edited.get(editedId);
            editList.add(data);
        }
        intent.putExtra("editList", editList);

        inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);

        // The top bar slides up by its own height while the results fade out and shrink to half
        // size around their center over 250 ms.
        Animation slideAnim = new TranslateAnimation(0, 0, 0, -searchTopBox.getHeight());
        slideAnim.setDuration(150);
        slideAnim.setFillAfter(true);
        searchTopBox.startAnimation(slideAnim);

        AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeAnim.setDuration(250);
        fadeAnim.setFillAfter(true);

        ScaleAnimation scaleAnim = new ScaleAnimation(
                1.0f, 0.5f, 1.0f, 0.5f,
                resultLayout.getWidth()/2.0f,
                resultLayout.getHeight()/2.0f);
        scaleAnim.setDuration(250);
        scaleAnim.setFillAfter(true);


        AnimationSet animSet = new AnimationSet(false);
        animSet.setFillAfter(true);
        animSet.addAnimation(fadeAnim);
        animSet.addAnimation(scaleAnim);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls the Activity implementation directly, skipping this override's guard so
                // the screen actually closes.
                TextSearchActivity.super.finish();
            }
        });
        resultLayout.startAnimation(animSet);
    }



    @Override
    protected void onPause() {
        // Cleared on pause rather than on destroy, so the flag is also false while an editor
        // opened from here is in front.
        isOpened = false;
        super.onPause();
    }
}
