/*
 * Lets the user add follow-up appointments through a collapsible form card and shows the stored
 * appointments split into pending and past lists, both read from AppointmentStore. onCreate binds
 * every view before wiring any listener, because the listeners and renderLists all read the
 * lateinit fields. The add button reveals the form and its toggle, and the toggle flips the form's
 * visibility. Save checks the date, writes the item to the store, clears and hides the form, then
 * rebuilds both lists from the store.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AppointmentStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 复查预约二级页：① 顶部「添加预约」卡片新增复查预约（可折叠）；② 下方待复查 / 往期。
 */
class AppointmentActivity : AppCompatActivity() {

    /**
     * Assigned only in bindViews; reading any of these before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etDate: EditText
    private lateinit var etDepartment: EditText
    private lateinit var etHospital: EditText
    private lateinit var etDoctor: EditText
    private lateinit var etNotes: EditText
    private lateinit var addCard: View
    private lateinit var tvPendingTitle: TextView
    private lateinit var tvPastTitle: TextView
    private lateinit var llPendingContainer: LinearLayout
    private lateinit var llPastContainer: LinearLayout
    private lateinit var llEmpty: View
    private lateinit var toggleBtn: TextView

    /**
     * Used only to parse stored date strings for the weekday label; the date text itself is shown
     * exactly as it was typed.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar counts Sunday as 1, so Sunday
     * lands on index 0.
     */
    private val chineseWeekdays = arrayOf("日", "一", "二", "三", "四", "五", "六")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)
        // Must run first, since every setup call below and renderLists touch the lateinit views.
        bindViews()
        setupBack()
        setupAddButton()
        setupToggleButton()
        setupSaveButton()
        renderLists()
    }

    private fun bindViews() {
        etDate = findViewById(R.id.et_date)
        etDepartment = findViewById(R.id.et_department)
        etHospital = findViewById(R.id.et_hospital)
        etDoctor = findViewById(R.id.et_doctor)
        etNotes = findViewById(R.id.et_notes)
        addCard = findViewById(R.id.appointment_add_card)
        toggleBtn = findViewById(R.id.appointment_btn_toggle)
        tvPendingTitle = findViewById(R.id.tv_pending_title)
        tvPastTitle = findViewById(R.id.tv_past_title)
        llPendingContainer = findViewById(R.id.ll_pending_container)
        llPastContainer = findViewById(R.id.ll_past_container)
        llEmpty = findViewById(R.id.ll_appointment_empty)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupAddButton() {
        findViewById<TextView>(R.id.appointment_btn_add).setOnClickListener {
            addCard.visibility = View.VISIBLE
            toggleBtn.visibility = View.VISIBLE
            toggleBtn.text = getString(R.string.appointment_toggle_collapse)
            // Posting defers the focus request until after the next layout pass, so the card that
            // just became visible can actually take focus.
            addCard.post { addCard.requestFocus() }
        }
    }

    private fun setupToggleButton() {
        toggleBtn.setOnClickListener {
            // The expanded state is read from the card's current visibility, so the view itself is
            // the only record of whether the form is open.
            val expanded = addCard.visibility == View.VISIBLE
            addCard.visibility = if (expanded) View.GONE else View.VISIBLE
            toggleBtn.text = getString(
                if (expanded) R.string.appointment_toggle_expand else R.string.appointment_toggle_collapse
            )
        }
    }

    private fun setupSaveButton() {
        findViewById<Button>(R.id.btn_save_appointment).setOnClickListener { onSave() }
    }

    private fun onSave() {
        // Only the date is required; the other fields may be left blank and are stored as empty
        // strings after trimming.
        val dateStr = etDate.text.toString().trim()
        if (dateStr.isEmpty()) {
            Toast.makeText(this, R.string.appointment_toast_date_required, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }
        // The empty check runs first, so blank input gets the required-date toast rather than the
        // format toast.
        if (!AppointmentStore.isValidDate(dateStr)) {
            Toast.makeText(this, R.string.appointment_toast_date_format, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }

        val item = AppointmentStore.AppointmentItem(
            date = dateStr,
            hospital = etHospital.text.toString().trim(),
            department = etDepartment.text.toString().trim(),
            doctor = etDoctor.text.toString().trim(),
            notes = etNotes.text.toString().trim()
        )
        AppointmentStore.addAppointment(item)
        Toast.makeText(this, R.string.appointment_toast_saved, Toast.LENGTH_SHORT).show()

        // The toggle is hidden along with the card, so after a save only the add button can reopen
        // the form.
        etDate.setText("")
        etDepartment.setText("")
        etHospital.setText("")
        etDoctor.setText("")
        etNotes.setText("")
        addCard.visibility = View.GONE
        toggleBtn.visibility = View.GONE

        // Rebuilding here makes the new item appear in whichever list the store puts it in.
        renderLists()
    }

    /**
     * Both containers are cleared and refilled from the store on every call, so no view state
     * carries over between renders.
     */
    private fun renderLists() {
        val pending = AppointmentStore.getPending()
        val past = AppointmentStore.getPast()

        tvPendingTitle.text = getString(R.string.appointment_pending_title, pending.size)
        tvPastTitle.text = getString(R.string.appointment_past_title, past.size)

        llPendingContainer.removeAllViews()
        pending.forEach { llPendingContainer.addView(buildItemView(it, isPending = true)) }
        llPastContainer.removeAllViews()
        past.forEach { llPastContainer.addView(buildItemView(it, isPending = false)) }

        val hasPending = pending.isNotEmpty()
        val hasPast = past.isNotEmpty()
        llPendingContainer.visibility = if (hasPending) View.VISIBLE else View.GONE
        llPastContainer.visibility = if (hasPast) View.VISIBLE else View.GONE
        tvPendingTitle.visibility = if (hasPending) View.VISIBLE else View.GONE
        tvPastTitle.visibility = if (hasPast) View.VISIBLE else View.GONE
        // The empty view shows only when both lists are empty; otherwise each title and container
        // pair is shown or hidden on its own.
        llEmpty.visibility = if (pending.isEmpty() && past.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun buildItemView(item: AppointmentStore.AppointmentItem, isPending: Boolean): View {
        val inflater = LayoutInflater.from(this)
        // The pending container is passed only to supply layout params, with attachToRoot false,
        // even for past items; renderLists adds the view to the right container.
        val root = inflater.inflate(R.layout.item_appointment, llPendingContainer, false)
        val tvDate = root.findViewById<TextView>(R.id.tv_date)
        val tvWeekday = root.findViewById<TextView>(R.id.tv_weekday)
        val tvBadge = root.findViewById<TextView>(R.id.tv_badge)
        val tvSubtitle = root.findViewById<TextView>(R.id.tv_subtitle)
        val tvNotes = root.findViewById<TextView>(R.id.tv_notes)

        tvDate.text = item.date
        tvWeekday.text = getString(R.string.appointment_weekday_format, getWeekdayChar(item.date))
        tvBadge.text = formatBadge(AppointmentStore.daysDiff(item.date), isPending)

        // Joins the non-blank fields with " · "; for example, department "Cardiology", a blank
        // hospital and doctor "Wang" give "Cardiology · Wang", and if all three are blank the
        // subtitle becomes "—".
        val sb = StringBuilder()
        if (item.department.isNotBlank()) {
            sb.append(item.department)
        }
        if (item.hospital.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append(" · ")
            sb.append(item.hospital)
        }
        if (item.doctor.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append(" · ")
            sb.append(item.doctor)
        }
        tvSubtitle.text = if (sb.isNotBlank()) sb.toString() else "—"
        // Blank notes hide the row entirely, so no empty line is left in the card.
        if (item.notes.isNotBlank()) {
            tvNotes.visibility = View.VISIBLE
            tvNotes.text = item.notes
        } else {
            tvNotes.visibility = View.GONE
        }
        return root
    }

    /**
     * For pending items, 0 gives the today text, 1 the tomorrow text, and any other value the
     * count; past items format the negated value, so days -3 becomes 3.
     */
    private fun formatBadge(days: Int, isPending: Boolean): String {
        return when {
            isPending && days == 0 -> getString(R.string.appointment_days_later_today)
            isPending && days == 1 -> getString(R.string.appointment_days_later_tomorrow)
            isPending -> getString(R.string.appointment_days_later, days)
            else -> getString(R.string.appointment_days_ago, -days)
        }
    }

    /**
     * A string that fails to parse throws, and the catch returns an empty label; a null parse
     * result falls back to the current date's weekday.
     */
    private fun getWeekdayChar(date: String): String = try {
        val cal = Calendar.getInstance().apply {
            time = dateFormat.parse(date) ?: Date()
        }
        chineseWeekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
    } catch (_: Exception) {
        ""
    }
}
