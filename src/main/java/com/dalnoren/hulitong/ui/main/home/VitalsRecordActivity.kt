/*
 * Records blood pressure and blood glucose readings, lists past readings and draws a chart of them
 * in a WebView. onCreate binds the views, loads a local chart page, wires up the list, tabs and
 * save buttons, and then subscribes to the view model's LiveData before the first loadAll. The
 * chart is pushed into the page by calling its renderChart JavaScript function with JSON that the
 * view model builds for the current type. The pageReady flag is the state that orders this: no
 * data is sent until the page has finished loading. Saves are checked for range first and then
 * passed to the view model, and the observers update the list and the chart.
 */
package com.dalnoren.hulitong.ui.main.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.VitalsStore

class VitalsRecordActivity : AppCompatActivity() {

    private val viewModel: VitalsRecordViewModel by viewModels()
    private lateinit var adapter: VitalRecordAdapter
    private lateinit var webview: WebView
    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var inputBp: View
    private lateinit var inputGlucose: View
    private lateinit var etSystolic: EditText
    private lateinit var etDiastolic: EditText
    private lateinit var etNoteBp: EditText
    private lateinit var etGlucose: EditText
    private lateinit var etNoteGlucose: EditText
    private lateinit var btnSaveBp: Button
    private lateinit var btnSaveGlucose: Button
    private lateinit var rvHistory: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Stays false until the WebView's first onPageFinished, and injectChartData returns early
     * while it is false. Chart refreshes that arrive before the page and its renderChart function
     * exist are dropped, and the first finished load then sends the current data once.
     */
    private var pageReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals_record)
        bindViews()
        setupWebView()
        setupRecycler()
        setupTabs()
        setupSaveButtons()
        setupBack()
        observeViewModel()
        viewModel.loadAll()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate on first launch, so the list and chart are reloaded each
        // time the screen returns to the foreground.
        viewModel.loadAll()
    }

    private fun bindViews() {
        webview = findViewById(R.id.webview_chart)
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        inputBp = findViewById(R.id.input_bp)
        inputGlucose = findViewById(R.id.input_glucose)
        etSystolic = findViewById(R.id.et_systolic)
        etDiastolic = findViewById(R.id.et_diastolic)
        etNoteBp = findViewById(R.id.et_note_bp)
        etGlucose = findViewById(R.id.et_glucose)
        etNoteGlucose = findViewById(R.id.et_note_glucose)
        btnSaveBp = findViewById(R.id.btn_save_bp)
        btnSaveGlucose = findViewById(R.id.btn_save_glucose)
        rvHistory = findViewById(R.id.rv_history)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // A colour value of 0 is fully transparent ARGB, so the layout behind the WebView shows
        // through around the chart.
        webview.setBackgroundColor(0)
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Inject chart data only after the first page load
                if (!pageReady) {
                    pageReady = true
                    injectChartData()
                }
            }
        }
        // The query selects the blood pressure chart to match the default tab; later type changes
        // go through renderChart's first argument, not through a reload.
        webview.loadUrl("file:///android_asset/echarts_chart.html?type=bp")
    }

    private fun setupRecycler() {
        // Delete taps on a row go through a confirmation dialog first and are never deleted right
        // away.
        adapter = VitalRecordAdapter { item ->
            confirmDelete(item)
        }
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter
    }

    private fun setupTabs() {
        tabBp.setOnClickListener { switchToType("bp") }
        tabGlucose.setOnClickListener { switchToType("glucose") }
    }

    private fun switchToType(type: String) {
        // Tapping the tab that is already active does nothing, so it neither restyles nor redraws.
        // While currentType is still null, a tap on either tab goes through.
        if (viewModel.currentType.value == type) return
        viewModel.setType(type)
        applyTabStyle(type)
        if (type == "bp") {
            inputBp.visibility = View.VISIBLE
            inputGlucose.visibility = View.GONE
        } else {
            inputBp.visibility = View.GONE
            inputGlucose.visibility = View.VISIBLE
        }
        // injectChartData reads the type back from the view model, not from this parameter.
        refreshChart()
    }

    private fun applyTabStyle(type: String) {
        if (type == "bp") {
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabBp.setTypeface(null, Typeface.BOLD)
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            tabGlucose.setTypeface(null, Typeface.NORMAL)
        } else {
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabGlucose.setTypeface(null, Typeface.BOLD)
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            tabBp.setTypeface(null, Typeface.NORMAL)
        }
    }

    private fun setupSaveButtons() {
        btnSaveBp.setOnClickListener { onSaveBp() }
        btnSaveGlucose.setOnClickListener { onSaveGlucose() }
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun observeViewModel() {
        viewModel.history.observe(this) { list ->
            adapter.submitList(list)
            // The empty message and the list are toggled as a pair, so exactly one of them is
            // visible.
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rvHistory.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        }
        // A saved or deleted record reloads the 7-day maps; the chart is redrawn from them.
        viewModel.last7DaysBp.observe(this) { refreshChart() }
        viewModel.last7DaysGlucose.observe(this) { refreshChart() }
    }

    private fun injectChartData() {
        if (!pageReady) return
        // Falls back to "bp" before any type has been set, which matches the page loaded with
        // type=bp.
        val type = viewModel.currentType.value ?: "bp"
        val json = viewModel.buildChartDataJson(type)
        // The JSON is placed in the call as a literal argument; for example type "glucose" becomes
        // renderChart('glucose', {...}) with the view model's data in place of the braces.
        val js = "javascript:renderChart('$type', $json)"
        webview.evaluateJavascript(js) {}
    }

    private fun refreshChart() {
        // This is the single entry point for redraws from tabs and observers, and it has no effect
        // until pageReady is set.
        injectChartData()
    }

    private fun onSaveBp() {
        val sysStr = etSystolic.text.toString().trim()
        val diaStr = etDiastolic.text.toString().trim()
        val sys = sysStr.toIntOrNull()
        val dia = diaStr.toIntOrNull()

        // Both values must parse as integers within inclusive ranges, systolic 40–260 and
        // diastolic 30–180. For example "120" and "80" pass, while "300", "12.5" or a blank field
        // show the invalid toast and leave the fields as they are.
        if (sys == null || sys < 40 || sys > 260 || dia == null || dia < 30 || dia > 180) {
            Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        // The note may be an empty string; it is stored as typed, after trimming.
        val note = etNoteBp.text.toString().trim()
        viewModel.addVital(
            VitalsStore.VitalItem(
                type = "bp",
                systolic = sys,
                diastolic = dia,
                note = note
            )
        )
        // The success toast follows addVital directly without waiting for any result. The fields
        // are cleared only on this valid path.
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()

        etSystolic.setText("")
        etDiastolic.setText("")
        etNoteBp.setText("")
    }

    private fun onSaveGlucose() {
        val glucoseStr = etGlucose.text.toString().trim()
        val glucose = glucoseStr.toFloatOrNull()

        // The value must be above 0 and at most 40, with decimals allowed: "5.6" is saved, while
        // "0" or "45" are rejected.
        if (glucose == null || glucose <= 0f || glucose > 40f) {
            Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        val note = etNoteGlucose.text.toString().trim()
        viewModel.addVital(
            VitalsStore.VitalItem(
                type = "glucose",
                glucose = glucose,
                note = note
            )
        )
        Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()

        etGlucose.setText("")
        etNoteGlucose.setText("")
    }

    /**
     * A record is removed by its id only when OK is pressed. Cancel has no listener and just
     * closes the dialog.
     */
    private fun confirmDelete(item: VitalsStore.VitalItem) {
        AlertDialog.Builder(this)
            .setMessage(R.string.vitals_delete_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.deleteVital(item.id)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
