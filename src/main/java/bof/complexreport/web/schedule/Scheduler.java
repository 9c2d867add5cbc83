/*
 * Runs report schedule tasks on one background thread. On each pass the thread reads every task
 * from the ScheduleManager in FRContext and computes each task's next due time with
 * getNextTimeInMillis. It gathers the tasks that share the nearest time, sleeps until then, runs
 * them one after another, and pauses a second before the next pass. start() launches the thread on
 * the single instance returned by getScheduler(). The loop ends only when no task is defined, and
 * start() can then launch it again.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.base.FRContext;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class Scheduler {
    private final static Logger log = Logger.getLogger(Scheduler.class);
    private static Scheduler scheduler = null;

    // thread goes through all schedule tasks
    @SuppressWarnings("unchecked")
    private Thread scheduleTaskthread = new Thread() {
        public void run() {
            FRContext frContext = FRContext.getFRContext();
            ScheduleManager scheduleManager = frContext.getScheduleManager();
            // Reused on every pass and cleared at its top; it holds the batch of tasks that share
            // the nearest due time.
            List exeScheduleTaskList = new ArrayList();
            while (true) {
                exeScheduleTaskList.clear();
                // get next schedule task
                Calendar calendar = Calendar.getInstance();

                long currentTimeInMillis = calendar.getTimeInMillis();
                // Long.MAX_VALUE stands for no task found; it survives the loop only when the
                // manager reports zero tasks, which ends the thread below.
                long minNextDistanceTimeInMillis = Long.MAX_VALUE;
                int scheduleTaskCount = scheduleManager.getScheduleTaskCount();
                for (int i = 0; i < scheduleTaskCount; i++) {
                    ScheduleTask scheduleTask = scheduleManager.getScheduleTask(i);
                    // Tasks are re-read from the manager on every pass, so changes made while the
                    // thread sleeps take effect only on the next pass.
                    long nextDistanceTimeInMillis = getNextTimeInMillis(scheduleTask, currentTimeInMillis)
                            - currentTimeInMillis;
                    // A strictly nearer time starts a new batch, and an equal time joins it. Two
                    // daily tasks both stored at 08:00:00 therefore run in the same wake-up, in
                    // manager order.
                    if (nextDistanceTimeInMillis < minNextDistanceTimeInMillis) {
                        exeScheduleTaskList.clear();
                        exeScheduleTaskList.add(scheduleTask);
                        minNextDistanceTimeInMillis = nextDistanceTimeInMillis;
                    } else if (nextDistanceTimeInMillis == minNextDistanceTimeInMillis) {
                        exeScheduleTaskList.add(scheduleTask);
                    }
                }
                // stop schedule task if schedule task not found
                if (minNextDistanceTimeInMillis == Long.MAX_VALUE) {
                    frContext.getLogger().info("Need to define schedule task");
                    frContext.getLogger().info("Schedule stopped");
                    // Returning ends run(), so the thread terminates; start() builds a new Thread
                    // to resume scheduling.
                    return;
                }

                StringBuffer taskNameBuf = new StringBuffer();
                for (int i = 0; i < exeScheduleTaskList.size(); i++) {
                    ScheduleTask scheduleTask = (ScheduleTask) exeScheduleTaskList.get(i);
                    if (i != 0) {
                        taskNameBuf.append(",");
                    }
                    taskNameBuf.append(scheduleTask.getName());
                }
                // sleep time
                try {
                    Format format = frContext.getDefaultValues().getDataTimeFormat();
                    Date currentDate = calendar.getTime();
                    // Moves the calendar forward by the wait only to print the start time;
                    // currentDate is captured first, so the log shows both now and the due time.
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + minNextDistanceTimeInMillis);
                    frContext.getLogger().info(
                            "[" + format.format(currentDate) + "] Task \"" + taskNameBuf + "\" will start at [" + format.format(calendar.getTime()) + "].");
                    // An interrupt ends the wait early, and because the exception is ignored the
                    // batch still runs at once.
                    sleep(minNextDistanceTimeInMillis);
                } catch (InterruptedException e) {
                }

                // execute all schedule tasks
                for (int i = 0; i < exeScheduleTaskList.size(); i++) {
                    ScheduleTask scheduleTask = (ScheduleTask) exeScheduleTaskList.get(i);
                    // Each task has its own try block. An exception from one task is logged to the
                    // FRContext logger and, with its stack trace, to log4j, and the remaining
                    // tasks still run.
                    try {
                        frContext.getLogger().info("Task \"" + scheduleTask.getName() + "\" starting");
                        scheduleTask.run();
                        frContext.getLogger().info("Task \"" + scheduleTask.getName() + "\" stopped");
                    } catch (Exception exp) {
                        frContext.getLogger().log(Level.SEVERE, exp.getMessage());
                        Scheduler.log.error(exp.getMessage(), exp);
                    }
                }
                try {
                    // getNextTimeInMillis keeps the current millisecond. Without this pause, a
                    // task due at 10:15:00 that is rechecked at 10:15:00.305 would get
                    // 10:15:00.305 as its due time and run again with distance 0. After one second
                    // that time is past, so the task rolls to its next period.
                    sleep(1000);
                } catch (InterruptedException e) {
                }                
            }
        }
    };

    public static Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    private Scheduler() {
    }

    // start schedule task thread
    public void start() {
        FRContext frContext = FRContext.getFRContext();
        frContext.getLogger().setLevel(Level.INFO);
        frContext.getLogger().info("Schedule starting...");
        if (!scheduleTaskthread.isAlive()) {
            if (scheduleTaskthread.getState() == Thread.State.TERMINATED) {
                // A terminated Thread cannot be started again, so the old object is wrapped as the
                // Runnable of a fresh Thread, which runs the same loop.
                scheduleTaskthread = new Thread(scheduleTaskthread);
            }
            scheduleTaskthread.start();
        }
    }

    /**
     * Starts from the current time and copies from the task's stored time only the fields its type
     * fixes: type 2 copies minute and second, 3 also copies the hour, 4 adds the day of week, and
     * 5 adds the day of month. If the result is earlier than now, it moves one period forward.
     * Example: type 3 stored at 08:30:00 with now at 09:00 gives today 08:30, which is past, so
     * the result is tomorrow 08:30. Any other type returns the current time, so the task is due at
     * once.
     */
    private long getNextTimeInMillis(ScheduleTask scheduleTask, long currentTimeInMillis) {
        Calendar nextCalendar = new GregorianCalendar();
        nextCalendar.setTimeInMillis(currentTimeInMillis);
        Calendar scheduleCalendar = new GregorianCalendar();
        scheduleCalendar.setTimeInMillis(scheduleTask.getTimeInMillis());
        // hour
        if (scheduleTask.getType() == 2) {
            nextCalendar.set(Calendar.SECOND, scheduleCalendar.get(Calendar.SECOND));
            nextCalendar.set(Calendar.MINUTE, scheduleCalendar.get(Calendar.MINUTE));
            // The test is strictly later, so a target equal to now is kept and is due with
            // distance 0.
            if (currentTimeInMillis > nextCalendar.getTimeInMillis()) {
                nextCalendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            // day
        } else if (scheduleTask.getType() == 3) {
            nextCalendar.set(Calendar.SECOND, scheduleCalendar.get(Calendar.SECOND));
            nextCalendar.set(Calendar.MINUTE, scheduleCalendar.get(Calendar.MINUTE));
            nextCalendar.set(Calendar.HOUR_OF_DAY, scheduleCalendar.get(Calendar.HOUR_OF_DAY));
            if (currentTimeInMillis > nextCalendar.getTimeInMillis()) {
                nextCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // week
        } else if (scheduleTask.getType() == 4) {
            nextCalendar.set(Calendar.SECOND, scheduleCalendar.get(Calendar.SECOND));
            nextCalendar.set(Calendar.MINUTE, scheduleCalendar.get(Calendar.MINUTE));
            nextCalendar.set(Calendar.HOUR_OF_DAY, scheduleCalendar.get(Calendar.HOUR_OF_DAY));
            nextCalendar.set(Calendar.DAY_OF_WEEK, scheduleCalendar.get(Calendar.DAY_OF_WEEK));
            if (currentTimeInMillis > nextCalendar.getTimeInMillis()) {
                nextCalendar.add(Calendar.WEEK_OF_MONTH, 1);
            }
            // month
        } else if (scheduleTask.getType() == 5) {
            nextCalendar.set(Calendar.SECOND, scheduleCalendar.get(Calendar.SECOND));
            nextCalendar.set(Calendar.MINUTE, scheduleCalendar.get(Calendar.MINUTE));
            nextCalendar.set(Calendar.HOUR_OF_DAY, scheduleCalendar.get(Calendar.HOUR_OF_DAY));
            nextCalendar.set(Calendar.DAY_OF_MONTH, scheduleCalendar.get(Calendar.DAY_OF_MONTH));
            if (currentTimeInMillis > nextCalendar.getTimeInMillis()) {
                nextCalendar.add(Calendar.MONTH, 1);
            }
        }
        return nextCalendar.getTimeInMillis();
    }

}
