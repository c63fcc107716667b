package com.zentania.newsflash.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs UI steps one after the other: each task calls onFinish() to start the next one, or
 * onFinish(task) to continue from an earlier task (a retry). The tasks share one data map.
 */
public class TaskRunner {

    /**
     * Tasks run in the order they were added. A task added twice is found at its first position by
     * indexOf.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, Object> data = new HashMap<>();

    public TaskRunner() {}

    public void addTask(Task task) {
        // A task belongs to the runner it was added to last.
        task.runner = this;
        tasks.add(task);
    }

    /**
     * Starts the first task on the main thread, since tasks show dialogs.
     */
    public void run() {
        start(0);
    }

    private void start(final int index) {
        // An index out of range silently ends the chain. This covers onFinish() on the last task
        // and onFinish(next) with a task that is not in this runner (indexOf gives -1).
        if (index < 0 || index >= tasks.size()) {
            return;
        }
        final Task task = tasks.get(index);
        // Cleared so a task reached again through a retry can finish again.
        task.finished = false;
        // Runs inline when already on the main thread; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }

    public static abstract class Task implements Runnable {
        /**
         * Null until addTask, so putData and getData need the task to be added first.
         */
        private TaskRunner runner;
        private boolean finished;

        @Override
        public abstract void run();

        /**
         * Runs the next task; a second call from the same run of this step is ignored.
         */
        public void onFinish() {
            if (finished || runner == null) {
                return;
            }
            finished = true;
            runner.start(runner.tasks.indexOf(this) + 1);
        }

        /**
         * Continues from the given task (one of this runner's) and the tasks after it.
         */
        public void onFinish(Task next) {
            if (finished || runner == null) {
                return;
            }
            finished = true;
            runner.start(runner.tasks.indexOf(next));
        }

        public Task getTask() {
            return this;
        }

        public void putData(String key, Object value) {
            runner.data.put(key, value);
        }

        @SuppressWarnings("unchecked")
        public <T> T getData(String key) {
            // The cast is unchecked. A wrong type surfaces as ClassCastException where the caller
            // assigns the result.
            return (T) runner.data.get(key);
        }

        @SuppressWarnings("unchecked")
        public <T> T getData(String key, T defaultValue) {
            Object value = runner.data.get(key);
            // A stored null and a missing key both give defaultValue.
            return value != null ? (T) value : defaultValue;
        }
    }
}
