/*
 * Shows each stored vital reading as one list row: blood pressure rows read "systolic / diastolic
 * mmHg", glucose rows read one-decimal mmol/L, and any other type shows "--". Each row also shows
 * the creation time and an optional note. The list is swapped in whole through ListAdapter, and
 * DIFF decides which rows move or rebind. A tap on a row's delete icon hands that row's item to
 * the onDelete callback.
 */
package com.dalnoren.hulitong.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.VitalsStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VitalRecordAdapter(
    private val onDelete: (VitalsStore.VitalItem) -> Unit
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.VH>(DIFF) {

    companion object {
        /**
         * Built once for the whole class, so the month-day hour:minute pattern keeps whatever
         * default locale was current when the class loaded.
         */
        private val TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        private val DIFF = object : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
            // Rows are matched by id, so an edited reading that keeps its id is rebound in place
            // rather than removed and re-inserted.
            override fun areItemsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem) = oldItem.id == newItem.id
            // Whole-object equality: any changed field triggers a rebind of that row.
            override fun areContentsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vital_record, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        when (item.type) {
            "bp" -> {
                // A missing half prints as "--", e.g. systolic 120 with no diastolic gives "120 /
                // -- mmHg".
                holder.value.text = "${item.systolic ?: "--"} / ${item.diastolic ?: "--"} mmHg"
                holder.iconContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.badge_red))
            }
            "glucose" -> {
                // The reading is rounded to one decimal in the default locale, e.g. 5.63 gives
                // "5.6 mmol/L"; null gives "-- mmol/L".
                holder.value.text = "${item.glucose?.let { String.format("%.1f", it) } ?: "--"} mmol/L"
                holder.iconContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.mine_icon_orange))
            }
            else -> holder.value.text = "--"
        }
        holder.time.text = TIME_FORMAT.format(Date(item.createdAt))
        // Both branches set visibility because holders are recycled, and a hidden note must become
        // visible again for the next item.
        if (item.note.isBlank()) {
            holder.note.visibility = View.GONE
        } else {
            holder.note.visibility = View.VISIBLE
            holder.note.text = item.note
        }
        // The listener is replaced on every bind, so a recycled holder deletes the item it now
        // shows rather than an earlier one.
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: FrameLayout = itemView.findViewById(R.id.item_icon_container)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val value: TextView = itemView.findViewById(R.id.item_value)
        val time: TextView = itemView.findViewById(R.id.item_time)
        val note: TextView = itemView.findViewById(R.id.item_note)
        val deleteBtn: ImageView = itemView.findViewById(R.id.item_delete)
    }
}
