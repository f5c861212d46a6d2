/*
 * Pairs a POI with a travel duration and distance, and builds lists of these pairs from the
 * routing engine's per-vertex results. filterByVertex asks CoreEngine for the vertices within a
 * duration of an origin node. It maps each vertex's POI ids to one entry per POI, through the POI
 * map of the shared PMPServerManager response. filterAroundPOIByDuration runs this from every node
 * of a POI and merges the runs with addAroundPOIToResult. addDurationPOI keeps a caller's list
 * sorted by rounded duration, then by name through comparePOIName. PMPServerManager.getShared()
 * must already exist before filtering; while it holds no response, the filters return empty lists.
 */
package com.fensara.mapsdk.cms;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.VertexByDuration;
import com.fensara.mapsdk.cms.model.Nodes;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.SaveUserFlightResponse;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class PMPPOIByDuration implements Parcelable {
    public Pois poi;
    /**
     * Compared only as the bucket ceil(duration / 60.0). A negative value or Float.MAX_VALUE
     * counts as invalid in addDurationPOI.
     */
    public float duration;
    public float distance;
    public PMPPOIByDuration(Pois poi, float duration, float distance) {
        this.poi = poi;
        this.duration = duration;
        this.distance = distance;
    }


    /**
     * Merges list into pmpPoiByDurations, keyed by POI id. A new id is appended at the end. A
     * known id is replaced in place only when its duration bucket is strictly smaller, so the
     * first entry wins on a tie. Does nothing if either argument is null.
     */
    public static void addAroundPOIToResult(ArrayList<PMPPOIByDuration> pmpPoiByDurations, List<PMPPOIByDuration> list) {
        if (pmpPoiByDurations != null && list != null) {
            for (PMPPOIByDuration poiByDuration: list) {
                boolean appended = false;
                for (int i = 0; i< pmpPoiByDurations.size(); i++) {
                    PMPPOIByDuration item = pmpPoiByDurations.get(i);
                    if (poiByDuration.poi.getId() == item.poi.getId()) {
                        appended = true;
                        // Example: existing 130 gives ceil(2.17) = 3. A new 170 also gives 3, so
                        // the existing entry stays. A new 100 gives 2, so the new entry replaces
                        // it.
                        if (Math.ceil(poiByDuration.duration / 60.0) < Math.ceil(item.duration / 60.0)) {
                            pmpPoiByDurations.set(i, poiByDuration);
                        }
                        break;
                    }
                }

                if (!appended) {
                    pmpPoiByDurations.add(poiByDuration);
                }
            }
        }

    }

    /**
     * Inserts one entry into a list kept sorted by bucket ceil(duration / 60.0) and then by
     * comparePOIName. The scan stops at the first item the new entry must precede. Entries with
     * invalid durations sort after all valid ones, ordered among themselves by name only. On equal
     * bucket and equal name, the new entry goes after the existing ones.
     */
    public static void addDurationPOI(PMPPOIByDuration poiByDuration, List<PMPPOIByDuration> list) {
       if (poiByDuration != null && list != null) {
           for (int i = 0; i< list.size(); i++) {
               PMPPOIByDuration item = list.get(i);
               boolean itemInvalid = item.duration < 0 || item.duration == Float.MAX_VALUE;
               // A valid new entry goes before the first invalid item, or before the first item
               // with a larger bucket. Within the same bucket, it goes before the first item whose
               // name compares greater. Example: new 61 (bucket 2) goes before an item at 150
               // (bucket 3).
               if (poiByDuration.duration >= 0 && poiByDuration.duration < Float.MAX_VALUE) {
                   if (itemInvalid || Math.ceil(item.duration / 60.0) > Math.ceil(poiByDuration.duration / 60.0)) {
                       list.add(i, poiByDuration);
                       return;
                   } else if (Math.ceil(item.duration / 60.0) == Math.ceil(poiByDuration.duration / 60.0)) {
                       String string1 = PMPUtil.normalizeName(item.poi.getName());
                       String string2 = PMPUtil.normalizeName(poiByDuration.poi.getName());
                       if (comparePOIName(string1, string2) > 0) {
                           list.add(i, poiByDuration);
                           return;
                       }
                   }
               } else if (itemInvalid) {
                   // entries without a valid duration are ordered by name only
                   String string1 = PMPUtil.normalizeName(item.poi.getName());
                   String string2 = PMPUtil.normalizeName(poiByDuration.poi.getName());
                   if (comparePOIName(string1, string2) > 0) {
                       list.add(i, poiByDuration);
                       return;
                   }
               }
           }

           // Reached when no item sorts after the new one, including when the list is empty, so
           // the entry goes last.
           list.add(poiByDuration);
       }

    }

    /**
     * Orders names so that a number following a shared digit-free prefix compares by value.
     * Example: for "Gate 9" and "Gate 10", the prefix is "Gate ", the digit runs are "9" and "10",
     * and 9 < 10 gives -1, where plain text order would put "Gate 10" first. Text after the number
     * is not compared, so "Gate 5A" vs "Gate 5B" gives 0.
     */
    public static int comparePOIName(String str1, String str2) {
        // Empty when the names differ at the first character or start with a digit; the comparison
        // then falls to case-insensitive text order.
        String prefix = greatestCommonPrefix(str1, str2);
        if (prefix.length() > 0) {
            int i = prefix.length();
            String firstNumber = "";
            String secondNumber = "";

            // Collects the run of ASCII digits that starts right after the prefix.
            while (i < str1.length() && "0123456789".contains(str1.substring(i, i + 1))) {
                firstNumber += str1.substring(i, i + 1);
                i++;
            }

            i = prefix.length();
            while (i < str2.length() && "0123456789".contains(str2.substring(i, i + 1))) {
                secondNumber += str2.substring(i, i + 1);
                i++;
            }

            if (firstNumber.length() > 0 && secondNumber.length() > 0) {
                int num1 = 0;
                int num2 = 0;

                // A run too long for int fails to parse and leaves 0, which sends the comparison
                // to text order.
                try {
                    num1 = Integer.parseInt(firstNumber);
                } catch (Exception e) {
                }

                try {
                    num2 = Integer.parseInt(secondNumber);
                } catch (Exception e) {
                }

                // Zero-valued numbers are excluded, so "Gate 0" vs "Gate 1" is decided by text
                // order.
                if (num1 > 0 && num2 > 0) {
                    if (num1 < num2) {
                        return -1;
                    } else {
                        return num1 == num2 ? 0 : 1;
                    }
                }
            }
        }

        // Case-insensitive fallback, used whenever the numeric rule does not apply.
        return str1.compareToIgnoreCase(str2);
    }


    /**
     * Passes -999 as the origin node to the engine.
     */
    public static List<PMPPOIByDuration> filterAroundMeByDuration(float duration) {
        return filterByVertex(-999, duration);
    }

    /**
     * Runs the filter from every node of the POI. It merges the runs so that a POI reachable from
     * several nodes keeps its smallest duration bucket.
     */
    public static List<PMPPOIByDuration> filterAroundPOIByDuration(Pois poi, float duration) {
        ArrayList<PMPPOIByDuration> list = new ArrayList();
        for (int nodeId : poi.getNodeIds()) {
            List<PMPPOIByDuration> pmpPoiByDurations = filterByVertex(nodeId, duration);
            addAroundPOIToResult(list, pmpPoiByDurations);
        }
        return list;
    }


    /**
     * The engine runs before the server response is checked. Each POI appears once, taken from the
     * first vertex in engine order that lists it.
     */
    private static List<PMPPOIByDuration> filterByVertex(int orignNode, float duration) {
        ArrayList<PMPPOIByDuration> pois = new ArrayList();


        VertexByDuration[] vertexByDurations = CoreEngine.getInstance().filterVertexByDuration(orignNode, duration);

        Log.d("", "filterByVertex: end");


        if (PMPServerManager.getShared().getServerResponse() == null) return pois;

        Map<Integer, Pois>  poiMap = PMPServerManager.getShared().getServerResponse().getPoisMap();
        ArrayList<Integer> addedPOIs = new ArrayList<>();
        for (VertexByDuration vbd : vertexByDurations) {
            Nodes node = vbd.getNode();
            float durationByVertex = vbd.getDuration();
            float distanceByVertex = vbd.getDistance();

            // A vertex whose distance is Float.MAX_VALUE is reported with distance and duration 0.
            // addDurationPOI therefore treats its POIs as valid.
            if (distanceByVertex == Float.MAX_VALUE) {
                distanceByVertex = 0;
                durationByVertex = 0;
            }

            if (node!= null && node.getPoiIds() != null) {
                for (int poiId : node.getPoiIds()) {
                    // Ids missing from the server's POI map are skipped; addedPOIs blocks a second
                    // entry for a POI listed on several vertices.
                    if (poiMap.containsKey(poiId) && !addedPOIs.contains(poiId)) {
                        Pois poi = poiMap.get(poiId);
                        PMPPOIByDuration pmppoiByDuration = new PMPPOIByDuration(poi, durationByVertex, distanceByVertex);
                        pois.add(pmppoiByDuration);
                        addedPOIs.add(poiId);
                    }
                }
            }

        }

        return pois;
    }

    /**
     * Passes origin -999 with -1 as the duration limit to the engine.
     */
    public static List<PMPPOIByDuration> getAll(){
        return filterByVertex(-999, -1);
    }

    /**
     * Returns the first POI whose external id equals the gate code of the saved flight. It returns
     * null when there is no saved gate code, no map data, or no match.
     */
    public static Pois getSavedFlightGate() {

            SaveUserFlightResponse response = CmsDataManager.getInstance().getSavedFlightResponse();

            ResponseData res = PMPDataManager.getInstance(null).getResponseData();

            if (response != null && response.getResult() != null && response.getResult().getGateCode() != null && response.getResult().getGateCode().length() > 0 && res != null) {
                final String gateCode = response.getResult().getGateCode();
                return CollectionUtils.find(res.getPois(), new Predicate<Pois>() {
                    public boolean matchesGateCode(Pois pois) {
                        return pois.getExternalId().equals(gateCode);
                    }

                    @Override
                    public boolean evaluate(Pois pois) {
                        return this.matchesGateCode(pois);
                    }
                });
            }



        return null;
    }


    /**
     * Returns the longest common prefix of a and b that holds no digit. The scan stops at the
     * first mismatch or the first digit, even one both strings share. Example: "Gate 12" and "Gate
     * 15" give "Gate ", and "A1" vs "A1" gives "A".
     */
    public static String greatestCommonPrefix(String a, String b) {
        int minLength = Math.min(a.length(), b.length());
        for (int i = 0; i < minLength; i++) {
            if (a.charAt(i) == b.charAt(i) && !"0123456789".contains(a.substring(i, i + 1))) {

            } else
                return a.substring(0, i);
        }
        return a.substring(0, minLength);
    }



    public static final Creator<PMPPOIByDuration> CREATOR = new Creator<PMPPOIByDuration>() {
        @Override
        public PMPPOIByDuration createFromParcel(Parcel in) {
            return new PMPPOIByDuration(in);
        }

        @Override
        public PMPPOIByDuration[] newArray(int size) {
            return new PMPPOIByDuration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the POI, then the duration; the Parcel constructor must read them back in this
        // same order.
        parcel.writeParcelable(this.poi, i);
        parcel.writeFloat(this.duration);
    }

    protected PMPPOIByDuration(Parcel in) {
        poi = in.readParcelable(Pois.class.getClassLoader());
        duration = in.readFloat();
    }
}
