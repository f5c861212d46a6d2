/*
 * Describes one promotion from the CMS data: its timing, icons, message texts in two shapes and
 * the ids or device majors it refers to. The annotated fields come from the data keys.
 * receivedMajor and referenceId carry no key and are set here only through their setters. The int
 * constants name codes for message and promotion types. getReferenceIds is the one accessor that
 * changes state, creating an empty list on first use.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Promotions {

 /**
  * Codes named as message types, from 0 for none up to 6; the class stores messageType as a plain
  * int and never checks it against these values.
  */
 public static final int PMPPromotionMessageType_AELnotOperating = 6;
 public static final int PMPPromotionMessageType_LastAELNotification = 5;
 public static final int PMPPromotionMessageType_NONE = 0;
 public static final int PMPPromotionMessageType_WelcomeMesaage = 1;
 public static final int PMPPromotionMessageType_WelcomeMesaageSeaToAir = 2;
 public static final int PMPPromotionMessageType_WelcomeMessageArrival = 4;
 public static final int PMPPromotionMessageType_WelcomeMessageTransfer = 3;
 /**
  * Codes named as promotion types 1 to 3, separate from the message-type codes even where the
  * numbers overlap, such as 3.
  */
 public static final int PROMOTION_TYPE_DEVICE = 3;
 public static final int PROMOTION_TYPE_POI = 2;
 public static final int PROMOTION_TYPE_ZONAL = 1;
 @SerializedName("banner_icon") private String bannerIcon;
 @SerializedName("device_group_id") private double deviceGroupId;
 @SerializedName("device_majors") private ArrayList<Integer> deviceMajors;
 /**
  * Start and end times stay as the raw strings from the data; no parsing or range check happens in
  * this class.
  */
 @SerializedName("end_at") private String endAt;
 @SerializedName("external_id") private String externalId;
 @SerializedName("id") private double id;
 /**
  * Texts come in two shapes: message holds Message entries directly, while promotionMessages wraps
  * lists of them together with details.
  */
 @SerializedName("message") private ArrayList<Message> message;
 @SerializedName("message_type") private int messageType;
 @SerializedName("pin_image") private String pinImage;
 @SerializedName("promotion_messages") private ArrayList<PromotionMessage> promotionMessages;
 @SerializedName("promotion_type") private int promotionType;
 @SerializedName("reference_ids") private ArrayList<Integer> referenceIds;
 @SerializedName("reference_type") private String referenceType;

 @SerializedName("show_in_notification_center") private boolean showInNotificationCenter;
 @SerializedName("start_at") private String startAt;

 /**
  * Has no serialized key; it starts at 0 and changes only through setReceivedMajor.
  */
 private int receivedMajor;

 /**
  * A single reference id kept beside the referenceIds list; nothing here keeps the two in step.
  */
 private double referenceId;

 public String getBannerIcon() {
  return this.bannerIcon;
 }

 public double getDeviceGroupId() {
  return this.deviceGroupId;
 }

 public ArrayList<Integer> getDeviceMajors() {
  return this.deviceMajors;
 }

 public String getEndAt() {
  return this.endAt;
 }

 public String getExternalId() {
  return this.externalId;
 }

 public double getId() {
  return this.id;
 }

 public ArrayList<Message> getMessage() {
  return this.message;
 }

 public int getMessageType() {
  return this.messageType;
 }

 public String getPinImage() {
  return this.pinImage;
 }

 public ArrayList<PromotionMessage> getPromotionMessages() {
  return this.promotionMessages;
 }

 public int getPromotionType() {
  return this.promotionType;
 }

 public int getReceivedMajor() {
  return this.receivedMajor;
 }

 public double getReferenceId() {
  return this.referenceId;
 }

 public ArrayList<Integer> getReferenceIds() {
  // Creates and stores an empty list when none was loaded, so callers never get null, and
  // additions made through the returned list are kept.
  if (this.referenceIds == null) {
   this.referenceIds = new ArrayList<>();
  }
  return this.referenceIds;
 }

 public String getReferenceType() {
  return this.referenceType;
 }

 public String getStartAt() {
  return this.startAt;
 }

 public boolean isShowInNotificationCenter() {
  return this.showInNotificationCenter;
 }

 public void setBannerIcon(String bannerIcon) {
  this.bannerIcon = bannerIcon;
 }

 public void setDeviceGroupId(double deviceGroupId) {
  this.deviceGroupId = deviceGroupId;
 }

 public void setDeviceMajors(ArrayList<Integer> deviceMajors) {
  this.deviceMajors = deviceMajors;
 }

 public void setEndAt(String endAt) {
  this.endAt = endAt;
 }

 public void setExternalId(String externalId) {
  this.externalId = externalId;
 }

 public void setId(double id) {
  this.id = id;
 }

 public void setMessage(ArrayList<Message> message) {
  this.message = message;
 }

 public void setMessageType(int messageType) {
  this.messageType = messageType;
 }

 public void setPinImage(String pinImage) {
  this.pinImage = pinImage;
 }

 public void setPromotionMessages(ArrayList<PromotionMessage> promotionMessages) {
  this.promotionMessages = promotionMessages;
 }

 public void setPromotionType(int promotionType) {
  this.promotionType = promotionType;
 }

 public void setReceivedMajor(int receivedMajor) {
  this.receivedMajor = receivedMajor;
 }

 public void setReferenceId(double referenceId) {
  this.referenceId = referenceId;
 }

 public void setReferenceIds(ArrayList<Integer> referenceIds) {
  this.referenceIds = referenceIds;
 }

 public void setReferenceType(String referenceType) {
  this.referenceType = referenceType;
 }

 public void setStartAt(String startAt) {
  this.startAt = startAt;
 }
}
