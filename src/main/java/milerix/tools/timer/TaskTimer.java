/*
 * Measures wall-clock time between start() and a later stop(), reported in whole seconds. Zero
 * stands for an unset timestamp, so stop() before start(), or getTaskDuration() before both calls
 * or with an end earlier than the start, prints a message and does not throw.
 */
package milerix.tools.timer;

import java.util.Calendar;

public class TaskTimer {
    private long startTime = 0;
    private long endTime = 0;

    public TaskTimer() {
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void start() {
        this.startTime = Calendar.getInstance().getTimeInMillis();
    }

    public void stop() {
        if (this.startTime == 0L) {
            System.out.println("Start time was not set");
        } else {
            this.endTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public long getTaskDuration() {
        if (this.startTime != 0L && this.endTime != 0L && this.startTime <= this.endTime) {
            // Integer division truncates, so 2999 ms gives 2.
            return (this.endTime - this.startTime) / 1000L;
        } else {
            System.out.println("Cannot return task durations.Start or/and end times not set correctly");
            return 0L;
        }
    }
}
