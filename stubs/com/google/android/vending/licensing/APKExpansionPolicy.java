// Stand-in for the com.google.android.vending.licensing APKExpansionPolicy. The real library
// cannot be had here. No licence answer ever arrives, so it holds no expansion files; a test can
// play the state an allowed check would leave with addExpansionEntry. resetPolicy drops them.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy {

    private final List<String> urls = new ArrayList<>();
    private final List<String> fileNames = new ArrayList<>();
    private final List<Long> fileSizes = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
        urls.clear();
        fileNames.clear();
        fileSizes.clear();
    }

    // For tests only: the entry takes the next index (0, 1, ...).
    public void addExpansionEntry(String url, String fileName, long fileSize) {
        urls.add(url);
        fileNames.add(fileName);
        fileSizes.add(fileSize);
    }

    public int getExpansionURLCount() {
        return urls.size();
    }

    public String getExpansionURL(int index) {
        return urls.get(index);
    }

    public String getExpansionFileName(int index) {
        return fileNames.get(index);
    }

    public long getExpansionFileSize(int index) {
        return fileSizes.get(index);
    }

    // No licence answer was ever stored, so there is no validity time.
    public long getValidityTimestamp() {
        return 0L;
    }
}
