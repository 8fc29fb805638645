/* Permission cache of perm files: what was worked out for a perm file, dropped when its assignments change. */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class HRPermCacheMgr {
    private static final Map<Long, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    private HRPermCacheMgr() {
    }

    /** Drops, off the caller's thread, what is cached for those perm files. */
    public static CompletableFuture<Void> clearAllCacheAndNotifyAsync(List<Long> permFileIds) {
        return CompletableFuture.runAsync(() -> permFileIds.stream().filter(Objects::nonNull).forEach(CACHE::remove));
    }
}
