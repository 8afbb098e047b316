/*
 * Screen listing nearby Wi-Fi networks and the current connection's name, speed, delay, signal and
 * network type. While resumed, it registers a broadcast receiver that is handed this fragment as
 * its WifiCallback. The callback methods forward data into WifiViewModel, whose LiveData observers
 * copy it into views. Scan results are copied into one list that the adapter also holds.
 * onActivityCreated must create the view model before the adapter, and both before the network
 * type refresh. Buttons rescan, open speed test or settings, or show a speed-up dialog.
 */
package com.fensatia.wifiaid.fragment

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.activity.NetSpeedTestActivity
import com.fensatia.wifiaid.activity.SettingActivity
import com.fensatia.wifiaid.base.BaseFragment
import com.fensatia.wifiaid.broadcast.NetworkBroadcastReceiver
import com.fensatia.wifiaid.adapter.WifiListAdapter
import com.fensatia.wifiaid.d.WifiCallback
import com.fensatia.wifiaid.manager.WifiManager
import com.fensatia.wifiaid.viewmodel.WifiViewModel
import com.fensatia.wifiaid.widget.SpeedUpDialog
import com.blankj.utilcode.util.PermissionUtils

class WifiFragment : BaseFragment(), WifiCallback {

    /**
     * Assigned in observeViewModel; as a lateinit, reading it before onActivityCreated throws.
     */
    lateinit var viewModel: WifiViewModel
    private val logTag = "WifiFragment"
    /**
     * The same instance is handed to the adapter, so it is changed in place and never reassigned;
     * a new list would leave the adapter showing stale rows.
     */
    private val scanResults: ArrayList<ScanResult> = ArrayList()
    private lateinit var wifiAdapter: WifiListAdapter
    /**
     * Android withholds Wi-Fi scan results without location permission, so a scan is started once
     * it is granted.
     */
    private val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Created in each onResume and unregistered in each onPause, so every registration is paired
     * with exactly one removal.
     */
    private lateinit var networkBroadcastReceiver: NetworkBroadcastReceiver

    override fun onPause() {
        super.onPause()
        // Relies on onResume having assigned the receiver; stops broadcasts from reaching this
        // fragment while it is paused.
        context?.unregisterReceiver(networkBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // A fresh receiver each resume, since the previous one was unregistered in onPause.
        networkBroadcastReceiver = NetworkBroadcastReceiver(this)
        // Actions for Wi-Fi state, connection state, scan results, connectivity and supplicant
        // state changes.
        val filter = IntentFilter().apply {
            addAction("android.net.wifi.WIFI_STATE_CHANGED")
            addAction("android.net.wifi.STATE_CHANGE")
            addAction("android.net.wifi.SCAN_RESULTS")
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
            addAction("android.net.CONNECTIVITY_CHANGE")
            addAction("android.net.wifi.supplicant.STATE_CHANGE")
        }
        context?.registerReceiver(networkBroadcastReceiver, filter)
        // Requesting a scan on every resume keeps the list current when the screen returns.
        WifiManager.scan()
    }

    override fun refreshList() {
        // Only redraws; the adapter reads the shared scanResults list.
        wifiAdapter.notifyDataSetChanged()
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wifi, container, false)
    }


