/*
 * Groups a promotion's action URLs, details and message texts as lists that only the
 * @SerializedName keys or the setters fill; with no JSONObject constructor, each list stays null
 * until one of them sets it.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PromotionMessage {
 /**
  * Action URLs reuse Message, so each one carries its own language id.
  */
 @SerializedName("action_urls") private ArrayList<Message> actionUrls;
 @SerializedName("details") private ArrayList<Details> details;
 @SerializedName("message") private ArrayList<Message> messages;

 public ArrayList<Message> getActionUrls() {
  return this.actionUrls;
 }

 public ArrayList<Details> getDetails() {
  return this.details;
 }

 public ArrayList<Message> getMessages() {
  return this.messages;
 }

 public void setActionUrls(ArrayList<Message> actionUrls) {
  this.actionUrls = actionUrls;
 }

 public void setDetails(ArrayList<Details> details) {
  this.details = details;
 }

 public void setMessages(ArrayList<Message> messages) {
  this.messages = messages;
 }
}
