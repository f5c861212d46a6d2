/*
 * Callback handing the host a list of Result objects together.
 */
package com.fensara.mapsdk.external;

import com.fensara.mapsdk.cms.model.sands.Result;

import java.util.ArrayList;

public interface ProximityPushCallback {
    void pushMessage(ArrayList<Result> pResultArray);
}