    /**
     * Order matters: observeViewModel assigns viewModel and initViews creates wifiAdapter, and the
     * observers and refreshNetworkType use both.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeViewModel()
        initViews()
        refreshNetworkType()
        requestLocationPermission()
    }

    override fun updateScanResults(scanResults: ArrayList<ScanResult>) {
        // The view model receives the results first; dismissProgress then hides any indicator the
        // refresh button showed.
        viewModel.onScanResults(scanResults)
        dismissProgress()
    }

    override fun updateWifiInfo(wifiInfo: WifiInfo) {
        viewModel.wifiConnected(wifiInfo)
    }

    override fun updateNetworkType(type: String) {
        viewModel.setNetworkType(type)
    }


    private fun initViews() {
        requireView().findViewById<ImageView>(R.id.img_refresh).setOnClickListener {
            // The progress stays visible until updateScanResults dismisses it.
            showProgress(requireContext(),"wifi扫描中...")
            WifiManager.scan()
        }
        // Must run before any scan-results observer fires, since that observer calls
        // notifyDataSetChanged on this adapter.
        wifiAdapter = WifiListAdapter(requireContext(),scanResults)
        requireView().findViewById<RecyclerView>(R.id.list_wifi).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = wifiAdapter
        }
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_speed_test)
            .setOnClickListener {
                val intent = Intent()
                activity?.let { intent.setClass(it, NetSpeedTestActivity::class.java) }
                startActivity(intent)
            }
        requireView().findViewById<ImageView>(R.id.img_setting).setOnClickListener {
            val intent = Intent()
            activity?.let { intent.setClass(it, SettingActivity::class.java) }
            startActivity(intent)
        }
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_speed_up)
            .setOnClickListener {
                showProgress(requireContext(),"加速中...")
                // A fixed 1000 ms delay shows the progress before the dialog; if the fragment is
                // detached first, its screen and both dialogs are gone, so nothing is done.
                Handler().postDelayed({
                    if (!isAdded) return@postDelayed
                    dismissProgress()
                    SpeedUpDialog(requireContext()).show()
                }, 1000)
            }
    }

    private fun requestLocationPermission() {
        // Requests only when not yet granted; the outcome goes to PermissionCallback.
        if (!PermissionUtils.isGranted(locationPermission)) {
            val permissionUtils = PermissionUtils.permission(locationPermission)
            permissionUtils.callback(PermissionCallback)
            permissionUtils.request()
        }

    }

    private fun observeViewModel() {
        // ViewModelProviders.of(this) scopes the model to this fragment, so it outlives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(WifiViewModel::class.java)
        // Observers bound to viewLifecycleOwner stop when the view is destroyed, so requireView
        // inside them finds a view.
        viewModel.getScanResults().observe(viewLifecycleOwner, Observer { newResults ->
            Log.i(logTag, "update wifi observer !!!")
            // Clear then addAll keeps the adapter's list instance; for example, 5 old and 3 new
            // networks leave exactly 3 rows.
            scanResults.clear()
            scanResults.addAll(newResults)
            wifiAdapter.notifyDataSetChanged()
            requireView().run {
                // An empty result shows the no-Wi-Fi message; any result hides it.
                if (scanResults.size == 0) {
                    findViewById<TextView>(R.id.tv_no_wifi).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_no_wifi).visibility = View.GONE
                }
            }


        })
        // Types are matched exactly; "wifi" shows the connection card, the other two hide it with
        // different icons, and any other string leaves the views unchanged.
        viewModel.getNetworkType().observe(viewLifecycleOwner, Observer { newType ->
            when (newType) {
                "wifi" -> {
                    requireView().run {
                        findViewById<ImageView>(R.id.img_network_type).setImageResource(R.mipmap.wifi_connect)
                        findViewById<ConstraintLayout>(R.id.layout_wifi).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_un_wifi).visibility = View.GONE
                    }

                }
                "流量" ->{
                    requireView().run {
                        findViewById<ImageView>(R.id.img_network_type).setImageResource(R.mipmap.traffic)
                        findViewById<ConstraintLayout>(R.id.layout_wifi).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_un_wifi).visibility = View.VISIBLE
                    }

                }
                "无网络" -> {
                    requireView().run {
                        findViewById<ImageView>(R.id.img_network_type).setImageResource(R.mipmap.wifi_unconnect)
                        findViewById<ConstraintLayout>(R.id.layout_wifi).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_un_wifi).visibility = View.VISIBLE
                    }

                }
            }
        })
        // Each remaining observer copies one string into its text view.
        viewModel.getSsid().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_wifi_name).text = it
        })
        viewModel.getLinkSpeed().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_wifi_speed).text = it
        })
        viewModel.getDelayResult().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_wifi_delay).text = it
        })
        viewModel.getSignalLevel().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_wifi_level).text = it
        })
    }

    /**
     * Holds no fragment reference; only a full grant triggers a scan, and any denial does nothing.
     */
    private object PermissionCallback : PermissionUtils.SingleCallback {
        override fun callback(
                allGranted: Boolean,
                granted: MutableList<String>,
                deniedForever: MutableList<String>,
                denied: MutableList<String>
        ) {
            if (allGranted) {
                WifiManager.scan()
            }
        }

    }


    private fun refreshNetworkType() {
        // Needs viewModel, so it runs after observeViewModel in onActivityCreated.
        viewModel.updateNetworkType()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onWifiEnabled() {
    }
}
