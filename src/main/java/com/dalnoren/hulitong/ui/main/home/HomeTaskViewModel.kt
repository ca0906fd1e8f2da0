/*
 * Holds the home screen's fixed list of seven tasks as LiveData and flips the checked state of one
 * task at a time by position. The counts are read from the current list, so they change with each
 * toggle.
 */
package com.dalnoren.hulitong.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalnoren.hulitong.R

class HomeTaskViewModel : ViewModel() {

    private val _tasks = MutableLiveData<List<TaskBean>>(buildInitialTasks())
    val tasks: LiveData<List<TaskBean>> = _tasks

    fun toggleTask(position: Int) {
        // A mutable copy is edited, the item is replaced through copy, and a new list is assigned.
        // Observers therefore get a new list reference rather than a changed old one. A null list
        // or an out-of-range position does nothing.
        val list = _tasks.value?.toMutableList() ?: return
        if (position in list.indices) {
            list[position] = list[position].copy(isChecked = !list[position].isChecked)
            _tasks.value = list
        }
    }

    fun getCheckedCount(): Int = _tasks.value?.count { it.isChecked } ?: 0

    fun getTotalCount(): Int = _tasks.value?.size ?: 0

    private fun buildInitialTasks(): List<TaskBean> = listOf(
        TaskBean(
            titleRes = R.string.now_task_1,
            iconRes = R.drawable.ic_task_morning
        ),
        TaskBean(
            titleRes = R.string.now_task_2,
            iconRes = R.drawable.ic_task_vitals
        ),
        TaskBean(
            titleRes = R.string.now_task_3,
            iconRes = R.drawable.ic_task_medication
        ),
        TaskBean(
            titleRes = R.string.now_task_4,
            iconRes = R.drawable.ic_task_meal
        ),
        TaskBean(
            titleRes = R.string.now_task_5,
            iconRes = R.drawable.ic_task_activity
        ),
        TaskBean(
            titleRes = R.string.now_task_6,
            iconRes = R.drawable.ic_task_safety
        ),
        TaskBean(
            titleRes = R.string.now_task_7,
            iconRes = R.drawable.ic_task_care
        )
    )
}
