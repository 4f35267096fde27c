/*
 * Edits a signed decimal number in a preference dialog and persists it as a float. Text passed to
 * setText is parsed into the Double mNumber, which getText reports back, while its float form is
 * written to storage. The starting value comes either from the persisted float or from the XML
 * default read by onGetDefaultValue, and both routes end in setText. All three constructors call
 * init, so the keyboard type and the Done action are always set up.
 */
package com.ellenia.meastem

import android.content.Context
import android.content.DialogInterface
import android.content.res.TypedArray
import android.preference.EditTextPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

class EditTextFloatNumberPreference : EditTextPreference {
    private fun init() {
        // A signed decimal keyboard lets values such as -1.25 be typed.
        editText.inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_NUMBER_FLAG_SIGNED
        // Pressing "Done" on the keyboard confirms the dialog like the positive button
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClick(null, DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss()
                true
            } else {
                false
            }
        }
    }

    private var mNumber: Double? = null
    override fun setText(text: String) {
        // Dependents are told only when the blocking state actually flips, so the state is
        // compared before and after the new value is stored.
        val wasBlocking = shouldDisableDependents()
        mNumber = parse(text)
        // Unparsable text leaves mNumber null yet still persists 0.0f; for example setText("abc")
        // stores 0.0f while getText returns null.
        val mFloat =
            if (mNumber == null) {
                0.0f
            } else {
                mNumber!!.toFloat()
            }
        persistFloat(mFloat)
        val isBlocking = shouldDisableDependents()
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking)
        }
    }

    override fun getText(): String? {
        // This gives the Double's text form, so a value stored from "2" reads back as "2.0".
        return if (mNumber == null) null else mNumber.toString()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        // The XML default is read as a float, and the current number, or 0.0f, is returned when
        // the attribute holds no value.
        return if (mNumber != null) {
            a.getFloat(index, mNumber!!.toFloat())
        } else {
            a.getFloat(index, 0.0f)
        }
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // Both branches produce text that goes through setText, so mNumber is parsed again and the
        // float is persisted again.
        val text: String = if (restoreValue) {
            if (mNumber != null) {
                getPersistedFloat(mNumber!!.toFloat()).toString()
            } else {
                getPersistedFloat(0.0f).toString()
            }
        } else {
            // The default arrives as the Float returned by onGetDefaultValue; if there is none,
            // the text "0" is used.
            if (defaultValue != null) {
                (defaultValue as Float).toString()
            } else {
                "0"
            }
        }
        setText(text)
    }

    private fun parse(text: String?): Double? {
        return try {
            // Null text gives null without parsing, and a NumberFormatException is also turned
            // into null.
            text?.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
