/*
 * Holds a device's options: an outdoor path ratio kept as text and a list of nearby outdoor node
 * positions. The nearby nodes arrive as a text list of node ids, which are resolved against a node
 * list into PointF x/y points. This happens either at once in the JSONObject constructor, or
 * lazily in getNearbyOutdoorNodes after Gson fills the raw id string and setNodes supplies the
 * nodes. Only the ratio and the resolved points go through a Parcel.
 */
package com.fensara.mapsdk.cms.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.fensara.mapsdk.beacon.BaseDeviceOptions;
import com.fensara.mapsdk.beacon.BaseNodes;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONObject;

public class DeviceOptions extends BaseDeviceOptions implements Parcelable {

    public DeviceOptions() {
    }

    /**
     * Reads the two values in the same order writeToParcel writes them, so a change on one side
     * needs the same change on the other.
     */
    private DeviceOptions(Parcel in) {
        outdoorPathRatio = in.readString();
        nearbyOutdoorNodes = in.createTypedArrayList(PointF.CREATOR);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DeviceOptions createFromParcel(Parcel in) {
            return new DeviceOptions(in);
        }

        @Override
        public DeviceOptions[] newArray(int size) {
            return new DeviceOptions[size];
        }
    };

    @SerializedName("outdoor_path_ratio")
    private String outdoorPathRatio;

    public String getOutdoorPathRatio() {
        return outdoorPathRatio;
    }

    @SerializedName("nearby_outdoor_nodes")
    private String nearbyOutdoorNodesString;

    public String getNearbyOutdoorNodesString() {
        return nearbyOutdoorNodesString;
    }

    private ArrayList<? extends BaseNodes> nodes;
    private ArrayList<PointF> nearbyOutdoorNodes;

    public ArrayList<? extends BaseNodes> getNodes() {
        return nodes;
    }

    /**
     * Resolves the ids immediately against the given nodes, which serve only for the lookup and
     * are not stored in the nodes field. For "[3, 7]", the brackets are stripped to give "3, 7",
     * which splits into "3" and "7". These parse to 3.0 and 7.0 and are matched by exact id
     * equality. Each matched node adds its x and y cast to float, and unknown ids add nothing. A
     * null obj, a missing key or an empty node list leaves an empty list.
     */
    public DeviceOptions(JSONObject obj, ArrayList<Nodes> nodes) {
        nearbyOutdoorNodes = new ArrayList<PointF>();
        if(obj != null) {
            outdoorPathRatio = obj.optString("outdoor_path_ratio");
            String nearbyOutdoorNodesStr = obj.optString("nearby_outdoor_nodes");
            if (nearbyOutdoorNodesStr != null && nearbyOutdoorNodesStr.isEmpty() == false
                    && nodes != null && nodes.isEmpty() == false) {
                nearbyOutdoorNodesStr = nearbyOutdoorNodesStr.replace("[", "").replace("]", "");
                // The split needs the exact comma-space separator, so "3,7" stays one token, fails
                // to parse and is skipped by the catch below.
                String[] nearbyOutdoorNodeIds = nearbyOutdoorNodesStr.split(", ");
                if (nearbyOutdoorNodeIds != null && nearbyOutdoorNodeIds.length > 0) {
                    for (String nodeId : nearbyOutdoorNodeIds) {
                        try {
                            double nodeIdDouble = Double.valueOf(nodeId);
                            Nodes node = CollectionUtils.find(nodes, new Predicate<Nodes>() {
                                @Override
                                public boolean evaluate(Nodes node) {
                                    if (node.getId() == nodeIdDouble) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            if(node != null) {
                                this.nearbyOutdoorNodes.add(new PointF((float)node.getX(), (float)node.getY()));
                            }
                        } catch (NumberFormatException e) {
                            // ids that are not numbers are skipped
                        }
                    }
                }
            }
        }
    }

    public void setNearbyOutdoorNodes(ArrayList<PointF> nodes) {
        this.nearbyOutdoorNodes = nodes;
    }

    @Override
    public void setNodes(ArrayList<? extends BaseNodes> nodes) {
        this.nodes = nodes;
        getNearbyOutdoorNodes();
    }

    public void setOutdoorPathRatio(String outdoorPathRatio) {
        this.outdoorPathRatio = outdoorPathRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(outdoorPathRatio);
        dest.writeTypedList(nearbyOutdoorNodes);
    }

    /**
     * Builds the list only on the first call, only while it is still null, and only when Gson has
     * filled the id string. It uses the same strip, split, parse and match steps as the
     * constructor. The result is cached, so reading it before setNodes caches an empty list that a
     * later setNodes does not replace. With no id string it returns null.
     */
    public ArrayList<PointF> getNearbyOutdoorNodes() {
        if(nearbyOutdoorNodes == null) {
            if (nearbyOutdoorNodesString != null) {
                nearbyOutdoorNodes = new ArrayList<PointF>();
                if (nearbyOutdoorNodesString != null && nearbyOutdoorNodesString.isEmpty() == false
                        && nodes != null && nodes.isEmpty() == false) {
                    String nearbyOutdoorNodesStr = nearbyOutdoorNodesString.replace("[", "").replace("]", "");
                    String[] nearbyOutdoorNodeIds = nearbyOutdoorNodesStr.split(", ");
                    if (nearbyOutdoorNodeIds != null && nearbyOutdoorNodeIds.length > 0) {
                        for (String nodeId : nearbyOutdoorNodeIds) {
                            try {
                                double nodeIdDouble = Double.valueOf(nodeId);
                                BaseNodes node = CollectionUtils.find(nodes, new Predicate<BaseNodes>() {
                                    @Override
                                    public boolean evaluate(BaseNodes node) {
                                        if (node.getId() == nodeIdDouble) {
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                if(node != null) {
                                    this.nearbyOutdoorNodes.add(new PointF((float) node.getX(), (float) node.getY()));
                                }
                            } catch (NumberFormatException e) {
                                // ids that are not numbers are skipped
                            }
                        }
                    }
                }
            }
        }
        return nearbyOutdoorNodes;
    }
}
