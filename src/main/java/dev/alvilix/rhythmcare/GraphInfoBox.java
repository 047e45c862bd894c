/*
 * A panel that shows one chart point's date, value text and comment, with left and right buttons
 * that step to neighbouring points, an input button and a close button, each reported to the
 * GraphInfoBoxCallBack set through setCallBack. A tap on an arrow steps once; a long press starts
 * a Timer that steps every 50 ms until the finger lifts or the gesture is cancelled. The single
 * timer field is shared by both arrows, so only one repeat runs at a time. drawTextViews or
 * redrawValue fill the content, building the value text in makeValueText from the point and its
 * record, and the box slides in and out with openWithAnimation and closeWithAnimation.
 */
package dev.alvilix.rhythmcare;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GraphInfoBox extends LinearLayout {
    Context context;
    private HashMap<String, Object> dic;

    RelativeLayout boxParentLayout;
    TextView tvDate;
    TextView tvValue;
    TextView tvComment;
    /**
     * Non-null only while a long-press repeat runs; both arrows' touch listeners cancel it and set
     * it back to null.
     */
    Timer timer = null;

    /**
     * direction is -1 for the left arrow and 1 for the right. Repeat steps are posted through a
     * Handler and the rest come from view listeners, so every callback runs on the main thread.
     */
    interface GraphInfoBoxCallBack {
        void didMovePos(int direction);

        void didClickInput();

        void didClickClose();

        void closeAnimationIsFinished();
    }

    /**
     * Every handler calls target without a null check, so setCallBack must run before the box
     * receives touches.
     */
    GraphInfoBoxCallBack target;

    public GraphInfoBox(Context context) {
        super(context);
        init(context);
    }

    public GraphInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphInfoBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GraphInfoBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setCallBack(GraphInfoBoxCallBack _cb) {
        target = _cb;
    }

    private void init(Context c) {
        context = c;

        dic = ((MyApplication) context.getApplicationContext()).getDic();
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.graph_infobox, this);
        boxParentLayout = (RelativeLayout) view.findViewById(R.id.layout_parent);
        tvDate = (TextView) view.findViewById(R.id.tv_date);
        tvValue = (TextView) view.findViewById(R.id.tv_value);
        tvComment = (TextView) view.findViewById(R.id.tv_comment);

        Button inputBtn = (Button) view.findViewById(R.id.btn_input);
        // dic must hold an Integer under "baseColorDark" for this cast.
        inputBtn.setTextColor((int) dic.get("baseColorDark"));

        ImageButton leftBtn = (ImageButton) view.findViewById(R.id.btn_left);
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the button's own press handling
                // still runs, which is what lets the long-click listener below fire.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        // A running timer means a long-press repeat is ending: it is stopped and
                        // one final step is sent. Otherwise this was a short tap, which steps once
                        // and reports the click.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            target.didMovePos(-1);
                        } else {
                            target.didMovePos(-1);
                            v.performClick();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A gesture taken away, e.g. by a scrolling parent, ends the repeat.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        break;
                    }
                }
                return false;
            }
        });

        ImageButton rightBtn = (ImageButton) view.findViewById(R.id.btn_right);
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mirrors the left arrow, stepping by 1.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            target.didMovePos(1);
                        } else {
                            target.didMovePos(1);
                            v.performClick();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A gesture taken away, e.g. by a scrolling parent, ends the repeat.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Close goes through the animation, which reports didClickClose first and
        // closeAnimationIsFinished at the end.
        view.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        leftBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A Handler created here binds to the main thread's looper, since long clicks are
                // delivered there; the Timer thread posts each step through it so the callback
                // runs on the main thread.
                final Handler handler = new Handler();
                // A second long press while a repeat is active starts nothing new.
                if (timer == null) {
                    // Timer(false) runs on a non-daemon thread; the task fires at once and then
                    // every 50 ms, about 20 steps per second.
                    timer = new Timer(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    target.didMovePos(-1);

                                }
                            });
                        }
                    }, 0, 50L);
                }
                // Returning true consumes the long click.
                return true;
            }
        });

        rightBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Handler handler = new Handler();
                if (timer == null) {
                    timer = new Timer(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    target.didMovePos(1);

                                }
                            });
                        }
                    }, 0, 50L);
                }
                return true;
            }
        });

        inputBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                target.didClickInput();
            }
        });
    }

    /**
     * Fills all three text views; redrawValue instead updates only the value and animates it.
     */
    public void drawTextViews(RC_Data d, Record rec) {
        drawDateTextView(d.date);

        // A point without a value shows the fixed "NO DATA" text in gray.
        String str = d.existsValue() ? makeValueText(d, rec) : "NO DATA";
        int col = d.existsValue() ? Color.BLACK : Color.GRAY;

        tvValue.setTextColor(col);
        tvValue.setText(str);
        tvComment.setText(d.textValue);
    }

    public void drawDateTextView(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);

        // Calendar months are zero-based, so month index 2 and day 7 format as "3/7", followed by
        // the weekday name from Utility.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

        String today = String.format(Locale.JAPAN, "%d/%d %s", month, day, Utility.getWeekdayName(context, weekDay, false));
        tvDate.setText(today);

        int textColor = Color.BLACK;
        if (weekDay == Calendar.SUNDAY) {
            // Sundays and Saturdays take their colors from resources; other days stay black.
            textColor = ContextCompat.getColor(context, R.color.sun);
        } else if (weekDay == Calendar.SATURDAY) {
            textColor = ContextCompat.getColor(context, R.color.sat);
        }
        tvDate.setTextColor(textColor);
    }

    /**
     * Leaves the date and comment as they are.
     */
    public void redrawValue(RC_Data d, Record rec) {
        String str = d.existsValue() ? makeValueText(d, rec) : "NO DATA";
        int col = d.existsValue() ? Color.BLACK : Color.GRAY;

        tvValue.setTextColor(col);
        tvValue.setText(str);

        // The value slides in from the left by the width of boxParentLayout while fading in, both
        // over 300 ms.
        TranslateAnimation anim1 = new TranslateAnimation(-boxParentLayout.getWidth(), 0, 0, 0);
        anim1.setDuration(300);
        AlphaAnimation anim2 = new AlphaAnimation(0, 1);
        anim2.setDuration(300);
        AnimationSet animeSet = new AnimationSet(false);
        animeSet.setInterpolator(new DecelerateInterpolator());
        animeSet.addAnimation(anim1);
        animeSet.addAnimation(anim2);
        tvValue.startAnimation(animeSet);
    }

    public void openWithAnimation() {
        // This view animation moves the drawing from 400 px below into place while fading in; it
        // does not change the view's own properties.
        TranslateAnimation anim1 = new TranslateAnimation(0, 0, 400, 0);
        anim1.setDuration(300);

        AlphaAnimation anim2 = new AlphaAnimation(0, 1);
        anim2.setDuration(300);

        AnimationSet animeSet = new AnimationSet(false);
        animeSet.setInterpolator(new DecelerateInterpolator());
        animeSet.addAnimation(anim1);
        animeSet.addAnimation(anim2);
        boxParentLayout.startAnimation(animeSet);
    }

    public void closeWithAnimation() {
        // The listener hears of the close before the animation starts.
        target.didClickClose();

        // This property animation changes the view's real translationY and alpha, which stay at
        // 400 and 0 once it ends.
        ViewCompat.animate(boxParentLayout)
                .setDuration(300)
                .translationY(400)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        target.closeAnimationIsFinished();
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        // Cancelling also reports completion, so closeAnimationIsFinished arrives
                        // whether or not the animation runs to its end.
                        target.closeAnimationIsFinished();
                    }
                }).start();
    }

    private String makeValueText(RC_Data d, Record rec) {
        String str;
        // Multi-value items summarize the point's children; the rest show a single value, a pair
        // or a difference.
        if (d.item.hasMultiValue()) {
            if (d.item.dataType == ItemInfo.DT_TIME_STAMP_HM || d.item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
                //--First one is pickup.
                str = d.getValueText();

            } else {
                //--Count and sum value that multiValue.
                // Children are keyed by the date string of this point. A day with no entry leaves
                // both counts at 0.
                List<RC_Data> childs = rec.childDic.get(Utility.getDateStr(d.date));
                // filled counts children with a value, and with a subValue too when the item has
                // one; totalCount counts all children.
                int filled = 0;
                int totalCount = 0;
                if (childs != null) {
                    totalCount = childs.size();
                    for (RC_Data d2 : childs) {
                        if (d.item.hasSubValue()) {
                            if (d2.value != null && d2.subValue != null) {
                                filled++;
                            }
                        } else {
                            if (d2.value != null) {
                                filled++;
                            }
                        }
                    }
                }

                if (d.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || d.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
                    //--"+" marks that some children have no value.
                    if (filled != totalCount) {
                        // e.g. three children with two filled give "Total <value> ( 2+ )".
                        str = "Total " + d.getValueText() + " ( " + filled + "+ )";
                    } else {
                        str = "Total " + d.getValueText() + " ( " + filled + " )";
                    }

                } else {
                    // Other multi-value types show only the filled count, even when some children
                    // are empty.
                    str = "Total " + d.getValueText() + " ( " + filled + " )";
                }
            }

        } else {
            //----------------------------------
            // Else SINGLE
            //----------------------------------
            if (d.item.dataType == ItemInfo.DT_TIME_ZONE_HM || d.item.dataType == ItemInfo.DT_TIME_ZONE_HMS) {
                // With a difference bar graph the text comes from getTimeDiffText; otherwise both
                // times are joined by " - ".
                if (d.item.getDefaultGraphType() == ItemInfo.GRAPHTYPE_BAR_DIFF) {
                    //--GRAPH.DIFF
                    str = d.getTimeDiffText();

                } else {
                    str = d.getValueText() + " - " + d.getSubValueText();
                }

            } else if (d.item.hasSubValue()) {
                //--others hasSubValue
                if (d.item.getDefaultGraphType() == ItemInfo.GRAPHTYPE_BAR_DIFF) {
                    //--GRAPH.DIFF
                    Number n = d.getDiff();
                    // A null difference is shown as "xxx".
                    if (n != null) {
                        if (d.item.isInteger()) {
                            // Integer items use a width of three with no decimals (5 becomes "
                            // 5"); others keep two decimals (1.5 becomes "1.50").
                            str = String.format(Locale.JAPAN, "%3.0f", n);
                        } else {
                            str = String.format(Locale.JAPAN, "%4.2f", n);
                        }
                    } else {
                        str = "xxx";
                    }

                } else {
                    // Pairs shown as plain values are joined by " / ".
                    str = d.getValueText() + " / " + d.getSubValueText();
                }

            } else {
                //--others
                str = d.getValueText();
            }
        }
        return str;
    }
}
