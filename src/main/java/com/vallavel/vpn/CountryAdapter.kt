/*
 * Binds a fixed list of location codes to RecyclerView rows and tracks one selected code,
 * resolving each row's flag and display name through CountryData. A row tap updates the selection
 * and rebinds every row so the bold moves. It then passes the code to the listener set with
 * setOnCountrySelected.
 */
package com.vallavel.vpn

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row for each location code, with its flag and name; the selected one is bold. */
class CountryAdapter(private val codes: List<String>, private var selected: String, private val context: Context) :
    RecyclerView.Adapter<CountryAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val flag = view.findViewById<View>(R.id.imageView_flag) as ImageView
        val name = view.findViewById<View>(R.id.textView_country) as TextView
    }

    /**
     * Null until a listener is set; taps before then still move the selection.
     */
    private var onCountrySelected: ((String) -> Unit)? = null

    fun setOnCountrySelected(listener: (String) -> Unit) {
        onCountrySelected = listener
    }

    override fun getItemCount() = codes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(context).inflate(R.layout.item_country, parent, false))

    override fun onBindViewHolder(row: Row, position: Int) {
        val code = codes[position]
        row.flag.setImageDrawable(CountryData.getFlag(context, code))
        // A code without a name, such as an unknown code from the API, shows as the raw code.
        row.name.text = CountryData.getCountryNames()[code] ?: code
        row.name.setTypeface(null, if (code == selected) Typeface.BOLD else Typeface.NORMAL)
        row.itemView.setOnClickListener {
            selected = code
            notifyDataSetChanged()
            onCountrySelected?.invoke(code)
        }
    }
}
