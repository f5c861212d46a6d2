/*
 * Callback that CrowdSourceManager invokes with the collected list of majors.
 */
package com.fensara.mapsdk.location;

import java.util.ArrayList;

public interface CrowdSourceLoggerBlock {
    void onDataLogging(ArrayList<Integer> majorSet);
}
