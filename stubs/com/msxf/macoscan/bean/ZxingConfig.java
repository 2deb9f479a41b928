// Stand-in for the com.msxf.macoscan scanner's settings (not served by any reachable registry):
// passed to CaptureActivity as the extra "zxingConfig".
package com.msxf.macoscan.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {

    private boolean playBeep;
    private boolean shake;
    private boolean decodeBarCode;
    private boolean fullScreenScan;

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
