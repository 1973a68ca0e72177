/*
 * Measures wall-clock time between checkpoints and sums it per label, then reports the totals in
 * milliseconds. Each addTime call charges the nanoseconds since the previous call, or since
 * construction, to its key, so checkpoints must be called in the order the measured sections run.
 * Named timers are shared through getTimer.
 */
package talveno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeTimer {
  private long previousTime;
  private long startTime;
  private String name;
  private Map<String, Long> values;
  private List<String> keys;
  /**
   * Registry used by getTimer. The global instance is not in it, so getTimer("global") creates a
   * separate timer.
   */
  private static Map<String, CodeTimer> timers;
  private boolean enabled;
  public static CodeTimer global = new CodeTimer("global");

  static {
    timers = new HashMap<>();
  }

  public CodeTimer(String name) {
    this.name = name;
    previousTime = System.nanoTime();
    startTime = previousTime;
    values = new HashMap<>();
    keys = new ArrayList<>();
    enabled = true;
  }

  public void addTime(String key) {
    // previousTime is not updated while the timer is disabled, so the first call after re-enabling
    // also charges the disabled interval.
    if (!enabled) {
      return;
    }
    long currentTime = System.nanoTime();
    long difference = currentTime - previousTime;
    Long currentValueObject = values.get(key);
    long currentValue = 0;
    if (currentValueObject != null) {
      currentValue = currentValueObject;
    } else {
      // Keys are recorded on first sight so the summary lists labels in first-seen order.
      keys.add(key);
    }
    long newValue = currentValue + difference;
    values.put(key, newValue);
    previousTime = currentTime;
  }

  public String getSummary() {
    String result = "Timer for " + name + "\n";
    for (String key : keys) {
      // Integer division turns nanoseconds into whole milliseconds: 2,500,000 ns prints as 2.
      result += key + ":" + values.get(key) / 1000 / 1000 +"\n";
    }
    result += "Total time: " + (System.nanoTime() - startTime) / 1000 / 1000 + "\n";
    return result;
  }

  @Override
  public String toString() {
    return getSummary();
  }

  public static CodeTimer getTimer(String name) {
    CodeTimer result = timers.get(name);
    if (result == null) {
      result = new CodeTimer(name);
      timers.put(name, result);
    }
    return result;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
