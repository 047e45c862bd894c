/*
 * Shows one screen of per-item graphs and charts, one month per pager page, and loads each row's
 * data in the background. onCreate reads the item and date from the Intent and wires the pager
 * listener. The GVGrid and the GVPagerAdapter are built only in onWindowFocusChanged, once layout
 * sizes are known. Each page is a ListView backed by its own ListAdapter of Records: getView draws
 * a row and, when its dataList is null, read() queues an AsyncTask through TaskManger that fills
 * the record and redraws the visible cell. Period buttons, the calendar and swipes change period
 * or currentDate, then refresh the date label, the grid and the cached data.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import dev.alvilix.mycalendar.MyCalendar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GraphViewerActivity extends Activity{
	/**
	 * Shared settings dictionary from MyApplication; "baseColor" and the Utility gradient and
	 * color helpers read from it.
	 */
	private HashMap<String, Object> dic;
	MyViewPager myViewPager;

	private FrameLayout topBox;
	private LinearLayout calendarLayout, mainLayout, periodBtnBox, periodBarBox;
	LinearLayout gridLayout;
	private LinearLayout adLayout;
	
	AdView adView;
	
	int baseColor, textBaseColor, offColor;
	ItemInfo gvItem;
	
	ArrayList<ItemInfo> itemList;
	ImageButton calendarBtn;
	TextView tvDate;
	Model model;
	GVGrid grid;
	/**
	 * mDate is the moment the screen was created and anchors the page numbering; currentDate is
	 * the date that the label, grid, summary and detail screen use.
	 */
	Date mDate, currentDate;
	GVPagerAdapter pagerAdapter;
	Summary summary;
	int screenWidth;
	Rect mGgraphFrame, mChartFrame;
	/**
	 * Row position of the last long-pressed row; onActivityResult uses it to clear that record on
	 * every page.
	 */
	int touchedPos;
	boolean dataIsChanged;
	
	/**
	 * Items keyed by id, from MyApplication, so gvItem is whatever instance MyApplication holds
	 * for the id sent in the Intent.
	 */
	private HashMap<Long, ItemInfo> itemDic;
	public final int GV_VIEWTYPE_GRAPH=0,GV_VIEWTYPE_CHART=1;
	public final int ACT_DETAIL=1;
	/**
	 * START_PAGE is the pager index of mDate's month; MAX_DISP caps the rows on one page.
	 */
	final int START_PAGE=1000, MAX_DISP=100;
	
	TaskManger taskManger=new TaskManger();
	
	MyCalendar myCalendar=null;
	/**
	 * currentPage mirrors the pager's settled index; period is replaced in onCreate by the item's
	 * default period.
	 */
	int period = ChartView.PERIIOD_01, currentPage=START_PAGE;
	
	/**
	 * Builds the views and reads "item" and "date" from the Intent. The pager adapter and the grid
	 * wait for onWindowFocusChanged because their sizes come from views that have been laid out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.graph_viewer);
		
		topBox=(FrameLayout)findViewById(R.id.flayout_topbox);
		calendarLayout=(LinearLayout)findViewById(R.id.layout_calendar);
		mainLayout=(LinearLayout)findViewById(R.id.layout_main);
		periodBtnBox=(LinearLayout)findViewById(R.id.period_btnbox);
		periodBarBox=(LinearLayout)findViewById(R.id.period_barbox);
		gridLayout=(LinearLayout)findViewById(R.id.layout_grid);
		
		calendarBtn=(ImageButton)findViewById(R.id.btn_calendar);
		calendarBtn.setColorFilter(Color.WHITE);
		
		myViewPager = (MyViewPager)findViewById(R.id.my_viewpager);
		itemDic=((MyApplication)getApplicationContext()).getItemDic();
		dic=((MyApplication)getApplicationContext()).getDic();
		
		Intent intent=getIntent();
		ItemInfo sendedItem=(ItemInfo)intent.getSerializableExtra("item");
		
		gvItem=itemDic.get(sendedItem.id);
		period=gvItem.getDefaultPeriod();
		mDate=new Date();
		// Period 0 shows a fixed range ending today, so the date is forced to now, the calendar is
		// hidden and swiping is locked; other periods take the date passed in.
		if(period==0){
			currentDate=new Date();
			calendarBtn.setVisibility(View.INVISIBLE);
			myViewPager.swipeLock=true;
		}else{
			currentDate=(Date)intent.getSerializableExtra("date");
		}
		
		model=new Model(getApplicationContext());
		itemList=model.getItemList(false);
		
		//ViewPager Listener
		myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				// When a drag starts, every attached page is scrolled to the same first row and
				// pixel offset as the current page, so the neighbouring month slides in lined up
				// with it.
				if(state==ViewPager.SCROLL_STATE_DRAGGING){
					Log.d("", ">>> DRAGGING");
					int position=pagerAdapter.getCurrentView().getFirstVisiblePosition();
					// A page without rows has no first row, and its offset is 0.
					int y=pagerAdapter.getCurrentView().getChildCount()==0?0:pagerAdapter.getCurrentView().getChildAt(0).getTop();
					
					for(int i=0;i<myViewPager.getChildCount();i++){
						ListView lv=(ListView)myViewPager.getChildAt(i);
						lv.setSelectionFromTop(position, y);
					}
					
				}else if(state==ViewPager.SCROLL_STATE_SETTLING){
					Log.d("", ">>> SETTLING");
					// The page index is a month offset from mDate, with START_PAGE (1000) standing
					// for the current month. For example, page 1003 is three months after mDate
					// and page 998 is two months before it.
					int diff=myViewPager.getCurrentItem()-START_PAGE;
		            Calendar calendar=Calendar.getInstance();
					calendar.setTime(mDate);
					calendar.add(Calendar.MONTH, diff);
					// Calendar keeps mDate's day and clamps it when the target month is shorter;
					// for example, 31 January plus one month gives the last day of February.
					currentDate=calendar.getTime();
					setDateLbl();
					grid.restGrid(currentDate, period);
				}else if(state==ViewPager.SCROLL_STATE_IDLE){
					Log.d("", "_____From:"+currentPage+" To:"+myViewPager.getCurrentItem());
					
					// currentPage is only bookkeeping here; it is logged on each idle state.
					if(currentPage!=myViewPager.getCurrentItem()){
						currentPage=myViewPager.getCurrentItem();
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int arg0) {}
		});
		
		// Unboxes the Integer stored under "baseColor", so the key must be present.
		baseColor=(Integer)dic.get("baseColor");
		textBaseColor=Color.GRAY;
		offColor=Color.LTGRAY;
		tvDate=(TextView)findViewById(R.id.tv_date);
		setDateLbl();
		setPeriodBtns();

		setAd();
	}
	
	
	/**
	 * Runs setup once. The grid is built on the first call, whether focus is gained or lost, and
	 * the pager adapter on the first gain of focus, when mainLayout has a width. The null checks
	 * stop later focus changes from rebuilding either one.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if(grid==null) setGrid();
		
    	if(hasFocus){
    		if(pagerAdapter==null){
    			screenWidth=mainLayout.getWidth();
    			// Drawing frames span the full width; graphs are 100 dp tall and charts 40 dp,
    			// converted with Utility.dpToPx.
    			mGgraphFrame=new Rect(0, 0, screenWidth, Utility.dpToPx(getApplicationContext(), 100));
    			mChartFrame=new Rect(0, 0, screenWidth, Utility.dpToPx(getApplicationContext(), 40));
    			pagerAdapter = new GVPagerAdapter();
    			myViewPager.setAdapter(pagerAdapter);
    			// The pager opens on currentDate's month, the page the date label and grid show.
    			myViewPager.setCurrentItem(START_PAGE+Utility.getMonthDiff(currentDate, mDate));
    		}
    	}
		super.onWindowFocusChanged(hasFocus);
	}

	
	
	/**
	 * Builds a fresh list of Records with no data for one page. Items whose viewType() equals
	 * GV_VIEWTYPE_GRAPH (0) are skipped, and at most MAX_DISP (100) records are kept. pos counts
	 * only the kept items, so if the first and third items are kept they get pos 0 and 1.
	 */
	private ArrayList<Record> makeEmptyRecordList(){
		ArrayList<Record> records=new ArrayList<Record>();
		int pos=0;
		for(ItemInfo item : itemList){
			if(item.viewType()==GV_VIEWTYPE_GRAPH) continue;
			if(pos>=MAX_DISP) break;
			Record rec = new Record(getApplicationContext(),item);
					rec.pos=pos++;
			records.add(rec);
		}
		
		return records;
	}
	
	/**
	 * Drops the loaded data of every attached page. When notifyDataSetChanged redraws the visible
	 * rows, each finds dataList null and calls read again with the new period.
	 */
	private void clearDataList(){
		for(int i=0;i<myViewPager.getChildCount();i++){
			ListView lv=(ListView)myViewPager.getChildAt(i);
			ListAdapter listAdapter=(ListAdapter)lv.getAdapter();
			for(Record rec : listAdapter.records){
				rec.dataList=null;
			}
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads one row's data off the main thread. The background step computes the date range from
	 * the page's pageDate and the period, fills dataDic and childDic from the Model, then builds
	 * dataList. The post step redraws only the matching cell, and only while it is still on
	 * screen.
	 */
	private void read(final ListAdapter listAdapter, final int position ) {
		final Record record = listAdapter.records.get(position);
		
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... flag) {
				
				Date start=record.makeStartDate(listAdapter.pageDate, period);
				Date end=record.makeEndDate(listAdapter.pageDate, period);
				
				record.dataDic=model.getDataDic(record.item, start, end);
				record.childDic=model.getChildDataDic(record.item, start, end);
				
				record.dataList=record.getDataList(period, listAdapter.pageDate, false);
				// Frees the slot in TaskManger while still on the worker thread, so a queued task
				// can start before this one's onPostExecute runs.
				taskManger.didFinishBackgroundTask(position);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(record.dataList==null){
					Log.d("", "dataListがNULLdでござんす。");
				}else{
					// The page may have been swiped away and removed; if no attached ListView has
					// the same page number, the result stays in the record and getView draws it
					// later.
					ListView currentListView = null;
					for(int i=0;i<myViewPager.getChildCount();i++){
						ListView lv=(ListView)myViewPager.getChildAt(i);
						ListAdapter la=(ListAdapter)lv.getAdapter();
						if(la.page==listAdapter.page){
							currentListView=lv;
							break;
						}
					}
					
					if(currentListView!=null){
						int first=currentListView.getFirstVisiblePosition();
						int last=currentListView.getLastVisiblePosition();
						// getChildAt takes an index among the visible children, so the row
						// position is shifted by the first visible position; for example, row 7
						// with first visible row 5 is child 2.
						if(position>=first && position<=last){
							View cell = currentListView.getChildAt(position-first);
							if(cell!=null){
								if(record.item.viewType()==DetailActivity.DETAIL_VIEW_TYPE_GRAPH){
									GraphView graph = (GraphView)cell.findViewById(R.id.gv_graphview);
									graph.rec=record;
									graph.setData(mGgraphFrame, record.dataList, period, record.item.getDefaultGraphType(), true);
								}else if(record.item.viewType()==DetailActivity.DETAIL_VIEW_TYPE_CHART){
									ChartView chart = (ChartView)cell.findViewById(R.id.gv_chartview);
									chart.setData(mChartFrame, record.dataList, period, true);
								}
							}
						}
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		};
		// Goes through TaskManger, which starts the task now or queues it, depending on how many
		// tasks are running.
		taskManger.excuteTask(task);
	}
	
	
	/**
	 * Sizes the grid from gridLayout's bounds, which stay zero until the first layout; this is why
	 * it is called from onWindowFocusChanged.
	 */
	private void setGrid(){
		RectF rect =  new RectF( gridLayout.getLeft(), 
								 gridLayout.getTop(), 
								gridLayout.getRight(), 
							   gridLayout.getBottom());
		
		grid=new GVGrid(getApplicationContext(), currentDate, period, rect);
		gridLayout.removeAllViews();
		gridLayout.addView(grid);
	}
	
	/**
	 * Period buttons carry their period number as a tag, and clicking the active period does
	 * nothing. A new period recolors the buttons and toggles period-0 mode (locked swipe, hidden
	 * calendar, back to START_PAGE). It then refreshes the label and grid, clears loaded data so
	 * rows reload, and saves the period for the item through the Model.
	 */
	public void clickPeriod(View view){
		int tag=Integer.parseInt(view.getTag().toString());
		if(tag!=period){
			period=tag;
			setPeriodBtns();
			if(period==0){
				calendarBtn.setVisibility(View.INVISIBLE);
				myViewPager.swipeLock=true;
				myViewPager.setCurrentItem(START_PAGE);
			}else{
				calendarBtn.setVisibility(View.VISIBLE);
				myViewPager.swipeLock=false;
			}
			setDateLbl();
			grid.restGrid(currentDate, period);
			clearDataList();
			model.putGraohPeriod(gvItem, period);
		}
	}
	
	/**
	 * Buttons and underline bars are matched to the period by their numeric tags. The match gets
	 * baseColor; the others get gray text or a transparent bar.
	 */
	public void setPeriodBtns(){
		for(int i=0;i<periodBtnBox.getChildCount();i++){
			Button btn=(Button)periodBtnBox.getChildAt(i);
			int tag=Integer.parseInt(btn.getTag().toString());
			if(tag==period){
				btn.setTextColor(baseColor);
			}else{
				btn.setTextColor(textBaseColor);
			}
		}
		
		for(int i=0;i<periodBarBox.getChildCount();i++){
			View bar=periodBarBox.getChildAt(i);
			int tag=Integer.parseInt(bar.getTag().toString());
			if(tag==period){
				bar.setBackgroundColor(baseColor);
			}else{
				bar.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Toggles a year-style calendar overlay. The listener clears myCalendar on close, so the next
	 * click builds a new one.
	 */
	public void clickCalendarBtn(View view){
		if(myCalendar==null){
			myCalendar=new MyCalendar(this, currentDate, calendarLayout, mainLayout, MyCalendar.CALENDAR_YEAR);
			myCalendar.setListener(new MyCalendar.MyCalendarListener(){
				@Override
				public void didSelectkMonth(Date date) {
					Log.d("", "didSelectkMonth");
					// A different month makes the pager jump to START_PAGE plus the month distance
					// from mDate, and the settling handler then sets currentDate. Choosing the
					// same month does nothing.
					if(!Utility.isSameMonth(date, currentDate)){
						int diff=Utility.getMonthDiff(date, mDate);
						myViewPager.setCurrentItem(START_PAGE+diff,true);
						grid.restGrid(currentDate, period);
					}
				}
				
				@Override
				public void didSelectDayOfMonth(Date date) {}

				@Override
				public void didSelectDay(Date date) {
					// A picked day changes only currentDate and the label, not the pager page.
					currentDate=date;
					setDateLbl();
				}

				@Override
				public void didSelectToday(Date date) {}

				@Override
				public void didCloseCalendar() {
					myCalendar=null;
				}
			});
			myCalendar.openCalendar();
		}else{
			myCalendar.closeCalendar();
		}
	}
	
  /**
   * Redraws the header for currentDate and period. The header counts as this month in period 0, or
   * when currentDate shares mDate's year and month. That choice picks the header color and whether
   * the text is fully opaque or half-transparent white (alpha 128).
   */
  @SuppressLint("NewApi")
public void setDateLbl(){
    	
    	Calendar calendar=Calendar.getInstance();
    	
    	calendar.setTime(mDate);
		int currentYear=calendar.get(Calendar.YEAR);
        int currentMonth=calendar.get(Calendar.MONTH);

		calendar.setTime(currentDate);
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH);
		
		boolean isThisMonth=false;
		if(period==0){
			isThisMonth=true;
		}else{
			if(currentYear==year && currentMonth==month) isThisMonth=true;
		}
        
        // Below Jelly Bean only setBackgroundDrawable is available. From Lollipop a solid color is
        // used and the status bar is tinted to match.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
    		topBox.setBackgroundDrawable(Utility.getGradient(dic, isThisMonth));
    	}else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
    		topBox.setBackground(Utility.getGradient(dic, isThisMonth));
    	}else{
    		int boxColor=Utility.getTopBoxColor(dic, isThisMonth);
    		int statusBarColor=Utility.getStatusBarColor(boxColor);
    		changeStatusBarColor(statusBarColor);
    		topBox.setBackgroundColor(boxColor);
		}
		
		int textColor;
		if(isThisMonth){
			textColor=Color.WHITE;
		}else{
			textColor=Color.argb(128, 255, 255, 255);
		}
		Resources res=getResources();
		boolean isJapanese=(res.getString(R.string.language).equals("japanese")) ? true : false;

		String dateText="";
		// Period 0 labels the range from 55 days before today to today; for example, on 10 March
		// of a non-leap year the start is 14 January, giving "1/14  -  3/10" in the Japanese form.
		if(period==0){
			calendar.setTime(new Date());

			// Calendar months are zero-based, hence +1 for display and for getMonthName.
			int endMonth=calendar.get(Calendar.MONTH)+1;
			int endDay=calendar.get(Calendar.DAY_OF_MONTH);
			
			calendar.add(Calendar.DAY_OF_MONTH, -55);
			int startMonth=calendar.get(Calendar.MONTH)+1;
			int startDay=calendar.get(Calendar.DAY_OF_MONTH);
			
			if(isJapanese){
				dateText=String.format(Locale.JAPAN,"%d/%d  -  %d/%d",startMonth,startDay,endMonth,endDay);
			}else{
				String startM = Utility.getMonthName(getApplicationContext(), startMonth);
				String endM = Utility.getMonthName(getApplicationContext(), endMonth);
				
				dateText=String.format(Locale.JAPAN,"%s.%02d  -  %s.%02d",startM,startDay,endM,endDay);
			}
			
		}else{
			// Periods other than PERIIOD_01 get a "> " prefix before the month label.
			String prefix=(period==ChartView.PERIIOD_01)?"":"> ";
			if(isJapanese){
				StringBuilder sb = new StringBuilder();
				sb.append(prefix);
				sb.append(year);
				sb.append("年");
				sb.append(Utility.getMonthName(getApplicationContext(),(month+1)));
				dateText = sb.toString();
			}else{
				StringBuilder sb = new StringBuilder();
				sb.append(prefix);
				sb.append(Utility.getMonthName(getApplicationContext(),(month+1)));
				sb.append(" ");
				sb.append(year);
				dateText = sb.toString();
			}
		}

		tvDate.setTextColor(textColor);
		tvDate.setText(dateText);

		// From Jelly Bean the label pops in: it shrinks from 120% to full size around its center
		// while fading in over 150 ms.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			AnimationSet animSet = new AnimationSet(true);
	        ScaleAnimation anim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, 
                    tvDate.getWidth()/2f, tvDate.getHeight()/2f);
	        
	        animSet.addAnimation(anim);
	        AlphaAnimation alphaAnim = new AlphaAnimation(0f,1f);
	        animSet.addAnimation(alphaAnim);
	        animSet.setDuration(150);
	        tvDate.startAnimation(animSet);
		}
    }
    
    /**
     * The translucent-status flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for
     * setStatusBarColor to show. Any exception is printed and the bar keeps its previous color.
     */
    @SuppressLint("NewApi")
	private void changeStatusBarColor(int color){
		try{
            Window window = getWindow();
            
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Works only while no calendar is open. If currentDate falls on a different day from mDate,
	 * the screen returns to mDate and animates the pager to START_PAGE.
	 */
	public void clickDate(View view){
		if(myCalendar==null){
			if(!Utility.isSameDay(currentDate, mDate)){
				currentDate=mDate;
				setDateLbl();
				myViewPager.setCurrentItem(START_PAGE, true);
			}
		}
	}
	
	/**
	 * Finishes with RESULT_OK and reports in "dataIsChanged" whether a detail screen reported a
	 * change; the extra is added to the same Intent object passed to setResult.
	 */
	public void clickBack(View view){
    	Intent intent=new Intent();
    	setResult(RESULT_OK, intent);
    	
    	intent.putExtra("dataIsChanged", dataIsChanged);
    	finish();
    }
    
    /**
     * Cancels queued loads before closing, then plays a slide transition that enters from the left
     * and exits to the right.
     */
    @Override
    public void finish() {
    	taskManger.log();
    	taskManger.cancelAllTask();
    	
		super.finish();
		//後ろから現れて前に消える
		overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
    }
    
    /**
     * When DetailActivity reports a change, the record at touchedPos is cleared on every attached
     * page and the lists are refreshed, so those rows reload through read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(requestCode==ACT_DETAIL){
    		if(data.getBooleanExtra("dataIsChanged", false)){
    			dataIsChanged=true;
    			for(int i=0;i<myViewPager.getChildCount();i++){
    				ListView lv=(ListView)myViewPager.getChildAt(i);
    				ListAdapter listAdapter=(ListAdapter)lv.getAdapter();
    				Record rec=listAdapter.records.get(touchedPos);
					rec.clearData();
					listAdapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
	
	/**
	 * Fills up to three buttons, in the order right, center, left, from the item's graph button
	 * types; unused buttons are hidden with GONE. Each shown button keeps its type as its tag for
	 * clickGraphType, and the item's default type is tinted baseColor. For example, two types show
	 * the right and center buttons and hide the left one.
	 */
	public void setGraphTypeBtns(View parent, ItemInfo item){
		ArrayList<ImageButton> graphTypeBtns=new ArrayList<ImageButton>();
		graphTypeBtns.add((ImageButton)parent.findViewById(R.id.btn_graph_right));
		graphTypeBtns.add((ImageButton)parent.findViewById(R.id.btn_graph_center));
		graphTypeBtns.add((ImageButton)parent.findViewById(R.id.btn_graph_left));
		
		ArrayList<Integer> typeList=item.getGraphBtnType();
		for(int i=0;i<graphTypeBtns.size();i++){
			if(i<typeList.size()){
				graphTypeBtns.get(i).setVisibility(View.VISIBLE);
				int type=typeList.get(i);
				graphTypeBtns.get(i).setImageResource(item.getGraphTypeBtnImg(type));
				graphTypeBtns.get(i).setTag(type);
				
				if(type==item.getDefaultGraphType()){
					graphTypeBtns.get(i).setColorFilter(baseColor);
				}else{
					graphTypeBtns.get(i).setColorFilter(offColor);
				}
			}else{
				graphTypeBtns.get(i).setVisibility(View.GONE);
			}
		}
	}
    
	//GraphTypeBtn
	public void clickGraphType(View view){
		// The button's parent is the title layout, whose tag getView set to the row position.
		View parent=(View)view.getParent();
		int position=Integer.parseInt(parent.getTag().toString());
		int graphType=Integer.parseInt(view.getTag().toString());
		
		// The record comes from the current page's adapter, and the chosen type is saved for the
		// item before any view changes.
		Record rec=pagerAdapter.getRecordAdapter().records.get(position);
		model.putGraohType(rec.item, graphType);
		
		for(int i=0;i<myViewPager.getChildCount();i++){
			ListView lv=(ListView)myViewPager.getChildAt(i);
			
			int first=lv.getFirstVisiblePosition();
			int last=lv.getLastVisiblePosition();
			// Only pages where that row is on screen have a cell to update; getChildAt needs the
			// offset from the first visible row.
			if(!(position>=first && position<=last)) continue;
			
			View targetCell = lv.getChildAt(position-first);
			setGraphTypeBtns(targetCell, rec.item);
			GraphView graph = (GraphView)targetCell.findViewById(R.id.gv_graphview);
			
			if(graph==null || graph.dfd==null) continue;
			// A visible graph that already shows the chosen type ends the whole method at once.
			if(graph.dfd.graphType==graphType) return;
			graph.changeGraphType(graphType);
		}
	}
	
    
    /**
     * Serves 2000 month pages (START_PAGE*2), with index 1000 as mDate's month, so about 83 years
     * are reachable in each direction. Each page is a ListView with its own ListAdapter and
     * Records, so pages load and cache their data separately.
     */
    public class GVPagerAdapter extends PagerAdapter{
    	ListView _lv;
		/**
		 * pageDate is mDate shifted by position-START_PAGE months, the same mapping the settling
		 * handler uses.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListView lv=null;
			
			//Calendar
			Calendar calendar=Calendar.getInstance();
			int diff=position-START_PAGE;
			calendar.setTime(mDate);
			calendar.add(Calendar.MONTH, diff);
			Date pageDate=calendar.getTime();
			
			if(position<2){
				return lv;
			}
			ArrayList<Record> records = makeEmptyRecordList();
			final ListAdapter listAdapter=new ListAdapter(records);
			listAdapter.page=position;
			listAdapter.pageDate=pageDate;
			
			lv = new ListView(getApplicationContext());
			lv.setDividerHeight(0);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// A tap on a row with loaded data opens a Summary overlay on the activity's content
			// view; the overlay's export shares the data as a file.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        
			    	final Record rec=listAdapter.records.get(position);
			    	if(rec.existingDic()){
			    		ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
			        	summary = new Summary(getApplicationContext(), rec, period, currentDate, contentView);
			        	summary.setSummaryListener(new Summary.SummaryListener() {
							@Override
							public void export() {
								List<RC_Data> list = null;
								
								// Graph items with several values rebuild the list with the last
								// argument true, using the latest-data list in period 0; every
								// other row passes rec.dataList as drawn.
								if(rec.item.viewType()==DetailActivity.DETAIL_VIEW_TYPE_GRAPH){
									if(!rec.item.hasMultiValue()){
										list = rec.dataList;
									}else{
										if(period==0){
											list=rec.getDataListForLatest(new Date(), true);
										}else{
											list=rec.getDataList(period, currentDate, true);
										}
									}
								}else if(rec.item.viewType()==DetailActivity.DETAIL_VIEW_TYPE_CHART){
									list = rec.dataList;
								}
								
								// doTask writes the file; on FileNotFoundException or IOException
								// a toast is shown and nothing is shared.
								ShareManager sm = new ShareManager(getApplicationContext(),list);
								try {
									sm.doTask();
								} catch (FileNotFoundException e) {
									Toast.makeText(getApplicationContext(), "Sorry, Export is failed", Toast.LENGTH_SHORT).show();
									return;
								} catch (IOException e) {
									Toast.makeText(getApplicationContext(), "Sorry, Export is failed", Toast.LENGTH_SHORT).show();
									return;
								}
								
								// The file is exposed through the app's FileProvider authority,
								// which must match the declared provider, so the receiving app
								// reads it through a content URI.
								Uri contentUri =
								        FileProvider.getUriForFile(
								        	getApplicationContext(),
								            "dev.alvilix.rhythmcare.fileprovider",
								            sm._file);
								
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_STREAM, contentUri);
								
								startActivity(intent);
							}
							@Override
							public void didCloseSummary() {
								summary=null;
							}
			        	});
			        	summary.calcAndMakeViews();
			    	}
			    }
			});
		
			// A long press stores the row in touchedPos and opens DetailActivity for the item at
			// currentDate. onActivityResult applies touchedPos to every page; all pages build
			// their records from the same item list.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					
					touchedPos=position;
					final Record rec=listAdapter.records.get(position);
					
					Intent intent=new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("viewType", rec.item.viewType());
					intent.putExtra("itemId", rec.item.id);
					intent.putExtra("date", currentDate);
					startActivityForResult(intent, ACT_DETAIL);
					overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
					return true;
				}
			});
			
			Log.d("", "> setAdapter at "+position);
			lv.setAdapter(listAdapter);
			container.addView(lv);
			
			return lv;
		}
		
		/**
		 * The ListView last marked primary by setPrimaryItem, or null before the pager marks one.
		 */
		public ListView getCurrentView(){
			return _lv;
		}
		
		/**
		 * Adapter of the primary page, read by clickGraphType.
		 */
		public ListAdapter getRecordAdapter(){
			return (ListAdapter)_lv.getAdapter();
		}
		
		/**
		 * Refreshes only the primary page's rows.
		 */
		public void redrawCurrentList(){
			getRecordAdapter().notifyDataSetChanged();
		}
		
		/**
		 * The pager calls this with the page it shows, which keeps _lv pointed at the current
		 * ListView for the drag and graph-type handlers.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			_lv = (ListView)object;
			super.setPrimaryItem(container, position, object);
		}
		
		/**
		 * Only detaches the ListView. Its adapter and records are dropped with it, so a page built
		 * again later reloads its data.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object ) {
			container.removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public int getCount() {
			return START_PAGE*2;
		}
    }
	
	/**
	 * Row adapter for one month page; page is its pager index and pageDate is the month that
	 * read() loads.
	 */
	public class ListAdapter extends BaseAdapter{
		ArrayList<Record> records;
		int page;
		Date pageDate;
		
		public ListAdapter(ArrayList<Record> records) {
			this.records = records;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return records.size();
		}
		
		@Override
		public Record getItem(int position) {
			return records.get(position);
		}
		
		/**
		 * Two view types let ListView recycle a row only into a row with the same layout, so a
		 * chart cell is never reused as a graph cell.
		 */
		public int getItemViewType(int position){
			Record item =getItem(position);
			return (item.item.viewType()==DetailActivity.DETAIL_VIEW_TYPE_CHART)?GV_VIEWTYPE_CHART:GV_VIEWTYPE_GRAPH;
		}
		
		public int getViewTypeCount(){
			return 2;
		}
		
		/**
		 * Inflates the layout for the row type only when no recycled view is given. Title, icon,
		 * graph buttons and data are then rebound on every call, because a recycled view may hold
		 * another row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			
			Record rec = getItem(position);
			ItemInfo item = rec.item;
			
			if(getItemViewType(position)==GV_VIEWTYPE_GRAPH){
				if(convertView==null)
					convertView= inflater.inflate(R.layout.gv_graph, parent, false);
			}else if(getItemViewType(position)==GV_VIEWTYPE_CHART){
				if(convertView==null)
					convertView= inflater.inflate(R.layout.gv_chart, parent, false);
			}
			
			LinearLayout titleLayout=(LinearLayout)convertView.findViewById(R.id.title_layout);
					// The row position is kept on the title layout for clickGraphType.
					titleLayout.setTag(position);
			
	        ImageView icon=(ImageView)convertView.findViewById(R.id.icon);
	        // The icon is looked up by the drawable name stored in item.icon.
	        int resId = getResources().getIdentifier(item.icon,"drawable",getPackageName());
	        icon.setImageResource(resId);
	        icon.setColorFilter(baseColor);
	        
	        TextView title=(TextView)convertView.findViewById(R.id.tv_title);
	        title.setText(item.name);
	        title.setTextColor(baseColor);
	        
	        if(getItemViewType(position)==GV_VIEWTYPE_GRAPH){
	        	setGraphTypeBtns(titleLayout, item);
	        }
	        
	        
	        if(getItemViewType(position)==GV_VIEWTYPE_GRAPH){
	        	GraphView graph=(GraphView)convertView.findViewById(R.id.gv_graphview);
	        	graph.rec=rec;
	        	graph.setData(mGgraphFrame, rec.dataList, period, item.getDefaultGraphType(), true);
	        }else if(getItemViewType(position)==GV_VIEWTYPE_CHART){
	        	ChartView chart=(ChartView)convertView.findViewById(R.id.gv_chartview);
	        	chart.setData(mChartFrame, rec.dataList, period, true);
	        }
	        
	        // A null dataList means the record has not loaded yet or was cleared; the row is drawn
	        // with null data first, and read fills it in.
	        if(rec.dataList==null){
	        	read(this,position);
			}
			
			return convertView;
		}
		
		/**
		 * True when this adapter's page is the pager's current item.
		 */
		public boolean isCurrentPage(){
			return (page==myViewPager.getCurrentItem());
		}
	}
	
	/**
	 * Back closes the calendar, then the summary, before it leaves the screen. When leaving, the
	 * result with "dataIsChanged" is set and the default handling proceeds. Other keys go straight
	 * to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(myCalendar!=null){
				myCalendar.closeCalendar();
				return result;
			}else if(summary!=null){
				summary.close();
				return result;
			}else{
				Intent intent=new Intent();
		    	setResult(RESULT_OK, intent);
		    	
		    	intent.putExtra("dataIsChanged", dataIsChanged);
			}
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}
    

	/**
	 * Limits how many row loads run at once. A task starts while threadCount is at most
	 * THREAD_MAX: with 4 processors THREAD_MAX is 5, so six run together and the seventh waits in
	 * taskPool. The methods that change the count or the pool are synchronized, because
	 * didFinishBackgroundTask runs on worker threads.
	 */
	public class TaskManger {
		boolean isCanceled = false;
		final int THREAD_MAX = Runtime.getRuntime().availableProcessors() + 1;
		int threadCount=0;
		
		List<AsyncTask<Void, Void, Void>> taskPool = new ArrayList<AsyncTask<Void, Void, Void>>();
	
		
		public TaskManger(){}
		
		/**
		 * Once the pool holds more than five tasks, each new task goes to the front, so the newest
		 * requests start next.
		 */
		synchronized public void excuteTask(AsyncTask<Void, Void, Void> task){
			if(!isCanceled){
				if(threadCount>THREAD_MAX){
					if(taskPool.size()>5){
						taskPool.add(0,task);
					}else{
						taskPool.add(task);
					}
				}else{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					threadCount++;
				}
			}
		}
		
		/**
		 * Each finishing task frees a slot and starts the head of the pool; after cancelAllTask,
		 * nothing is decremented or started.
		 */
		synchronized public void didFinishBackgroundTask(int position){
			if(!isCanceled){
				threadCount--;
				if(taskPool.size()>0){
					AsyncTask<Void, Void, Void> task = taskPool.remove(0);
					excuteTask(task);
				}
			}
		}	
		
		/**
		 * Marks the manager cancelled and cancels only the queued tasks; tasks that are already
		 * running are not cancelled.
		 */
		synchronized public void cancelAllTask(){
			isCanceled =true;
			for(AsyncTask<Void, Void, Void> task : taskPool) {
				task.cancel(true);
			}
			taskPool.clear();
		}
		
		public void log(){
			Log.d("DataStore", "DataStore Info -> taskPool:"+taskPool.size());
		}
	}
	
	
	//アドManager
	public void setAd(){
		// Places a banner in ad_layout through AdManager.
		adLayout=(LinearLayout)findViewById(R.id.ad_layout);
		
		adView = new AdView(this);
		AdManager adManager=new AdManager(adLayout, adView, 3);
		adManager.setBanner();
		
	}
	
	
}
