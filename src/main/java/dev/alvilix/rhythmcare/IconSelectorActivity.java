/*
 * Shows the icon drawables as a grid of tappable buttons, six per row, and returns the chosen icon
 * name to the caller. onCreate reads the current name from the "icon" intent extra, and setViews
 * builds the rows, tagging each button with its index into names and tinting the current one with
 * the base color. A tap moves the tint, plays a short shrink animation, and only when that ends
 * sets RESULT_OK with the name under "icon" and finishes. finish is overridden, so every close
 * uses the same slide transition.
 */
package dev.alvilix.rhythmcare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class IconSelectorActivity extends MyActivity implements View.OnClickListener {

    ArrayList<ImageButton> btnList;
    LinearLayout iconLayout;
    /**
     * Kept when the caller passes no name or an empty one.
     */
    String selected = "icon_default";
    /**
     * Index in btnList of the tinted button; stays 0 when no name matches selected.
     */
    int selectedPos = 0;
    int onColor;
    private HashMap<String, Object> dic;
    /**
     * Filled from getIconNames; its order is the grid order and the index each button's tag refers
     * to.
     */
    String[] names;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.icon_selector);

        dic = ((MyApplication) getApplicationContext()).getDic();

        btnList = new ArrayList<>();
        String sel = getIntent().getStringExtra("icon");
        if (sel != null && !sel.equals("")) {
            selected = sel;
        }
        iconLayout = (LinearLayout) findViewById(R.id.layout_icon);

        ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
        backBtn.setColorFilter(Color.DKGRAY);

        // dic must hold Integers under "baseColor" and "offIconColor" for these casts.
        onColor = (int) dic.get("baseColor");
        names = getIconNames();
        setViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    public void setViews() {
        int h = Utility.dpToPx(getApplicationContext(), 70);
        LinearLayout layout = null;

        for (int i = 0; i < names.length; i++) {
            // Every sixth index opens a new 70dp row: index 0 creates the first row before any
            // button needs it, and indices 6 to 11 fill the second.
            if (i % 6 == 0) {
                layout = new LinearLayout(getApplicationContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, h);
                layout.setLayoutParams(lparam);
                iconLayout.addView(layout);
            }

            ImageButton btn = new ImageButton(getApplicationContext());
            LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    h);
            // Equal weights share the row width among its buttons, so a shorter last row spreads
            // its fewer buttons across the full width.
            imgParam.weight = 1;
            btn.setLayoutParams(imgParam);
            btn.setScaleType(ImageView.ScaleType.CENTER);
            btn.setBackgroundResource(android.R.color.transparent);
            // The drawable is looked up by name at run time, so each entry in getIconNames needs a
            // drawable of that name; getIdentifier returns 0 when none exists.
            int resID = getResources().getIdentifier(names[i], "drawable", getPackageName());
            btn.setImageResource(resID);

            // The tag is the index onClick uses to read names and track selectedPos.
            btn.setTag(i);
            btn.setOnClickListener(this);

            if (names[i].equals(selected)) {
                btn.setColorFilter(onColor);
                selectedPos = i;
            } else {
                btn.setColorFilter((int) dic.get("offIconColor"));
            }

            btnList.add(btn);
            layout.addView(btn);
        }
    }

    @Override
    public void onClick(View v) {
        final int tag = Integer.parseInt(v.getTag().toString());
        Log.d("____onClick", "icon name : " + names[tag]);

        //--clear cur color.
        btnList.get(selectedPos).setColorFilter((int) dic.get("offIconColor"));
        ((ImageButton) v).setColorFilter(onColor);
        selectedPos = tag;


        // Shrinks from twice the size to normal around the button's centre in 200 ms.
        ScaleAnimation anim = new ScaleAnimation(2, 1, 2, 1,
                v.getWidth() / 2.0f, v.getHeight() / 2.0f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The result is set and the activity closed only after the animation ends.
            @Override
            public void onAnimationEnd(Animation animation) {
                Intent i = new Intent();
                i.putExtra("icon", names[tag]);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        v.startAnimation(anim);
    }

    //----------
    // OutPage
    //----------
    public void clickBack(View view) {
        finish();
    }

    /**
     * Every exit, including clickBack and a chosen icon, passes through here; the transition is
     * applied right after finish, where the platform expects it.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }


    /**
     * Static, so the list can be read without an instance; the array order sets the grid layout
     * and the button indices.
     */
    public static String[] getIconNames() {
        return new String[]{"icon_default","icon_weight", "icon_meter", "icon_stopwatch", "icon_sandclock", "icon_measure",
                "icon_blood_pressure", "icon_thermometer", "icon_hart",
                "icon_shoes", "icon_shoes_02", "icon_pet", "icon_dash", "icon_bicycle", "icon_dumbbell", "icon_hardwork",
                "icon_squat", "icon_pushup", "icon_situp", "icon_swim", "icon_fire", "icon_stairs", "icon_basketball",
                "icon_soccerball", "icon_volleyball", "icon_tennis", "icon_golf", "icon_bowling",
                "icon_pill", "icon_pill3", "icon_pill_bottle", "icon_firstaid","icon_hospital", "icon_injection",
                "icon_water", "icon_teacup","icon_beer", "icon_wine", "icon_mixer", "icon_nabe", "icon_don",
                "icon_burger", "icon_cake", "icon_f_n_s", "icon_f_n", "icon_shef", "icon_baby", "icon_milk",
                "icon_omutsu", "icon_shit", "icon_toilet",
                "icon_checkbox", "icon_checkbox2", "icon_sun_half", "icon_sun", "icon_sunset", "icon_moon",
                "icon_fallingstar", "icon_pen", "icon_pen_feather","icon_pallet", "icon_note","icon_book", "icon_student_hat",
                "icon_fukidashi", "icon_cigar", "icon_pipe", "icon_nosmoke", "icon_brush", "icon_teeth", "icon_brain",
                "icon_lang", "icon_stomack","icon_intestine", "icon_liver", "icon_kidney", "icon_uterus",
                "icon_apple", "icon_peach", "icon_punpkin", "icon_carrot", "icon_tree","icon_saboten",
                "icon_leaf", "icon_plant", "icon_rose",
                "icon_dog", "icon_cat","icon_monkey", "icon_pig", "icon_cow", "icon_horse","icon_lion", "icon_fish",
                "icon_clip", "icon_pin", "icon_ribon", "icon_lip",
                "icon_snow",  "icon_microphone", "icon_piano","icon_bullet","icon_diamond","icon_radon",
                "icon_light_bulb","icon_hand_light",
                "icon_cart", "icon_wallet","icon_trash", "icon_faucet","icon_tshirt", "icon_trunk",
                "icon_bura","icon_panty", "icon_hake","icon_kushi","icon_scissors", "icon_keyhall",
                "icon_guruguru", "icon_puzzle",  "icon_magic",
                "icon_wheelchair", "icon_crown", "icon_box", "icon_hige", "icon_glass",
                 "icon_game", "icon_cloud", "icon_pc", "icon_fax","icon_calc",
                "icon_file_01", "icon_file_02", "icon_earth", "icon_mail",
                "icon_suit_case", "icon_movie_cam", "icon_film", "icon_camera","icon_photo_01", "icon_photo_02",
                "icon_arrow_up", "icon_arrow_down", "icon_arrow_left", "icon_arrow_right",
                "icon_car", "icon_bus", "icon_train", "icon_building", "icon_house"
        };
    }
}
