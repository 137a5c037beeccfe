// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWatcher {
  private static final Logger log = LoggerFactory.getLogger(BaseWatcher.class);
  private WatcherConfig config = new WatcherConfig();
  private volatile Thread thread;

  public void setConfig(WatcherConfig config) {
    this.config = config;
  }

  protected abstract void doWatch();

  protected abstract String getWatcherName();

  public synchronized void start() {
    if (thread == null) {
      thread = new Thread(this::loop, getWatcherName());
      thread.setDaemon(true);
      thread.start();
    }
  }

  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  private void loop() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        doWatch();
        Thread.sleep(config.getPauseSeconds() * 1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
        log.error("watcher {} failed", getWatcherName(), e);
      }
    }
  }
}
