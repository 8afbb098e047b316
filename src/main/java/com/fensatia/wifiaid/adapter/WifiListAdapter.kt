/*
 * Lists Wi-Fi scan results. Each row shows the SSID, opens WifiDetailActivity for its own result
 * when tapped, and gets a signal icon. On every bind the adapter asks the app's WifiManager object
 * whether the current connection matches the row's result. It then picks either the connected or
 * the unconnected colour, visibility and icon set. The icon itself comes from matching the label
 * text returned by getSignalLevelText against five known labels.
 */
package com.fensatia.wifiaid.adapter

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.activity.WifiDetailActivity
import com.fensatia.wifiaid.manager.WifiManager

/**
 * The list is held by reference and read on each bind and count, so the item count follows
 * whatever the list holds when RecyclerView asks.
 */
class WifiListAdapter(private val context: Context, private val scanResults: List<ScanResult>) : RecyclerView.Adapter<WifiListAdapter.WifiViewHolder>() {
    override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
        val scanResult = scanResults[position]
        holder.wifiNameView.text = scanResult.SSID
        // The lambda captures this row's scanResult, so a recycled holder gets a fresh listener on
        // each bind that points at its current item.
        holder.itemView.setOnClickListener {
            WifiDetailActivity.launch(context,scanResult)
        }
        // The connection info is fetched again for every row that is bound, not once per list.
        val wifiConnectionInfo = WifiManager.getConnectionInfo()
        // For a connected row, connectStateView is hidden, connectLayout is shown, and the
        // connected colour and connected icon set are used.
        if (WifiManager.isSameNetwork(wifiConnectionInfo!!,scanResult)){
            // 连接状态显示 、图标显示已连接wifi图标
            holder.connectStateView.visibility = View.GONE
            holder.connectLayout.visibility = View.VISIBLE
            holder.wifiNameView.setTextColor(context.resources.getColor(R.color.wifi_connect))
            // Four of the signal labels map to the four connected level icons and the remaining
            // one maps to wifi_no; a label not listed leaves the image as it was.
            when (WifiManager.getSignalLevelText(scanResult.level)) {
                "信号一般" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_connect_level2)
                }
                "信号很好" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_connect_level4)
                }
                "信号很差" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_no)
                }
                "信号较好" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_connect_level3)
                }
                "信号较差" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_connect_level1)
                }
                else -> {}
            }
        }else{
            // Mirrors the connected branch, with the two visibilities swapped and the unconnected
            // colour and icons.
            holder.connectStateView.visibility = View.VISIBLE
            holder.connectLayout.visibility = View.GONE
            holder.wifiNameView.setTextColor(context.resources.getColor(R.color.wifi_unconnect))
            // 显示未连接图表
            when (WifiManager.getSignalLevelText(scanResult.level)) {
                "信号一般" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_unconnect_level2)
                }
                "信号很好" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_unconnect_level4)
                }
                "信号很差" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_no)
                }
                "信号较好" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_unconnect_level3)
                }
                "信号较差" -> {
                    holder.stateImage.setImageResource(R.mipmap.wifi_unconnect_level1)
                }
                else -> {}
            }
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the rows itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {

        // 从布局文件填充视图
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wifi_list, parent, false)

        return WifiViewHolder(view)
    }

    override fun getItemCount(): Int {
        return scanResults.size
    }

    /**
     * Looks up the four child views once per holder, so binding does not repeat findViewById.
     */
    inner class WifiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wifiNameView: TextView = itemView.findViewById(R.id.tv_wifi_name)
        val stateImage: ImageView = itemView.findViewById(R.id.img_wifi_state)
        val connectStateView: TextView = itemView.findViewById(R.id.tv_connect_state)
        val connectLayout: LinearLayoutCompat = itemView.findViewById(R.id.layout_connect_state)
    }
}
