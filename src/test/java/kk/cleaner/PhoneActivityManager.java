package kk.cleaner;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's activity manager, where Robolectric's falls short of a phone's: each running process
 * reports its memory (PSS), and killing a package's background processes ends them and gives their
 * memory back to the available RAM. Processes and memory are given by Host.runProcess.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {
    static final Map<Integer, Integer> MEMORY_KB = new HashMap<>();
    /** The packages killed, in order. */
    public static final List<String> KILLED = new ArrayList<>();

    /** Run after each test by HostShadowsReset. */
    public static void reset() {
        ShadowActivityManager.reset();
        MEMORY_KB.clear();
        KILLED.clear();
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = MEMORY_KB.getOrDefault(pids[i], 0);
        }
        return infos;
    }

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        KILLED.add(packageName);
        List<ActivityManager.RunningAppProcessInfo> left = new ArrayList<>();
        long freed = 0;
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        if (getRunningAppProcesses() != null) {
            running.addAll(getRunningAppProcesses());
        }
        for (ActivityManager.RunningAppProcessInfo p : running) {
            if (p.pkgList != null && Arrays.asList(p.pkgList).contains(packageName)) {
                freed += MEMORY_KB.getOrDefault(p.pid, 0) * 1024L;
            } else {
                left.add(p);
            }
        }
        setProcesses(left);
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        getMemoryInfo(ram);
        ram.availMem += freed;
        setMemoryInfo(ram);
    }
}
