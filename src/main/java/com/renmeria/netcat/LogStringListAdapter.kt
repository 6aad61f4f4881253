/*
 * Puts each entry's msg into a plain TextView built in code, with no layout file. The adapter
 * reads the given list live, so callers that change it must notify the adapter before rows update.
 */
package com.renmeria.netcat

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.renmeria.netcat.ping.PingLiveUtilityActivity

/**
 * Shows each log line as one text row, in list order.
 */
class LogStringListAdapter(private val list: List<PingLiveUtilityActivity.LogString>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    /**
     * Holders are recycled, so the text is set on every bind, never when the view is created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = list[position].msg
    }

    override fun getItemCount(): Int = list.size
}
