/*
 * Scans for BLE devices and lists those named with the Elnoro prefix under a header with a logo
 * and instructions. Tapping an entry connects to it through Mds, or opens SensorSelectionActivity
 * with its serial if it is already connected. A long press disconnects it. Tapping Scan first
 * requests runtime permissions, and scanning starts only from the permission callback. The scan
 * result list, the Mds instance and the BLE client are static, so they outlive one activity
 * instance. The isConnecting flag allows only one connection attempt at a time until an Mds
 * callback clears it.
 */
package com.garvono.GarvonoApp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Map;

/** Main activity
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    public static final String URI_CONNECTEDDEVICES = "selrozo://MDS/ConnectedDevices";
    public static final String URI_EVENTLISTENER = "selrozo://MDS/EventListener";
    public static final String SCHEME_PREFIX = "selrozo://";
    /**
     * Built once by initMds and shared by every instance of this activity, because the field is
     * static.
     */
    static Mds mMds;
    private View mHeaderView;

    /**
     * Static, so the results and their connected state survive when the activity is recreated;
     * only startScan clears them.
     */
    private static ArrayList<MyScanResult> mScanResArrayList = new ArrayList<>();
    private DeviceAdapter mScanResArrayAdapter;
    private ListView mScanResultListView;
    private static RxBleClient mBleClient;
    /**
     * Holds the active scan; it is null when no scan runs, which lets onScanStopClicked be called
     * more than once.
     */
    Disposable mScanSubscription;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;

    /**
     * Set before mMds.connect and cleared in onConnectionComplete, onError and onDisconnect; while
     * it is true, taps on unconnected entries are ignored.
     */
    private boolean isConnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Inicializamos la lista y la cabecera
        mScanResultListView = findViewById(R.id.listScanResult);
        // Inflated without a parent because addHeaderView supplies the list as the container.
        mHeaderView = getLayoutInflater().inflate(R.layout.main_header, null, false);
        // The header is not selectable and shifts every adapter position by the header count,
        // which the click handlers subtract.
        mScanResultListView.addHeaderView(mHeaderView, null, false);

        // --- LÓGICA PARA CREAR EL TEXTO CON EL LOGO ---

        TextView welcomeMessage = mHeaderView.findViewById(R.id.welcome_message);

        // 1. Obtenemos el texto y creamos el constructor
        String originalText = getString(R.string.welcome_message) + "\u00A0 ";
        // The text ends with a non-breaking space and a plain space. The plain space is the marker
        // that the image span replaces, and the non-breaking space keeps the logo on the same line
        // as the last word.
        SpannableStringBuilder ssb = new SpannableStringBuilder(originalText);

        // 2. Obtenemos la imagen y la preparamos
        Drawable logoDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_garvono_logo, null);

        // Establecemos los límites del dibujo al tamaño del texto
        float textSize = welcomeMessage.getTextSize();
        // The cast truncates, so a 42.5 px text size gives a 42 px square logo.
        int imageSize = (int) textSize; // Hacemos que la imagen sea más o menos tan alta como el texto
        // A drawable with no bounds is drawn at zero size, so ImageSpan needs explicit bounds to
        // show the logo.
        logoDrawable.setBounds(0, 0, imageSize, imageSize);

        // 3. Creamos el objeto "Span" que envolverá a la imagen
        ImageSpan imageSpan = new ImageSpan(logoDrawable, ImageSpan.ALIGN_BASELINE);

        // 4. Le decimos que aplique el Span UNICAMENTE al último carácter (que es nuestro marcador)
        ssb.setSpan(imageSpan, ssb.length() - 1, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // 5. Asignamos el texto final al TextView.
        welcomeMessage.setText(ssb);

        // --- LÓGICA PARA EL TEXTO DE INSTRUCCIONES ---
        TextView instructionsText = mHeaderView.findViewById(R.id.instructions_text);
        // The two-argument fromHtml exists from API 24 on; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            instructionsText.setText(Html.fromHtml(getString(R.string.instructions_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            instructionsText.setText(Html.fromHtml(getString(R.string.instructions_text)));
        }

        // --- El resto de la configuración ---
        mScanResArrayAdapter = new DeviceAdapter(this, mScanResArrayList);
        // Positions the adapter reports start after the header view.
        mScanResultListView.setAdapter(mScanResArrayAdapter);
        mScanResultListView.setOnItemLongClickListener(this);
        mScanResultListView.setOnItemClickListener(this);

        // Scan does not start scanning directly; it only requests permissions.
        mHeaderView.findViewById(R.id.buttonScan).setOnClickListener(v -> onScanClicked());
        mHeaderView.findViewById(R.id.buttonScanStop).setOnClickListener(v -> onScanStopClicked());

        // Must be registered in onCreate, before the activity starts, for the launcher to be
        // usable later.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> {
                    // A single denied permission is enough to show the explanation dialog instead
                    // of scanning.
                    boolean allGranted = true;
                    for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                        if (!entry.getValue()) {
                            allGranted = false;
                            break;
                        }
                    }

                    if (allGranted) {
                        Log.d(LOG_TAG, "All permissions granted, starting scan.");
                        startScan();
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Permisos Necesarios")
                                .setMessage("Esta aplicación necesita permisos de Bluetooth y ubicación para encontrar los sensores. Por favor, concédelos desde los ajustes de la aplicación.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });

        // Runs after the UI setup; because mMds is static, the builder runs only the first time.
        initMds();
    }

    @Override
    protected void onDestroy() {
        // A running scan holds this activity and its views, so it ends with the screen.
        onScanStopClicked();
        super.onDestroy();
    }

    /**
     * Created lazily on first use and kept in a static field, so later activity instances reuse
     * the same client.
     */
    private RxBleClient getBleClient() {
        // init RxAndroidBle (Ble helper library) if not yet initialized
        if (mBleClient == null) {
            mBleClient = RxBleClient.create(this);
        }
        return mBleClient;
    }

  
    private void initMds() {
        if (mMds == null) 
        {
            mMds = Mds.builder().build(this);
        }
    }

    /**
     * On Android 12 and later, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * as well as fine location; earlier versions need only fine location for BLE scans.
     */
    private void requestNeededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionLauncher.launch(
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }
            );
        } else {
            requestPermissionLauncher.launch(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }
            );
        }
    }

    public void onScanClicked() {
        requestNeededPermissions();
    }

    /**
     * Reached only after every requested permission is granted. It swaps the buttons, empties the
     * shared list and subscribes to a low-latency scan.
     */
    private void startScan() {
        mHeaderView.findViewById(R.id.buttonScan).setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.buttonScanStop).setVisibility(View.VISIBLE);

        // Clearing drops entries marked connected as well, so only devices found again reappear.
        mScanResArrayList.clear();
        mScanResArrayAdapter.notifyDataSetChanged();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // The subscription runs until onScanStopClicked disposes of it. That happens on Stop,
        // before a connection attempt, on a scan error or in onDestroy.
        mScanSubscription = getBleClient().scanBleDevices(settings)
                .subscribe(
                        scanResult -> {
                            Log.d(LOG_TAG, "scanResult: " + scanResult);
                            // Only devices whose advertised name starts with "Elnoro" are
                            // listed; unnamed ones are skipped.
                            if (scanResult.getBleDevice() != null && scanResult.getBleDevice().getName() != null && scanResult.getBleDevice().getName().startsWith("Elnoro")) {
                                // Matching relies on MyScanResult equality. A known device is
                                // replaced in place with fresh data, and a new one is inserted at
                                // index 0, so the newest devices appear first.
                                MyScanResult msr = new MyScanResult(scanResult);
                                if (mScanResArrayList.contains(msr)) {
                                    mScanResArrayList.set(mScanResArrayList.indexOf(msr), msr);
                                } else {
                                    mScanResArrayList.add(0, msr);
                                }
                                mScanResArrayAdapter.notifyDataSetChanged();
                            }
                        },
                        throwable -> {
                            // On a scan error the scan is disposed of and the Scan button is shown
                            // again.
                            Log.e(LOG_TAG, "scan error: " + throwable);
                            onScanStopClicked();
                        }
                );
    }

    /**
     * Safe to repeat: a second call finds no subscription and only resets the buttons.
     */
    public void onScanStopClicked() {
        if (mScanSubscription != null) {
            mScanSubscription.dispose();
            mScanSubscription = null;
        }

        mHeaderView.findViewById(R.id.buttonScan).setVisibility(View.VISIBLE);
        mHeaderView.findViewById(R.id.buttonScanStop).setVisibility(View.GONE);
    }

    /**
     * List adapter showing the scanned devices with a signal strength indicator.
     */
    public class DeviceAdapter extends ArrayAdapter<MyScanResult> 
    {
        /**
         * Passes resource id 0 because getView inflates its own row layout.
         */
        public DeviceAdapter(Context context, ArrayList<MyScanResult> devices) 
        {
            super(context, 0, devices);
        }

  
        /**
         * Reuses convertView when the list recycles a row, and inflates list_item_device only for
         * new rows.
         */
        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) 
        {
            MyScanResult device = getItem(position);
            if (convertView == null) 
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_device, parent, false);
            }

            View signalIndicator = convertView.findViewById(R.id.signal_strength_indicator);
            TextView deviceInfo = convertView.findViewById(R.id.device_info_text);

            // Row text is the MAC address, a dash, then the name.
            String infoText = device.macAddress + " - " + device.name;
            deviceInfo.setText(infoText);

            // Thresholds are strict. For example, -70 fails > -65 but passes > -75 and shows as
            // Good; exactly -95 fails > -95 and shows as almost no signal.
            int color;
            int rssi = device.rssi;
            if (rssi > -65) { // Excellent
                color = Color.parseColor("#00C853");
            } else if (rssi > -75) { // Good
                color = Color.parseColor("#B2FF59");
            } else if (rssi > -85) { // Weak
                color = Color.parseColor("#FFEB3B");
            } else if (rssi > -95) { // Very Weak
                color = Color.parseColor("#FF9100");
            } else { // Almost no signal
                color = Color.parseColor("#D50000");
            }

            // For a GradientDrawable only its color is changed, so its shape stays; any other
            // background is replaced by a flat color.
            Drawable background = signalIndicator.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(color);
            } else {
                signalIndicator.setBackgroundColor(color);
            }

            // Connected devices get a light gray row; other rows are reset to transparent because
            // recycled views keep their old background.
            if (device.isConnected()) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray)); // Un color de fondo
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT); // Sin color de fondo
            }

            return convertView;
        }
    }


    // Click on the scanned item.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // Converts the list position into an index into mScanResArrayList. With one header, a tap
        // on position 1 selects index 0.
        position = position - mScanResultListView.getHeaderViewsCount();
        // Rejects taps on the header, which give -1, and positions outside the list.
        if (position < 0 || position >= mScanResArrayList.size()) 
        { 
            return; 
        }

        final MyScanResult device = mScanResArrayList.get(position);

        // A connected entry skips connecting and opens sensor selection with the stored serial.
        if (device.isConnected()) 
        {
            Intent i = new Intent(MainActivity.this, SensorSelectionActivity.class);
            i.putExtra(SensorSelectionActivity.SERIAL, device.connectedSerial);
            startActivity(i);
        } 
        else 
        {
            // A second tap while a connection is pending is ignored.
            if (isConnecting) 
            {
                return;
            }

            // The scan is stopped before connecting, and isConnecting is set before
            // connectBLEDevice so that further taps are blocked.
            onScanStopClicked();
            isConnecting = true;
            connectBLEDevice(device);
        }
    }

    //------------------------------------------------------------

    // long click to disconnect
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // Uses the same header offset and bounds check as onItemClick.
        position = position - mScanResultListView.getHeaderViewsCount();
        if (position < 0 || position >= mScanResArrayList.size()) 
        { 
            return false; 
        }

        final MyScanResult device = mScanResArrayList.get(position);
        Log.i(LOG_TAG, "Disconnecting from BLE device: " + device.macAddress);    

        // disconnect via address
        mMds.disconnect(device.macAddress);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Connects through Mds by MAC address and updates the list and screens from the listener
     * callbacks.
     */
    private void connectBLEDevice(final MyScanResult device) 
    {
        // The RxBleDevice is used here only for its MAC address and for logging.
        RxBleDevice bleDevice = getBleClient().getBleDevice(device.macAddress);
        Log.i(LOG_TAG, "Connecting to BLE device: " + bleDevice.getMacAddress());

        // Kept so the anonymous listener can start activities and build dialogs with this
        // activity.
        final MainActivity activity = this;

        mMds.connect(bleDevice.getMacAddress(), new MdsConnectionListener() 
        {
            @Override
            public void onConnect(String s) 
            {
                Log.d(LOG_TAG, "onConnect:" + s);
            }

            @Override
            public void onConnectionComplete(String macAddress, String serial) 
            {
                // Clears the pending flag first, so the list accepts new connection taps.
                isConnecting = false;
                // MAC addresses are matched case-insensitively, and only the first matching entry
                // is marked.
                for (MyScanResult sr: mScanResArrayList) 
                {
                    if (sr.macAddress.equalsIgnoreCase(macAddress)) 
                    {
                        // Marks the entry connected with its serial, which the adapter's shading
                        // and onItemClick's connected branch read.
                        sr.markConnected(serial);
                        break;
                    }
                }

                mScanResArrayAdapter.notifyDataSetChanged();
                // Sensor selection opens with the serial from the callback, even if no list entry
                // matched.
                Intent i = new Intent(activity, SensorSelectionActivity.class);
                i.putExtra(SensorSelectionActivity.SERIAL, serial);
                startActivity(i);
            }

            @Override
            public void onError(MdsException e) 
            {
                // Resetting the flag lets the user tap the device again to retry.
                isConnecting = false;
                Log.e(LOG_TAG, "onError:" + e);
                
                new AlertDialog.Builder(activity)
                    .setTitle("Error de Conexión")
                    .setMessage("No se pudo conectar al dispositivo. Asegúrate de que está cerca y vuelve a intentarlo.\nError: " + e.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
                }

                @Override
                public void onDisconnect(String bleAddress) 
                {
                    // Every entry with this address is marked disconnected, not only the first.
                    isConnecting = false;
                    Log.d(LOG_TAG, "onDisconnect: " + bleAddress);
                    for (MyScanResult sr: mScanResArrayList) 
                    {
                        if (bleAddress.equalsIgnoreCase(sr.macAddress)) 
                        {
                            // If ECGActivity is currently showing this device's serial, its
                            // subscriptions are ended and it is closed. The null checks cover
                            // entries that never received a serial and the case where no
                            // ECGActivity exists.
                            if (sr.connectedSerial != null && ECGActivity.s_INSTANCE != null && sr.connectedSerial.equals(ECGActivity.s_INSTANCE.connectedSerial)) 
                            {
                                ECGActivity.s_INSTANCE.unsubscribeAll();
                                ECGActivity.s_INSTANCE.finish();
                            }
                            sr.markDisconnected();
                        }
                    }
                    // Refreshes the rows so that the connected shading is removed.
                    mScanResArrayAdapter.notifyDataSetChanged();
                }
            });
        }
}
