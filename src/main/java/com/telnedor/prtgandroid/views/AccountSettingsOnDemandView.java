/*
 * Inflates an account form in which a spinner picks the login type, and the username and password
 * fields are shown only while the spinner's last entry is selected. Typing in either field clears
 * that field's error message. The spinner listener toggles both field layouts whenever the
 * selection changes. Callers read and write values through the getters and setters, which use the
 * spinner position directly as the account type.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.telnedor.prtgandroid.R;

public class AccountSettingsOnDemandView extends LinearLayout {

    private EditText mPasswordEdit;
    /**
     * Wraps the password field; errors and visibility are set on this layout rather than on the
     * edit text itself.
     */
    private TextInputLayout mPasswordFloatLabelLayout;
    private Spinner mLoginSpinner;
    private EditText mUsernameEdit;
    private TextInputLayout mUsernameFloatLabelLayout;

    public AccountSettingsOnDemandView (Context context) {
        super (context);
        init(context, null, 0);
    }

    public AccountSettingsOnDemandView (Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context, attrs, 0);
    }

    public AccountSettingsOnDemandView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared by all constructors; attrs and defStyle are not read here. The layout is inflated
     * with this view as parent and attached, so every findViewById below must come after the
     * inflate call to find the inflated children.
     */
    private void init (Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.account_settings_on_demand_view, this, true);

        mUsernameFloatLabelLayout = (TextInputLayout)findViewById(R.id.usernameFloatLabel);
        mPasswordFloatLabelLayout = (TextInputLayout)findViewById(R.id.passwordFloatLabel);

        mUsernameEdit = (EditText)findViewById(R.id.usernameEditText);
        mUsernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the username error on any text change, whether typed by the user or set
                // through setUsername.
                mUsernameFloatLabelLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mPasswordEdit = (EditText)findViewById(R.id.passwordEditText);
        mPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mPasswordFloatLabelLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mLoginSpinner = (Spinner)findViewById(R.id.socialLoginSpinner);
        // Entries come from a string array resource; the listener reads the adapter's count at
        // selection time, so the last entry stays the one that shows credentials whatever the
        // array's length.
        final ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getContext(), R.array.settings_on_demand_social_logins, android.R.layout.simple_spinner_dropdown_item);
        mLoginSpinner.setAdapter(adapter);
        mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the last entry (local account) needs username and password
                setUsernameAndPasswordVisibility(i == adapter.getCount() - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the hidden fields take no space in the layout.
     */
    private void setUsernameAndPasswordVisibility (boolean visible) {
        if (visible) {
            mUsernameFloatLabelLayout.setVisibility(View.VISIBLE);
            mPasswordFloatLabelLayout.setVisibility(View.VISIBLE);
        } else {
            mUsernameFloatLabelLayout.setVisibility(View.GONE);
            mPasswordFloatLabelLayout.setVisibility(View.GONE);
            mUsernameFloatLabelLayout.setError(null);
        }
    }

    /**
     * Positions 0 to 3 map to the same value; every other position, including 4 and the spinner's
     * no-selection value of -1, yields 4.
     */
    public int getAccountType() {
        switch (mLoginSpinner.getSelectedItemPosition()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 4;
        }
    }

    public String getPassword() {
        return mPasswordEdit.getText().toString();
    }

    public String getUsername() {
        return mUsernameEdit.getText().toString();
    }

    /**
     * Inverse of getAccountType: 0 to 3 select the same position, and any other value, negative or
     * large, selects position 4. When the selection changes, the item-selected listener then
     * updates field visibility.
     */
    public void setAccountType(int type) {
        switch (type) {
            case 0:
                mLoginSpinner.setSelection(0);
                break;
            case 1:
                mLoginSpinner.setSelection(1);
                break;
            case 2:
                mLoginSpinner.setSelection(2);
                break;
            case 3:
                mLoginSpinner.setSelection(3);
                break;
            default:
                mLoginSpinner.setSelection(4);
                break;
        }
    }

    public void setPassword(String password) {
        mPasswordEdit.setText(password);
    }

    /**
     * The message stays on the floating-label layout only until the next text change, when the
     * password watcher clears it.
     */
    public void setPasswordError(String errorString) {
        mPasswordFloatLabelLayout.setError(errorString);
        mPasswordEdit.requestFocus();
    }

    public void setUsername(String username) {
        mUsernameEdit.setText(username);
    }
}
