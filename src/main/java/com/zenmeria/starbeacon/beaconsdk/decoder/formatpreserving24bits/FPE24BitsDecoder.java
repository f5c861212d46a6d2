/*
 * Pairs each scanned AltBeacon beacon with a shared key by wrapping it in an FPE24BitsBeacon, and
 * reports the wrapped and rejected beacons to a listener. The key is parsed from a hex string into
 * 16 bytes, or taken directly as a byte array. Unlike the 16-bit decoder, both the hex and
 * byte-array short constructors install a main-looper handler. Only an explicit null handler in
 * the three-argument form gives synchronous delivery.
 */
package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenmeria.starbeacon.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.starbeacon.beaconsdk.decoder.BeaconDecoder;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.internal.FPE24BitsBeacon;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.internal.FPE24BitsDecrypt;
import com.zenmeria.starbeacon.common.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class FPE24BitsDecoder extends Base implements BeaconDecoder {

    private Context context;
    /**
     * Every FPE24BitsBeacon receives this same array; it is not copied per beacon.
     */
    private byte [] decrytionKey;
    private Handler handler = null;

    public FPE24BitsDecoder(String hexKey, Context context){
        // The main looper makes listener calls run on the UI thread.
        this(hexKey, context, new Handler(Looper.getMainLooper()));
    }

    public FPE24BitsDecoder(String hexKey, Context context, Handler handler){
        super(context);

        this.context = context;
        // The buffer is 16 bytes here as well, even though this is the 24-bit decoder.
        byte key[] = new byte[16];
        FPE24BitsDecrypt.hex2bin(hexKey, key);
        this.decrytionKey = key;
        this.handler = handler;
    }

    public FPE24BitsDecoder(byte[] decKey, Context context){
        super(context);

        this.context = context;
        this.decrytionKey = decKey;
        // Installing a handler here makes byte-array users get posted delivery, matching the hex
        // constructors.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isVaildBeacon(Beacon beacon){
        // Accepts every beacon, so the second list stays empty unless a subclass overrides this
        // check.
        return true;
    }

    @Override
    public void decodeBeacons(Collection<Beacon> beacons, final BeaconDecodeResultListener listener){
        if(listener != null) {
            final List resultBeacons = new ArrayList<>();
            final List nonDecodeBeacons = new ArrayList<>();
            for(Beacon beacon : beacons){
                if (isVaildBeacon(beacon)) {
                    resultBeacons.add(new FPE24BitsBeacon(beacon, this.decrytionKey));
                }else{
                    nonDecodeBeacons.add(beacon);
                }
            }

            // Deliver the result on the handler's thread if a handler is set
            if(handler != null) {
                // onSuccess runs later on the handler's looper, after decodeBeacons has already
                // returned.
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
