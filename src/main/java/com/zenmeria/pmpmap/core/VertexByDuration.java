/*
 * Pairs a routing vertex id with a duration and a distance, and resolves the id to its node on
 * demand. The id and duration are fixed at construction; only the distance can change later.
 */
package com.zenmeria.pmpmap.core;

import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Nodes;

import java.util.Map;

public class VertexByDuration {
    private int vertexId;
    private float duration;
    private float distance;

    public static VertexByDuration create(int _vertexId, float _duration, float _distance) {
        return new VertexByDuration(_vertexId, _duration, _distance);
    }

    public VertexByDuration(int _vertexId, float _duration, float _distance) {
        vertexId = _vertexId;
        duration = _duration;
        distance = _distance;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Looks the node up in the shared server response on every call. Returns null when there is no
     * response, no node map, or no entry for this id.
     */
    public Nodes getNode() {
        Nodes result = null;
        if (PMPServerManager.getShared(null).getServerResponse() != null) {
            Map<Integer, Nodes> nodeMap = PMPServerManager.getShared().getServerResponse().getNodesMap();
            if (nodeMap != null) {
                if (nodeMap.containsKey(vertexId)) {
                    result = nodeMap.get(vertexId);
                }
            }

        }

        return result;
    }

    public int getVertexId() {
        return vertexId;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
