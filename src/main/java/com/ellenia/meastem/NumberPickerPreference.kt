/*
 * Provides a dialog preference that edits an int with a NumberPicker limited to a range read from
 * XML attributes. onCreateDialogView builds the picker from the stored int. On a positive result,
 * onDialogClosed stores the picked int and notifies the change listener. In even mode the picker
 * works in halves: a stored 8 opens at position 4, labelled "8", and choosing the position
 * labelled "10" stores 10.
 */
package com.ellenia.meastem

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.preference.DialogPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

class NumberPickerPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs) {

    /**
     * Set each time the dialog view is built and read on close; it is null until the first dialog
     * is shown.
     */
    private var mNumberPicker: NumberPicker? = null

    private val mMax: Int
    private val mMin: Int
    private val mOnlyEven: Boolean
    private val mDefault: Int


    init {
        val dialogType = context.obtainStyledAttributes(attrs, R.styleable.DialogPreference, 0, 0)
        val pickerAttrs = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0)
        // Values are read by position in the styleable array, with defaults of 5 for the maximum,
        // 0 for the minimum, false for even mode and the minimum for the default.
        mMax = pickerAttrs.getInt(1, 5)
        mMin = pickerAttrs.getInt(2, 0)
        mOnlyEven = pickerAttrs.getBoolean(3, false)
        mDefault = pickerAttrs.getInt(0, mMin)
        dialogType.recycle()
        pickerAttrs.recycle()
    }

    override fun onCreateDialogView(): View? {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.number_picker_dialog, null)
        mNumberPicker = view.findViewById(R.id.number_picker) as NumberPicker

        //max and min
        var defValue = getPersistedInt(mDefault)
        if (mOnlyEven) {
            defValue /= 2
        }
        mNumberPicker?.maxValue = mMax
        mNumberPicker?.minValue = mMin
        mNumberPicker?.value = defValue
        mNumberPicker?.wrapSelectorWheel = false

        //if even
        if (mOnlyEven) {
            val valueSet = ArrayList<String>()
            // Each label is twice its position, so the range 1..5 shows 2, 4, 6, 8, 10.
            for (i in mMin..mMax) {
                valueSet.add((i * 2).toString())
            }
            mNumberPicker?.displayedValues = valueSet.toTypedArray()
        }
        // Looks up the picker's internal text field by the platform id name numberpicker_input;
        // select-all on focus makes typing replace the shown number.
        val nums = mNumberPicker?.findViewById<View>(Resources.getSystem()
                .getIdentifier("numberpicker_input", "id", "android")) as EditText
        nums.setSelectAllOnFocus(true)
        // close the dialog with a positive result when the keyboard's "done" action is used
        nums.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Marking the positive button as clicked before dismissing makes the close
                    // report a positive result, so onDialogClosed saves the value.
                    onClick(null, DialogInterface.BUTTON_POSITIVE)
                    dialog.dismiss()
                    return true
                }
                return false
            }
        })
        nums.inputType = InputType.TYPE_CLASS_NUMBER

        return view
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            // Clearing focus first makes the picker take in any number still being typed before
            // its value is read.
            mNumberPicker?.clearFocus()
            var newValue = mNumberPicker!!.value
            if (mOnlyEven) {
                newValue *= 2
            }

            persistInt(newValue)
            callChangeListener(newValue)
        }
    }

}
