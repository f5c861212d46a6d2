/*
 * Wraps a reply as an error code, an error message and a list of Result entries, each reached
 * through a plain getter and setter.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class ProximityApiReturn {

    private double errorCode;
    private String errorMessage;
    private ArrayList<Result> result;

    public double getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the stored list, which is null until parsing or setResult fills it.
     */
    public ArrayList<Result> getResult() {
        return result;
    }

    public void setErrorCode(double errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResult(ArrayList<Result> result) {
        this.result = result;
    }

}
