/*
 * Holds a value or an SDK exception for a waiting thread; the latch opens after a single
 * countDown.
 */
package app.subscription;

import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException;

import java.util.concurrent.CountDownLatch;

public final class SyncResult<T> {

    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile T value;
    public volatile PartnerBleSdkException exception;
}
