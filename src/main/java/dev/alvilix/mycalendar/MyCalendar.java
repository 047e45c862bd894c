/*
 * Shows a paged calendar inside a host ViewGroup and shrinks or slides a companion view
 * (sizableView) so the calendar shows through, in week, month or year mode. A ViewPager with a
 * MyPagerAdapter builds one CalendarLayout per page, and a page index is an offset from
 * START_PAGE, which stands for today's week, month or year. Mode changes go through resetAdapter,
 * which replaces the adapter, so its _today, _selectedDate and current page all start fresh. Open
 * and close animations share the animating flag so they do not overlap. The listener is called
 * without a null check, so setListener must come before any day click, Today tap or close.
 */
package dev.alvilix.mycalendar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.alvilix.rhythmcare.MyApplication;
import dev.alvilix.rhythmcare.R;
import dev.alvilix.rhythmcare.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MyCalendar {
	/**
	 * Application-wide map from MyApplication; only the "baseColor" entry is read here, as an
	 * Integer color.
	 */
	private HashMap<String, Object> dic;

	/**
	 * Page index for the period holding today; with 2000 pages this leaves roughly 1000 weeks,
	 * months or years on either side.
	 */
	final static int START_PAGE = 1000;
	public final static int CALENDAR_WEEK = 1;
	public final static int CALENDAR_MONTH = 2;
	public final static int CALENDAR_YEAR = 3;

	public ViewPager viewPager;
	public LinearLayout dowBox;
	public LinearLayout dayBox;
	TextView dateLbl;
	Button todayBtn;
	ImageButton calendarBtn;
	View calendarView;
	ViewGroup parent;
	View sizableView;

	MyPagerAdapter pagerAdapter;
	Context context;
	/**
	 * Height of the calendar in week mode, 130dp converted to pixels once in the constructor.
	 */
	int weekCalendarHeightt;
	/**
	 * Set when the calendar opens in year mode; picking a month then closes the calendar and
	 * reports the month instead of drilling down to month mode.
	 */
	boolean calledFromDetailView;
	MyCalendarListener listener = null;
	/**
	 * Set when an open or close animation starts and cleared in onAnimationEnd, so repeated calls
	 * during an animation are ignored.
	 */
	private boolean animating;

	public interface MyCalendarListener {
		public void didSelectkMonth(Date date);

		public void didCloseCalendar();

		public void didSelectDayOfMonth(Date date);

		public void didSelectDay(Date date);

		public void didSelectToday(Date date);
	}

	/**
	 * Inflates the calendar layout, adds it to parent at once, wires the buttons, builds the pager
	 * inside dayBox and jumps to the page holding date.
	 */
	public MyCalendar(Context c, Date date, ViewGroup parent, View sizableView, int calendarType) {
		context = c;
		this.parent = parent;
		this.sizableView = sizableView;
		calledFromDetailView = calendarType == CALENDAR_YEAR;
		weekCalendarHeightt = Utility.dpToPx(c, 130);

		// The cast requires the application object to be a MyApplication.
		dic = ((MyApplication) context.getApplicationContext()).getDic();

		calendarView = LayoutInflater.from(c).inflate(R.layout.calendar_main, parent, false);
		Button todayBtn = (Button) calendarView.findViewById(R.id.btn_today);
		todayBtn.setTextColor((Integer) dic.get("baseColor"));

		parent.addView(calendarView);

		calendarBtn = (ImageButton) calendarView.findViewById(R.id.btn_calendar);
		calendarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didClickCalendarBtn();
			}
		});
		((Button) this.calendarView.findViewById(R.id.btn_today)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didClickTodayBtn();
			}
		});

		dowBox = (LinearLayout) calendarView.findViewById(R.id.dow_box);
		dayBox = (LinearLayout) calendarView.findViewById(R.id.day_box);
		dateLbl = (TextView) this.calendarView.findViewById(R.id.dateLbl);

		viewPager = new ViewPager(c);
		dayBox.addView(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// Once settling starts the target page is already current, so the label can show
				// the destination while the swipe finishes; week mode leaves the calendar at
				// today, but setDateLbl hides the label there anyway.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {

				} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
					// Offset from today's page; in month mode with today in November, settling on
					// page 1003 yields February.
					int diff = viewPager.getCurrentItem() - START_PAGE;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(getCurrentCalendar().today);
					if (getCurrentCalendar().calendarType == CALENDAR_MONTH) {
						calendar.add(calendar.MONTH, diff);
					} else if (getCurrentCalendar().calendarType == CALENDAR_YEAR) {
						calendar.add(calendar.YEAR, diff);
					}

					setDateLbl(calendar.getTime());
				}

			}
		});
		// The adapter must exist before getPage, which reads pagerAdapter._today.
		pagerAdapter = new MyPagerAdapter(date, calendarType);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(getPage(calendarType, date));
	}

	public void setListener(MyCalendarListener listener) {
		this.listener = listener;
	}

	/**
	 * Turns a date into a page index by counting whole weeks, months or years between today and
	 * date and adding START_PAGE.
	 */
	public int getPage(int calendarType, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(pagerAdapter._today);

		if (calendarType == CALENDAR_WEEK) {
			// Weekday of today with Sunday as 0, so weeks split at Sunday.
			int pos = calendar.get(calendar.DAY_OF_WEEK) - 1;
			int dayDiff = Utility.getDayDiff(date, pagerAdapter._today);
			int pageDiff = 0;
			if (dayDiff == 0) {
				pageDiff = 0;
			} else if (dayDiff < 0) {
				// Java division truncates toward zero, so the -6 shifts negative offsets down;
				// with today a Wednesday (pos 3), dayDiff -1 gives -4/7 = 0 and dayDiff -4 gives
				// -7/7 = -1.
				pageDiff = (dayDiff - 6 + pos) / 7;
			} else {
				pageDiff = (dayDiff + pos) / 7;
			}
			return pageDiff + START_PAGE;
		} else if (calendarType == CALENDAR_MONTH) {
			// Months are counted as year*12+month so differences cross year boundaries: today in
			// November and date in February of the next year give 12+1-10 = 3, page 1003.
			int monthCountT = calendar.get(calendar.YEAR) * 12 + calendar.get(calendar.MONTH);
			calendar.setTime(date);
			int monthCountS = calendar.get(calendar.YEAR) * 12 + calendar.get(calendar.MONTH);
			int monthDiff = monthCountS - monthCountT;
			return monthDiff + START_PAGE;
		} else {
			int yearCountT = calendar.get(calendar.YEAR);
			calendar.setTime(date);
			int yearCountS = calendar.get(calendar.YEAR);
			int yearDiff = yearCountS - yearCountT;
			return yearDiff + START_PAGE;
		}
	}

	/**
	 * Shrinks sizableView from its current height to the parent height minus the calendar height;
	 * week mode leaves 130dp for the calendar, month and year use the full parent height, so the
	 * target is 0.
	 */
	public void openCalendar() {
		if (animating == false) {
			animating = true;

			ValueAnimator heightValueAnimator;
			int duration = 200;
			int calendarHeight;
			if (pagerAdapter._calendarType == CALENDAR_WEEK) {
				calendarHeight = weekCalendarHeightt;
				calendarView.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, calendarHeight)));
			} else {
				duration = 300;
				// Reads the laid-out parent height, so this must run after parent has been
				// measured.
				calendarHeight = parent.getHeight();
				// Only the year view drops the weekday row and the button that leads on to it.
				if (pagerAdapter._calendarType == CALENDAR_YEAR) {
					dowBox.setVisibility(View.GONE);
					((View) calendarView.findViewById(R.id.btn_calendar)).setVisibility(View.INVISIBLE);
				}
				calendarView.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT)));

			}

			setDateLbl(pagerAdapter._selectedDate);

			int currentHeight = sizableView.getHeight();
			int targetHeight = (parent.getHeight() - calendarHeight);

			heightValueAnimator = ValueAnimator.ofInt(currentHeight, targetHeight);
			heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// Writes the animated value into the layout height on every frame, so the
					// calendar behind is uncovered gradually.
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = sizableView.getLayoutParams();
					layoutParams.height = val;
					sizableView.setLayoutParams(layoutParams);
				}
			});
			heightValueAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

			});
			heightValueAnimator.setDuration(duration);
			heightValueAnimator.start();

		}

	}

	/**
	 * Stretches sizableView back to full parent height, slides it up over the calendar from the
	 * calendar's height to 0, then tears the calendar down and notifies the listener.
	 */
	public void closeCalendar() {
		if (animating == false) {
			animating = true;

			ViewGroup.LayoutParams layoutParams = sizableView.getLayoutParams();
			layoutParams.height = parent.getHeight();
			sizableView.setLayoutParams(layoutParams);

			int duration = 200;
			int calendarHeight = calendarView.getHeight();
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sizableView, "translationY", calendarHeight, 0f);
			objectAnimator.setDuration(duration);
			objectAnimator.addListener(new Animator.AnimatorListener() {

				public void onAnimationStart(Animator animator) {

				}

				public void onAnimationRepeat(Animator animator) {

				}

				public void onAnimationEnd(Animator animator) {
					// Removes every child of parent, not only calendarView, before the listener
					// learns the calendar closed.
					parent.removeAllViews();
					listener.didCloseCalendar();
					animating = false;
				}

				public void onAnimationCancel(Animator animator) {

				}

			});
			objectAnimator.start();
		}

	}

	/**
	 * Switches modes by sizing the calendar for the new type, building a fresh adapter around
	 * selectedDate and moving to its page; the button that leads to a larger view is hidden only
	 * in year mode.
	 */
	private void resetAdapter(Date selectedDate, int calendarType) {
		if (calendarType == CALENDAR_WEEK) {
			calendarView.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, weekCalendarHeightt)));
			calendarBtn.setVisibility(View.VISIBLE);
		} else {
			calendarView.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT)));
			if (calendarType == CALENDAR_MONTH) {
				calendarBtn.setVisibility(View.VISIBLE);
			} else {
				calendarBtn.setVisibility(View.INVISIBLE);
			}
		}
		pagerAdapter = new MyPagerAdapter(selectedDate, calendarType);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(getPage(calendarType, selectedDate));
		setDateLbl(getCurrentCalendar().selectedDate);

	}

	/**
	 * Week mode hides the label; month shows the month name and year, year shows the year, in base
	 * color when the period contains today and gray otherwise.
	 */
	private void setDateLbl(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (pagerAdapter._calendarType == CALENDAR_WEEK) {
			dateLbl.setVisibility(View.INVISIBLE);
		} else if (pagerAdapter._calendarType == CALENDAR_MONTH) {
			dateLbl.setVisibility(View.VISIBLE);
			calendar.setTime(date);
			int y = calendar.get(calendar.YEAR);
			int m = calendar.get(calendar.MONTH) + 1;

			// The language string resource picks the year-first Japanese order or the month-first
			// order.
			if (context.getResources().getString(R.string.language).equals("japanese")) {
				this.dateLbl.setText(y + "年" + Utility.getMonthName(context, m));
			} else {
				this.dateLbl.setText(Utility.getMonthName(context, m) + " " + y);
			}
			if (Utility.isSameMonth(pagerAdapter._today, date)) {
				dateLbl.setTextColor((Integer) dic.get("baseColor"));
			} else {
				dateLbl.setTextColor(Color.GRAY);
			}
		} else {
			dateLbl.setVisibility(View.VISIBLE);
			calendar.setTime(date);
			int y = calendar.get(calendar.YEAR);
			dateLbl.setText(y + "");
			if (Utility.isSameYear(pagerAdapter._today, date)) {
				dateLbl.setTextColor((Integer) dic.get("baseColor"));
			} else {
				dateLbl.setTextColor(Color.GRAY);
			}
		}
		if (pagerAdapter._calendarType != CALENDAR_WEEK) {
			AnimationSet animSet = new AnimationSet(true);
			// Pivot uses the label's current size, so the pop shrinks from 1.2 to 1.0 around its
			// center while fading in over 150 ms.
			ScaleAnimation sAnim = new ScaleAnimation(1.2F, 1.0F, 1.2F, 1.0F, (float) dateLbl.getWidth() / 2,
					(float) dateLbl.getHeight() / 2);
			animSet.addAnimation(sAnim);
			AlphaAnimation aAnim = new AlphaAnimation(0.0F, 1.0F);
			animSet.addAnimation(aAnim);
			animSet.setDuration(150L);
			dateLbl.startAnimation(animSet);
		}

	}

	/**
	 * Steps up one level: week to month while sliding sizableView down by its own height, month to
	 * year while hiding the weekday row; year mode does nothing.
	 */
	public void didClickCalendarBtn() {
		if (pagerAdapter._calendarType == CALENDAR_WEEK) {
			resetAdapter(getCurrentCalendar().selectedDate, CALENDAR_MONTH);
			dowBox.setVisibility(View.VISIBLE);
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sizableView, "translationY", 0f, sizableView.getHeight());
			objectAnimator.setDuration(200);
			objectAnimator.start();

		} else if (pagerAdapter._calendarType == CALENDAR_MONTH) {
			resetAdapter(getCurrentCalendar().selectedDate, CALENDAR_YEAR);
			dowBox.setVisibility(View.GONE);
		}
	}

	/**
	 * On today's page a first tap selects today and a second acts on it; on any other page the
	 * pager scrolls back to today and reports it.
	 */
	public void didClickTodayBtn() {
		pagerAdapter._selectedDate = getCurrentCalendar().today;

		if (viewPager.getCurrentItem() == START_PAGE) {

			if (pagerAdapter._calendarType == CALENDAR_WEEK) {
				// Redraws every attached page, not just the visible one, so neighbours kept by the
				// pager show the same selection.
				if (getCurrentCalendar().todaySelected() == false) {
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						CalendarLayout layout = (CalendarLayout) viewPager.getChildAt(i);
						layout.redrawCalendar(layout.today);
					}
					listener.didSelectDay(getCurrentCalendar().today);
				} else {
					listener.didSelectToday(getCurrentCalendar().today);
					// A second tap in week mode reports today and closes the calendar.
					closeCalendar();
				}
			} else if (pagerAdapter._calendarType == CALENDAR_MONTH) {
				if (getCurrentCalendar().todaySelected() == false) {
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						CalendarLayout layout = (CalendarLayout) viewPager.getChildAt(i);
						layout.redrawCalendar(layout.today);
					}
					listener.didSelectDay(getCurrentCalendar().today);
				} else {

					resetAdapter(getCurrentCalendar().today, CALENDAR_WEEK);

					int height = weekCalendarHeightt;
					int duration = 200;

					// Collapses to week mode and slides sizableView from just below the week
					// calendar back to 0.
					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sizableView, "translationY", parent.getHeight() - height, 0f);
					objectAnimator.setDuration(duration);
					objectAnimator.start();

				}
			} else {

				// In year mode a tap either reports today's month and closes (detail view) or
				// zooms into today's month.
				if (calledFromDetailView) {
					listener.didSelectkMonth(getCurrentCalendar().today);
					closeCalendar();
				} else {
					dowBox.setVisibility(View.VISIBLE);
					resetAdapter(getCurrentCalendar().today, CALENDAR_MONTH);
					setYearToMonthAnimation(getCurrentCalendar().today);

				}

			}
		} else {
			// Year pages are not redrawn because they have no selected day.
			if (pagerAdapter._calendarType != CALENDAR_YEAR) {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					CalendarLayout layout = (CalendarLayout) viewPager.getChildAt(i);
					layout.redrawCalendar(layout.today);
				}
			}
			viewPager.setCurrentItem(START_PAGE, true);
			listener.didSelectDay(pagerAdapter._today);
		}

	}

	/**
	 * Treats the year page as a 3-by-4 grid of months and makes the new month page grow from 0.2
	 * scale out of that month's cell; for month index 7 on a 300x400 pager, cells are 100x100, the
	 * centred cell sits at (100,150), the cell at (100,200), so the start offset is (0,50).
	 */
	public void setYearToMonthAnimation(Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(calendar.MONTH);

		int blockWidth = viewPager.getWidth() / 3;
		int blockHeight = viewPager.getHeight() / 4;
		int currentX = viewPager.getWidth() / 2 - blockWidth / 2;
		int currentY = viewPager.getHeight() / 2 - blockHeight / 2;
		int startX = ((month % 3) * blockWidth);
		int startY = (month / 3) * blockHeight;
		int diffX = startX - currentX;
		int diffY = startY - currentY;

		View target = viewPager;

		AnimationSet animSet = new AnimationSet(true);
		ScaleAnimation animS = new ScaleAnimation(0.2f, 1.00f, 0.2f, 1.00f, target.getWidth() / 2.0f, target.getHeight() / 2.0f);
		animSet.addAnimation(animS);
		TranslateAnimation animT = new TranslateAnimation(diffX, 0, diffY, 0);
		animSet.addAnimation(animT);
		animSet.setDuration(200);
		target.startAnimation(animSet);

	}

	/**
	 * Serves 2000 pages, each a new CalendarLayout for its position, and routes that layout's
	 * clicks back into MyCalendar.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		/**
		 * Captured when the adapter is built, so each resetAdapter refreshes today.
		 */
		public Date _today = new Date();
		public Date _selectedDate;
		private int _calendarType;
		CalendarLayout _currentCalendar;

		public MyPagerAdapter(Date selectedDate, int calendarType) {
			_selectedDate = selectedDate;
			_calendarType = calendarType;
		}

		public int getCount() {
			return 2000;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// Every page receives the same today, selected date and type; the position tells it
			// which period it is.
			CalendarLayout calendarLayout = new CalendarLayout(context, _calendarType, position, _today, _selectedDate, parent);
			calendarLayout.setListener(new CalendarLayout.CalendarListener() {

				// Copies the visible page's selection, redraws all attached pages with it and
				// reports the day.
				public void clickDay() {
					_selectedDate = _currentCalendar.selectedDate;
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						CalendarLayout layout = (CalendarLayout) viewPager.getChildAt(i);
						layout.redrawCalendar(_currentCalendar.selectedDate);
					}
					listener.didSelectDay(getCurrentCalendar().selectedDate);
				}

				// A day tapped in month mode collapses to week mode, slides sizableView back from
				// just below the week calendar, then reports the day.
				public void clickDayOfMonth() {
					resetAdapter(getCurrentCalendar().selectedDate, CALENDAR_WEEK);

					int height = weekCalendarHeightt;
					int duration = 200;

					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sizableView, "translationY", parent.getHeight() - height, 0f);
					objectAnimator.setDuration(duration);
					objectAnimator.start();

					listener.didSelectDayOfMonth(getCurrentCalendar().selectedDate);

				}

				public void clickMonth(Date date) {
					if (calledFromDetailView) {
						// 詳細画面でのカレンダーの場合、クリック時はカレンダーを閉じて選択された項目を詳細画面に反映させます
						closeCalendar();
						listener.didSelectkMonth(date);
					} else {

						// The month adapter keeps the previously selected day but is then moved to
						// the clicked month's page and labelled with it.
						Date selectedDate = pagerAdapter._selectedDate;
						resetAdapter(selectedDate, CALENDAR_MONTH);
						dowBox.setVisibility(View.VISIBLE);
						viewPager.setCurrentItem(getPage(CALENDAR_MONTH, date));
						setDateLbl(date);
						setYearToMonthAnimation(date);

					}
				}
			});
			container.addView(calendarLayout);
			return calendarLayout;

		}

		public boolean isViewFromObject(View view, Object object) {
			// Pages are the CalendarLayout views themselves, so identity comparison is enough.
			return view.equals(object);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Records the page the ViewPager treats as current; getCurrentCalendar returns null until
		 * the pager first calls this.
		 */
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			_currentCalendar = (CalendarLayout) object;
			super.setPrimaryItem(container, position, object);
		};

		public CalendarLayout getCurrent() {
			return _currentCalendar;
		}

	}

	/**
	 * Current page of the active adapter; after resetAdapter this is the new adapter's page.
	 */
	public CalendarLayout getCurrentCalendar() {
		return pagerAdapter._currentCalendar;

	}

	/**
	 * Marks date on every attached page and scrolls smoothly to the week page holding it,
	 * computing the page as a week offset whatever the current mode.
	 */
	public void redrawWeekCalendar(Date date) {
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			CalendarLayout layout = (CalendarLayout) viewPager.getChildAt(i);
			layout.redrawCalendar(date);
		}
		viewPager.setCurrentItem(getPage(CALENDAR_WEEK, date), true);

	}

}
