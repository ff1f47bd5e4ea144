/*
 * Inflates a server connection form with username, password, port and a protocol spinner, and
 * keeps the port in step with the protocol. The item-selected listener compares the current port
 * with the default of the previously selected protocol, held in mSelectedProtocolInt, and swaps in
 * the new default only when the port is empty or still that default. Text watchers clear error
 * messages as the user edits, while setUsernameError and setPasswordError set a message and move
 * focus to the field. setProtocolSelection stores the protocol before moving the spinner, so the
 * listener judges the port against it.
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
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

/**
 * Layout class for account settings
 */
public class AccountSettingsOnPremView extends LinearLayout {

	private EditText mPasswordEdit;
	private EditText mPortEdit;
	private Spinner mProtocolSpinner;
	/**
	 * Last protocol position seen by the listener or set through setProtocolSelection; it starts
	 * at 0 and is what getProtocolSelection returns, rather than the spinner's own position.
	 */
	private int mSelectedProtocolInt;
	private TextView mTipText;
	private TextInputLayout mUsernameLayout;
	private EditText mUsernameEdit;
	private TextInputLayout mPasswordLayout;

	public AccountSettingsOnPremView (Context context) {
		super(context);
		init(context, null, 0);
	}

	public AccountSettingsOnPremView (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AccountSettingsOnPremView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init (Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.account_settings_on_prem_view, this, true);

		final TextInputLayout passwordLayout = (TextInputLayout)findViewById(R.id.passwordFloatLabel);
		// The tip string is parsed as HTML, so markup in the resource shows as formatted helper
		// text under the password field.
		passwordLayout.setHelperText(Utilities.fromHtml(context.getString(R.string.account_settings_password_tip)));

		mUsernameLayout = (TextInputLayout)findViewById(R.id.usernameFloatLabel);
		mPasswordLayout = (TextInputLayout)findViewById(R.id.passwordFloatLabel);

		mUsernameEdit = (EditText)findViewById(R.id.usernameEditText);
		mUsernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Username edits clear the password error as well, while password edits below
				// clear only the password error.
				mUsernameLayout.setError(null);
				mPasswordLayout.setError(null);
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
				mPasswordLayout.setError(null);
			}

			@Override
			public void afterTextChanged(Editable editable) {}
		});

		mPortEdit = (EditText)findViewById(R.id.portEditText);
		mProtocolSpinner = (Spinner)findViewById(R.id.protocolSpinner);

		final ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(getContext(), R.array.settings_protocol_array, android.R.layout.simple_spinner_dropdown_item);
		mProtocolSpinner.setAdapter(adapter);
		mProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Example: with the stored protocol at 0 and the port still 80 or empty, choosing
				// position 1 sets the port to 443, while a port such as 8080 is left alone. Stored
				// positions other than 0 and 1 leave change false.
				boolean change = false;

				String existingPort = mPortEdit.getText().toString();

				// Only replace the port if it is empty or still the default of the previous protocol
				switch (mSelectedProtocolInt) {
					case 0:
						change = existingPort.equals("80") || existingPort.isEmpty();
						break;
					case 1:
						change = existingPort.equals("443") || existingPort.isEmpty();
				}

				if (change) {
					changePort(i);
				}

				// Stored after the port check, so the next selection compares against the protocol
				// chosen now.
				mSelectedProtocolInt = i;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Position 0 maps to port 80; every other position maps to 443.
	 */
	private void changePort (int protocol) {
		mPortEdit.setText((protocol == 0) ? "80" : "443");
	}

	public String getPassword() {
		return mPasswordEdit.getText().toString();
	}

	public String getPort() {
		return mPortEdit.getText().toString();
	}

	public int getProtocolSelection() {
		return mSelectedProtocolInt;
	}

	public String getUsername() {
		return mUsernameEdit.getText().toString();
	}

	public void setPassword(String password) {
		mPasswordEdit.setText(password);
	}

	public void setPasswordError(String errorString) {
		mPasswordLayout.setError(errorString);
		mPasswordEdit.requestFocus();
	}

	public void setPasswordHint(String hintString) {
		mPasswordEdit.setHint(hintString);
	}

	public void setPort(String port) {
		mPortEdit.setText(port);
	}

	public void setProtocolSelection(int selection) {
		// Set before the spinner moves, so the listener treats this protocol as the previous one,
		// and a loaded port other than this protocol's default is kept.
		mSelectedProtocolInt = selection;
		mProtocolSpinner.setSelection(selection);
	}

	public void setUsername(String username) {
		mUsernameEdit.setText(username);
	}

	public void setUsernameError(String errorString) {
		mUsernameLayout.setError(errorString);
		mUsernameEdit.requestFocus();
	}
}
