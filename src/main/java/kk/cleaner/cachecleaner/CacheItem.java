/*
 * Holds one app's cached-data entry as scanned and listed: its package name, display label and
 * cache size in bytes, all fixed at construction.
 */
package kk.cleaner.cachecleaner;

public class CacheItem {

    private long size;
    private String packageName;
    private String label;

    public CacheItem(String packageName, String label, long size) {
        super();
        this.size = size;
        this.packageName = packageName;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    public String getPackageName() {
        return packageName;
    }
}
