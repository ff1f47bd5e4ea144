/*
 * Number field that keeps its text within the port range 1 to 65535. After each text change the
 * value is parsed and, if it falls outside the range, replaced by the nearest bound, with the
 * cursor kept where possible.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigInteger;

/**
 * Custom EditText used for input of port numbers
 *
 */
public class PortEditText extends EditText {
	private static final int MAXIMUM = 65535;
	private static final int MINIMUM = 1;
	
    public PortEditText(Context context) {
        super(context);
        // Only this constructor forces the numeric input type.
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    
    public PortEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PortEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
    	try {
	    	// BigInteger parses digit strings of any length without overflow, so input such as
	    	// 99999999999 is still clamped rather than rejected.
	    	if(new BigInteger(getText().toString()).compareTo(BigInteger.valueOf(MAXIMUM)) > 0) {
	    		int index = getSelectionStart();
	    		// setText fires onTextChanged again, but the new text is in range, so the
	    		// recursion stops after one pass.
	    		setText(String.valueOf(MAXIMUM));
	    		
	    		// The old cursor may lie past the shorter text: typing 700000 with the cursor at 6
	    		// becomes 65535, and the cursor moves to 5.
	    		if(index >= getText().toString().length()) {
	    			index = getText().toString().length();
	    		}
	    		
	    		setSelection(index);
	    	} else if(new BigInteger(getText().toString()).compareTo(BigInteger.valueOf(MINIMUM)) < 0) {
	    		int index = getSelectionStart();
	    		setText(String.valueOf(MINIMUM));
	    		
	    		if(index >= getText().toString().length()) {
	    			index = getText().toString().length();
	    		}
	    		
	    		setSelection(index);
	    	}
    	} catch(NumberFormatException e) {
    		super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	}
    	
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
