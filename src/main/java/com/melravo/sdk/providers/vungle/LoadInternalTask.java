/*
 * Runs on the main thread and passes the wrapped load task's context and the provider's placement
 * id to loadInternal.
 */
package com.melravo.sdk.providers.vungle;

class LoadInternalTask implements Runnable {
    final LoadTask loadTask;

    LoadInternalTask(LoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {
        VungleFullScreenAdProvider provider = loadTask.provider;
        provider.loadInternal(loadTask.context, provider.placementId);
    }
}
