/*
 * Shows a dashboard screen with a pie chart and a bar chart, both filled from fixed values built
 * in code. onViewCreated looks up the four views, hides the progress bar, then fills the pie chart
 * and then the bar chart. Both fill methods use the chart fields, so they must run after those
 * lookups. The two nullable network calls are cancelled in onDestroy if they were set.
 */
package sk.gov.renrilio.fragments.dashboard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import java.util.ArrayList

import retrofit2.Call

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.DashboardResponse
import sk.gov.renrilio.entities.response.CountResponse

class ChartsFragment: Fragment() {

    /**
     * Both calls may stay null; onDestroy uses safe calls, so a null call is simply skipped.
     */
    var call:Call<DashboardResponse>? = null
    var call2:Call<CountResponse>? = null

    /**
     * These are set in onViewCreated; reading any of them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var barChart: BarChart
    lateinit var pieChart: PieChart
    lateinit var linearParent: LinearLayout
    lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_charts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pieChart = view.findViewById(R.id.pieChart)
        barChart = view.findViewById(R.id.barChart)
        linearParent = view.findViewById(R.id.linearParent)
        progressBar = view.findViewById(R.id.progressBar)
        // The chart data is built locally with nothing to wait for, so the progress bar is hidden
        // straight away.
        progressBar.visibility = View.GONE

        showPieChart()
        showBarChart()

        super.onViewCreated(view, savedInstanceState)
    }

    private fun showPieChart() {
        // Colors are applied to the entries in order, so Rice gets the first color, Wheat the
        // second and Ginger the third.
        val colors: ArrayList<Int> = ArrayList()
        colors.add(Color.parseColor("#309967"))
        colors.add(Color.parseColor("#456567"))
        colors.add(Color.parseColor("#FFBE96"))

        val pieEntryList: ArrayList<PieEntry> = ArrayList()
        pieEntryList.add(PieEntry(400f, "Rice"))
        pieEntryList.add(PieEntry(100f, "Wheat"))
        pieEntryList.add(PieEntry(700f, "Ginger"))


        // Slice sizes are proportional to the values: the total is 1200, so Ginger (700) takes
        // about 58%, Rice about 33% and Wheat about 8%.
        val pieDataSet = PieDataSet(pieEntryList, "Crop")
        pieDataSet.valueTextSize = 12f
        pieDataSet.colors = colors
        val pieData = PieData(pieDataSet)

        pieData.setDrawValues(true)
        pieChart.data = pieData
        pieChart.invalidate()
    }

    private fun showBarChart() {
        val groupNames:ArrayList<String> = arrayListOf()
        val groupValues:ArrayList<Int> = arrayListOf()

        val barDataSet = BarDataSet(getBarChartData(), "Livestock data")
        val data = BarData(barDataSet)
        // The data set is styled after it is attached; the chart holds that same object, so the
        // settings apply when it draws.
        barChart.data = data
        barDataSet.valueTextColor = Color.BLACK
        barDataSet.color = resources.getColor(R.color.purple_200)
        barDataSet.valueTextSize = 16f
        barChart.description.isEnabled = false

        val livestockTypes = arrayOf("Cow", "Pig", "Poultry", "Yak", "Sheep", "Goat")
        // The formatter maps each x index to a label, e.g. x=0 is "Cow" and x=5 is "Goat". A
        // granularity of 1 stops labels from being repeated at fractional positions.
        barChart.xAxis.valueFormatter = IndexAxisValueFormatter(livestockTypes)
        barChart.xAxis.granularity = 1f
        barChart.xAxis.isGranularityEnabled = true
        barChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
    }

    /**
     * The x values 0 to 5 match the six label indexes used in showBarChart.
     */
    private fun getBarChartData(): ArrayList<BarEntry> {

        val barEntries:ArrayList<BarEntry> = arrayListOf()

        barEntries.add(BarEntry(0f, 100f))
        barEntries.add(BarEntry(1f, 200f))
        barEntries.add(BarEntry(2f, 30f))
        barEntries.add(BarEntry(3f, 60f))
        barEntries.add(BarEntry(4f, 120f))
        barEntries.add(BarEntry(5f, 80f))

        return barEntries
    }

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
        call2?.cancel()
    }
}
