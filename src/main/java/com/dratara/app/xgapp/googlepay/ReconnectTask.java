/*
 * A timer task that, one second after a billing disconnect, retries the connection through
 * ensureConnected using the original request's arguments.
 */
package com.dratara.app.xgapp.googlepay;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final ConnectionListener connectionListener;

    ReconnectTask(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        connectionListener.googlePay.ensureConnected(connectionListener.accountId, connectionListener.productType, connectionListener.productId);
    }
}
