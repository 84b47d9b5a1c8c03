/*
 * Wraps the default Bluetooth adapter to open a serial link to a paired printer and write text
 * over it. findBT must run and connect before sendData; until it does, sendData fails with an
 * IOException. isBtEnabled lets callers check the adapter first.
 */
package com.obrelio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A paired Bluetooth printer reached over the serial port profile.
 */
public class BlueToothPrinter {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;

    BlueToothPrinter() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    boolean isBtEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Opens the first paired device of the imaging class, which printers report. With none,
     * nothing is opened.
     */
    void findBT() {
        // With no adapter this throws, so callers should check isBtEnabled before calling findBT.
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            if (device.getBluetoothClass() != null && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                try {
                    mmSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    mmSocket.connect();
                    mmOutputStream = mmSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the first imaging-class device is tried. If its connect fails, the error is
                // just printed and mmOutputStream stays null.
                return;
            }
        }
    }

    void sendData(String msg) throws IOException {
        if (mmOutputStream == null) throw new IOException("Impresora no encontrada");
        // getBytes uses the platform default charset, which is UTF-8 on Android, so accented
        // letters go out as multibyte sequences.
        mmOutputStream.write(msg.getBytes());
    }
}
