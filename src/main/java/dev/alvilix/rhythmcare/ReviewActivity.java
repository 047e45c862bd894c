package dev.alvilix.rhythmcare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks for a review. Each button returns RESULT_OK with its number as the int extra "tag":
 * 1 = write a review (the store page is opened too), 2 = later, 3 = no thanks. Back returns
 * RESULT_CANCELED.
 */
public class ReviewActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.review);
    }

    /**
     * The button's android:tag (1, 2 or 3) is the answer.
     */
    public void clickAnswer(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        if (tag == 1) {
            // The app's page in the store
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            try {
                startActivity(store);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent data = new Intent();
        data.putExtra("tag", tag);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.no_action, R.animator.fade_out);
    }
}
