/*
 * Wraps every scanned AltBeacon beacon in an FPE16BitsBeacon that carries one shared key, then
 * reports the wrapped list and a list of rejected beacons to a listener. The key is either parsed
 * from hex into 16 bytes or taken as a byte array. When a handler is set, results are posted to
 * its looper; otherwise the listener runs on the caller's thread.
 */
package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenmeria.starbeacon.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.starbeacon.beaconsdk.decoder.BeaconDecoder;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsBeacon;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsDecrypt;
import com.zenmeria.starbeacon.common.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class FPE16BitsDecoder extends Base implements BeaconDecoder {
    private Context context;
    /**
     * The same array reference is passed to every FPE16BitsBeacon this decoder creates.
     */
    private byte [] decrytionKey;
    /**
     * Null means synchronous delivery; the byte-array constructor leaves it null.
     */
    private Handler handler = null;

    public FPE16BitsDecoder(String hexKey, Context context){
        this(hexKey, context, new Handler(Looper.getMainLooper()));
    }

    public FPE16BitsDecoder(String hexKey, Context context, Handler handler){
        super(context);

        this.context = context;
        // The buffer is fixed at 16 bytes whatever the length of hexKey.
        byte key[] = new byte[16];
        FPE16BitsDecrypt.hex2bin(hexKey, key);
        this.decrytionKey = key;
        this.handler = handler;
    }

    public FPE16BitsDecoder(byte[] decKey, Context context){
        super(context);

        this.context = context;
        // The array is stored as given, with no length check.
        this.decrytionKey = decKey;
    }

    @Override
    public boolean isVaildBeacon(Beacon beacon){
        return true;
    }

    @Override
    public void decodeBeacons(Collection<Beacon> beacons, final BeaconDecodeResultListener listener){
        // With a null listener nothing is wrapped and nothing is reported.
        if(listener != null) {
            final List resultBeacons = new ArrayList<>();
            final List nonDecodeBeacons = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (isVaildBeacon(beacon)) {
                    resultBeacons.add(new FPE16BitsBeacon(beacon, this.decrytionKey));
                } else {
                    nonDecodeBeacons.add(beacon);
                }
            }

            // Deliver the result on the handler's thread if a handler is set
            if(handler != null) {
                // The lists are not modified after posting, so the listener sees them complete,
                // but only after decodeBeacons has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(resultBeacons, nonDecodeBeacons);
                    }
                });
            }else{
                listener.onSuccess(resultBeacons, nonDecodeBeacons);
            }
        }
    }
}
