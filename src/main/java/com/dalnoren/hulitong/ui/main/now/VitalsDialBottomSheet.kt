/*
 * Collects dial-pad keys into a text buffer, then on save checks it for the argument mode and
 * stores it in VitalsStore or WaterIntakeStore. Blood pressure takes two saves: the first keeps
 * systolic in sys and advances step, and the second writes both values. Each successful save posts
 * RESULT_KEY to the parent FragmentManager and dismisses the sheet. Open it through show().
 */
package com.dalnoren.hulitong.ui.main.now

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.widget.DialPad
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.WaterIntakeStore

/**
 * 拨号盘 BottomSheet：按 mode 录入血压、血糖或饮水量。
 * 血压模式不允许输入小数点。
 */
class VitalsDialBottomSheet : BottomSheetDialogFragment() {

    /**
     * Shared by the key handler and the save methods; digit keys stop once it holds six
     * characters, and the BP flow clears it between steps.
     */
    private var buffer: StringBuilder = StringBuilder()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_vitals_dial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string, which matches neither BP nor GLU and so
        // takes every water branch.
        val mode = requireArguments().getString(ARG_MODE).orEmpty()
        val title = view.findViewById<TextView>(R.id.dial_title)
        val display = view.findViewById<TextView>(R.id.dial_display)
        val dialPad = view.findViewById<GridLayout>(R.id.dial_pad)

        title.setText(when (mode) {
            MODE_BP  -> R.string.vitals_dial_bp_title
            MODE_GLU -> R.string.vitals_dial_glu_title
            else     -> R.string.vitals_dial_water_title
        })

        // Each key edits buffer, then the display is redrawn, showing a dash when the buffer is
        // empty.
        DialPad.bind(dialPad, mode != MODE_BP) { key ->
            if (key == "\u232b") {
                if (buffer.isNotEmpty()) buffer.deleteCharAt(buffer.length - 1)
            } else if (key == ".") {
                // A dot is dropped in BP mode or when one is already present, so glucose keeps at
                // most one.
                if (mode != MODE_BP && !buffer.contains('.')) buffer.append(key)
            } else {
                if (buffer.length < 6) buffer.append(key)
            }
            display.text = if (buffer.isEmpty()) "—" else buffer.toString()
        }

        view.findViewById<View>(R.id.dial_save).setOnClickListener {
            when (mode) {
                // The title is passed so the second BP step can relabel it; the lambda blanks the
                // display after the buffer is cleared.
                MODE_BP  -> saveBp(title) { display.text = if (buffer.isEmpty()) "—" else buffer.toString() }
                MODE_GLU -> saveGlu()
                else     -> saveWater()
            }
        }
    }

    /** 血压两步：先收缩压 → 标题切到舒张压；第二步点保存才落盘。 */
    private var step = 0  // 0=收缩压 / 1=舒张压
    /**
     * Systolic value accepted in step 0, held until the diastolic save writes both.
     */
    private var sys = 0

    private fun saveBp(title: TextView, refreshDisplay: () -> Unit) {
        val v = buffer.toString().toIntOrNull() ?: run {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // The inline form's inclusive ranges: 40–260 systolic, 30–180 diastolic.
        if (v !in (if (step == 0) NowFragment.SYSTOLIC_RANGE else NowFragment.DIASTOLIC_RANGE)) {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // Example: 120 saved in step 0 sets sys to 120 and shows a dash; 80 saved next is stored
        // as 120/80.
        if (step == 0) {
            sys = v; step = 1; buffer.clear()
            title.setText(R.string.vitals_dial_bp_dia_title)
            refreshDisplay()
        } else {
            VitalsStore.addVital(VitalsStore.VitalItem(
                type = "bp", systolic = sys, diastolic = v,
            ))
            Toast.makeText(requireContext(), R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
            // Listeners registered for RESULT_KEY get an empty bundle; only the key carries
            // meaning.
            parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle.EMPTY)
            dismiss()
        }
    }

    private fun saveGlu() {
        val v = buffer.toString().toFloatOrNull() ?: run {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // Accepts 2 to 30 inclusive as a decimal, so 5.6 is saved and 1.5 is rejected.
        if (v < 2f || v > 30f) {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        VitalsStore.addVital(VitalsStore.VitalItem(
            type = "glucose", glucose = v,
        ))
        Toast.makeText(requireContext(), R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle.EMPTY)
        dismiss()
    }

    private fun saveWater() {
        val v = buffer.toString().toIntOrNull() ?: run {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // Whole millilitres from 1 to 5000; an entry such as 250.5 fails toIntOrNull before this
        // check.
        if (v <= 0 || v > 5000) {
            Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        WaterIntakeStore.addWater(v)
        Toast.makeText(requireContext(),
            getString(R.string.vitals_dial_water_saved_fmt, v), Toast.LENGTH_SHORT).show()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle.EMPTY)
        dismiss()
    }

    companion object {
        const val ARG_MODE = "arg_mode"
        const val MODE_WATER = "water"
        const val MODE_BP = "bp"
        const val MODE_GLU = "glu"
        const val RESULT_KEY = "vitals_dial_saved"
        private const val TAG = "VitalsDialBottomSheet"
        fun show(fm: FragmentManager, mode: String) {
            // Skips when state is already saved, where committing would throw, or when a sheet
            // with TAG is present; showNow commits at once, so a fast second call finds it.
            if (fm.isStateSaved || fm.findFragmentByTag(TAG) != null) return
            VitalsDialBottomSheet().apply {
                arguments = Bundle().apply { putString(ARG_MODE, mode) }
            }.showNow(fm, TAG)
        }
    }
}
