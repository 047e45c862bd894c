/*
 * Shows an input dialog for one data item and hands the edited NumbersBundle back to the caller.
 * onCreate reads the bundle and screen flags from the Intent, chooses a layout by the item's data
 * type and calls fillData. fillData calls setTopBox, then setColorAndListener, then fills the
 * views. Keypad presses go through clickNum, time pickers through setTimeValue, and star taps
 * through clickDot. The subValueIsSelected flag decides whether each edit goes to data.value or
 * data.subValue. clickOK or clickDelete returns nb with RESULT_OK under "NumbersBundle";
 * clickCancel closes without setting a result.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NumbersActivity extends MyActivity {
	/**
	 * onCreate compares these with calledBy only to decide whether the Now button shows.
	 */
	public static final int CALLED_BY_TOP = 1;
	public static final int CALLED_BY_LIST = 2;
	public static final int CALLED_BY_GRAPH = 3;

	/**
	 * Set in onWindowFocusChanged and subtracted by MyTouchListener when placing the touch circle;
	 * it is 0 until the window first gains focus.
	 */
	int statusBarHeight;
	NumbersBundle nb;

	/**
	 * Shared map from MyApplication; the keys "baseColor", "minusColor" and "baseColorBright" are
	 * read and cast to Integer.
	 */
	private HashMap<String, Object> dic;
	/**
	 * Result of Utility.getDayDiff for the data date against now; 0 selects the theme colour, the
	 * Now button rule and the "today" label.
	 */
	int diffFromToday = 0;
	String topTitle;

	View circle;
	/**
	 * The theme colour from dic when diffFromToday is 0, otherwise dark gray; it tints the
	 * buttons, labels and selection bars.
	 */
	int baseColor;
	int offColor;
	int halfColor;
	/**
	 * offColor marks an empty value, halfColor a filled value on the unselected side of a pair,
	 * and minusColor a negative value.
	 */
	int minusColor;

	TextView tvValue;
	TextView tvSubValue;

	/**
	 * Null when the chosen layout has no et_label; clickOK checks for that before reading it.
	 */
	EditText etLabel;

	//時分秒ピッカー
	LinearLayout hmsLayout;
	/**
	 * Found only when the layout has layout_hms; fillData sets their ranges to 0-23, 0-59 and
	 * 0-59.
	 */
	NumberPicker hourPicker;
	NumberPicker minutePicker;
	NumberPicker secondPicker;

	View plusMinusBtn;
	/**
	 * Sign state for keypad input. setPlusMinus derives it from the active value and
	 * clickPlusMinus toggles it. clickNum reads it to start new text with "-", and getOnColor
	 * reads it to pick minusColor.
	 */
	boolean isMinus = false;

	LinearLayout topBox;
	LinearLayout mainBox;
	TextView tvTitle;

	/**
	 * Read from the item only when the time pickers exist; while false, clickCurrent stores 0
	 * seconds.
	 */
	boolean needsSec;
	boolean onDetailScreen;
	int calledBy = 0;
	/**
	 * Static, so it is shared by every instance: true from onCreate until onPause.
	 */
	public static boolean isOpened;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		//タイトルを消すおまじない
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		isOpened = true;

		dic = ( (MyApplication)getApplicationContext() ).getDic();

		Intent intent = getIntent();
		// All later edits go into this bundle, and it is the object put back into the result
		// Intent.
		nb = (NumbersBundle)intent.getSerializableExtra( "NumbersBundle" );
		onDetailScreen = intent.getBooleanExtra( "onDetailScreen", false );
		calledBy = intent.getIntExtra( "calledBy", 0 );
		diffFromToday = Utility.getDayDiff( nb.data.date, new Date() );

		// For a two-value item with value filled and subValue empty, the dialog opens on the
		// second value. For example, a stored start time with no end time opens on the end time.
		if( nb.data.item.hasSubValue() ) {
			nb.subValueIsSelected = ( nb.data.value != null && nb.data.subValue == null );
		}

		baseColor = ( diffFromToday == 0 ? (Integer)dic.get( "baseColor" ) : Color.rgb( 82, 82, 82 ) );
		offColor = Color.LTGRAY;
		halfColor = Color.rgb( 142, 142, 142 );
		minusColor = (Integer)dic.get( "minusColor" );

		// The specific data types are tested first; any other multi-value item gets numbers_multi,
		// and everything else gets numbers_single.
		if( nb.data.item.dataType == ItemInfo.DT_INT_DUAL || nb.data.item.dataType == ItemInfo.DT_DCM_DUAL ) {
			setContentView( R.layout.numbers_dual );
		} else if( nb.data.item.dataType == ItemInfo.DT_TIME_HM || nb.data.item.dataType == ItemInfo.DT_TIME_HMS ) {
			setContentView( R.layout.numbers_time );
		} else if( nb.data.item.dataType == ItemInfo.DT_TIME_ZONE_HM || nb.data.item.dataType == ItemInfo.DT_TIME_ZONE_HMS ) {
			setContentView( R.layout.numbers_timezone );
		} else if( nb.data.item.dataType == ItemInfo.DT_FIVE_STARS ) {
			setContentView( R.layout.numbers_stars );
		} else if( nb.data.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || nb.data.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS ) {
			setContentView( R.layout.numbers_multi_timezone );
			findViewById( R.id.btn_timestamp ).setVisibility( View.GONE );
		} else if( nb.data.item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM || nb.data.item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS ) {
			setContentView( R.layout.numbers_multi_time );
		} else if( ( nb.data.item.dataType == ItemInfo.DT_TIME_STAMP_HM || nb.data.item.dataType == ItemInfo.DT_TIME_STAMP_HMS ) ) {
			setContentView( R.layout.numbers_multi_time );
			findViewById( R.id.btn_timestamp ).setVisibility( View.GONE );
		} else if( nb.data.item.hasMultiValue() ) {
			setContentView( R.layout.numbers_multi );
		} else {
			setContentView( R.layout.numbers_single );
		}

		// A parent entry of a multi-value item gets no delete button, so clickDelete can only be
		// reached from child entries and single items.
		if( nb.data.item.hasMultiValue() && !nb.data.isChildData ) {
			//親データの場合
			findViewById( R.id.btn_del ).setVisibility( View.GONE );
			findViewById( R.id.line_01 ).setVisibility( View.GONE );
		}

		// Not every layout has these buttons, hence the null checks.
		Button resetBtn = (Button)findViewById( R.id.btn_del_time );
		if( resetBtn != null ) {
			resetBtn.setTextColor( baseColor );
		}
		Button btnNow = ( Button )findViewById( R.id.btn_now );
		if( btnNow != null ) {
			btnNow.setTextColor( baseColor );
			// Multi-value time items never show Now. From the top screen, Now shows when
			// diffFromToday is -1 or 0; from other callers it shows only when it is 0.
			if( nb.data.item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM || nb.data.item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS ) {
				btnNow.setVisibility( View.GONE );
			} else {
				if( calledBy == CALLED_BY_TOP ) {
					if( diffFromToday == -1 || diffFromToday == 0 ) {
						btnNow.setVisibility( View.VISIBLE );
					} else {
						btnNow.setVisibility( View.GONE );
					}
				} else {
					if( diffFromToday == 0 ) {
						btnNow.setVisibility( View.VISIBLE );
					} else {
						btnNow.setVisibility( View.GONE );
					}
				}
			}
		}

		// Must come before the animations below, because fillData assigns topBox and mainBox.
		fillData();

		if( onDetailScreen ) {
			Animation anim = new AlphaAnimation( 0, 1 );
			anim.setDuration( 200 );
			topBox.startAnimation( anim );
		}

		if( mainBox != null ) {
			// Grows the main box from zero to full size around its own centre in 150 ms.
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					0.0F, 1.0F, 0.0F, 1.0F,
					Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F
			);
			scaleAnimation.setDuration( 150 );
			scaleAnimation.setInterpolator( new DecelerateInterpolator( 1.0F ) );

			mainBox.startAnimation( scaleAnimation );
		}
	}

	/**
	 * A null or non-negative active value means plus, for example 0 or null gives plus and -2.5
	 * gives minus; then the button background is repainted.
	 */
	private void setPlusMinus() {
		if( getActiveVal() != null && getActiveVal().doubleValue() < 0 ) {
			isMinus = true;
		} else {
			isMinus = false;
		}
		setPlusMinusBtnBG();
	}

	/**
	 * Finds the shared views and paints them with baseColor. It assigns mainBox, plusMinusBtn,
	 * tvValue, tvSubValue and etLabel, which later methods use, and attaches the keypad listeners.
	 */
	private void setColorAndListener() {
		mainBox = (LinearLayout)findViewById( R.id.main_layout );
		if( nb.data.isChildData ) {
			mainBox.setBackgroundResource( R.drawable.rounded_corner_gray );
		}

		//プラスマイナスボタン
		plusMinusBtn = findViewById( R.id.btn_plus_minus );
		if( plusMinusBtn != null ) {
			if( nb.data.item.canInputMinusValue() ) {
				setPlusMinus();
			} else {
				plusMinusBtn.setVisibility( View.GONE );
			}
		}

		// The order is relied on: index 10 is the dot key and the last entry is the delete key. An
		// entry is null when the layout lacks that key.
		List<Button> btns = new ArrayList<Button>();
		btns.add( (Button)findViewById( R.id.num_0 ) );
		btns.add( (Button)findViewById( R.id.num_1 ) );
		btns.add( (Button)findViewById( R.id.num_2 ) );
		btns.add( (Button)findViewById( R.id.num_3 ) );
		btns.add( (Button)findViewById( R.id.num_4 ) );
		btns.add( (Button)findViewById( R.id.num_5 ) );
		btns.add( (Button)findViewById( R.id.num_6 ) );
		btns.add( (Button)findViewById( R.id.num_7 ) );
		btns.add( (Button)findViewById( R.id.num_8 ) );
		btns.add( (Button)findViewById( R.id.num_9 ) );
		btns.add( (Button)findViewById( R.id.num_dot ) );
		btns.add( (Button)findViewById( R.id.num_del ) );
		for( Button btn : btns ) {
			if( btn != null ) {
				btn.setTextColor( baseColor );
			}
		}

		( (Button)findViewById( R.id.btn_cancel ) ).setTextColor( baseColor );
		ImageButton btnDel = (ImageButton)findViewById( R.id.btn_del );
		if( btnDel != null ) {
			btnDel.getDrawable().setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
		}
		( (Button)findViewById( R.id.btn_ok ) ).setTextColor( baseColor );
		ImageButton btnTimeStamp = (ImageButton)findViewById( R.id.btn_timestamp );
		if( btnTimeStamp != null ) {
			btnTimeStamp.getDrawable().setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView icon = (ImageView)findViewById( R.id.icon );
		int resId = getResources().getIdentifier( nb.data.item.icon, "drawable", getPackageName() );
		icon.setImageResource( resId );
		icon.setColorFilter( baseColor );

		List<TextView> tvs = new ArrayList<TextView>();
		tvs.add( (TextView)findViewById( R.id.tv_date ) );
		tvs.add( (TextView)findViewById( R.id.tv_title ) );
		tvs.add( (TextView)findViewById( R.id.tv_unit ) );
		for( TextView tv : tvs ) {
			if( tv != null ) {
				tv.setTextColor( baseColor );
			}
		}

		//入力されたテキスト表示用ビュー
		tvValue = (TextView)findViewById( R.id.tv_value );
		tvSubValue = (TextView)findViewById( R.id.tv_subvalue );

		//ラベル入力用ビュー
		etLabel = (EditText)findViewById( R.id.et_label );

		View leftBar = findViewById( R.id.leftbar );
		if( leftBar != null ) {
			leftBar.setBackgroundColor( baseColor );
		}
		TextView leftName = (TextView)findViewById( R.id.tv_left_name );
		if( leftName != null ) {
			leftName.setTextColor( baseColor );
		}

		// Keypad touch handling is attached only for integer and decimal bundles.
		if( nb.numberType == NumbersBundle.NUMBER_TYPE_INTEGER || nb.numberType == NumbersBundle.NUMBER_TYPE_DECIMAL ) {
			for( View btn : btns ) {
				btn.setOnTouchListener( new MyTouchListener() );
			}
		}

		Button delBtn = btns.get( btns.size() - 1 );
		if( delBtn != null ) {
			// A long press on delete clears the whole active value to null, shows the bundle's
			// empty text and greys it.
			delBtn.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick( View v ) {
					if( nb.subValueIsSelected ) {
						nb.data.subValue = null;
						nb.subValueText = null;
						tvSubValue.setText( nb.makeSubValueText() );
						tvSubValue.setTextColor( offColor );
					} else {
						nb.data.value = null;
						nb.valueText = null;
						tvValue.setText( nb.makeValueText() );
						tvValue.setTextColor( offColor );
					}
					return true;
				}
			} );
		}

		Button dotBtn = btns.get( 10 );
		if( dotBtn != null ) {
			// INVISIBLE rather than GONE keeps the keypad grid spacing while blocking decimal
			// input.
			if( nb.data.item.isInteger() ) {
				//整数の場合には、「.」の入力を不可にする
				btns.get( 10 ).setVisibility( View.INVISIBLE );
			}
		}
	}

	/**
	 * On press, centres the circle over the key; on release, hides it, runs clickNum and then
	 * performClick. It returns false so the event is not consumed. Example: a key at screen (200,
	 * 500) sized 100x80, a circle 140x140 and a status bar of 60 give left 200 + (-40)/2 = 180 and
	 * top 500 - 30 - 60 = 410.
	 */
	public class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch( View v, MotionEvent event ) {
			switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					circle.setVisibility( View.VISIBLE );

					//タッチしたボタンのスクリーン上の座標
					int[] locations = new int[2];
					v.getLocationOnScreen( locations );
					int wDiff = v.getWidth() - circle.getWidth();
					int hDiff = circle.getHeight() - v.getHeight();

					int left = locations[0] + wDiff / 2;
					int top = locations[1] - hDiff / 2 - statusBarHeight;
					int right = left + circle.getWidth();
					int bottom = top + circle.getHeight();

					circle.layout( left, top, right, bottom );

					break;
				case MotionEvent.ACTION_UP:
					circle.setVisibility( View.INVISIBLE );
					clickNum( v );
					v.performClick();
					break;

			}

			return false;
		}
	}

	/**
	 * Hour, minute and second triple carried from the pickers or the clock into setTimeValue.
	 */
	public class Hms {
		public int h = 0;
		public int m = 0;
		public int s = 0;

		public Hms( int h, int m, int s ) {
			this.h = h;
			this.m = m;
			this.s = s;
		}
	}

	/**
	 * Fills titles, units, values, label text and pickers for the chosen layout. Star items are
	 * drawn with drawStars and skip the keypad and picker setup.
	 */
	private void fillData() {

		setTopBox();

		setColorAndListener();

		circle = findViewById( R.id.circle );
		if( circle != null ) {
			circle.setVisibility( View.INVISIBLE );
		}

		//タイトルの日付
		TextView tvDate = (TextView)findViewById( R.id.tv_date );
		if( tvDate != null ) {
			// The date from Utility.getDateStr is shown with hyphens replaced by dots.
			tvDate.setText( Utility.getDateStr( nb.data.date ).replace( "-", "." ) );
		}

		//タイトルの項目名
		tvTitle = (TextView)findViewById( R.id.tv_title );
		if( tvTitle != null ) {
			if( nb.data.item.hasMultiValue() ) {
				//複数値アイテムの場合
				Resources res = getResources();
				// Multi-value titles are prefixed with the "edit" string for a child entry and the
				// "add" string for a parent entry.
				if( nb.data.isChildData == true ) {
					topTitle = "( " + res.getString( R.string.edit ) + " ) " + nb.data.item.name;
				} else {
					topTitle = "( " + res.getString( R.string.add ) + " ) " + nb.data.item.name;
				}
			} else {
				//単独データの場合
				if( nb.data.item.hasSubValue() && nb.data.item.unit != null && !nb.data.item.unit.equals( "" ) ) {
					//2値以上保持できるアイテムの場合は、単位をここに表示する
					topTitle = nb.data.item.name + " ( " + nb.data.item.unit + " )";
				} else {
					//1値しか保持できないアイテムの場合
					topTitle = nb.data.item.name;
				}
			}
			tvTitle.setText( topTitle );
		}

		if( nb.numberType == NumbersBundle.NUMBER_TYPE_STARS ) {
			//「★」アイテムの場合
			drawStars();
		} else {
			//単位
			TextView tvUnit = (TextView)findViewById( R.id.tv_unit );
			if( tvUnit != null ) {
				tvUnit.setText( nb.data.item.unit );
			}

			//現在の値を表示する
			tvValue.setText( nb.makeValueText() );

			// Two-value items are coloured per side by setLRBox; single items are coloured on or
			// off by whether value is null.
			if( nb.data.item.hasSubValue() ) {
				//2値保持できるアイテムの場合
				tvSubValue.setText( nb.makeSubValueText() );
				setLRBox();
			} else {
				//基本：単一の数値を入力するアイテムの場合
				if( nb.data.value == null ) {
					tvValue.setTextColor( offColor );
				} else {
					tvValue.setTextColor( getOnColor() );
				}
			}

			if( etLabel != null ) {
				//配置されている場合
				etLabel.setText( nb.data.textValue );
			}

			//時分秒ピッカを取得
			hmsLayout = (LinearLayout)findViewById( R.id.layout_hms );
			if( hmsLayout != null ) {
				hourPicker = (NumberPicker)findViewById( R.id.hour_picker );
				hourPicker.setTag( "hour" );
				minutePicker = (NumberPicker)findViewById( R.id.minute_picker );
				minutePicker.setTag( "minute" );
				secondPicker = (NumberPicker)findViewById( R.id.second_picker );
				secondPicker.setTag( "second" );
				needsSec = nb.data.item.needsSec();
				// Items without seconds hide the seconds picker and truncate stored values to
				// whole minutes, for example 3725 becomes (3725/60)*60 = 3720.
				if( needsSec == false ) {
					//秒が不要のアイテムの場合は、秒ピッカーと「'」を消す
					findViewById( R.id.tv_apos ).setVisibility( View.GONE );
					secondPicker.setVisibility( View.GONE );

					if( nb.data.value != null ) {
						nb.data.value = ( nb.data.value.intValue() / 60 ) * 60;
					}
					if( nb.data.subValue != null ) {
						nb.data.subValue = ( nb.data.subValue.intValue() / 60 ) * 60;
					}
				}

				//ピッカーの仕切り線の色を設定する
				Class<?> picker = null;
				// Reflection replaces the pickers' private divider drawable with one in baseColor;
				// if the lookup fails, the error is logged and the default divider stays.
				try {
					picker = Class.forName( "android.widget.NumberPicker" );
				} catch( ClassNotFoundException e ) {
					Log.d( "", e.toString() );
				}
				if( picker != null ) {
					try {
						Field dividerFiled = picker.getDeclaredField( "mSelectionDivider" );
						dividerFiled.setAccessible( true );
						ColorDrawable colorDrawable = new ColorDrawable( baseColor );
						dividerFiled.set( hourPicker, colorDrawable );
						dividerFiled.set( minutePicker, colorDrawable );
						dividerFiled.set( secondPicker, colorDrawable );

					} catch( NoSuchFieldException e ) {
						Log.d( "", e.toString() );
					} catch( IllegalAccessException e ) {
						Log.d( "", e.toString() );
					}
				}
				// All three listeners share hmsValueIsChanged, which tells the pickers apart by
				// the tag set above.
				hourPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {
						hmsValueIsChanged( picker, oldVal, newVal );
					}
				} );
				minutePicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {
						hmsValueIsChanged( picker, oldVal, newVal );
					}
				} );
				secondPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {
						hmsValueIsChanged( picker, oldVal, newVal );
					}
				} );

				//各ピッカーの値の範囲を設定する
				hourPicker.setMinValue( 0 );
				hourPicker.setMaxValue( 23 );
				minutePicker.setMinValue( 0 );
				minutePicker.setMaxValue( 59 );
				secondPicker.setMinValue( 0 );
				secondPicker.setMaxValue( 59 );

				//各ピッカーの表示時刻を設定する
				if( nb.data.item.hasSubValue() ) {
					//休憩時間もある場合
					setHmsLayout();
				} else {
					// No stored time: the pickers show zero, the active value is cleared through
					// the bundle and its text is greyed.
					if( nb.data.value == null ) {
						//時刻データがない場合
						hourPicker.setValue( 0 );
						minutePicker.setValue( 0 );
						secondPicker.setValue( 0 );
						nb.setCurrentValue( null );
						activeValView().setTextColor( offColor );
					} else {
						//時刻データが登録してある場合
						int time = nb.data.value.intValue();
						int hour = time / 60 / 60;
						int minute = time % ( 60 * 60 ) / 60;
						int second = time % 60;
						hourPicker.setValue( hour );
						minutePicker.setValue( minute );
						secondPicker.setValue( second );
					}
				}
			}
		}
	}

	/**
	 * Reads all three pickers, then takes the changed field from newVal, and stores the combined
	 * time.
	 */
	private void hmsValueIsChanged( NumberPicker picker, int oldVal, int newVal ) {
		int h = hourPicker.getValue();
		int m = minutePicker.getValue();
		int s = secondPicker.getValue();
		if( picker.getTag().equals( "hour" ) ) {
			h = newVal;
		} else if( picker.getTag().equals( "minute" ) ) {
			m = newVal;
		} else if( picker.getTag().equals( "second" ) ) {
			s = newVal;
		}
		Hms hms = new Hms( h, m, s );
		setTimeValue( hms );
	}

	/**
	 * Converts to seconds, for example 1 h 30 m 15 s gives 3600 + 1800 + 15 = 5415. Null clears
	 * the active value. The text of the selected side is then redrawn, grey when cleared.
	 */
	private void setTimeValue( Hms hms ) {
		Number timeVal;
		if( hms == null ) {
			timeVal = null;
		} else {
			timeVal = hms.h * 60 * 60 + hms.m * 60 + hms.s;
		}

		nb.setCurrentValue( timeVal );
		String text;
		if( nb.subValueIsSelected ) {
			text = nb.makeSubValueText();
		} else {
			text = nb.makeValueText();
		}
		activeValView().setText( text );
		activeValView().setTextColor( hms == null ? offColor : getOnColor() );
	}

	/**
	 * True for time items with two values; setLRBox then leaves the left and right name labels
	 * uncoloured.
	 */
	private boolean needToCheckDayStriding() {
		return nb.data.item.isTime() && nb.data.item.hasSubValue();
	}

	/**
	 * activeValView and getActiveVal both follow subValueIsSelected, so every keypad, picker and
	 * sign edit targets the same side.
	 */
	private TextView activeValView() {
		return nb.subValueIsSelected ? tvSubValue : tvValue;
	}

	private Number getActiveVal() {
		return nb.subValueIsSelected ? nb.data.subValue : nb.data.value;
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		Rect rect = new Rect();
		Window window = getWindow();
		// The top of the visible frame is taken as the status bar height.
		window.getDecorView().getWindowVisibleDisplayFrame( rect );
		statusBarHeight = rect.top;
	}

	@Override
	protected void onPause() {
		Log.d( "", "__________onPause" );
		isOpened = false;
		super.onPause();
	}

	/**
	 * Key tags 0-9 are digits, 10 is the dot, and a negative tag is delete. Text that is empty,
	 * "0" or "-0" counts as nothing typed, so pressing 5 after "0" gives "5" rather than "05". New
	 * text starts from "-" when isMinus is set.
	 */
	public void clickNum( View v ) {
		String targetText;
		if( nb.subValueIsSelected ) {
			targetText = nb.subValueText;
		} else {
			targetText = nb.valueText;
		}

		if( targetText == null ||
				targetText.length() == 0 ||
				targetText.equals( "0" ) || targetText.equals( "-0" ) ) {
			//いずれかの理由で、空文字扱い
			if( isMinus == true ) {
				targetText = "-";
			} else {
				targetText = "";
			}
		}

		int tag = Integer.parseInt( v.getTag().toString() );
		boolean noDot; //小数点がないか = true
		// afterDotLength counts digits already after the dot, for example 2 for "3.14".
		if( targetText.contains( "." ) ) {
			noDot = false;
		} else {
			noDot = true;
		}
		int dotPos = targetText.indexOf( "." ); //小数点位置
		int afterDotLength; //小数点以下の文字の長さ
		if( noDot ) {
			afterDotLength = 0;
		} else {
			afterDotLength = targetText.length() - dotPos - 1;
		}

		// At most two decimal places: "3.14" plus 5 is refused because afterDotLength is already
		// 2.
		int limit = 2;

		String numStr = "" + tag;
		// With no dot yet, the dot key adds "0." to empty text (or "-0." after a minus) and "."
		// otherwise; with a dot already present it adds nothing.
		if( tag == 10 ) {
			//「.」が入力された場合
			if( noDot ) {
				if( targetText.length() == 0 || targetText.equals( "-" ) ) {
					//何も入力していない状態の場合は、0を最初に付加
					numStr = "0.";
				} else {
					numStr = ".";
				}
			} else {
				//小数点がすでに入力されている状態
				numStr = "";
			}
		}

		if( tag >= 0 ) {
			String result = targetText + numStr;
			// A decimal item that would go past its maximum with no dot typed yet gets a dot
			// inserted before the digit, when that stays within the maximum. For example, with a
			// max of 100, "10" plus 5 gives "10.5" instead of "105", and "100" plus 5 stays "100".
			if( nb.data.item.isInteger() == false && Double.parseDouble( result ) > nb.data.item.getMAx() && noDot
					&& Double.parseDouble( targetText + "." + numStr ) <= nb.data.item.getMAx() ) {
				//最大値を超えないように、一桁の小数点を加える
				//小数点ボタン外からの入力だったとしても同様
				targetText = targetText + "." + numStr;
			} else if( Double.parseDouble( result ) <= nb.data.item.getMAx() &&
					Double.parseDouble( result ) >= nb.data.item.getMin() &&
					afterDotLength < limit ) {
				targetText = result;
			}
			activeValView().setText( targetText );

		} else {
			//０～９、.ではない場合は、削除の処理とする
			if( targetText.length() > 0 ) {
				targetText = targetText.substring( 0, targetText.length() - 1 );
			}
			if( targetText.length() == 0 || targetText.equals( "-" ) || targetText.equals( "-0" ) ) {
				targetText = null;
				activeValView().setText( "0" );
			} else {
				activeValView().setText( targetText );
			}
		}

		// The text and the parsed number are stored on the selected side; integer items are parsed
		// as Integer and widened to double, and empty text stores null.
		if( nb.subValueIsSelected ) {
			nb.subValueText = targetText;
			if( targetText == null || targetText.equals( "" ) ) {
				nb.data.subValue = null;
			} else {
				nb.data.subValue = nb.data.item.isInteger() ?
						(double)Integer.valueOf( targetText ) : Double.valueOf( targetText ).doubleValue();
			}
		} else {
			nb.valueText = targetText;
			if( targetText == null || targetText.equals( "" ) ) {
				nb.data.value = null;
			} else {
				nb.data.value = nb.data.item.isInteger() ?
						(double)Integer.valueOf( targetText ) : Double.valueOf( targetText ).doubleValue();
			}
		}

		setValueColor();

	}

	/**
	 * The active view is coloured offColor when its value is null, otherwise minusColor or
	 * baseColor by sign.
	 */
	private void setValueColor() {
		Number targetValue;
		if( nb.subValueIsSelected ) {
			targetValue = nb.data.subValue;
		} else {
			targetValue = nb.data.value;
		}

		int color;
		if( targetValue == null ) {
			color = offColor;
		} else {
			color = getOnColor();
		}
		activeValView().setTextColor( color );
	}

	/**
	 * Sets the pickers to the current 24-hour clock time and stores it through setTimeValue;
	 * seconds are zero unless the item needs them.
	 */
	public void clickCurrent( View v ) {
		Calendar cal = Calendar.getInstance();
		int h = cal.get( Calendar.HOUR_OF_DAY );
		int m = cal.get( Calendar.MINUTE );
		int s = needsSec ? cal.get( Calendar.SECOND ) : 0;
		hourPicker.setValue( h );
		minutePicker.setValue( m );
		secondPicker.setValue( s );

		Hms hms = new Hms( h, m, s );
		setTimeValue( hms );
	}

	/**
	 * Clears the active value first, so setHmsLayout then resets the pickers to 00:00:00.
	 */
	public void clickResetTime( View v ) {
		setTimeValue( null );
		setHmsLayout();
	}

	public void clickClearLbl( View v ) {
		etLabel.setText( null );
	}

	/**
	 * Appends a "#HH:MM'SS" stamp of the current time to the label, with a space before it when
	 * the label already has text. For example, "walk" at 9:05:07 becomes "walk #09:05'07".
	 */
	public void clickTimeStamp( View v ) {
		Calendar cal = Calendar.getInstance();
		int h = cal.get( Calendar.HOUR_OF_DAY );
		int m = cal.get( Calendar.MINUTE );
		int s = cal.get( Calendar.SECOND );
		String timeStamp = String.format( Locale.JAPAN, "%02d:%02d'%02d", h, m, s );
		String tValue = etLabel.getText().toString();
		if( tValue == null || tValue.equals( "" ) ) {
			etLabel.setText( "#" + timeStamp );
		} else {
			etLabel.setText( tValue + " #" + timeStamp );
		}
	}

	/**
	 * An empty label is stored as null. An edit that leaves no data turns into a delete. A
	 * two-value time item whose getTimeDiff is negative shakes the title and keeps the dialog open
	 * instead of returning.
	 */
	public void clickOK( View v ) {
		if( etLabel != null ) {
			//ラベルが配置されている場合
			String text = etLabel.getText().toString();
			nb.data.textValue = text.length() <= 0 ? null : text;
		}

		if( nb.task == NumbersBundle.PICKER_TASK_EDIT ) {
			//すでに登録されたデータ、あるいはテキストは保持している場合
			if( nb.data.existsData() == false ) {
				//すべてnullの場合は、削除扱いにする
				nb.task = NumbersBundle.PICKER_TASK_DELETE;
			}
		}

		if( nb.data.item.isTime() && nb.data.item.hasSubValue()
				&& nb.data.value != null && nb.data.subValue != null
				&& nb.data.getTimeDiff() < 0 ) {
			//日にちを跨がない時間入力アイテムのみを対象とした判定
			Utility.shakeView( getApplicationContext(), tvTitle, null );
		} else {
			Intent intent = new Intent();
			intent.putExtra( "NumbersBundle", nb );
			setResult( RESULT_OK, intent );
			finish();
		}
	}

	/**
	 * The background is painted only while the button is visible: minusColor in minus state, dark
	 * gray otherwise.
	 */
	private void setPlusMinusBtnBG() {
		if( plusMinusBtn != null ) {
			if( plusMinusBtn.getVisibility() == View.VISIBLE ) {
				int color = ( isMinus ? minusColor : Color.DKGRAY );
				setOvalBG( plusMinusBtn, color );
			}
		}
	}

	@SuppressLint( "NewApi" )
	private void setOvalBG( View v, int color ) {
		Resources resources = getResources();
		GradientDrawable btnBG = (GradientDrawable)ResourcesCompat.getDrawable( resources, R.drawable.r5_rectangle, null );
		btnBG.setColor( color );
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			// sdk16より小さい場合
			v.setBackgroundDrawable( btnBG );
		} else {
			// sdk16以上の場合
			v.setBackground( btnBG );
		}

	}

	/**
	 * Toggles the sign. If the active side already has a value, it flips the leading "-" on its
	 * text and reparses it, for example "12" becomes "-12" and -12.0. Without a value, only the
	 * sign state changes, so the next digit typed starts with "-".
	 */
	public void clickPlusMinus( View v ) {
		isMinus = !isMinus;
		setPlusMinusBtnBG();
		Number targeValue = getActiveVal();
		if( targeValue != null ) {
			//プラスマイナス処理の前に数値を入力していた場合
			if( nb.subValueIsSelected ) {
				if( nb.subValueText.startsWith( "-" ) ) {
					nb.subValueText = nb.subValueText.replace( "-", "" );
				} else {
					nb.subValueText = "-" + nb.subValueText;
				}
				activeValView().setText( nb.subValueText );
				nb.data.subValue = ( nb.data.item.isInteger() ?
						(double)Integer.parseInt( nb.subValueText ) : Double.parseDouble( nb.subValueText ) );
				Log.d( "", "_____nb.subValue:" + nb.data.subValue + " text" + nb.subValueText );
			} else {
				if( nb.valueText.startsWith( "-" ) ) {
					nb.valueText = nb.valueText.replace( "-", "" );
				} else {
					nb.valueText = "-" + nb.valueText;
				}
				activeValView().setText( nb.valueText );
				nb.data.value = ( nb.data.item.isInteger() ?
						(double)Integer.parseInt( nb.valueText ) : Double.parseDouble( nb.valueText ) );
				Log.d( "", "_____nb.value:" + nb.data.value + " text" + nb.valueText );
			}
		}
		setValueColor();

		// On two-value items the selected box slides in from below when switching to minus and
		// from above when switching to plus.
		if( nb.data.item.hasSubValue() ) {
			if( nb.subValueIsSelected ) {
				upOrDownAnimation( findViewById( R.id.rightbox ), isMinus );
			} else {
				upOrDownAnimation( findViewById( R.id.leftbox ), isMinus );
			}
		}

	}

	private void upOrDownAnimation( View v, boolean isUpAction ) {
		if( !( v == null ) ) {
			// A positive offset starts the box one height lower, so it moves up; a negative one
			// starts it above, so it moves down.
			int fromYDelta = ( isUpAction ? v.getHeight() : -v.getHeight() );
			TranslateAnimation aTranslateAnimation = new TranslateAnimation( 0.0F, 0.0F, fromYDelta, 0.0F );
			aTranslateAnimation.setDuration( 200 );
			aTranslateAnimation.setInterpolator( new DecelerateInterpolator() );
			v.startAnimation( aTranslateAnimation );
		}
	}

	/**
	 * Closes without setResult, so the caller receives the default cancelled result and nb is not
	 * returned.
	 */
	public void clickCancel( View v ) {
		finish();
	}

	/**
	 * Marks the bundle for deletion and clears both values; the label text is cleared only for
	 * multi-value items.
	 */
	public void clickDelete( View v ) {
		nb.task = NumbersBundle.PICKER_TASK_DELETE; //すべて削除扱い
		nb.data.value = null;
		nb.data.subValue = null;
		if( nb.data.item.hasMultiValue() ) {
			nb.data.textValue = null;
		}

		Intent intent = new Intent();
		intent.putExtra( "NumbersBundle", nb );
		setResult( RESULT_OK, intent );
		finish();
	}

	private int getOnColor() {
		return isMinus ? minusColor : baseColor;
	}

	/**
	 * Tag "1" selects the right box (subValue) and any other tag selects the left box (value). The
	 * sign state, side colours and pickers are then refreshed for the new side.
	 */
	public void clickLRBox( View v ) {

		int tag = Integer.parseInt( v.getTag().toString() );
		nb.subValueIsSelected = ( tag == 1 ); //1ならtrue

		if( nb.data.item.canInputMinusValue() ) {
			setPlusMinus();
		}

		setLRBox();

		setHmsLayout();

	}

	/**
	 * The selected side shows its value in the on colour and the other side in halfColor, each
	 * greyed when null; the bar under the selected side gets baseColor.
	 */
	public void setLRBox() {
		if( nb.subValueIsSelected == false ) {
			//左側が選択されている場合
			tvValue.setTextColor( nb.data.value == null ? offColor : getOnColor() );
			tvSubValue.setTextColor( nb.data.subValue == null ? offColor : halfColor );
			findViewById( R.id.leftbar ).setBackgroundColor( baseColor );
			findViewById( R.id.rightbar ).setBackgroundColor( offColor );
			if( needToCheckDayStriding() == false ) {
				( (TextView)findViewById( R.id.tv_left_name ) ).setTextColor( getOnColor() );
				( (TextView)findViewById( R.id.tv_right_name ) ).setTextColor( offColor );
			}
		} else {
			tvValue.setTextColor( nb.data.value == null ? offColor : halfColor );
			tvSubValue.setTextColor( nb.data.subValue == null ? offColor : getOnColor() );
			findViewById( R.id.leftbar ).setBackgroundColor( offColor );
			findViewById( R.id.rightbar ).setBackgroundColor( baseColor );
			if( needToCheckDayStriding() == false ) {
				( (TextView)findViewById( R.id.tv_left_name ) ).setTextColor( offColor );
				( (TextView)findViewById( R.id.tv_right_name ) ).setTextColor( baseColor );
			}
		}
	}

	/**
	 * Shows the selected side's seconds as hours, minutes and seconds, or zeros when it is null;
	 * it does nothing when the layout has no pickers.
	 */
	public void setHmsLayout() {
		if( hmsLayout != null ) {
			if( nb.subValueIsSelected == false ) {
				int hour;
				int minute;
				int second;
				if( nb.data.value == null ) {
					hour = 0;
					minute = 0;
					second = 0;
				} else {
					hour = nb.data.value.intValue() / 60 / 60;
					minute = nb.data.value.intValue() % ( 60 * 60 ) / 60;
					second = nb.data.value.intValue() % 60;
				}
				hourPicker.setValue( hour );
				minutePicker.setValue( minute );
				secondPicker.setValue( second );

			} else {
				int hour;
				int minute;
				int second;
				if( nb.data.subValue == null ) {
					hour = 0;
					minute = 0;
					second = 0;
				} else {
					hour = nb.data.subValue.intValue() / 60 / 60;
					minute = nb.data.subValue.intValue() % ( 60 * 60 ) / 60;
					second = nb.data.subValue.intValue() % 60;
				}
				hourPicker.setValue( hour );
				minutePicker.setValue( minute );
				secondPicker.setValue( second );
			}
		}
	}

	/**
	 * Every exit, whether OK, delete or cancel, passes through here and fades the dialog out.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition( 0, R.animator.fade_out );
	}

	/**
	 * The top box is visible only on the detail screen, coloured by Utility for today and dark
	 * gray otherwise. Its date text is set either way: the "today" string or Utility's formatted
	 * date.
	 */
	@SuppressLint( "NewApi" )
	private void setTopBox() {

		topBox = (LinearLayout)findViewById( R.id.topbox );

		if( onDetailScreen ) {
			if( diffFromToday == 0 ) {
				topBox.setBackgroundColor( Utility.getTopBoxColor( dic, true ) );
			} else {
				topBox.setBackgroundColor( Color.DKGRAY );
			}
		} else {
			topBox.setVisibility( View.INVISIBLE );
		}

		TextView tvDate = (TextView)findViewById( R.id.tv_topbox_date );

		if( diffFromToday == 0 ) {
			tvDate.setText( getResources().getString( R.string.today ) );
		} else {
			tvDate.setText( Utility.getYMDtext( getApplicationContext(), nb.data.date ) );
		}
	}

	@Override
	@SuppressLint( "NewApi" )
	protected void setStatusBarColor() {
		// From Lollipop on, clears translucent status, lets the window draw the bar background and
		// makes the bar transparent; any exception is printed.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			try {
				Window window = getWindow();
				window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
				window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
				window.setStatusBarColor( Color.TRANSPARENT );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every child of dots_box gets the gray star; the first value-count children are tinted
	 * baseColorBright. For example, a value of 3 tints children 0 to 2.
	 */
	private void drawStars() {

		LinearLayout dotBox = (LinearLayout)findViewById( R.id.dots_box );

		int current = 0; //塗られている星の数
		if( nb.data.value != null ) {
			current = nb.data.value.intValue();
		}

		for( int i = 0; i < dotBox.getChildCount(); i++ ) {
			ImageButton btn = (ImageButton)dotBox.getChildAt( i );
			btn.setImageResource( R.drawable.sn_star_gray );
			if( i < current ) {
				btn.setColorFilter( (Integer)dic.get( "baseColorBright" ) );
			} else {
				btn.clearColorFilter();
			}

		}
	}

	/**
	 * The tag is the tapped star number. Tapping the star equal to the current count lowers the
	 * count by one, and any other tap sets it to that star. A result below 1 stores null, so
	 * tapping 1 when the count is 1 clears the rating.
	 */
	public void clickDot( View v ) {
		Integer tap = Integer.parseInt( v.getTag().toString() );
		Integer current = null; //現在の塗り数
		if( nb.data.value != null ) {
			current = nb.data.value.intValue();
		}
		Integer value;
		if( tap == current ) {
			value = current - 1;
		} else {
			value = tap;
		}

		if( value < 1 ) {
			value = null;
		}
		nb.data.value = value;
		drawStars();
	}

}
