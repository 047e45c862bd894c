/*
 * Shows a copy/cut/paste popup over a parent ViewGroup: the constructor inflates it, adds it to
 * the parent at once and plays a short scale-in animation. copyActiv enables copy and cut
 * together, and pasteActiv enables paste; a disabled button is grayed and gets no click handler.
 * Cancel and each enabled button call the matching CCPListener method, then remove the popup.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import java.util.HashMap;

public class CopyCutPaste {
    /**
     * Must be set before any button is pressed, since each handler calls it directly.
     */
    public CCPListener listener = null;
    View layout;
    Context context;
    ViewGroup parent;

    public interface CCPListener {
        public void clickCopy();

        public void clickCut();

        public void clickPaste();

        public void clickCancel();
    }

    public CopyCutPaste(Context context, ViewGroup view, boolean copyActiv, boolean pasteActiv) {
        this.context = context;
        this.parent = view;

        HashMap<String, Object> dic = ((MyApplication) context.getApplicationContext()).getDic();
        int color = (Integer) dic.get("baseColor");
        int offColor = Color.GRAY;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the parent's layout params apply, then added
        // explicitly; close removes this same view.
        layout = inflater.inflate(R.layout.copy_cut_paste, view, false);
        view.addView(layout);

        View box = layout.findViewById(R.id.box);

        // Grows from 30% to full size over 100 ms, pivoting at the absolute point 110 dp, 120 dp
        // within the box.
        Animation animation = new ScaleAnimation(0.3f, 1, 0.3f, 1,
                Utility.dpToPx(context, 110), Utility.dpToPx(context, 120));
        animation.setDuration(100);
        box.startAnimation(animation);

        Button buttonCopy = (Button) layout.findViewById(R.id.btn_copy);
        Button buttonCut = (Button) layout.findViewById(R.id.btn_cut);
        Button buttonPaste = (Button) layout.findViewById(R.id.btn_paste);
        Button buttonCancel = (Button) layout.findViewById(R.id.btn_cancel);

        if (copyActiv) {
            buttonCopy.setTextColor(color);
            buttonCut.setTextColor(color);

            buttonCopy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.clickCopy();
                    close();
                }
            });

            buttonCut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.clickCut();
                    close();
                }
            });

        } else {
            buttonCopy.setTextColor(offColor);
            buttonCut.setTextColor(offColor);
        }

        if (pasteActiv) {
            buttonPaste.setTextColor(color);
            buttonPaste.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.clickPaste();
                    close();
                }
            });
        } else {
            buttonPaste.setTextColor(offColor);
        }

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.clickCancel();
                close();
            }
        });
        // Cancel is always active and always shown in the base color.
        buttonCancel.setTextColor(color);
    }

    /**
     * Detaches the popup; handlers call it after the listener, and calling it directly dismisses
     * the popup without any callback.
     */
    public void close() {
        parent.removeView(layout);
    }

    public void setListener(CCPListener l) {
        listener = l;
    }
}
