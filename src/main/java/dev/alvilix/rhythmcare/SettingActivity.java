/*
 * Shows a two-tab settings screen: one tab lays out the saved items as rows of four boxes that can
 * be switched on or off, the other offers theme colours, CSV export, import of an iOS database,
 * backup, restore and a privacy page. Item edits go out to CustomActivity, and onActivityResult
 * applies them to the Model, to the in-memory items list and to the rebuilt grid. Leaving through
 * clickBack or the Back key stores the final order and in-use flags in the model and in the
 * application's itemDic. Backup and restore go through a confirmation dialog, then a storage
 * permission check, then a worker thread that copies the database file and posts its outcome back
 * through handler.
 */
package dev.alvilix.rhythmcare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends MyActivity {
	/**
	 * Application-wide values taken from MyApplication; "baseColor" is read from it each time a
	 * tab or button is recoloured.
	 */
	private HashMap<String, Object> dic;
	/**
	 * Shared with MyApplication and keyed by item id; clickBack clears it and refills it with the
	 * reordered items.
	 */
	private HashMap<Long, ItemInfo> itemDic;
	/**
	 * Tag value of the chosen colour button, kept in preferences under "themeColor" and defaulting
	 * to 0.
	 */
	int selectedThemeColor;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	// Layouts
	LinearLayout contentsLayout;
	ScrollView scrollView;

	// Items
	Button itemsBtn;
	LinearLayout layouItems;
	ImageButton btnPlus;
	/**
	 * One box per real item, in items order; the filler boxes that pad the last row are not added
	 * here.
	 */
	List<DataBox> boxes;

	// Others
	Button othersBtn;

	int listEditorHeight;
	Model model;
	ArrayList<ItemInfo> items;
	/**
	 * Box whose item was sent to CustomActivity for editing; the TASK_EDIT and TASK_CHANGE_DT
	 * results write the returned item back into it.
	 */
	DataBox longTouchedBox;
	
	/**
	 * Made in the constructor, so it posts to the thread that creates the activity; worker threads
	 * use it to reach the views.
	 */
	private Handler handler;
	
	/**
	 * The tab buttons' tags must parse to these values, because clickTab stores the parsed tag
	 * straight into contents.
	 */
	final int TAB_ITEM = 0;
	final int TAB_OTHERS = 1;
	int contents = TAB_ITEM;
	
	/**
	 * Request codes for started activities; onActivityResult acts only on ACT_CUSTOM and
	 * ACT_MYDIALOG.
	 */
	final int ACT_CUSTOM = 1;
	final int ACT_MESSAGE = 2;
	final int ACT_MYDIALOG = 3;
	final int ACT_CSV = 4;
	
	/**
	 * Sent as the "task" extra to MyDialogActivity and read back from its result to choose between
	 * copying the database out or in.
	 */
	static String BACKUP = "backup";
	static String RESTORE = "restore";
	
	/**
	 * Both codes ask for the same write-storage permission; the code only records which task to
	 * resume once it is granted.
	 */
	static final int REQUEST_WRITE = 1;
	static final int REQUEST_READ = 2;
	
	boolean editable = true;
	
	/**
	 * Holds the four colour buttons of the current Others view; it is cleared and refilled
	 * whenever that view is inflated again.
	 */
	List<ImageButton> colorBtnList = new ArrayList<ImageButton>();
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, which for an activity is
	 * the main thread.
	 */
	public SettingActivity(){
        handler = new Handler();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_main);
        itemDic = ((MyApplication) getApplicationContext()).getItemDic();
        dic = ((MyApplication) getApplicationContext()).getDic();
        pref = getSharedPreferences("RhythmCare", MODE_PRIVATE);
        editor = pref.edit();
        selectedThemeColor = pref.getInt("themeColor", 0);
        
        contentsLayout = (LinearLayout) findViewById(R.id.layout_contents);
        itemsBtn = (Button) findViewById(R.id.btn_items);
        othersBtn = (Button) findViewById(R.id.btn_others);
        itemsBtn.setTextColor((Integer)dic.get("baseColor"));
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setColorFilter(Color.DKGRAY);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        
        model = new Model(getApplicationContext());
        // The same list is later reordered in clickBack and edited in place by onActivityResult.
        items = model.getItemList(true);
        
        setLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(longTouchedBox != null){
        	long longTouchedItemId = longTouchedBox.item.id;
        	outState.putLong("longTouchedItemId", longTouchedItemId);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	// A missing key reads as 0. boxes is filled here because contents is not saved, so a
    	// recreated activity always starts on the Items tab and builds the grid in onCreate.
    	long longTouchedItemId = savedInstanceState.getLong("longTouchedItemId");
    	for(DataBox box: boxes){
    		if(box.item.id == longTouchedItemId){
    			longTouchedBox = box;
    			break;
    		}
    	}
    }
    
    /**
     * Tapping the tab already shown does nothing, so the grid is not rebuilt without need.
     */
    public void clickTab(View v){
		int tag = Integer.parseInt(v.getTag().toString());
		if(tag != contents){
			contents = tag;
			setLayout();
		}
    }
    
    /**
     * Each switch discards the old content and inflates it afresh, so the grid and the colour
     * marks always reflect the current fields.
     */
    public void setLayout(){
    	contentsLayout.removeAllViews();
    	if(contents == TAB_ITEM){
    		itemsBtn.setBackgroundResource(R.drawable.rounded_tab_on);
    		itemsBtn.setTextColor((Integer)dic.get("baseColor"));
    		othersBtn.setBackgroundResource(R.drawable.rounded_tab_off);
    		othersBtn.setTextColor(Color.GRAY);
    	}else{
    		itemsBtn.setBackgroundResource(R.drawable.rounded_tab_off);
    		itemsBtn.setTextColor(Color.GRAY);
    		othersBtn.setBackgroundResource(R.drawable.rounded_tab_on);
    		othersBtn.setTextColor((Integer)dic.get("baseColor"));
    	}
    	contentsLayout.addView(getContentView());
    }
    
    /**
     * The Items branch also assigns btnPlus and layouItems, which onActivityResult later uses to
     * rebuild the grid.
     */
    public View getContentView(){
    	View v;
    	if(contents == TAB_ITEM){
			v = getLayoutInflater().inflate(R.layout.setting_items, contentsLayout, false);
			ImageButton help = (ImageButton) v.findViewById(R.id.btn_help);
			help.setColorFilter(Color.DKGRAY);

			btnPlus = (ImageButton) v.findViewById(R.id.btn_plus);
			btnPlus.setColorFilter((Integer)dic.get("baseColor"));
			layouItems = (LinearLayout) v.findViewById(R.id.layout_items);
    		makeDataBoxes();
    	}else{
    		v = getLayoutInflater().inflate(R.layout.setting_others, contentsLayout, false);
    		
    		ImageButton btnColor0 = (ImageButton)v.findViewById(R.id.btn_color_0);
    		btnColor0.setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.blue));
    		ImageButton btnColor1 = (ImageButton)v.findViewById(R.id.btn_color_1);
    		btnColor1.setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.pink));
    		ImageButton btnColor2 = (ImageButton)v.findViewById(R.id.btn_color_2);
    		btnColor2.setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.green));
    		ImageButton btnColor3 = (ImageButton)v.findViewById(R.id.btn_color_3);
    		btnColor3.setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.orange));

    		// Without the clear, buttons from an earlier inflation would stay in the list that
    		// clickThemeColor walks.
    		colorBtnList.clear();
    		colorBtnList.add(btnColor0);
    		colorBtnList.add(btnColor1);
    		colorBtnList.add(btnColor2);
    		colorBtnList.add(btnColor3);
    		
    		for(ImageButton btn: colorBtnList){
    			int tag = Integer.parseInt(btn.getTag().toString());
    			// The button whose tag equals the stored colour shows the check mark; the others
    			// show a grey dot.
    			if(tag == selectedThemeColor){
    				btn.setImageResource(R.drawable.done);
    			}else{
    				btn.setImageResource(R.drawable.dot_gray);
    			}
    		}
    	}
    	return v;
    }
    
    /**
     * Appends to layouItems, so callers clear it first. Each item's pos is set to its index, and
     * onActivityResult relies on that to set or remove by pos. With 6 items, rows start at i=0 and
     * i=4, and 4-2=2 empty boxes fill the second row. With no items, neither the loop nor the
     * filler block runs.
     */
    public void makeDataBoxes(){
    	int boxHeight = Utility.dpToPx(getApplicationContext(), 60);
		int margin = Utility.dpToPx(getApplicationContext(), 20);
		LinearLayout layout = null;
		boxes = new ArrayList<DataBox>();
		for(int i=0; i<items.size(); i++){
			items.get(i).pos = i;
			if(i % 4 == 0){
				layout = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, boxHeight);
				params.setMargins(0, 0, 0, margin);
				layout.setLayoutParams(params);
				layouItems.addView(layout);
			}

			DataBox dBox = new DataBox(getApplicationContext(), items.get(i), false);
			dBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DataBox dBox = (DataBox)v;
					// The toggle stays in memory only; clickBack persists it with the new order.
					dBox.item.inUse = !dBox.item.inUse;
					dBox.redraw();
					
					// bounce effect
			    	ScaleAnimation anim = new ScaleAnimation(1.28f, 1.0f, 1.28f, 1.0f, v.getWidth()/2.0f, v.getHeight()/2.0f);
			    	anim.setDuration(150);
			    	v.startAnimation(anim);
				}
			});
			dBox.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					DataBox dBox = (DataBox)v;
					// Kept so the edit result can be applied to this box when CustomActivity
					// returns.
					longTouchedBox = dBox;
					Intent intent = new Intent(SettingActivity.this, CustomActivity.class);
					// edit task
					intent.putExtra("task", CustomActivity.TASK_EDIT);
					intent.putExtra("item", dBox.item);
					startActivityForResult(intent, ACT_CUSTOM);
					overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
					return true;
				}
			});
			layout.addView(dBox);
			boxes.add(dBox);
		}
		// fill the last row with empty boxes
		if(items.size() % 4 != 0){
			for(int i=0; i<4 - (items.size() % 4); i++){
				DataBox dBox = new DataBox(getApplicationContext(), null, false);
				layout.addView(dBox);
			}
		}
    }
	
	/**
	 * In-use items come first in their current order, then unused ones. Items A(on), B(off), C(on)
	 * become A, C, B with pos 0, 1, 2. The same objects are saved to the model and put into
	 * itemDic before RESULT_OK is returned.
	 */
	public void clickBack(View v) {
		ArrayList<ItemInfo> result = new ArrayList<ItemInfo>();
		for(int i=0; i<items.size(); i++){
			if(items.get(i).inUse) result.add(items.get(i));
		}
		for(int i=0; i<items.size(); i++){
			if(!items.get(i).inUse) result.add(items.get(i));
		}
		for(int i=0; i<result.size(); i++){
			result.get(i).pos = i;
		}
		model.resetPosAndInUse(result);
		itemDic.clear();
		for(ItemInfo item: result){
			itemDic.put(item.id, item);
		}
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Tags are compared as objects here, while the stored value is the parsed int. The preference
	 * is committed at once, and the Others tab text takes its colour from dic after setColors(tag)
	 * has run.
	 */
	public void clickThemeColor(View v){
		// bounce effect
    	ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, v.getWidth()/2.0f, v.getHeight()/2.0f);
    	anim.setDuration(150);
    	v.startAnimation(anim);
    	
    	int tag = Integer.parseInt(v.getTag().toString());
    	for( ImageButton btn: colorBtnList){
    		if(btn.getTag().equals(v.getTag())){
    			btn.setImageResource(R.drawable.done);
    		}else{
    			btn.setImageResource(R.drawable.dot_gray);
    		}
    	}
    	((MyApplication)getApplicationContext()).setColors(tag);
    	selectedThemeColor = tag;
		editor.putInt("themeColor", tag);
		editor.commit();
		othersBtn.setTextColor((Integer)dic.get("baseColor"));
		
		// setStatusBarColor exists only from Lollipop on, so the call is gated here and
		// changeStatusBarColor carries the NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try{
				int color = Utility.getStatusBarColor(Utility.getTopBoxColor(dic, true));
				changeStatusBarColor(color);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void changeStatusBarColor(int color){
		try{
			Window window = getWindow();
			// The status bar colour only shows when the window draws system bar backgrounds and
			// the translucent-status flag is off.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void clickHelp(View v){
		// bounce effect
    	ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, v.getWidth()/2.0f, v.getHeight()/2.0f);
    	anim.setDuration(150);
    	v.startAnimation(anim);
    	
		Intent intent = new Intent(this, MessageBoxActivity.class);
		intent.putExtra("msgType", MessageBoxActivity.MESSAGE_HELP);
		startActivity(intent);
		overridePendingTransition(R.animator.fade_in, R.animator.no_action);
	}
	
	/**
	 * No item is sent; the TASK_NEW branch of onActivityResult gives the returned item an id and
	 * puts it first.
	 */
	public void clickPlusBtn(View v){
		// bounce effect
    	ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, v.getWidth()/2.0f, v.getHeight()/2.0f);
    	anim.setDuration(150);
    	v.startAnimation(anim);
    	
    	Intent intent = new Intent(this, CustomActivity.class);
    	// new item task
    	intent.putExtra("task", CustomActivity.TASK_NEW);
    	startActivityForResult(intent, ACT_CUSTOM);
    	overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	public void clickCSV(View v){
		Intent intent = new Intent(this, CSVExportActivity.class);
		startActivityForResult(intent, ACT_CSV);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	/**
	 * A null iOSdb means the converter found no file. Otherwise a 178/255 black overlay with a
	 * progress bar covers the screen until didConvert removes it.
	 */
	public void clickReadIOSDB(View v){
		DBConverter converter = new DBConverter(getApplicationContext());
		if(converter.iOSdb == null){
			Toast.makeText(getApplicationContext(), "No db file!", Toast.LENGTH_SHORT).show();
		}else{
			
			final long total = converter.total;
			Log.d("", "+++ total:" + total);
			
			final LinearLayout layout = new LinearLayout(getApplicationContext());
			layout.setBackgroundColor(Color.argb(178, 0, 0, 0));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			addContentView(layout, params);
	
			final ProgressBar progressBar = new ProgressBar(getApplicationContext(),null, android.R.attr.progressBarStyleHorizontal);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = Utility.dpToPx(getApplicationContext(), 30);
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			progressBar.setLayoutParams(lp);
			progressBar.setMax(100);
			progressBar.setProgress(0);
	
			layout.addView(progressBar);
			layout.setGravity(Gravity.CENTER);
	
			converter.setCallBack(new DBConverter.DBConverterCallBack() {
				@Override
				public void didChangeStates(long current) {
					// The float multiply comes before the division, so current 250 of total 1000
					// gives 25 rather than 0.
					int progress = (int)(100.0f * current / total);
					progressBar.setProgress(progress);
				}
				
				@Override
				public void didConvert() {
					// Reloads the list from the model so that a later clickBack saves the imported
					// items.
					items = model.getItemList(true); 
					ViewGroup parent = (ViewGroup)layout.getParent();
					parent.removeView(layout);
				}
			});
	
			converter.importIOSDB();
		}
	}
	
	/**
	 * Nothing is copied yet; the dialog's RESULT_OK, carrying task BACKUP, reaches
	 * checkPermissionAndDo through onActivityResult.
	 */
	public void clickBackUP(View v){
		Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
		Resources res = getResources();
		intent.putExtra("task", BACKUP);
		intent.putExtra("title", res.getString(R.string.backup_title));
		intent.putExtra("message", res.getString(R.string.backup_msg));
		intent.putExtra("ok", res.getString(R.string.backup_ok));
		startActivityForResult(intent, ACT_MYDIALOG);
		overridePendingTransition(R.animator.fade_in, R.animator.no_action);
	}
	
	public void clickRestore(View v){
		Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
		Resources res = getResources();
		intent.putExtra("task", RESTORE);
		intent.putExtra("title", res.getString(R.string.restore_title));
		intent.putExtra("message", res.getString(R.string.restore_msg));
		intent.putExtra("ok", res.getString(R.string.restore_ok));
		startActivityForResult(intent, ACT_MYDIALOG);
		overridePendingTransition(R.animator.fade_in, R.animator.no_action);
	}
	
	/**
	 * Opens the privacy page in whatever app handles ACTION_VIEW for that web address.
	 */
	public void clickPrivacy(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy_android.html"));
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// For TASK_NEW the item is stored with pos 0, given the model's new id and put at the
		// front; the rebuild then renumbers every pos and the view scrolls to the top. Edit and
		// delete index items by the pos the returned item carries.
		if(requestCode == ACT_CUSTOM && resultCode == RESULT_OK){
			int task = intent.getIntExtra("task", 0);
			ItemInfo item = (ItemInfo) intent.getSerializableExtra("item");
			if(task == CustomActivity.TASK_NEW){
				Log.d("", "TASK_NEW");
				item.pos = 0;
				long newId = model.addNewItem(item);
				item.id = newId;
				items.add(0, item);
				layouItems.removeAllViews();
				makeDataBoxes();
				scrollView.setScrollY(0);
			}else if(task == CustomActivity.TASK_EDIT){
				Log.d("", "TASK_EDIT");
				longTouchedBox.item = item;
				longTouchedBox.redraw();
				items.set(item.pos, item);
				model.updateItem(item);
			}else if(task == CustomActivity.TASK_DELETE){
				Log.d("", "TASK_DELETE");
				model.deleteItem(item);
				// pos is an int, so remove(int) drops the entry at that index; the rebuild then
				// closes the gap in pos values.
				items.remove(item.pos);
				layouItems.removeAllViews();
				makeDataBoxes();
			}else if(task == CustomActivity.TASK_CHANGE_DT){
				Log.d("", "TASK_CHANGE_DT");
				// The item's extra is cleared and it is saved before deleteRecAndChildRec removes
				// the records tied to it.
				item.extra = null;
				longTouchedBox.item = item;
				longTouchedBox.redraw();
				items.set(item.pos, item);
				model.updateItem(item);
				model.deleteRecAndChildRec(item);
			}
			
		}else if(requestCode == ACT_MYDIALOG && resultCode == RESULT_OK){
			// The string task from the dialog decides whether a backup or a restore follows.
			String task = intent.getStringExtra("task");
			checkPermissionAndDo(task);
		}
	}
	
	/**
	 * Both tasks check the write-storage permission. If it is missing, the request is asynchronous
	 * and onRequestPermissionsResult calls back here; if it is granted, the copy starts at once.
	 */
	private void checkPermissionAndDo(String task){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
        	int requestCode = 0;
        	if(task.equals(BACKUP)){
        		requestCode = REQUEST_WRITE;
        	}else if(task.equals(RESTORE)){
        		requestCode = REQUEST_READ;
        	}
            ActivityCompat.requestPermissions(this,
            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		requestCode);
        }else {
        	if(task.equals(BACKUP)){
        		writeBackUpFile();
        	}else if(task.equals(RESTORE)){
        		readBackUpFile();
        	}
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The backup or restore that asked goes on once the permission is granted.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Any code other than REQUEST_WRITE resumes as a restore.
			checkPermissionAndDo(requestCode == REQUEST_WRITE ? BACKUP : RESTORE);
		}
	}

	/**
	 * Shows a spinner that outside touches, Back and Search cannot dismiss, copies the app
	 * database to RhythmCare/rhythmcare.db on external storage on a worker thread, and posts the
	 * closing dialog to the UI thread.
	 */
	public void writeBackUpFile(){
    	final ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setMessage(getResources().getString(R.string.processing));
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    			// Returning true consumes the key, so the dialog stays up until the copy finishes.
    			if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
    				return true;
    			}else{
    				return false;
    			}
    		}
    	});
    	progressDialog.show();
    	Thread thread = new Thread(new Runnable(){

			public void run(){
				try {
					String pathFrom = getDatabasePath("rhythmcare.db").getPath();
			    	String pathTo = Environment.getExternalStorageDirectory().getPath() + "/" + "RhythmCare" + "/" + "rhythmcare.db";
					Log.d("", "pathTo:" + pathTo);
			    	
			    	File file = new File(pathTo);
			    	File dir = file.getParentFile();
					// If the folder still cannot be made, opening the output stream below throws
					// FileNotFoundException and the error branch runs.
					if(!dir.exists()){
						dir.mkdirs();
					}
			    	
			        // try-with-resources closes both streams, and so their channels, whether or
			        // not the copy throws.
			        try (FileInputStream fis = new FileInputStream(pathFrom);
			             FileOutputStream fos = new FileOutputStream(pathTo)) {
			            FileChannel channelFrom = fis.getChannel();
			            FileChannel channeTo = fos.getChannel();
			            channelFrom.transferTo(0, channelFrom.size(), channeTo);
			        }
			        
			        handler.post(new Runnable() {
						
						@Override
						public void run() {
							DBHelper.reloadDB(getApplicationContext());
							progressDialog.dismiss();
							Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
							Resources res = getResources();
							intent.putExtra("task", RESTORE);
							intent.putExtra("message", res.getString(R.string.backup_success));
							intent.putExtra("ok", "gone");
							intent.putExtra("cancel", "Close");
							startActivityForResult(intent, ACT_MYDIALOG);
							overridePendingTransition(R.animator.fade_in, R.animator.no_action);
						}
					});

				} catch (FileNotFoundException e) {
					// The outer runnable only posts the inner one, so the error dialog opens one
					// message later on the UI thread.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									progressDialog.dismiss();
									Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
									Resources res = getResources();
									intent.putExtra("task", RESTORE);
									intent.putExtra("title", "Error");
									intent.putExtra("message", res.getString(R.string.backup_file_excep));
									intent.putExtra("ok", "gone");
									intent.putExtra("cancel", "Close");
									startActivityForResult(intent, ACT_MYDIALOG);
									overridePendingTransition(R.animator.fade_in, R.animator.no_action);
								}
							});
						}
					});
					e.printStackTrace();
				} catch (IOException e) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
							Resources res = getResources();
							intent.putExtra("title", "Error");
							intent.putExtra("message", res.getString(R.string.backup_io_excep));
							intent.putExtra("ok", "gone");
							intent.putExtra("cancel", "Close");
							startActivityForResult(intent, ACT_MYDIALOG);
							overridePendingTransition(R.animator.fade_in, R.animator.no_action);
						}
					});
				}
			}
    	});
    	thread.start();
	}
	
	/**
	 * Waits one second before copying the external backup over the app database. A missing backup
	 * throws FileNotFoundException before the live database is touched.
	 */
	public void readBackUpFile(){
    	final ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setMessage(getResources().getString(R.string.processing));
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    			if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
    				return true;
    			}else{
    				return false;
    			}
    		}
    	});
    	progressDialog.show();
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try {
			        String pathFrom = Environment.getExternalStorageDirectory().getPath() + "/" + "RhythmCare" + "/" + "rhythmcare.db";
					Log.d("", "pathFrom:" + pathFrom);
			    	String pathTo = getDatabasePath("rhythmcare.db").getPath();
			    	
					File file = new File(pathFrom);
					// The backup is copied beside the database first, and the live database is
					// replaced only once the copy is whole, so a failed copy keeps the data.
					File copy = new File(pathTo + ".restore");
			        try (FileInputStream fis = new FileInputStream(pathFrom);
			             FileOutputStream fos = new FileOutputStream(copy)) {
			            FileChannel channelFrom = fis.getChannel();
			            FileChannel channeTo = fos.getChannel();
			            channelFrom.transferTo(0, channelFrom.size(), channeTo);
			        }
					// deleteDatabase removes the database file together with its journal files
					// before the copy is renamed into place.
					if(file.exists()){
						deleteDatabase("rhythmcare.db");
					}
					copy.renameTo(new File(pathTo));
			        // Back on the UI thread the database is reloaded and the shared item map
			        // reset. items is read again so that clickBack saves the restored list.
			        handler.post(new Runnable() {
			        	@Override
			        	public void run() {
			        		progressDialog.dismiss();
			        		DBHelper.reloadDB(getApplicationContext());
			        		MyApplication app = (MyApplication)getApplication();
			        		app.resetItemDic();
			    	        items = model.getItemList(true);
			        		
			        		Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
			        		intent.putExtra("message", getResources().getString(R.string.restore_success));
			        		intent.putExtra("ok", "gone");
			        		intent.putExtra("cancel", "Close");
			        		startActivityForResult(intent, ACT_MYDIALOG);
			        		overridePendingTransition(R.animator.fade_in, R.animator.no_action);
			        	}
			        });
				} catch (FileNotFoundException e) {
					// As in the backup path, the error dialog is posted twice over before it
					// opens.
					handler.post(new Runnable() {
			        	@Override
			        	public void run() {
			        		handler.post(new Runnable() {
								
								@Override
								public void run() {
									progressDialog.dismiss();
									Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
									Resources res = getResources();
									intent.putExtra("title", "Error");
									intent.putExtra("message", res.getString(R.string.restore_file_excep));
									intent.putExtra("ok", "gone");
									intent.putExtra("cancel", "Close");
									startActivityForResult(intent, ACT_MYDIALOG);
									overridePendingTransition(R.animator.fade_in, R.animator.no_action);
								}
							});
			        	}
					});
					e.printStackTrace();
				} catch (IOException e) {
					handler.post(new Runnable() {
			        	@Override
			        	public void run() {
			        		progressDialog.dismiss();
							Intent intent = new Intent(getApplicationContext(), MyDialogActivity.class);
							Resources res = getResources();
							intent.putExtra("title", "Error");
							intent.putExtra("message", res.getString(R.string.restore_io_excep));
							intent.putExtra("ok", "gone");
							intent.putExtra("cancel", "Close");
							startActivityForResult(intent, ACT_MYDIALOG);
							overridePendingTransition(R.animator.fade_in, R.animator.no_action);
			        	}
					});
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean isEventEnd = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	clickBack(null);
        	isEventEnd = true;
        }
        return isEventEnd;
    }
    
    @Override
    public void finish() {
    	super.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
