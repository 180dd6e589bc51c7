/*
 * Runs on the consumer thread that QueueObserver starts. Each pass blocks for one item, then
 * drains whatever else is already queued, up to maxSize when that is positive, and hands the batch
 * first to onProcess and then to an optional listener. How many items a batch holds depends on how
 * fast data arrives, so batches of a single item are normal.
 */
package com.galravan.radar.core.observer;

import com.galravan.radar.core.util.RadarDebugger;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费完毕后，才会执行批量处理
 * <p>
 * 数据可能随时被全部消费完，所以可能会出现一条一条处理的情况，onProcess随时可能会被调用
 */
public abstract class DeBounceObserver<D> extends QueueObserver<D> {

    /**
     * Reused on every pass and cleared after each batch, so a reference kept past onProcess or
     * afterProcess later sees an empty list.
     */
    private List<D> dispatchList = new ArrayList<>();

    /**
     * Caps each batch; zero or below means no cap. Example: maxSize 5 with 8 items queued takes 1
     * and drains 4, giving a batch of 5 and leaving 3 queued.
     */
    private int maxSize = -1;


    private ProcessDataListener<D> mProcessDataListener;

    public DeBounceObserver() {
    }

    public DeBounceObserver(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected void loop() {
        // Stops when the observer is switched off or the thread is interrupted;
        // setObservable(false) does both.
        while (isObservable() && !Thread.currentThread().isInterrupted()) {

            try {
                //阻塞等待第一条数据
                D value = cacheQueue.take();

                dispatchList.clear();
                dispatchList.add(value);

                /**
                 * drain to 只要有数据 就返回数据 并清空
                 */
                if (maxSize > 0) {
                    if (dispatchList.size() < maxSize) {
                        cacheQueue.drainTo(dispatchList, maxSize - dispatchList.size());
                    }
                } else {
                    cacheQueue.drainTo(dispatchList);
                }

                long start = System.currentTimeMillis();
                RadarDebugger.d("处理日志 " + dispatchList.size() + "/" + cacheQueue.size());

                // The listener runs only after onProcess returns, on this same thread. Only
                // InterruptedException is caught, so a runtime exception from either call ends the
                // consumer thread.
                onProcess(dispatchList);

                afterProcess(dispatchList);

                RadarDebugger.d(String.format(
                        "---------drain message-queue size:%d ,cacheQueue-size:%d, onProcess time:%d",
                        dispatchList.size(), cacheQueue.size(), (System.currentTimeMillis() - start)));

                dispatchList.clear();

            } catch (InterruptedException e) {
                RadarDebugger.e(e);
                // take() cleared the flag; restored so that this loop ends even when the observer
                // has been switched on again and a fresh thread has taken over.
                Thread.currentThread().interrupt();
            }
        }
    }


    public void setProcessDataListener(ProcessDataListener<D> processDataListener) {
        mProcessDataListener = processDataListener;
    }

    private void afterProcess(List<D> dataList) {
        if (mProcessDataListener != null) {
            mProcessDataListener.afterProcess(dataList);
        }
    }

    protected abstract void onProcess(List<D> dataList);


    public interface ProcessDataListener<D> {
        void afterProcess(List<D> dataList);
    }
}
