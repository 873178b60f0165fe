/*
 * Drives an on-screen KeyboardView in place of the system soft keyboard for numeric EditText
 * fields. The constructor loads a key layout into the view and attaches one action listener. onKey
 * then edits whichever plain EditText has focus: the custom codes move the cursor or focus, and
 * other codes are inserted as characters only when isValidChar accepts the resulting text.
 * registerEditText and the static create wire fields so a touch places the cursor without raising
 * the system keyboard, and the static listen shows or hides the key view and sets the shared
 * active flag.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class CustomKeyboard
{
    public static final int CodeCancel = -3; // Keyboard.KEYCODE_CANCEL
    public static final int CodeDelete = -5; // Keyboard.KEYCODE_DELETE
    /**
     * Codes 55000 to 55006 are matched in onKey before the fallback branch, so these keys move the
     * cursor or focus or clear the field instead of being inserted as characters.
     */
    public static final int CodePrev = 55000;
    public static final int CodeAllLeft = 55001;
    public static final int CodeLeft = 55002;
    public static final int CodeRight = 55003;
    public static final int CodeAllRight = 55004;
    public static final int CodeNext = 55005;
    public static final int CodeClear = 55006;
    /**
     * Static, so one flag is shared by every instance and the static methods; listen sets it true
     * when showing the key view and false when hiding it.
     */
    public static boolean active = false;

    private KeyboardView mKeyboardView;
    private Activity mHostActivity;

    /**
     * viewid must name a KeyboardView in the host's layout. Setting the window to always-hidden
     * soft input keeps focusing a field from raising the system keyboard over this one.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid)
    {
        mHostActivity = host;
        mKeyboardView = (KeyboardView)mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds the text that would result from replacing the selection sel1..sel2 with s, then
     * checks it as a number with an optional exponent. Example: 1.5 with the cursor at 3 and s = e
     * gives 1.5e; the split drops the trailing empty part, leaving one valid field, so it is
     * accepted. Typing - next gives 1.5e-, whose second field has one leading minus and passes. A
     * leading e leaves fields[0] empty and is rejected, and 1e2.5 is rejected because the exponent
     * holds a point.
     */
    private boolean isValidChar(String text, String s, int sel1, int sel2)
    {
        String str;
        int e;

        str = text.substring(0, sel1) + s + text.substring(sel2);
        e = FieldFilter.countOccurrences(str, 'e');
        if (e > 1)
            return(false);
        if (e == 1)
        {
            String[] fields = str.toLowerCase().split("e");
            if (fields.length == 0 || fields[0].isEmpty())
                return(false);
            if (!isValidEntry(fields[0]))
                return(false);
            // A single field means nothing follows the e yet, which is allowed so the exponent can
            // still be typed.
            if (fields.length == 2)
            {
                if (FieldFilter.countOccurrences(fields[1].replace(",", "."), '.') >= 1)
                    return(false);
                if (!isValidEntry(fields[1]))
                    return(false);
            }
            return(true);
        }
        return(isValidEntry(str));
    }

    /**
     * Allows at most one decimal mark, with a comma counting as a point, so 1,2.3 fails. It allows
     * at most one minus and only at index 0, so -1.5 passes and 1-5 fails.
     */
    private boolean isValidEntry(String str)
    {
        if (FieldFilter.countOccurrences(str.replace(",", "."), '.') > 1)
            return(false);
        if (FieldFilter.countOccurrences(str, '-') > 1)
            return(false);
        if ((FieldFilter.countOccurrences(str, '-') == 1) && (str.indexOf("-") != 0))
            return(false);
        return(true);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys are ignored, cancel included, when nothing has focus or when the focused view's
            // class is not exactly EditText; the getClass comparison also excludes subclasses.
            View focusCurrent = mHostActivity.getWindow( ).getCurrentFocus( );

            if( focusCurrent==null || focusCurrent.getClass( )!=EditText.class ) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            int end = edittext.getSelectionEnd();
            if (primaryCode == CodeCancel ) {
                hideCustomKeyboard( );
            } else if( primaryCode == CodeDelete ) {
                // Removes the single character before the selection start, even when a range is
                // selected, and does nothing at position 0.
                if( editable!=null && start>0 ) editable.delete(start - 1, start );
            } else if( primaryCode == CodeClear ) {
                if( editable!=null ) editable.clear();
            } else if( primaryCode == CodeLeft ) {
                if( start>0 ) edittext.setSelection( start - 1 );
            } else if( primaryCode == CodeRight ) {
                if (start < edittext.length()) edittext.setSelection(start + 1);
            } else if( primaryCode == CodeAllLeft ) {
                edittext.setSelection( 0 );
            } else if( primaryCode == CodeAllRight ) {
                edittext.setSelection( edittext.length() );
            } else if( primaryCode == CodePrev ) {
                View next = edittext.focusSearch(View.FOCUS_BACKWARD);
                if (next != null) next.requestFocus();
            } else if( primaryCode == CodeNext ) {
                View next = edittext.focusSearch(View.FOCUS_FORWARD);
                if (next != null) next.requestFocus();
            } else {

                // Any other code is taken as one char. It replaces the selection, or goes in at
                // the cursor, only if the resulting text passes isValidChar; otherwise the text
                // stays as it was.
                if (isValidChar(edittext.getText().toString(), Character.toString((char) primaryCode), start, end))
                {
                    if (start == end)
                        editable.insert(start, Character.toString((char) primaryCode));
                    else
                        editable.replace(start, end, Character.toString((char) primaryCode));
                }
                else
                    editable.insert(start, "");
                if (editable.toString().isEmpty() == false)
                    ;
            }
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }


    public void showCustomKeyboard( View v ) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if( v!=null ) ((InputMethodManager)mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void registerEditText(int resid) {
        EditText edittext= (EditText) mHostActivity.findViewById(resid);
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is TYPE_NULL only while the touch is forwarded, so the field
                // still places its cursor but does not request the system keyboard. The saved type
                // is then restored, and returning true stops the default touch handling from
                // running a second time.
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });

        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Looks up the key view inside R_id and gives it the scikbd layout, returning null before e is
     * used if the view is missing. No key listener is attached here. e is set to plain text with
     * right gravity and gets the same touch handling as registerEditText.
     */
    public static KeyboardView create(Context ctxt, View R_id, EditText e)
    {
        Keyboard keyboard;
        keyboard = new Keyboard(ctxt, R.layout.scikbd);
        KeyboardView keyboardView = (KeyboardView)R_id.findViewById(R.id.keyboardview);
        if (keyboardView == null)
            return(keyboardView);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        //Set the EditText
        EditText edittext = e;
        edittext.setGravity(Gravity.RIGHT);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setCursorVisible(true);
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return(keyboardView);
    }

    /**
     * With state false, it hides the key view and the system keyboard and clears active. If the
     * field text passes Util.isValidNumber, it returns Text.changeField's result; otherwise it
     * calls Text.resetField and returns false. With state true, it sets active, hides the system
     * keyboard and shows the key view. A null keyboardView returns false.
     */
    public static boolean listen(View R_id, KeyboardView keyboardView, boolean state)
    {
        InputMethodManager imm = (InputMethodManager)Info.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText e = ((EditText)R_id);
        if (keyboardView == null)
            return(false);
        if (state == false)
        {
            active =  false;
            keyboardView.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
            if (Util.isValidNumber(e.getText().toString()) == true)
                return(Text.changeField(R_id, false));
            Text.resetField(R_id);
        }
        else
        {
            active =  true;
            imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
            // Constructing this instance attaches the key listener to the view that
            // Info.getActivity() finds by R.id.keyboardview, and sets the always-hidden soft input
            // mode.
            CustomKeyboard mCustomKeyboard = new CustomKeyboard(Info.getActivity(), R.id.keyboardview, R.layout.scikbd);
            keyboardView.setVisibility(View.VISIBLE);
        }
        return(false);
    }
}
