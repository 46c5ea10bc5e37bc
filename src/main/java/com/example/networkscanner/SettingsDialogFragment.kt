/*
 * Shows the scan settings kept in the private "Settings" SharedPreferences file and lets the user
 * edit them. onCreateDialog inflates the layout, binds the views, limits the three duration fields
 * to two characters and builds the mode spinner. It then loads the stored values, so the spinner's
 * listener is already installed when loadSettings selects the saved mode. Both buttons call
 * saveSettings before dismiss, and the Bluetooth button also calls the host's listener, which
 * onAttach requires the host activity to implement. Load and save use the same six keys, with
 * durations and the mode kept as strings.
 */
package com.example.networkscanner

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class SettingsDialogFragment : DialogFragment() {

    /**
     * Callback the host activity implements. The dialog calls it after saving, when the user asks
     * for the Bluetooth scanner.
     */
    interface SettingsDialogListener {
        fun onBluetoothScannerActivityRequested()
    }

    private var listener: SettingsDialogListener? = null

    private lateinit var scanDurationEditText: EditText
    private lateinit var bluetoothscandirectCheckBox: CheckBox
    private lateinit var networkScanModeSpinner: Spinner
    private lateinit var mdnsDurationLayout: LinearLayout
    private lateinit var ssdpDurationLayout: LinearLayout
    private lateinit var ssdpScanDurationEditText: EditText
    private lateinit var mdnsScanDurationEditText: EditText
    private lateinit var adresseiplayout: LinearLayout
    private lateinit var adresseiptext: TextView
    private lateinit var adresseipEditText: EditText
    private lateinit var bluetoothDurationLayout: LinearLayout
    /**
     * Nullable, unlike the other views, because the lookup result is checked here and
     * displayAppVersion returns early when it is null.
     */
    private var versionTextView: TextView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws if the host lacks the interface. The catch rethrows with a message
            // naming the required method, so attaching fails at once instead of when the button is
            // pressed.
            listener = context as SettingsDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context doit implémenter SettingsDialogListener avec la méthode onBluetoothScannerActivityRequested()")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_settings, null)

        scanDurationEditText = view.findViewById(R.id.scanDurationEditText)
        bluetoothscandirectCheckBox = view.findViewById(R.id.bluetoothscandirectCheckBox)
        networkScanModeSpinner = view.findViewById(R.id.networkScanModeSpinner)
        mdnsDurationLayout = view.findViewById(R.id.mdnsDurationLayout)
        ssdpDurationLayout = view.findViewById(R.id.ssdpDurationLayout)
        ssdpScanDurationEditText = view.findViewById(R.id.ssdpScanDurationEditText)
        mdnsScanDurationEditText = view.findViewById(R.id.mdnsScanDurationEditText)
        adresseiplayout = view.findViewById(R.id.adresseiplayout)
        adresseiptext = view.findViewById(R.id.adresseiptext)
        adresseipEditText = view.findViewById(R.id.adresseipEditText)
        bluetoothDurationLayout = view.findViewById(R.id.bluetoothDurationLayout)

        // Récupérer la référence au TextView de la version
        versionTextView = view.findViewById(R.id.textView_version)
        if (versionTextView == null) {
            Log.e("SettingsDialog", "ERROR: R.id.textView_version est NULL. Vérifiez l'ID dans dialog_settings.xml. L'affichage de la version sera ignoré.");
        }

        val findBluetoothButton: Button? = view.findViewById(R.id.find_bluetooth_button)
        if (findBluetoothButton == null) {
            Log.e("SettingsDialog", "ERROR: R.id.find_bluetooth_button est NULL. Vérifiez l'ID dans dialog_settings.xml.")
        }

        // The filter bounds only the length of the text, so each duration holds at most two
        // characters, for example "99".
        val maxScanDurationLength = 2
        scanDurationEditText.filters = arrayOf(InputFilter.LengthFilter(maxScanDurationLength))
        mdnsScanDurationEditText.filters = arrayOf(InputFilter.LengthFilter(maxScanDurationLength))
        ssdpScanDurationEditText.filters = arrayOf(InputFilter.LengthFilter(maxScanDurationLength))

        // Must run before loadSettings, whose setSelection call then goes through the listener
        // installed here and shows the section for the saved mode.
        setupSpinner(view)
        loadSettings()

        // Affiche la version de l'application à la suite du texte existant
        displayAppVersion()

        // Closing always saves first, so edits are kept without a separate save action.
        view.findViewById<Button>(R.id.close_button).setOnClickListener {
            saveSettings()
            dismiss()
        }

        // Uses a safe call because the button lookup may have returned null. Saving comes before
        // the callback, so the preferences already hold the edited values when the listener runs.
        findBluetoothButton?.setOnClickListener {
            saveSettings()
            listener?.onBluetoothScannerActivityRequested()
            dismiss()
        }

        builder.setView(view)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to full screen and clears its background, so only the layout's own
        // background shows. This runs in onStart, after onCreateDialog has built the dialog.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Récupère le nom de version de l'application et l'ajoute au texte
     * déjà présent dans le TextView.
     */
    private fun displayAppVersion() {
        // Sortir immédiatement si le TextView n'a pas été trouvé lors de la création de la boîte de dialogue
        val tv = versionTextView ?: return

        val context = requireContext()
        val packageName = context.packageName

        try {
            // Récupération du numéro de version
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            // The string template appends this value to the existing label. For example, the text
            // "Version" and the name "1.2" give "Version 1.2".
            val versionName = packageInfo.versionName

            val currentText = tv.text.toString()

            // Ajout du numéro de version (récupéré dynamiquement) à la fin du texte existant
            val newText = "$currentText $versionName"

            tv.text = newText

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("SettingsDialog", "Impossible de trouver le package: $packageName", e)
            // On lookup failure the whole text is replaced instead of appended to.
            tv.text = "Studio Exemple ‖ [Erreur]"
        }
    }


    private fun setupSpinner(view: View) {
        val options = resources.getStringArray(R.array.network_scan_modes).toList()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        networkScanModeSpinner.adapter = adapter

        networkScanModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Matching uses the item's display text, so these literals must equal entries of
                // R.array.network_scan_modes exactly. Any other entry leaves all four optional
                // views hidden.
                val selectedMode = parent.getItemAtPosition(position).toString()
                // Every optional section is hidden first, so that after a mode change only the
                // section for the new mode is visible.
                mdnsDurationLayout.visibility = View.GONE
                ssdpDurationLayout.visibility = View.GONE
                adresseiplayout.visibility = View.GONE
                adresseiptext.visibility = View.GONE

                when (selectedMode) {
                    "Scan Logiciel" -> {
                        adresseiplayout.visibility = View.VISIBLE
                        adresseiptext.visibility = View.VISIBLE
                    }
                    "mDNS (Multicast)" -> mdnsDurationLayout.visibility = View.VISIBLE
                    "SSDP (UPnP)" -> ssdpDurationLayout.visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun loadSettings() {
        val sharedPref = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Each default applies only when its key has never been saved. Durations are read back as
        // strings, the same form saveSettings writes.
        val scanDuration = sharedPref.getString("bluetooth_scan_duration", "5")
        val continuousbluetoothScan = sharedPref.getBoolean("continuous_bluetooth_scan", false)
        val savedNetworkScanMode = sharedPref.getString("network_scan_mode", "SSDP (UPnP)")
        val mdnsDuration = sharedPref.getString("mdns_scan_duration", "4")
        val ssdpDuration = sharedPref.getString("ssdp_scan_duration", "5")
        val softwareIpAddress = sharedPref.getString("software_ip_address", "")

        scanDurationEditText.setText(scanDuration)
        bluetoothscandirectCheckBox.isChecked = continuousbluetoothScan
        mdnsScanDurationEditText.setText(mdnsDuration)
        ssdpScanDurationEditText.setText(ssdpDuration)
        adresseipEditText.setText(softwareIpAddress)

        val options = resources.getStringArray(R.array.network_scan_modes)
        // Turns the saved mode text back into a spinner position. The value matches because
        // saveSettings stores the selected item's text from the same array.
        val index = options.indexOf(savedNetworkScanMode)
        networkScanModeSpinner.setSelection(index)

        // A continuous Bluetooth scan hides the duration field. The visibility is set once from
        // the stored value, and the checkbox listener below keeps it in sync after that.
        bluetoothDurationLayout.visibility = if (continuousbluetoothScan) View.GONE else View.VISIBLE
        bluetoothscandirectCheckBox.setOnCheckedChangeListener { _, isChecked ->
            bluetoothDurationLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
        }
    }

    private fun saveSettings() {
        val sharedPref = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // All six values go through one editor, so they are written together. apply updates the
        // preferences in memory at once and writes to disk in the background.
        with(sharedPref.edit()) {
            putString("bluetooth_scan_duration", scanDurationEditText.text.toString())
            putBoolean("continuous_bluetooth_scan", bluetoothscandirectCheckBox.isChecked)
            // Stores the selected item's text, which loadSettings looks up again with indexOf.
            putString("network_scan_mode", networkScanModeSpinner.selectedItem.toString())
            putString("mdns_scan_duration", mdnsScanDurationEditText.text.toString())
            putString("ssdp_scan_duration", ssdpScanDurationEditText.text.toString())
            putString("software_ip_address", adresseipEditText.text.toString())
            apply()
        }
    }
}
