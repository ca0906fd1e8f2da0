/*
 * Builds a plain-text medical-visit summary in Chinese from the profile, medicine, care-flow,
 * vitals, fall-assessment and abnormal-event stores. build() is the only public entry point: it
 * writes the sections in a fixed order and calls the private helpers for the section-three lines.
 * Each helper reads its store on every call, and nothing is cached, so every summary reflects
 * current data and today's date. Blank profile fields get placeholder text. The gender part, the
 * emergency contact and the abnormal-events block are left out when their data is missing.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object MedicalSummaryBuilder {
    /**
     * Counts how many of the last seven days, today included, have at least one checked item
     * summed over every flow in CareFlowStore.FLOW_KEYS; if only today and yesterday have checks,
     * the line reads "2/7 天".
     */
    private fun buildTaskCompletionLine(): String {
        var daysWithAny = 0
        repeat(7) { offset ->
            val key = getDateKey(offset)
            // A date missing from a flow's map counts as 0 for that flow.
            val dayTotal = CareFlowStore.FLOW_KEYS.sumOf { flowId ->
                CareFlowStore.getLast7DaysCheckedCount(flowId)[key] ?: 0
            }
            if (dayTotal > 0) daysWithAny++
        }
        return "$daysWithAny/7 天"
    }

    /**
     * Counts the days with a non-null blood-pressure entry and averages their readings; a null
     * systolic or diastolic enters its mean as 0, and toInt truncates, so systolic 120 and 131
     * give 125.
     */
    private fun buildVitalsTrendLine(): String {
        val bp = VitalsStore.getLast7DaysByType("bp")
        val bpList = bp.values.filterNotNull()
        val bpDays = bpList.size
        return if (bpList.isEmpty()) {
            "血压记录 0 天"
        } else {
            val avgSys = bpList.map { it.systolic ?: 0 }.average().toInt()
            val avgDia = bpList.map { it.diastolic ?: 0 }.average().toInt()
            "血压记录 $bpDays 天，最近均值 $avgSys/$avgDia mmHg"
        }
    }

    private fun buildFallRiskLine(): String {
        val last = FallAssessmentStore.getLatestAssessment() ?: return "尚未评估"
        // The score is printed with the unit 项, the same number the checklist line reports as
        // ticked items.
        return "${last.riskLevel}（${last.totalScore} 项）"
    }

    private fun buildFallChecklistLine(): String {
        val last = FallAssessmentStore.getLatestAssessment()
        val total = FallAssessmentStore.QUESTIONS.size
        // The denominator is the size of FallAssessmentStore.QUESTIONS, so 4 ticked of 12 gives
        // "已勾选 4 / 共 12 项".
        return if (last == null) "尚未评估（$total 项）" else "已勾选 ${last.totalScore} / 共 $total 项"
    }

    /**
     * The offset counts days backward, so 1 means yesterday; this is the opposite sign from
     * MedicineStore.getDateKey.
     */
    private fun getDateKey(offset: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -offset) }.time
        )

    fun build(): String {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val name = ProfileStore.name.ifBlank { "（未填写）" }
        val age = ProfileStore.age.ifBlank { "（未填写）" }
        // Gender falls back to an empty string rather than a placeholder, which lets the check
        // further down drop the whole 性别 part.
        val gender = ProfileStore.gender.ifBlank { "" }
        val history = ProfileStore.medicalHistory.ifBlank { "（无）" }
        val allergy = ProfileStore.allergies.ifBlank { "（无）" }
        val hospital = ProfileStore.hospital.ifBlank { "（未填写）" }
        val emergencyName = ProfileStore.contact1Name
        val emergencyPhone = ProfileStore.contact1Phone

        val sb = StringBuilder()

        sb.append("【晓温暖长者护理 · 就医摘要】\n")
        sb.append("生成日期：$today\n\n")

        // 一、基本信息
        sb.append("一、基本信息\n")
        sb.append("姓名：$name\n")
        sb.append("年龄：$age")
        if (gender.isNotEmpty()) sb.append("　性别：$gender")
        sb.append("\n")
        sb.append("既往病史：$history\n")
        sb.append("过敏史：$allergy\n")
        sb.append("常去医院：$hospital\n")
        // The contact line appears only when both the name and the phone are non-blank.
        if (emergencyName.isNotBlank() && emergencyPhone.isNotBlank()) {
            sb.append("紧急联系人：$emergencyName $emergencyPhone\n")
        }
        sb.append("\n")

        // 二、用药清单
        sb.append("二、用药清单\n")
        val items = MedicineStore.getMedicineList()
        if (items.isEmpty()) {
            sb.append("（暂无记录）\n")
        } else {
            // Each medicine becomes a line such as "- name 1片 · 早晨 / 睡前"; a blank dosage or an
            // empty period list drops that part together with its leading space or dot.
            items.forEach { e ->
                val timeLabel = e.periods().joinToString(" / ")
                val dosageLabel = if (e.dosage.isNotBlank()) " ${e.dosage}" else ""
                val timePart = if (timeLabel.isNotEmpty()) " · $timeLabel" else ""
                sb.append("- ${e.name}$dosageLabel$timePart\n")
            }
        }
        sb.append("\n")

        // 三、近7日照护与体征
        sb.append("三、近7日照护与体征\n")
        sb.append("任务达标：").append(buildTaskCompletionLine()).append("\n")
        sb.append("体征趋势：").append(buildVitalsTrendLine()).append("\n")
        sb.append("跌倒风险：").append(buildFallRiskLine()).append("\n")
        sb.append("改造清单：").append(buildFallChecklistLine()).append("\n")


        // 摘要（血压/血糖 最近几条）
        sb.append("最近体征记录：\n")
        // Takes the first three entries of each type in the order VitalsStore returns them, merges
        // them, sorts newest first by createdAt and keeps five, so at most three of either type
        // appear.
        val recentBp = VitalsStore.getHistoryByType("bp").take(3)
        val recentGlu = VitalsStore.getHistoryByType("glucose").take(3)
        val merged = (recentBp + recentGlu).sortedByDescending { it.createdAt }.take(5)
        if (merged.isEmpty()) {
            sb.append("（暂无记录）\n")
        } else {
            val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            merged.forEach { r ->
                val dateLabel = sdfDate.format(Date(r.createdAt))
                // Any record whose type is not "bp" is printed as glucose.
                if (r.type == "bp") {
                    sb.append("- $dateLabel 血压 ${r.systolic}/${r.diastolic} mmHg\n")
                } else {
                    sb.append("- $dateLabel 血糖 ${r.glucose} mmol/L\n")
                }
            }
        }
        sb.append("\n")

        // This block has no section number and is left out entirely when there are no records; it
        // shows the first three records in store order.
        val recordsRecent = AbnormalEventStore.getAllRecords().take(3)
        if (recordsRecent.isNotEmpty()) {
            sb.append("近期异常事件：\n")
            val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            recordsRecent.forEach { r ->
                val dateLabel = sdfDate.format(Date(r.createdAt))
                sb.append("- $dateLabel [${r.type}/${r.status}] ${r.desc}\n")
            }
            sb.append("\n")
        }

        sb.append("四、家属关注问题（可自行补充）\n")
        // Two numbered empty lines for the family to fill in by hand.
        sb.append("1. \n2. \n")
        sb.append("\n")

        sb.append("以上内容由应用内记录自动整理，仅供就医沟通参考。\n")

        return sb.toString()
    }
}
