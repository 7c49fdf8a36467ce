// Stand-in server for TelnoVan (not a Minecraft server): runs tasks as the server's ticks pass.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, 1, 0)); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** One tick: every task due now runs; a timer is due again one period later. */
    public void tick() {
        // Time moves only when tick is called, once per typed line or N times for "tick N", not
        // twenty times a second as on a real server.
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick > currentTick || !tasks.contains(task)) continue;
            if (task.period > 0) task.nextTick += task.period; else tasks.remove(task);
            task.runnable.run();
        }
    }
}
