/*
 * Lists home menu entries, with each row showing a label and an icon resource. Clicks are reported
 * as the row's title text to a listener held in the companion object. That listener is shared by
 * every instance of this adapter, and rows do nothing on tap until setOnHomeMenuClick has
 * registered one.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import sk.gov.renrilio.R

class HomeMenuAdapter(private val homeMenus: List<HomeMenu>, private val context: AppCompatActivity) :
    RecyclerView.Adapter<HomeMenuAdapter.HomeMenuViewHolder>() {

    companion object {
        /**
         * Stays null until setOnHomeMenuClick runs, and while it is null the safe call below turns
         * row taps into no-ops.
         */
        var onItemClickListener: OnItemClickListener? = null

        fun setOnHomeMenuClick(listener: OnItemClickListener) {
            onItemClickListener = listener
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeMenuViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_test_home_menu, parent, false)
        return HomeMenuViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return homeMenus.size
    }

    override fun onBindViewHolder(holder: HomeMenuViewHolder, position: Int) {

        holder.bind(homeMenus[position], context)
        holder.itemView.setOnClickListener { view ->

          val text =  view.findViewById<TextView>(R.id.title).text.toString()
            onItemClickListener?.onClick(text)
        }
    }

    class HomeMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.title)
        private val icon: ImageView = itemView.findViewById(R.id.icon)


        fun bind(homeMenu: HomeMenu, context: Context) {
            name.text = homeMenu.text
            icon.setImageResource(homeMenu.image)

        }
    }


    interface OnItemClickListener {
        fun onClick(menu: String)
    }
}
