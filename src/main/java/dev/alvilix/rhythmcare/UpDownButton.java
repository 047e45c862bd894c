/*
 * An image button that reports a short tap, a repeating long press and the end of that press to
 * one UpDownListener. A long click starts a java.util.Timer. Its task runs on the timer's own
 * thread and posts each tick through a Handler, so listener callbacks arrive on the thread that
 * handled the long click. The touch listener stops the timer on release or cancel and tells the
 * listener which kind of press ended. setUpDownListener must be called before touches arrive,
 * because it installs both listeners and sets the listener field that the callbacks read.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class UpDownButton extends ImageButton {
    public interface UpDownListener {
        void didClick(UpDownButton button);
        void didClickCanceled(UpDownButton button);
        void didLongClick(UpDownButton button);
    }
    /**
     * Non-null exactly while a repeat started by setUpDownListener's long-click handler is
     * running. The touch listener tests it to tell a long press from a tap.
     */
    Timer timer = null;
    UpDownListener listener;

    public UpDownButton(Context context) {
        super(context);
    }

    public UpDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setUpDownListener replaces this long-click handler with its own. This one waits 300 ms,
        // then repeats every 25 ms.
        this.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(View v) {
                final Handler handler = new Handler();
                // 新しいタイマーを毎回起動する（フィールドには保持しない）
                Timer longClickTimer = new Timer(false);
                longClickTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                listener.didLongClick(UpDownButton.this);
                            }
                        });
                    }
                },300,25);
                return true;
            }
        });
    }

    public UpDownButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * delay is the wait in milliseconds before the first didLongClick, and period is the gap
     * between later ones. With delay 300 and period 25, the first repeat comes 300 ms after the
     * long click, then about 40 per second.
     */
    public void setUpDownListener(final UpDownListener _listener, final long delay, final long period) {
        listener = _listener;
        this.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                final Handler handler = new Handler();
                // A second long click while the timer runs starts nothing new, so at most one
                // repeat sequence exists at a time.
                if (timer == null) {
                    timer = new Timer(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    // A repeat posted just before the finger lifted is dropped, so
                                    // that the value stored on release stays the one shown.
                                    if (timer != null) {
                                        listener.didLongClick(UpDownButton.this);
                                    }
                                }
                            });
                        }
                    }, delay, period);
                }
                return true;
            }
        });
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (timer != null) {
                        // Cancel stops future ticks, and the null field makes any tick already
                        // posted skip its callback.
                        timer.cancel();
                        timer = null;
                        listener.didClickCanceled(UpDownButton.this);
                    } else {
                        // No timer means no long click began, so the release counts as a tap and
                        // also runs the view's own click handling.
                        listener.didClick(UpDownButton.this);
                        v.performClick();
                    }
                } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled long press still reports didClickCanceled; a cancelled tap
                    // reports nothing.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        listener.didClickCanceled(UpDownButton.this);
                    }
                }
                return false;	// 通常のタッチ処理も続けさせる
            }
        });
    }

    // アクセシビリティのクリック判定で必要
    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
