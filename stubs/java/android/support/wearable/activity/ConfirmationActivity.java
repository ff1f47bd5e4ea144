// Stand-in for the wearable support library's ConfirmationActivity (not served): it shows the sign
// of the outcome asked for (success, failure, opened on the phone) with the message, growing in,
// and closes itself a moment later.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final String EXTRA_MESSAGE = "message";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        view.setCompoundDrawablesWithIntrinsicBounds(0, type == FAILURE_ANIMATION ? android.R.drawable.ic_delete
                : type == OPEN_ON_PHONE_ANIMATION ? android.R.drawable.ic_menu_view : android.R.drawable.checkbox_on_background, 0, 0);
        setContentView(view);
        view.setScaleX(0);
        view.setScaleY(0);
        view.animate().scaleX(1).scaleY(1);
        view.postDelayed(this::finish, 1500);
    }
}
