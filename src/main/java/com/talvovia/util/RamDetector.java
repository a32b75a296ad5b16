package com.talvovia.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/** Определяет объём RAM и допустимые значения памяти для игры. */
public final class RamDetector {
    private RamDetector() {
    }

    /** Полный объём RAM в гигабайтах (1 ГБ = 2^30 байт). */
    public static int totalPhysicalGb() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
            if (os != null) {
                long bytes = os.getTotalMemorySize();
                if (bytes > 0) {
                    // Rounded to the nearest GiB, so 15.6 GiB reports 16. The result is at least
                    // 1.
                    return Math.max(1, (int) Math.round(bytes / 1_073_741_824.0));
                }
            }
        } catch (Exception ignored) {
        }
        // Грубая оценка через максимальную память JVM (часто ~1/4 RAM).
        long maxJvm = Runtime.getRuntime().maxMemory();
        int estimated = (int) Math.round(maxJvm * 2.0 / 1_073_741_824.0);
        // Doubles the max heap: 4 GiB gives 8. Below about 0.25 GiB it rounds to 0 and 8 is
        // returned; otherwise it is at least 2.
        return estimated > 0 ? Math.max(2, estimated) : 8;
    }

    /** Максимум, который пользователь может выбрать (оставляем 20% системе, не более 32 ГБ). */
    public static int hardMaxGb() {
        int total = totalPhysicalGb();
        // For example, 16 GB total gives 12, and 2 GB gives 1.
        int max = (int) Math.floor(total * 0.80);
        return Math.max(1, Math.min(max, 32));
    }

    /** Безопасный максимум (50% от RAM, не более 16 ГБ). */
    public static int safeMaxGb() {
        int total = totalPhysicalGb();
        int safe = (int) Math.floor(total * 0.50);
        // For example, 16 GB total gives 8, and 1 GB gives 0, which is raised to 1.
        return Math.max(1, Math.min(safe, 16));
    }

    /** Значение по умолчанию: 4 ГБ или безопасный максимум, если он меньше. */
    public static int defaultGb() {
        int safe = safeMaxGb();
        return safe >= 4 ? 4 : safe;
    }
}
