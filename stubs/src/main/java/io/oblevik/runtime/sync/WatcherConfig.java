// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sync;

public class WatcherConfig {
  private int pauseSeconds = 10;

  public WatcherConfig pause(int seconds) {
    this.pauseSeconds = seconds;
    return this;
  }

  public int getPauseSeconds() {
    return pauseSeconds;
  }
}
